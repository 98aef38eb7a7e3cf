/*
 * Drives GlobalCatalogCache against the managing server's inventory and per-datastore disk
 * journal. It covers init and syncDatastoreList following inventory changes, a blocking file and
 * an unreachable inventory, and lock interplay between a reset, a mapping update and a ref add. It
 * also covers incremental sync from the journal versus full sync from the live disks, paged
 * results, a vclock rollback, a server-requested full sync and a datastore without a catalog. The
 * FCD constants are disks the inventory places on datastores: APP_DATA and APP_LOGS on
 * datastore-11, VSAN_SCRATCH on datastore-12, DB_DATA on datastore-21 and LEGACY on datastore-22.
 */
package com.vmware.vslm.globalcache;

import static com.vmware.vslm.globalcache.CatalogCacheFixture.ds;
import static com.vmware.vslm.globalcache.CatalogCacheFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdServiceContentHelper;
import com.vmware.vim.vpxd.VpxdServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GlobalCatalogCache.init, syncDatastoreList and syncDatastore against the stand-in server. */
class GlobalCatalogCacheSyncTest {
   static final FCDID APP_DATA = new FCDID("6bc67c03-cabb-4c71-b96a-caebbfacb258");
   static final FCDID APP_LOGS = new FCDID("c0df64dd-7127-472f-beec-b150cbfe1a2d");
   static final FCDID VSAN_SCRATCH = new FCDID("75fd248e-d523-4c80-99c7-1b1b4d6b7035");
   static final FCDID DB_DATA = new FCDID("59f711e9-c23e-4484-ab59-a52b96734c81");
   static final FCDID LEGACY = new FCDID("9f6eeac2-54a8-4183-b80e-194a277f890b");

   /** The catalog's datastore rows: URL to ref values. */
   private static Map<String, Set<String>> persisted(CatalogCacheFixture f) throws Exception {
      // Read from f.catalog directly, not through the cache, so it shows what was actually
      // written; refs are a TreeSet keyed by storage URL.
      Map<String, Set<String>> result = new TreeMap<>();
      for (Iterator<FCDDatastore> it = f.catalog.listDatastores(); it.hasNext();) {
         FCDDatastore d = it.next();
         Set<String> refs = new TreeSet<>();
         d.getFCDDatastoreRefs().forEach(r -> refs.add(r.getMoRefValue()));
         result.put(d.getStorageURL(), refs);
      }
      return result;
   }

   private static void assertMapped(CatalogCacheFixture f, FCDDatastoreID ds, Object... fcdIds) {
      for (Object id : fcdIds) {
         // Accepts FCDID constants or id strings returned by createDisk; passing null as ds
         // asserts that each FCD is unmapped.
         FCDID fcd = id instanceof FCDID ? (FCDID) id : new FCDID((String) id);
         FCDDatastore d = f.cache.getDatastoreForFCD(fcd);
         assertEquals(ds, d == null ? null : d.getID(), "mapping of " + fcd);
      }
   }

   @Test
   void initAndDatastoreListSyncFollowTheInventory(@TempDir Path dir) throws Exception {
      // Starting without datastore-23 leaves the nfs URL with only datastore-13, so its later
      // addition can be observed.
      VpxdServer without23 = new VpxdServer(CatalogCacheFixture.inventoryWithout(dir, "datastore-23"));
      try (CatalogCacheFixture f = new CatalogCacheFixture(without23)) {
         String east = f.url("datastore-11"), vsan = f.url("datastore-12"), nfs = f.url("datastore-13");
         String west = f.url("datastore-21"), legacy = f.url("datastore-22");
         FCDDatastoreID nfsId = new FCDDatastoreID(nfs);

         // init adds every datastore of the inventory, persists it and tells the listener
         assertEquals(Set.of("+" + east, "+" + vsan, "+" + nfs, "+" + west, "+" + legacy), Set.copyOf(f.events));
         // Together with the set check, the size shows each URL was announced exactly once.
         assertEquals(5, f.events.size());
         assertEquals(5, f.cache.getAllDatastores().length);
         assertEquals(Set.of("datastore-13"), persisted(f).get(nfs));
         assertEquals(5, persisted(f).size());
         assertNull(f.cache.getDatastoreID(ds("datastore-23")));
         f.events.clear();

         // a second ref of a known URL is added to it, and to its catalog row, without a listener call
         f.use(new VpxdServer(CatalogCacheFixture.INVENTORY));
         f.cache.syncDatastoreList();
         assertEquals(List.of(), f.events);
         assertEquals(nfsId, f.cache.getDatastoreID(ds("datastore-23")));
         assertEquals(Set.of("datastore-13", "datastore-23"), persisted(f).get(nfs));

         // a blocked URL is removed with its mappings and its row, and the listener is told
         f.cache.syncDatastore(f.id("datastore-12"));
         // Syncing datastore-12 first maps VSAN_SCRATCH, so its removal along with the blocked URL
         // can be seen.
         assertMapped(f, f.id("datastore-12"), VSAN_SCRATCH);
         CatalogCacheFixture.withBlockingFile(() -> {
            f.cache.syncDatastoreList();
            return null;
         }, vsan);
         assertEquals(List.of("-" + vsan), f.events);
         assertNull(f.cache.getDatastore(new FCDDatastoreID(vsan)));
         assertNull(f.cache.getDatastoreID(ds("datastore-12")));
         assertMapped(f, null, VSAN_SCRATCH);
         assertEquals(Set.of(east, nfs, west, legacy), persisted(f).keySet());
         f.events.clear();

         // unblocked it comes back; the ref the server no longer lists is removed
         f.use(without23);
         // The blocking file is gone, so vsan is added back; the server without datastore-23 makes
         // nfs drop that ref.
         f.cache.syncDatastoreList();
         assertEquals(List.of("+" + vsan), f.events);
         assertNull(f.cache.getDatastoreID(ds("datastore-23")));
         assertEquals(nfsId, f.cache.getDatastoreID(ds("datastore-13")));
         assertEquals(Set.of("datastore-13"), persisted(f).get(nfs));
         assertEquals(Set.of("datastore-12"), persisted(f).get(vsan));
         f.events.clear();

         // an inventory that cannot be read removes nothing
         f.syncManager.setAdminConnVpxdClientManager(new VpxdClientManager() {
            @Override
            public VpxdServiceContentHelper getServiceContentHelper() throws VpxdException {
               throw new VpxdException("managing server unreachable");
            }

            @Override
            public <T> T createVmomiStub(Class<T> type, ManagedObjectReference ref) throws VpxdException {
               throw new VpxdException("managing server unreachable");
            }
         });
         f.cache.syncDatastoreList();
         assertEquals(List.of(), f.events);
         assertEquals(5, f.cache.getNumDatastores());
         assertEquals(5, persisted(f).size());
      }
   }

