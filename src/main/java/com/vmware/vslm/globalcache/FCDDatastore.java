package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.impl.vslm.vso.DatastoreSyncStatusImpl;
import com.vmware.vim.binding.vslm.vso.DatastoreSyncStatus;
import com.vmware.vslm.globalcache.retry.RetryPolicy;
import com.vmware.vslm.globalcache.retry.RetryPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Datastore representation.
 */
public class FCDDatastore {
   private final FCDDatastoreID datastoreID;
   private final List<FCDDatastoreRef> datastoreRefs;
   private long lastObjectVClock;
   private long lastSyncVClock;
   private int retryCount;
   private Log logger = LogFactory.getLog(getClass());
   private final Object lastObjectVClockWaitObj = new Object();
   private final Semaphore syncSemaphore;
   private final DatastoreQueue datastoreQueue;
   private final RetryPool retryPool;
   // This lock protects the vclock state of this datastore and
   // serializes access between callers of lockForReading/lockForWriting.
   private final ReadWriteLock lock;
   // This lock protects datastoreRefs
   private final ReadWriteLock refLock;
   // This lock protects retry pool operations
   private final ReadWriteLock retryPoolLock;

   public static final long MAX_WAIT_MS = 60000; // 1 min

   /**
    * With exponent 6 the wait would be (64 - 1) * 10 s = 630 s, so MAX_WAIT_MS is what limits
    * every wait to 60 s.
    */
   public static final int MAX_WAIT_EXPONENT = 6;

   /**
    * Both vclocks start at lastVClock. The refs list is kept, not copied, and refLock guards it
    * only for calls made through this class. The update queue holds at most 10000 entries.
    */
   public FCDDatastore(FCDDatastoreID datastoreID, List<FCDDatastoreRef> datastoreRefs, long lastVClock) {
      this.datastoreID = datastoreID;
      this.datastoreRefs = datastoreRefs;
      this.lastObjectVClock = lastVClock;
      this.lastSyncVClock = lastVClock;
      // Use fair read/write ReentrantReadWriteLock to avoid starvation.
      lock = new ReentrantReadWriteLock(true);
      retryPoolLock = new ReentrantReadWriteLock(true);
      refLock = new ReentrantReadWriteLock(true);
      this.datastoreQueue = new DatastoreQueue(datastoreID, 10000);
      // One fair permit means at most one sync per datastore, granted in arrival order. See
      // startSyncing.
      syncSemaphore = new Semaphore(1, true);
      this.retryPool = new RetryPool(new RetryPolicy(1, 100));
   }

   public FCDDatastoreID getID() {
      return datastoreID;
   }

   public String getStorageURL() {
      lock.readLock().lock();
      try {
         return datastoreID.getDatastoreURL();
      } finally {
         lock.readLock().unlock();
      }
   }

   public long getLastObjectVClock() {
      lock.readLock().lock();
      try {
         return lastObjectVClock;
      } finally {
         lock.readLock().unlock();
      }
   }

   public void addFCDDatastoreRef(FCDDatastoreRef datastoreRef) {
      refLock.writeLock().lock();
      try {
         logger.debug("Adding new datstore reference: " + datastoreRef);
         datastoreRefs.add(datastoreRef);
      } finally {
         refLock.writeLock().unlock();
      }
   }

   public void removeFCDDatastoreRef(FCDDatastoreRef datastoreRef) {
      refLock.writeLock().lock();
      try {
         logger.debug("Removing datstore reference: " + datastoreRef);
         datastoreRefs.remove(datastoreRef);
      } finally {
         refLock.writeLock().unlock();
      }
   }

   /**
    * The returned list is a snapshot. Later adds and removes do not show in it, and callers can
    * iterate it without refLock.
    */
   public List<FCDDatastoreRef> getFCDDatastoreRefs() {
      refLock.readLock().lock();
      try {
         // create a copy of datastoreRefs and return the result.
         return new ArrayList<FCDDatastoreRef>(datastoreRefs);
      } finally {
         refLock.readLock().unlock();
      }
   }

   public boolean hasMultipleRefs() {
      refLock.readLock().lock();
      try {
         return datastoreRefs.size() > 1;
      } finally {
         refLock.readLock().unlock();
      }
   }

