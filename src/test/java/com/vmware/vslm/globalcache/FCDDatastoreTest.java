/*
 * Unit tests of one FCDDatastore on its own: its vclocks only move forward, its retry wait grows
 * and is capped, its vclock futures wait on queued updates and pending retries, and only one sync
 * runs at a time. JUnit creates a new instance per test, so each test gets a fresh datastore and
 * an UpdateQueues built with null. The first test shows the constructor's 10 as the starting last
 * sync vclock.
 */
package com.vmware.vslm.globalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vslm.vso.DatastoreSyncStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FCDDatastoreTest {
   private static final FCDID A = new FCDID("a");
   private static final FCDID B = new FCDID("b");
   private final FCDDatastore ds = new FCDDatastore(new FCDDatastoreID("ds:///u1/"), new ArrayList<>(), 10);
   private final UpdateQueues queues = new UpdateQueues(null);

   @Test
   void vclocksOnlyMoveForwardUntilReset() {
      // Trace: object vclock 12 then 11 leaves 12. Sync vclock 9 is below the starting 10, so it
      // stays 10.
      ds.advanceLastObjectVClock(12);
      ds.advanceLastObjectVClock(11);
      ds.advanceLastSyncVClock(9);
      assertEquals(List.of(12L, 10L), List.of(ds.getLastObjectVClock(), ds.getLastSyncVClock()));

      // After a reset, lower values are accepted again: object 0 and sync 3 take effect, and
      // getSyncStatus reports the same two values.
      ds.resetLastObjectVClock();
      ds.advanceLastObjectVClock(0);
      ds.resetLastSyncVClock();
      ds.advanceLastSyncVClock(3);
      DatastoreSyncStatus status = ds.getSyncStatus();
      assertEquals(List.of(0L, 3L), List.of(status.getLastObjectVClock(), status.getLastSyncVClock()));
   }

   @Test
   void retryWaitDoublesFromTenSecondsUpToOneMinute() {
      // Trace of getNextRetryTime(base) as now plus wait: retry count 0 waits 0, count 1 waits 10
      // s, count 2 waits 30 s, or 35 s with a 5 s base added.
      assertWait(0, 0);
      ds.incrementRetryCount();
      assertWait(10_000, 0);
      ds.incrementRetryCount();
      assertWait(30_000, 0);
      assertWait(35_000, 5_000);
      ds.incrementRetryCount();
      // Count 3 reaches the 60 s ceiling, and a base near Long.MAX_VALUE, whose sum would
      // overflow, still yields now plus 60 s.
      assertWait(60_000, 0);
      assertWait(60_000, Long.MAX_VALUE - 1_000); // overflowing sum
      ds.resetRetryCount();
      // After resetRetryCount only the base remains: 7 s in, 7 s out.
      assertWait(7_000, 7_000);
   }

   @Test
   void vclockFutureWaitsOnlyForAQueuedUpdateOfThatFcdAndVClock() {
      // With A queued at 15, the future for A at 14 is done at once because it is below the queued
      // vclock. B at 15 is done because nothing is queued for B. Only A at 15 waits on that
      // update's future.
      FCDUpdateInfo queued = queue(A, 15);
      assertTrue(ds.getVClockFuture(queues, A, new VClockInfo(14)).isDone());
      assertTrue(ds.getVClockFuture(queues, B, new VClockInfo(15)).isDone());

      CompletableFuture<FCDID> waiting = ds.getVClockFuture(queues, A, new VClockInfo(15));
      assertFalse(waiting.isDone());
      queued.getUpdateFuture().complete(queued);
      assertEquals(A, waiting.join());

      // once the datastore's clock covers the vclock the queue is not looked at
      queue(A, 16);
      // The datastore's object clock now covers 16, so the update queued at 16 is not waited on.
      ds.advanceLastObjectVClock(16);
      assertTrue(ds.getVClockFuture(queues, A, new VClockInfo(16)).isDone());
   }

   @Test
   void failedUpdatesFailTheWaitOrFallBackToTheRetry() {
      FCDUpdateInfo cleared = queue(A, 11);
      CompletableFuture<FCDID> onCleared = ds.getVClockFuture(queues, A, new VClockInfo(11));
      cleared.getUpdateFuture().completeExceptionally(new NoSuchElementException("full sync"));
      // An update failed with NoSuchElementException fails the waiter, and join wraps the cause in
      // CompletionException.
      assertInstanceOf(NoSuchElementException.class, assertThrows(CompletionException.class, onCleared::join).getCause());

      FCDUpdateInfo failed = queue(B, 12);
      // A pending retry for B at 12 changes the outcome: when the queued update fails, the retry
      // entry is put on the update queue and the waiter follows the retry's future instead.
      ds.addToRetryPool(B, ds.getID(), 12, false, true);
      CompletableFuture<FCDID> onRetry = ds.getVClockFuture(queues, B, new VClockInfo(12));
      failed.getUpdateFuture().completeExceptionally(new IllegalStateException("db down"));
      FCDUpdateInfo retry = ds.searchRetryPool(B);
      assertTrue(ds.getUpdateQueue().contains(retry));
      assertFalse(onRetry.isDone());
      retry.getRetryFuture().complete(retry);
      assertEquals(B, onRetry.join());

      // no retry pending any more: taken as done
      FCDID c = new FCDID("c");
      FCDUpdateInfo lost = queue(c, 13);
      CompletableFuture<FCDID> onLost = ds.getVClockFuture(queues, c, new VClockInfo(13));
      lost.getUpdateFuture().completeExceptionally(new IllegalStateException("db down"));
      // With no retry pending, a failed update completes the waiter normally with its FCD id.
      assertEquals(c, onLost.join());
   }

   @Test
   void aPendingRetryIsQueuedAndAwaitedEvenWhenTheClockIsReached() {
      // The retry pending at 5 is put on the queue when the future is asked for, and the waiter
      // fails if the retry fails.
      ds.addToRetryPool(A, ds.getID(), 5, false, true);
      FCDUpdateInfo retry = ds.searchRetryPool(A);
      CompletableFuture<FCDID> waiting = ds.getVClockFuture(queues, A, new VClockInfo(5));
      assertTrue(ds.getUpdateQueue().contains(retry));
      assertFalse(waiting.isDone());
      retry.getRetryFuture().completeExceptionally(new IllegalStateException("still failing"));
      assertThrows(CompletionException.class, waiting::join);
   }

   @Test
   void onlyOneSyncRunsAtATime() throws Exception {
      // The first call takes the only permit. The second, on another thread, must still be blocked
      // after 200 ms and finish only once syncComplete releases the permit.
      ds.startSyncing();
      CompletableFuture<Void> second = CompletableFuture.runAsync(ds::startSyncing);
      Thread.sleep(200);
      assertFalse(second.isDone());
      ds.syncComplete();
      second.get(5, TimeUnit.SECONDS);

      // a waiter interrupted while it waits still gets the permit only when the sync ends
      CompletableFuture<Void> third = new CompletableFuture<>();
      new Thread(() -> {
         // The thread interrupts itself before waiting; startSyncing still returns only after
         // syncComplete, so the interrupt does not let it jump the permit.
         Thread.currentThread().interrupt();
         ds.startSyncing();
         third.complete(null);
      }).start();
      Thread.sleep(200);
      assertFalse(third.isDone());
      ds.syncComplete();
      third.get(5, TimeUnit.SECONDS);
   }

   /**
    * Adds the update straight to the datastore's queue with both flags false, and returns it so
    * the test can complete or fail its future.
    */
   private FCDUpdateInfo queue(FCDID id, long vclock) {
      FCDUpdateInfo info = new FCDUpdateInfo(id, ds.getID(), vclock, false, false);
      ds.getUpdateQueue().add(info);
      return info;
   }

   private void assertWait(long expectedMs, long baseRetry) {
      // Sampling the time before and after the call bounds the result despite the clock moving
      // during it.
      long before = System.currentTimeMillis();
      long at = ds.getNextRetryTime(baseRetry);
      long after = System.currentTimeMillis();
      assertTrue(at >= before + expectedMs && at <= after + expectedMs, () -> "waits " + (at - before) + " ms, not " + expectedMs);
   }
}
