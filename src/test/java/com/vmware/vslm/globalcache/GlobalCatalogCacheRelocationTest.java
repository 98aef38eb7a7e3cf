/*
 * Exercises how GlobalCatalogCache applies updateMapping and removeMapping for one FCD. Tests
 * cover it mapped on datastore-11 and in relocation state between datastore-11 and datastore-21. A
 * fresh fixture per test gives each test its own catalog, and assertions check the mapped
 * datastore, the FCD's latest vclock and a datastore's last sync vclock.
 */
package com.vmware.vslm.globalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of updateMapping and removeMapping for an FCD in relocation state. */
class GlobalCatalogCacheRelocationTest {
   private static final FCDID FCD = GlobalCatalogCacheSyncTest.APP_DATA;

   private CatalogCacheFixture f;
   private GlobalCatalogCache cache;
   private FCDDatastoreID src;
   private FCDDatastoreID dst;

   @BeforeEach
   void setUp() throws Exception {
      f = new CatalogCacheFixture();
      cache = f.cache;
      src = f.id("datastore-11");
      dst = f.id("datastore-21");
   }

   @AfterEach
   void tearDown() throws Exception {
      f.close();
   }

   /**
    * A null mapping is compared as a null datastore id; the FCD's latest recorded vclock must
    * match as well.
    */
   private void assertMapping(FCDDatastoreID ds, long vclock) {
      FCDDatastore mapped = cache.getDatastoreForFCD(FCD);
      assertEquals(ds, mapped == null ? null : mapped.getID());
      assertEquals(vclock, cache.getLatestVClockForFCD(FCD).getvClockTime());
   }

   private long lastSync(FCDDatastoreID ds) {
      return cache.getDatastore(ds).getLastSyncVClock();
   }

   @Test
   void duringRelocationOnlyUpdatesFromTheDestinationApply() throws Exception {
      cache.updateMapping(FCD, src, 3);
      cache.enterRelocationState(FCD, src, dst, null);

      cache.updateMapping(FCD, src, 5); // ignored, though the source's sync vclock moves on
      assertMapping(src, 3);
      // The ignored update still moves the source's last sync vclock from 3 to 5.
      assertEquals(5, lastSync(src));

      cache.updateMapping(FCD, dst, 2); // applied, and the FCD stays in relocation state
      assertMapping(dst, 2);
      assertTrue(cache.isInRelocationState(FCD));

      cache.enterRelocationState(FCD, dst, src, null); // the first entry stays
      cache.updateMapping(FCD, src, 6);
      // Relocation is still source to destination, so the source update at 6 is dropped and the
      // mapping stays on dst at 2.
      assertMapping(dst, 2);

      cache.exitRelocationState(FCD);
      // After exit, the source's update at 7 applies again and replaces dst at 2.
      cache.updateMapping(FCD, src, 7);
      assertMapping(src, 7);
   }

   @Test
   void removalsFromAnotherDatastoreAnOlderVClockOrTheRelocationSourceAreIgnored() throws Exception {
      cache.updateMapping(FCD, src, 3);

      cache.removeMapping(FCD, dst, 9); // the FCD is mapped elsewhere
      assertMapping(src, 3);
      cache.removeMapping(FCD, src, 2); // older than the source's last sync vclock
      assertMapping(src, 3);

      cache.enterRelocationState(FCD, src, dst, null);
      cache.removeMapping(FCD, src, 4); // the move's source reports it gone
      assertMapping(src, 3);
      // The source's sync vclock stays 3, so an ignored removal from the move's source moves
      // nothing.
      assertEquals(3, lastSync(src));

      cache.updateMapping(FCD, dst, 4);
      cache.removeMapping(FCD, dst, 5); // a removal from the destination applies
      assertNull(cache.getDatastoreForFCD(FCD));
      // The removal from the destination at 5 clears the mapping and advances the destination's
      // sync vclock to 5.
      assertEquals(5, lastSync(dst));
   }
}
