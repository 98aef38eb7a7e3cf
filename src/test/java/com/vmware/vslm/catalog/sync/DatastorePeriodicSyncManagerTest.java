/*
 * Runs DatastorePeriodicSyncManager every 200 ms over the fixture's cache. It checks that a disk
 * created through the admin's disk manager, which the cache is never told about, is mapped to
 * datastore-21 by a later periodic pass. Afterwards it checks that shutdown stops the manager.
 */
package com.vmware.vslm.catalog.sync;

import static com.vmware.vslm.globalcache.CatalogCacheFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.vmware.vslm.globalcache.CatalogCacheFixture;
import com.vmware.vslm.globalcache.FCDDatastoreID;
import com.vmware.vslm.globalcache.FCDID;

import org.junit.jupiter.api.Test;

class DatastorePeriodicSyncManagerTest {

   @Test
   void diskCreatedBehindTheServicesBackIsSyncedWithinTheInterval() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastoreID west = f.id("datastore-21");
         FCDID dbData = new FCDID("59f711e9-c23e-4484-ab59-a52b96734c81");
         DatastorePeriodicSyncManager manager = new DatastorePeriodicSyncManager(f.syncManager, f.cache, 200);
         manager.start();
         try {
            // DB_DATA already lives on datastore-21, so seeing it mapped proves the first pass has
            // run. The disk created next can only be picked up by a later pass.
            waitFor("first sync of datastore-21", () -> f.cache.getDatastoreForFCD(dbData) != null);
            FCDID created = new FCDID(f.createDisk("datastore-21", "behind-the-back"));
            waitFor("a later sync to map the new disk", () -> f.cache.getDatastoreForFCD(created) != null);
            assertEquals(west, f.cache.getDatastoreForFCD(created).getID());
         } finally {
            // Shutdown is in finally so a timed-out wait does not leave the sync thread running.
            // The wait for completion is bounded, so a stuck thread shows up in the isRunning
            // check instead of hanging the test.
            manager.shutdown();
            manager.waitForShutdownComplete(5000);
         }
         assertFalse(manager.isRunning());
      }
   }
}
