/*
 * Holds the pending FCDUpdateInfo entries for one datastore in a bounded blocking queue, and
 * tracks whether that queue is IDLE, QUEUED or PROCESSING. After construction the state changes
 * only through changeQueueState, a compare-and-set under the queue's monitor that wakes every
 * thread blocked in waitForQueueState. A separate fair write lock lets a consumer keep the head
 * entry fixed while it peeks, processes and removes it.
 */
package com.vmware.vslm.globalcache;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FCDUpdate Queue per datastore.
 */
class DatastoreQueue extends LinkedBlockingQueue<FCDUpdateInfo> {
   /**
    * Default generated serial id.
    */
   private static final long serialVersionUID = -8219282905023779258L;
   private FCDDatastoreID datastoreID;
   private transient Log logger = LogFactory.getLog(getClass());
   /**
    * Fair, so waiting threads get the lock in arrival order. Only its write side is used, through
    * AcquireRemoveObjLock and ReleaseRemoveObjLock.
    */
   private final ReadWriteLock removeObjLock;

   /**
    * The queue state indicates whether this queue is idle, queued for
    * processing or being processed currently. State changes notify threads
    * waiting in waitForQueueState.
    */

   public static enum QueueState {
      IDLE, QUEUED, PROCESSING
   }

   /**
    * Every access outside the constructor is inside a synchronized method, and that monitor is
    * also what waitForQueueState waits on.
    */
   private volatile QueueState queueState;

   public DatastoreQueue(FCDDatastoreID datastoreID, int maxQueueSize) {
      // maxQueueSize becomes the LinkedBlockingQueue capacity, so once it is reached put blocks
      // and offer returns false.
      super(maxQueueSize);
      this.datastoreID = datastoreID;
      this.queueState = QueueState.IDLE;
      removeObjLock = new ReentrantReadWriteLock(true);
   }

   public FCDDatastoreID getDatastoreID() {
      return datastoreID;
   }

   public synchronized QueueState getQueueState() {
      return queueState;
   }

   /**
    * Switches to endState only if the current state is startState and returns false otherwise, so
    * two callers cannot both make the same transition, such as IDLE to QUEUED.
    */
   public synchronized boolean changeQueueState(QueueState startState, QueueState endState) {
      if (this.queueState == startState) {
         logger.debug("Change QueueState for datastore " + datastoreID.getDatastoreURL() + " from " + startState
               + " to " + endState + " size: " + this.size());
         this.queueState = endState;
         this.notifyAll();
         return true;
      } else {
         logger.debug("The requested startState " + startState + " does not match the current state " + this.queueState
               + " failed to change to " + endState + " size: " + this.size());
         return false;
      }
   }

   /**
    * The remaining time is recomputed on each pass because notifyAll wakes waiters on any
    * transition and wait can return spuriously. For example, with 1000 ms and a wake after 300 ms,
    * the next wait is about 700 ms. A timeToWaitMS of 0 or less checks the state once without
    * waiting.
    */
   public synchronized boolean waitForQueueState(QueueState waitState, long timeToWaitMS) throws InterruptedException {
      long startTime = System.currentTimeMillis();
      long remainingMS;
      while (queueState != waitState
            && (remainingMS = timeToWaitMS - (System.currentTimeMillis() - startTime)) > 0) {
         wait(remainingMS);
      }

      return queueState == waitState;
   }

   public void AcquireRemoveObjLock() {
      // Acquires write lock for remove obj operations
      removeObjLock.writeLock().lock();
   }

   public void ReleaseRemoveObjLock() {
      // Releases write lock for remove obj operations
      removeObjLock.writeLock().unlock();
   }
}
