/*
 * Tests RetryPool as a store of FCDUpdateInfo keyed by FCD id. A second update for an id replaces
 * the first, search returns the held object itself, and removal matches by id. JUnit builds a new
 * instance for each test method, so each test starts with an empty pool.
 */
package com.vmware.vslm.globalcache.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.vslm.globalcache.FCDDatastoreID;
import com.vmware.vslm.globalcache.FCDID;
import com.vmware.vslm.globalcache.FCDUpdateInfo;

import org.junit.jupiter.api.Test;

class RetryPoolTest {
   private final RetryPool pool = new RetryPool(new RetryPolicy(3, 100));

   @Test
   void holdsTheLatestUpdatePerFcd() {
      // There are three adds over two ids, so the pool holds two entries. assertSame checks by
      // reference that the vclock-2 update added later is the one kept for "a". An id never added
      // gives null.
      FCDUpdateInfo latest = update("a", 2);
      pool.add(update("a", 1));
      pool.add(latest);
      pool.add(update("b", 1));
      assertEquals(2, pool.size());
      assertSame(latest, pool.search(new FCDID("a")));
      assertNull(pool.search(new FCDID("c")));
   }

   @Test
   void removalMatchesTheFcdIdAlone() {
      FCDUpdateInfo c = update("c", 1);
      pool.add(update("a", 1));
      pool.add(update("b", 1));
      pool.add(c);
      // The update passed here has vclock 99, which no held update has, so the removal shows that
      // matching ignores everything but the id. Removing an absent id changes nothing.
      pool.remove(update("a", 99));
      pool.remove(new FCDID("b"));
      pool.remove(new FCDID("absent"));
      assertEquals(1, pool.size());
      assertSame(c, pool.search(new FCDID("c")));
      pool.clearPool();
      assertNull(pool.search(new FCDID("c")));
   }

   private static FCDUpdateInfo update(String id, long vclock) {
      return new FCDUpdateInfo(new FCDID(id), new FCDDatastoreID("ds:///u1/"), vclock, false, true);
   }
}