   /***
    * Returns a future for the given FCD and vclock that completes once the
    * pending update for it has been processed.
    * @param updateQueues queues used to schedule a retry of the FCD
    * @param waitForFCDID fcd for which the vclock is waited for
    * @param waitForVClock vclock which is compared with the datastore vclock
    * @return future completing with waitForFCDID; it is completed right away
    *    if the FCD is neither in the datastore queue nor in the retry pool.
    */
   public CompletableFuture<FCDID> getVClockFuture(UpdateQueues updateQueues, FCDID waitForFCDID, VClockInfo waitForVClock) {
      CompletableFuture<FCDID> returnFuture = new CompletableFuture<FCDID>();
      logger.debug("Calling getVClockFuture with waitForVClock: " + waitForVClock + " waitForFCDID: " + waitForFCDID);
      // The write lock keeps the vclock check and the queue scan consistent. Advance, reset and
      // holders of lockForReading are excluded until the scan ends.
      lock.writeLock().lock();
      boolean foundInUpdateQueue = false;
      boolean foundInRetryPool = false;
      try {
         // Only look in the update queue if the vclock has not been reached yet.
         if (lastObjectVClock < waitForVClock.getvClockTime()) {
            // A match needs both the FCD id and the exact vclock. After resetLastObjectVClock sets
            // -1, the queue is scanned for any non-negative vclock.
            for (FCDUpdateInfo checkInfo : datastoreQueue) {
               if (checkInfo.getId().equals(waitForFCDID) && checkInfo.getVClock() == waitForVClock.getvClockTime()) {
                  foundInUpdateQueue = true;
                  logger.info("FCD : " + waitForFCDID + " , vClock: " + waitForVClock + ", found in datastore queue.");
                  // This runs later, on the thread that completes the update future, after the
                  // lock has been released. If several entries match, each attaches a callback and
                  // returnFuture keeps only the first result.
                  checkInfo.getUpdateFuture().whenComplete((updateInfo, t) -> {
                     if (t != null) {
                        // The entry was cleared by a full sync. That is passed to the caller as a
                        // failure rather than retried.
                        if (t instanceof NoSuchElementException) {
                           logger.info("FCD: " + waitForFCDID
                                 + " has been cleared from the datastore queue by a full-sync op");
                           returnFuture.completeExceptionally(t);
                        } else {
                           // Any other failure falls back to the retry pool. The caller then waits
                           // on the retry's future while a retry is queued.
                           FCDUpdateInfo retryInfo = searchRetryPool(waitForFCDID);
                           if (retryInfo != null) {
                              retryInfo.getRetryFuture().whenComplete((r, e2) -> {
                                 if (e2 == null) {
                                    returnFuture.complete(waitForFCDID);
                                 } else {
                                    returnFuture.completeExceptionally(e2);
                                 }
                              });
                              try {
                                    updateQueues.queueRetryForFCD(datastoreQueue, retryInfo);
                              } catch (InterruptedException e1) {
                                 returnFuture.completeExceptionally(e1);
                              }
                           } else {
                              // the fcd is no longer in the retry pool
                              logger.info("The FCD: " + waitForFCDID
                                    + " was removed from retry pool, assuming success");
                              returnFuture.complete(waitForFCDID);
                           }
                        }
                     } else {
                        returnFuture.complete(waitForFCDID);
                     }
                  });
               }
            }
         }
      } finally {
         lock.writeLock().unlock();
      }
      // Also reached when lastObjectVClock already covers the vclock, so a pending retry is still
      // awaited.
      if (!foundInUpdateQueue) {
         retryPoolLock.readLock().lock();
         try {
            // If the object was processed already it won't be present in the
            // retry pool, otherwise we will await for the retry.
            FCDUpdateInfo retryInfo = searchRetryPool(waitForFCDID);
            if (retryInfo != null) {
               foundInRetryPool = true;
               logger.debug("FCD : " + retryInfo.getId() + " , vClock: " + retryInfo.getVClock()
                     + ", found in retry pool.");
               retryInfo.getRetryFuture().whenComplete((r, e1) -> {
                  if (e1 == null) {
                     returnFuture.complete(waitForFCDID);
                  } else {
                     returnFuture.completeExceptionally(e1);
                  }
               });
               try {
                  updateQueues.queueRetryForFCD(datastoreQueue, retryInfo);
               } catch (InterruptedException e) {
                  returnFuture.completeExceptionally(e);
               }
            }
         } finally {
            retryPoolLock.readLock().unlock();
         }
      }
      if (!foundInRetryPool && !foundInUpdateQueue) {
         // Nothing pending for this FCD, treat it as already processed
         logger.info("FCD : " + waitForFCDID + " , vClock: " + waitForVClock
               + ", unavailable in datastore queue or retry pool, assuming success.");
         returnFuture.complete(waitForFCDID);
      }
      return returnFuture;
   }

