package com.vmware.vslm.catalog.sync;

import static com.vmware.vslm.globalcache.CatalogCacheFixture.withBlockingFile;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vslm.globalcache.CatalogCacheFixture;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreRef;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CatalogSyncManagerTest {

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
         Map<String, Set<String>> all = Map.of(east, Set.of("datastore-11"), vsan, Set.of("datastore-12"),
               nfs, Set.of("datastore-13", "datastore-23"), west, Set.of("datastore-21"),
               legacy, Set.of("datastore-22"));
         // datacenter-2 sits in the nested folder group-d2; the nfs URL is seen from both datacenters
         assertEquals(new TreeMap<>(all), refsByUrl(f.syncManager.getAllFCDDatastores()));

         // a listed URL (the line is trimmed) is dropped with all its refs
         Map<String, Set<String>> blocked = withBlockingFile(() -> refsByUrl(f.syncManager.getAllFCDDatastores()),
               "  " + nfs + "  ");
         Map<String, Set<String>> expected = new TreeMap<>(all);
         expected.remove(nfs);
         assertEquals(expected, blocked);
      }
   }
}
