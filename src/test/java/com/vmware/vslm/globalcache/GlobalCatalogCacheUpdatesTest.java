/*
 * Exercises a GlobalCatalogCache through CatalogCacheFixture. Disks are created, snapshotted,
 * renamed and deleted through the fixture's vsom(). syncDatastore then passes each change on, and
 * waitFor holds the test until the database row read by f.row shows it. A second cache from
 * newCache, built over the same catalog, checks what a restart reads back. Two tests replace one
 * catalog method through catalogWith so that it throws: a removal that fails once must be retried
 * as a removal, and unreadable mappings must not stop a sync from placing a known disk.
 */
package com.vmware.vslm.globalcache;

import static com.vmware.vslm.globalcache.CatalogCacheFixture.ds;
import static com.vmware.vslm.globalcache.CatalogCacheFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vslm.BaseConfigInfo.FileBackingInfo;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectSnapshotResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Disk changes reaching the database through the update queues; a restart reading them back. */
class GlobalCatalogCacheUpdatesTest {

   /**
    * Snapshots taken of the new disk; the parent chain of its backing must then hold exactly this
    * many distinct backing ids.
    */
   private static final int SNAPSHOTS = 2;

   /**
    * Returns the backing ids of a row's snapshots as a set, so their order is ignored; a row whose
    * snapshot info is null gives an empty set instead of failing.
    */
   private static Set<String> snapshotBackingIds(VStorageObjectResult row) {
      Set<String> ids = new HashSet<>();
      if (row.getSnapshotInfo() != null) {
         for (VStorageObjectSnapshotResult s : row.getSnapshotInfo()) {
            ids.add(s.getBackingObjectId().getId());
         }
      }
      return ids;
   }

   @Test
   void createdRenamedAndDeletedVsanDiskReachTheDatabaseAndARestartReadsItBack() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastoreID vsan = f.id("datastore-12");
         ManagedObjectReference ds12 = ds("datastore-12");
         String id = f.createDisk("datastore-12", "vsan-new");
         ID vid = new IDImpl(id);
         for (int i = 0; i < SNAPSHOTS; i++) {
            f.run(f.vsom().createSnapshot(vid, ds12, "snap-" + i));
         }
         FileBackingInfo backing = (FileBackingInfo) f.vsom().retrieveVStorageObject(vid, ds12).getConfig().getBacking();
         Set<String> snapshotIds = new HashSet<>();
         // Walks from the backing to its parents until null; with SNAPSHOTS = 2 the loop gathers
         // two ids, which the row's snapshot info must later match exactly.
         for (FileBackingInfo p = backing.getParent(); p != null; p = p.getParent()) {
            snapshotIds.add(p.getBackingObjectId());
         }
         assertEquals(SNAPSHOTS, snapshotIds.size());

         f.cache.syncDatastore(vsan);
         // f.row returns a result carrying an error (NotFound once the row is removed), so a null
         // error is the sign that the row has been written.
         waitFor("row of the new disk", () -> f.row(id).getError() == null);
         VStorageObjectResult row = f.row(id);
         assertEquals("vsan-new", row.getName());
         assertEquals(100, row.getCapacityInMB());
         assertEquals(vsan.getDatastoreURL(), row.getDatastoreUrl());
         assertEquals(backing.getBackingObjectId(), row.getBackingObjectId().getId());
         assertEquals(snapshotIds, snapshotBackingIds(row));

         f.vsom().renameVStorageObject(vid, ds12, "vsan-renamed");
         f.cache.syncDatastore(vsan);
         waitFor("renamed row", () -> "vsan-renamed".equals(f.row(id).getName()));
         // The rename must leave the snapshot rows as they were.
         assertEquals(snapshotIds, snapshotBackingIds(f.row(id)));