   /**
    * Daemon threads keep a deadlocked thread from blocking JVM exit. Checked exceptions are
    * wrapped because a Runnable cannot throw them, and they end only that thread.
    */
   private static Thread startDaemon(Callable<?> body) {
      Thread t = new Thread(() -> {
         try {
            body.call();
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      });
      t.setDaemon(true);
      t.start();
      return t;
   }

   @Test
   void aRefAddedWhileAMappingUpdateWaitsForTheCacheDoesNotDeadlock() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         // inDatabase signals that the reset is inside removeEntriesForDatastore; release lets it
         // return. The hook returns await's boolean, and the wait is bounded at 10 s.
         CountDownLatch inDatabase = new CountDownLatch(1), release = new CountDownLatch(1);
         // A second cache over the hooked catalog with its own event list, so the fixture's cache
         // is untouched.
         GlobalCatalogCache cache = f.newCache(f.catalogWith("removeEntriesForDatastore", () -> {
            inDatabase.countDown();
            return release.await(10, TimeUnit.SECONDS);
         }), new ArrayList<>());
         FCDDatastoreID east = f.id("datastore-11");
         FCDDatastore eastDatastore = cache.getDatastore(east);
         // a reset of another datastore holds the cache's write lock while its database call runs
         startDaemon(() -> {
            cache.resetDatastore(f.id("datastore-21"));
            return null;
         });
         inDatabase.await();
         Thread update = startDaemon(() -> {
            cache.updateMapping(APP_DATA, east, 1);
            return null;
         });
         // The WAITING state is taken as the update being blocked behind the reset; the same check
         // follows for the ref add.
         waitFor("update waiting for the cache", () -> update.getState() == Thread.State.WAITING);
         Thread addRef = startDaemon(() -> {
            cache.addDatastoreRef(eastDatastore, new FCDDatastoreRef(ds("datastore-99"), east.getDatastoreURL()));
            return null;
         });
         waitFor("ref add waiting for the cache", () -> addRef.getState() == Thread.State.WAITING);
         // Once the reset finishes, both threads get 5 s each to finish, and the new datastore-99
         // ref must resolve to east.
         release.countDown();
         update.join(5000);
         addRef.join(5000);
         assertFalse(update.isAlive() || addRef.isAlive(), "update and ref add deadlocked");
         assertEquals(east, cache.getDatastoreID(ds("datastore-99")));
         // The fixture closes only its own cache, so this extra one is closed here.
         cache.close();
      }
   }

   @Test
   void incrementalSyncAppliesTheJournalAndFullSyncRebuildsFromTheLiveDisks() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastoreID east = f.id("datastore-11");
         // The first sync of east reaches vclock 2 and maps both of its disks.
         assertEquals(2, f.cache.syncDatastore(east).getvClockTime());
         assertMapped(f, east, APP_DATA, APP_LOGS);
         assertEquals(2, f.cache.getDatastore(east).getLastSyncVClock());

         // The ghost exists only in the cache. The journal never mentions it, so incremental sync
         // keeps it, while a full sync rebuilt from live disks drops it.
         FCDID ghost = new FCDID(UUID.randomUUID().toString()); // mapped here, unknown to the server
         f.cache.updateMapping(ghost, east, 2);
         String created = f.createDisk("datastore-11", "created"); // vclock 3
         f.run(f.vsom().deleteVStorageObject(APP_LOGS.getID(), ds("datastore-11"))); // vclock 4

         // The incremental sync applies the create at 3 and the delete at 4: APP_LOGS is unmapped
         // and the created disk is recorded at 3.
         assertEquals(4, f.cache.syncDatastore(east).getvClockTime());
         assertMapped(f, east, created, APP_DATA, ghost);
         assertMapped(f, null, APP_LOGS);
         assertEquals(3, f.cache.getLatestVClockForFCD(new FCDID(created)).getvClockTime());
         assertEquals(4, f.cache.getDatastore(east).getLastSyncVClock());

         // Passing true runs the full sync at the same vclock 4, which now drops the ghost as
         // well.
         assertEquals(4, f.cache.syncDatastore(east, true).getvClockTime());
         assertMapped(f, east, created, APP_DATA);
         assertMapped(f, null, ghost, APP_LOGS);
      }
   }

   @Test
   void pagedSyncCollectsEveryPageIncrementalAndFull() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastoreID west = f.id("datastore-21");
         // A page size of 1 returns one entry per page, so every disk must come from following
         // pages; the preemptive timeout catches a paging loop.
         f.server.setCatalogPageSize(1);
         List<String> created = new ArrayList<>();
         for (int i = 0; i < 3; i++) {
            created.add(f.createDisk("datastore-21", "paged-" + i)); // vclocks 2..4
         }
         assertEquals(4, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> f.cache.syncDatastore(west))
               .getvClockTime());
         assertMapped(f, west, DB_DATA, created.get(0), created.get(1), created.get(2));
         // The last created disk carries the journal's vclock 4.
         assertEquals(4, f.cache.getLatestVClockForFCD(new FCDID(created.get(2))).getvClockTime());

         created.add(f.createDisk("datastore-21", "paged-3")); // vclock 5
         assertEquals(5, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> f.cache.syncDatastore(west, true))
               .getvClockTime());
         assertMapped(f, west, DB_DATA, created.get(0), created.get(1), created.get(2), created.get(3));
         assertEquals(5, f.cache.getDatastore(west).getLastSyncVClock());
      }
   }

   @Test
   void vclockRollbackRestartsAsFullSync() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastoreID east = f.id("datastore-11");
         f.cache.syncDatastore(east);
         String a = f.createDisk("datastore-11", "a"); // vclock 3
         String b = f.createDisk("datastore-11", "b"); // vclock 4
         assertEquals(4, f.cache.syncDatastore(east).getvClockTime());
         FCDID ghost = new FCDID(UUID.randomUUID().toString());
         f.cache.updateMapping(ghost, east, 4);

         // The server's clock now sits below the cache's 4, so the sync starts over as a full
         // sync.
         f.server.rollBackVClock(f.url("datastore-11"), 2); // a and b are recorded again at 2
         // The result, the last sync vclock and the recorded vclock of b all drop to 2, and the
         // ghost is gone, as in a full rebuild.
         assertEquals(2, f.cache.syncDatastore(east).getvClockTime());
         assertEquals(2, f.cache.getDatastore(east).getLastSyncVClock());
         assertMapped(f, east, APP_DATA, APP_LOGS, a, b);
         assertMapped(f, null, ghost);
         assertEquals(2, f.cache.getLatestVClockForFCD(new FCDID(b)).getvClockTime());
      }
   }

   @Test
   void serverAskingForFullSyncGetsOne() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastoreID east = f.id("datastore-11");
         f.cache.syncDatastore(east);
         FCDID ghost = new FCDID(UUID.randomUUID().toString());
         f.cache.updateMapping(ghost, east, 2);
         String c = f.createDisk("datastore-11", "c"); // vclock 3
         f.run(f.vsom().deleteVStorageObject(APP_LOGS.getID(), ds("datastore-11"))); // vclock 4
         // With the journal trimmed up to 4, the changes from 3 on cannot be served incrementally.
         f.server.trimJournal(f.url("datastore-11"), 4); // the query from 3 is asked to do a full sync

         // The result matches a full sync: only live disks stay mapped, so APP_LOGS and the ghost
         // are gone.
         assertEquals(4, f.cache.syncDatastore(east).getvClockTime());
         assertMapped(f, east, APP_DATA, c);
         assertMapped(f, null, APP_LOGS, ghost);
      }
   }

   @Test
   void datastoreWithoutCatalogMapsNothingAndDropsWhatItHad() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastoreID legacy = f.id("datastore-22");
         // Both clocks of datastore-22 are -1, so its disk on the server is not mapped.
         f.cache.syncDatastore(legacy); // -1 clocks: the server's disk is not mapped
         assertMapped(f, null, LEGACY);

         f.cache.updateMapping(LEGACY, legacy, 1);
         // The catalog row is written asynchronously, so the test polls until the row has no
         // error.
         waitFor("legacy disk row", () -> f.row(LEGACY.toString()).getError() == null);
         f.cache.syncDatastore(legacy); // synced before, so the datastore is reset
         assertMapped(f, null, LEGACY);
         // The reset removed the row as well, so looking it up now gives NotFound.
         assertTrue(f.row(LEGACY.toString()).getError() instanceof NotFound);
      }
   }
}
