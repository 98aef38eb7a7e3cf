/*
 * Checks two parts of CatalogSyncManager against the managing server built from the test
 * inventory. The first test checks that getAllFCDDatastores merges every datastore ref into one
 * FCDDatastore per URL, across datacenters and nested folders. It also checks that a URL listed in
 * blockingDatastores.txt is left out with all its refs. The second test wraps the admin connection
 * so that the host's change result loses its tidy vclock, and expects queryCatalogChange to return
 * null for the datastore without a catalog.
 */
package com.vmware.vslm.catalog.sync;

import static com.vmware.vslm.globalcache.CatalogCacheFixture.withBlockingFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.vslm.CatalogChangeResult;
import com.vmware.vim.binding.vim.vslm.CatalogChangeSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdServiceContentHelper;
import com.vmware.vslm.globalcache.CatalogCacheFixture;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreRef;
import com.vmware.vslm.globalcache.VClockInfo;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CatalogSyncManagerTest {

   /**
    * Turns the datastores into a map from URL to the set of their ref values, so the order of refs
    * and of datastores does not matter in a comparison. The TreeMap keeps URLs sorted, which makes
    * failure output stable.
    */
   private static Map<String, Set<String>> refsByUrl(List<FCDDatastore> datastores) {
      Map<String, Set<String>> result = new TreeMap<>();
      for (FCDDatastore d : datastores) {
         Set<String> refs = d.getFCDDatastoreRefs().stream().map(FCDDatastoreRef::getMoRefValue)
               .collect(Collectors.toSet());
         // two FCDDatastores for one URL would collide here
         assertEquals(null, result.put(d.getID().getDatastoreURL(), refs), d.getID().getDatastoreURL());
      }
      return result;
   }

   @Test
   void datastoresAreGroupedByUrlAcrossDatacentersAndNestedFoldersAndBlockedByTheFile() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         String east = f.url("datastore-11"), vsan = f.url("datastore-12"), nfs = f.url("datastore-13");
         String west = f.url("datastore-21"), legacy = f.url("datastore-22");
         // Only the nfs URL has two refs, datastore-13 and datastore-23; every other URL has
         // exactly one.
         Map<String, Set<String>> all = Map.of(east, Set.of("datastore-11"), vsan, Set.of("datastore-12"),
               nfs, Set.of("datastore-13", "datastore-23"), west, Set.of("datastore-21"),
               legacy, Set.of("datastore-22"));
         // datacenter-2 sits in the nested folder group-d2; the nfs URL is seen from both datacenters
         assertEquals(new TreeMap<>(all), refsByUrl(f.syncManager.getAllFCDDatastores()));

         // a listed URL (the line is trimmed) is dropped with all its refs
         Map<String, Set<String>> blocked = withBlockingFile(() -> refsByUrl(f.syncManager.getAllFCDDatastores()),
               "  " + nfs + "  ");
         // Blocking works per URL, so both nfs refs disappear together and the other four entries
         // stay unchanged.
         Map<String, Set<String>> expected = new TreeMap<>(all);
         expected.remove(nfs);
         assertEquals(expected, blocked);
      }
   }

   @Test
   void aDatastoreWithoutCatalogWhoseTidyVClockIsLeftOutGivesNoResult() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         // The real admin client, helper and host sync manager are kept so the wrappers below can
         // delegate everything except one result field.
         VpxdClientManager admin = f.server.adminClientManager();
         VpxdServiceContentHelper helper = admin.getServiceContentHelper();
         com.vmware.vim.binding.vim.vslm.vcenter.CatalogSyncManager hostSync = helper.getCatalogSyncManager();
         // the host answers last vclock -1 as before, but with no tidy vclock at all
         com.vmware.vim.binding.vim.vslm.vcenter.CatalogSyncManager noTidy =
               new com.vmware.vim.binding.vim.vslm.vcenter.CatalogSyncManager() {
            @Override
            public ManagedObjectReference _getRef() {
               return hostSync._getRef();
            }

            @Override
            public ManagedObjectReference queryCatalogChange(CatalogChangeSpec spec) {
               // The real query runs first. Then the finished task's result is looked up through a
               // task stub and its tidy vclock is cleared. The same task reference is returned, so
               // the caller looks up that same task.
               ManagedObjectReference task = hostSync.queryCatalogChange(spec);
               try {
                  ((CatalogChangeResult) admin.createVmomiStub(Task.class, task).getInfo().getResult())
                        .setTidyVClockTime(null);
               } catch (Exception e) {
                  // The interface method declares no checked exceptions, so a stub failure is
                  // wrapped and surfaces as a test failure with its cause.
                  throw new IllegalStateException(e);
               }
               return task;
            }

            @Override
            public boolean supportedByHost(ManagedObjectReference datastore) {
               return hostSync.supportedByHost(datastore);
            }
         };
         // A dynamic proxy answers getCatalogSyncManager with the wrapper and sends every other
         // call to the real helper.
         VpxdServiceContentHelper noTidyHelper = (VpxdServiceContentHelper) Proxy.newProxyInstance(
               getClass().getClassLoader(), new Class<?>[] { VpxdServiceContentHelper.class },
               (proxy, method, args) -> method.getName().equals("getCatalogSyncManager") ? noTidy
                     : method.invoke(helper, args));
         // Only the sync manager's connection is replaced. Its stubs still come from the real
         // admin client, so task lookups reach the same server that ran the query.
         f.syncManager.setAdminConnVpxdClientManager(new VpxdClientManager() {
            @Override
            public VpxdServiceContentHelper getServiceContentHelper() {
               return noTidyHelper;
            }

            @Override
            public <T> T createVmomiStub(Class<T> type, ManagedObjectReference ref) throws VpxdException {
               return admin.createVmomiStub(type, ref);
            }
         });
         FCDDatastore legacy = f.cache.getDatastore(f.id("datastore-22"));
         // datastore-22 is the datastore without a catalog. Starting from vclock 0, a result with
         // no tidy vclock must come back as null.
         assertNull(f.syncManager.queryCatalogChange(new VClockInfo(0), legacy, false));
      }
   }
}