         f.run(f.vsom().deleteVStorageObject(vid, ds12));
         f.cache.syncDatastore(vsan);
         // The in-memory mapping is checked at once after the sync, while the database row is only
         // waited for.
         assertNull(f.cache.getDatastoreForFCD(new FCDID(id)));
         waitFor("row removal", () -> f.row(id).getError() instanceof NotFound);

         // A second cache over the same database: datastores and mappings come from it, so the
         // listener hears of no datastore and the disk is found before any sync.
         String scratch = GlobalCatalogCacheSyncTest.VSAN_SCRATCH.toString();
         // The scratch disk's row must be in the database before the restart, because the second
         // cache learns of it only from there.
         waitFor("row of the starting vsan disk", () -> f.row(scratch).getError() == null);
         List<String> events = new ArrayList<>();
         GlobalCatalogCache restarted = f.newCache(f.catalog, events);
         try {
            FCDDatastore found = restarted.getDatastoreForFCD(new FCDID(scratch));
            assertEquals(vsan, found == null ? null : found.getID());
            assertNull(restarted.getDatastoreForFCD(new FCDID(id)));
            assertEquals(List.of(), events);
            assertEquals(5, restarted.getNumDatastores());
         } finally {
            // Closed in finally so that a failed assertion does not leave the second cache running
            // beside the fixture's own.
            restarted.close();
         }
      }
   }

   @Test
   void aRemovalThatFailsOnceIsRetriedAsARemoval() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         AtomicInteger removals = new AtomicInteger();
         // Only the first removeVStorageObject call throws and later ones succeed, so the delete's
         // first write fails and only a retry can remove the row.
         GlobalCatalogCache cache = f.newCache(f.catalogWith("removeVStorageObject", () -> {
            if (removals.getAndIncrement() == 0) {
               throw new IOException("database busy");
            }
            return null;
         }), new ArrayList<>());
         try {
            FCDDatastoreID east = f.id("datastore-11");
            String id = f.createDisk("datastore-11", "short-lived");
            cache.syncDatastore(east);
            waitFor("row of the new disk", () -> f.row(id).getError() == null);
            f.run(f.vsom().deleteVStorageObject(new IDImpl(id), ds("datastore-11")));
            cache.syncDatastore(east);
            FCDDatastore d = cache.getDatastore(east);
            // A non-null entry for the disk id shows that the failed removal was kept for a retry
            // rather than dropped.
            waitFor("failed removal in the retry pool", () -> d.searchRetryPool(new FCDID(id)) != null);
            // waiting for the disk runs its retry
            cache.syncDatastoreAndGetFuture(ds("datastore-11"), new FCDID(id), false).get(10, TimeUnit.SECONDS);
            // NotFound shows that the retry removed the row instead of writing it back as an
            // update.
            assertInstanceOf(NotFound.class, f.row(id).getError());
         } finally {
            cache.close();
         }
      }
   }

   @Test
   void aRestartThatCannotReadTheMappingsSyncsEachDatastoreFromTheStart() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastoreID east = f.id("datastore-11");
         String appData = GlobalCatalogCacheSyncTest.APP_DATA.toString();
         f.cache.syncDatastore(east);
         // The row is awaited first so that the catalog already holds the disk when the restarted
         // cache is built.
         waitFor("row of a starting disk", () -> f.row(appData).getError() == null);
         // Every mappings read throws, so the restarted cache cannot learn from the catalog which
         // datastore holds which disk.
         GlobalCatalogCache restarted = f.newCache(f.catalogWith("listVStorageObjectMappings", () -> {
            throw new IOException("connection refused");
         }), new ArrayList<>());
         try {
            // Only this full sync of the datastore can place the app-data disk again for the
            // lookup below.
            restarted.syncDatastore(east);
            FCDDatastore found = restarted.getDatastoreForFCD(GlobalCatalogCacheSyncTest.APP_DATA);
            assertEquals(east, found == null ? null : found.getID());
         } finally {
            restarted.close();
         }
      }
   }
}