   public void advanceLastObjectVClock(long vClock) {
      // The clock moves only forward. Equal or older values are ignored.
      if (vClock <= getLastObjectVClock()) {
         logger.debug("Requested advance VClock : " + vClock
               + " is behind the current last object vclock: " + getLastObjectVClock()
               + " , skipping");
         return;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Setting last object clock for " + datastoreID
               + " to " + vClock + " was " + lastObjectVClock);
      }
      lock.writeLock().lock();
      try {
         // A higher value written since the check above is kept.
         lastObjectVClock = Math.max(lastObjectVClock, vClock);
         // use an object to notify waiters instead of internal lock
         synchronized (lastObjectVClockWaitObj) {
            lastObjectVClockWaitObj.notifyAll();
         }
      } finally {
         lock.writeLock().unlock();
      }
   }

   /**
    * @return the sync status of this datastore
    */
   public DatastoreSyncStatus getSyncStatus() {
      lock.readLock().lock();
      try {
         return new DatastoreSyncStatusImpl(datastoreID.getDatastoreURL(),
               lastObjectVClock, lastSyncVClock, null, retryCount, null);
      } finally {
         lock.readLock().unlock();
      }
   }

   public long getLastSyncVClock() {
      lock.readLock().lock();
      try {
         return lastSyncVClock;
      } finally {
         lock.readLock().unlock();
      }
   }

   /**
    * -1 is below every non-negative vclock. After this reset any advance is accepted, and
    * getVClockFuture scans the queue again.
    */
   public void resetLastObjectVClock() {
      long resetVClock = -1;
      logger.debug("Resetting the last Object VClock for "
            + datastoreID + " from : " + getLastObjectVClock() + " to :" + resetVClock);
      lock.writeLock().lock();
      try {
         lastObjectVClock = resetVClock;
         // use an object to notify waiters instead of internal lock
         synchronized (lastObjectVClockWaitObj) {
            lastObjectVClockWaitObj.notifyAll();
         }
      } finally {
         lock.writeLock().unlock();
      }
   }

   /**
    * After the reset to -1, advanceLastSyncVClock accepts any non-negative value.
    */
   public void resetLastSyncVClock() {
      long resetVClock = -1;
      logger.debug("Resetting the last Sync VClock for "
            + datastoreID + " from : " + getLastSyncVClock() + " to : " + resetVClock);
      lock.writeLock().lock();
      try {
         lastSyncVClock = resetVClock;
      } finally {
         lock.writeLock().unlock();
      }
   }

   public void advanceLastSyncVClock(long vClock) {
      if (vClock <= getLastSyncVClock()) {
         logger.debug("Requested advance VClock : " + vClock
               + " is behind the current last sync vclock: " + getLastSyncVClock()
               + " , skipping");
         return;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Setting sync clock for " + datastoreID
               + " to " + vClock + " was " + getLastSyncVClock());
      }
      lock.writeLock().lock();
      try {
         // A higher value written since the check above is kept.
         lastSyncVClock = Math.max(lastSyncVClock, vClock);
      } finally {
         lock.writeLock().unlock();
      }
   }

   /**
    * Each of these must be paired with its unlock method. A thread holding only the read lock must
    * not call the advance or reset methods. A read lock cannot be upgraded, so the write acquire
    * would block forever.
    */
   public void lockForReading() {
      lock.readLock().lock();
   }

   public void unlockForReading() {
      lock.readLock().unlock();
   }

   public void lockForWriting() {
      lock.writeLock().lock();
   }

   public void unlockForWriting() {
      lock.writeLock().unlock();
   }

   /**
    * Resets retry count to 0.
    */
   public void resetRetryCount() {
      retryCount = 0;
   }

   public void incrementRetryCount() {
      // Saturates at Integer.MAX_VALUE instead of wrapping to a negative count.
      if (retryCount < Integer.MAX_VALUE) {
         retryCount++;
      }
   }

   public int getRetryCount() {
      return retryCount;
   }

   /**
    * Returns next possible time to retry based on retry count without exceeding MAX_WAIT_MS.
    */
   public long getNextRetryTime(long baseRetry) {
      // Adds (2^n - 1) * 10 s to baseRetry, where n is retryCount capped at 6, then caps the wait
      // at MAX_WAIT_MS. With baseRetry 0, counts 0, 1 and 2 give 0, 10000 and 30000 ms. Count 3
      // gives 70000, which is capped to 60000. The result is an absolute time in epoch
      // milliseconds.
      int exponent = Math.min(retryCount, MAX_WAIT_EXPONENT);
      long waitTime = baseRetry + ((long) Math.pow(2, exponent) - 1) * 10 * 1000;
      if (waitTime < 0) {
         waitTime = MAX_WAIT_MS; // may have overflowed
      }
      long millisToWait = Math.min(waitTime, MAX_WAIT_MS);
      return System.currentTimeMillis() + millisToWait;
   }

   public DatastoreQueue getUpdateQueue() {
      return datastoreQueue;
   }

   public void addToRetryPool(FCDID fcdID, FCDDatastoreID datastoreID, long vClock, boolean delete, boolean isRetry){
      retryPoolLock.writeLock().lock();
      try {
         retryPool.add(new FCDUpdateInfo(fcdID, datastoreID, vClock, delete, isRetry));
      } finally {
         retryPoolLock.writeLock().unlock();
      }
   }

   public void removeFromRetryPool(FCDUpdateInfo removeUpdate){
      retryPoolLock.writeLock().lock();
      try {
         retryPool.remove(removeUpdate);
      } finally {
         retryPoolLock.writeLock().unlock();
      }
   }

   public void removeFromRetryPool(FCDID fcdid){
      retryPoolLock.writeLock().lock();
      try {
         logger.debug("Removing FCD :" + fcdid + " from retry pool");
         retryPool.remove(fcdid);
      } finally {
         retryPoolLock.writeLock().unlock();
      }
   }

   public FCDUpdateInfo searchRetryPool(FCDID fcdid){
      retryPoolLock.readLock().lock();
      try {
         return retryPool.search(fcdid);
      } finally {
         retryPoolLock.readLock().unlock();
      }
   }

   public void resetRetryPool(){
      retryPoolLock.writeLock().lock();
      try {
         logger.debug("Resetting retry pool for datastore: " + this.getID());
         retryPool.clearPool();
      } finally {
         retryPoolLock.writeLock().unlock();
      }
   }

   public RetryPool getRetryPool(){
      return retryPool;
   }

   @Override
   public String toString() {
      return "FCDDatastore [datastoreID=" + datastoreID
            + ", lastObjectVClock=" + lastObjectVClock
            + ", lastSyncVClock=" + lastSyncVClock + ", retryCount=" + retryCount + "]";
   }

   /***
    * Flood control : only one sync activity per datastore at a time.
    *
    * Block on semaphore, waiting for the previous sync to complete
    * before starting current sync.
    */
   public void startSyncing() {
      Date startDate = new Date();
      // wait for at least a minute before printing an error.
      long timeOut = 0;
      try {
         // if the permit is not obtained, log, set timeOut and try again
         for (; !syncSemaphore.tryAcquire(timeOut, TimeUnit.MINUTES); timeOut = 1) {
            if (logger.isDebugEnabled()) {
               logger.debug("FCDDatastore " + datastoreID + " sync semaphore locked, "
                     + "hasQueuedThreads = " + syncSemaphore.hasQueuedThreads()
                     + " availablePermits = " + syncSemaphore.availablePermits()
                     + ", blocking until other sync completes since " + startDate);
            }
            // if trying to acquire the permit for more than one minute, log error
            if (timeOut > 0) {
               logger.error("FCDDatastore " + datastoreID + " lock held for more than 1 minute, blocked since " + startDate);
            }
         }
      } catch (InterruptedException e) {
         logger.error("syncSemaphore acquire interrupted, retrying", e);
         syncSemaphore.acquireUninterruptibly();
      }
      logger.debug("FCDDatastore " + datastoreID + " sync semaphore acquired");
   }

   /**
    * Must follow each startSyncing. A release without a prior acquire adds a permit, which would
    * allow two syncs at once.
    */
   public void syncComplete() {
      syncSemaphore.release();
      logger.debug("FCDDatastore " + datastoreID + " sync semaphore released");
   }
}
