/*
 * Runs a daemon worker thread that repeatedly takes a datastore queue from UpdateQueues and drains
 * it one head entry at a time. For each entry it looks up the datastore through the parent cache,
 * applies the update or the delete, clears the entry from that datastore's retry pool and
 * completes any retry future. Errors are logged and reported through the entry's futures. The head
 * is read and removed under the queue's remove-object write lock. A queue that exceeds the
 * per-iteration limit is handed back to the parent, and an empty one is released through
 * finishProcessingIfEmpty.
 */
package com.vmware.vslm.globalcache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumes individual datastore work queues from a parent UpdateQueues.
 */
class DatastoreUpdateTask implements Runnable {
   private final GlobalCatalogCache parent;
   private final UpdateQueues updateQueues;
   private final int taskNum;
   private final DatastoreUpdatePolicy datastoreUpdatePolicy;
   private final Thread runThread;
   private final Log logger = LogFactory.getLog(getClass());
   /**
    * Volatile so that a shutdown call from another thread is seen here. It is checked only between
    * entries, so the entry in progress still finishes.
    */
   private volatile boolean keepRunning = true;

   public DatastoreUpdateTask(GlobalCatalogCache parent, UpdateQueues queues, int taskNum,
         DatastoreUpdatePolicy datastoreUpdatePolicy) {
      this.parent = parent;
      this.updateQueues = queues;
      this.taskNum = taskNum;
      this.datastoreUpdatePolicy = datastoreUpdatePolicy;

      // The thread starts inside the constructor, so all fields are assigned before this point. As
      // a daemon, it does not keep the JVM alive.
      runThread = new Thread(this, toString());
      runThread.setDaemon(true);
      runThread.start();
   }

   @Override
   public void run() {
      while (keepRunning) {
         try {
            // A null result just sends the outer loop around again.
            DatastoreQueue queueToProcess = updateQueues.getQueueToProcess();
            if (queueToProcess != null) {
               int numProcessed = 0;
               boolean isFinished = false;
               while (keepRunning && !isFinished) {
                  // The test is strictly greater, so one entry more than the limit is handled
                  // before the queue is requeued. With a limit of 100, the break comes after 101
                  // counted entries. Entries dropped because their datastore is missing are not
                  // counted.
                  if (numProcessed > datastoreUpdatePolicy.getMaxUpdatesPerIteration()) {
                     // there's more to do, but too much for a single iteration,
                     // put it back on the queue for now
                     parent.requeueDatastoreQueue(queueToProcess);
                     break;
                  }
                  // The lock is held from peek through the remove in finally, so no other remover
                  // can take the head in between. It is released even if processing throws.
                  queueToProcess.AcquireRemoveObjLock();
                  FCDUpdateInfo processFCDUpdateInfo = queueToProcess.peek();
                  try {
                     if (processFCDUpdateInfo != null) {
                        logger.debug("Processing " + processFCDUpdateInfo.toString());
                        FCDDatastore updateDatastore = parent.getDatastore(queueToProcess.getDatastoreID());
                        // If the datastore is not found, the entry is dropped by the finally block
                        // without being processed or counted; its waiters are told so.
                        if (updateDatastore == null) {
                           DatastoreNotFoundException e = new DatastoreNotFoundException(queueToProcess.getDatastoreID());
                           processFCDUpdateInfo.getUpdateFuture().completeExceptionally(e);
                           if (processFCDUpdateInfo.isRetry()) {
                              processFCDUpdateInfo.getRetryFuture().completeExceptionally(e);
                           }
                        } else {
                           try {
                              if (processFCDUpdateInfo.isRetry()) {
                                 // skip a retry that is already being processed
                                 if (processFCDUpdateInfo.getRetryState() == FCDUpdateInfo.RetryState.IN_FLIGHT) {
                                    logger.debug("Retry for fcd: " + processFCDUpdateInfo.getId() + " already in progress.");
                                    numProcessed++;
                                    // continue still runs the finally block, so this duplicate
                                    // retry entry is removed from the queue and counted.
                                    continue;
                                 }
                                 processFCDUpdateInfo.changeState(FCDUpdateInfo.RetryState.IN_FLIGHT);
                              }
                              if (!processFCDUpdateInfo.isDelete()) {
                                 parent.updateFCD(updateDatastore, processFCDUpdateInfo);
                              } else {
                                 parent.removeFCD(updateDatastore, processFCDUpdateInfo);
                              }
                              // removes from retrypool if present
                              updateDatastore.removeFromRetryPool(processFCDUpdateInfo);
                              if (processFCDUpdateInfo.isRetry()) {
                                 processFCDUpdateInfo.getRetryFuture().complete(processFCDUpdateInfo);
                              }
                              numProcessed++;
                           } catch (Exception e) {
                              logger.error("Caught Exception processing queue for " + queueToProcess.getDatastoreID(), e);
                              if (processFCDUpdateInfo.isRetry()) {
                                 processFCDUpdateInfo.changeState(FCDUpdateInfo.RetryState.FAILED);
                                 logger.error("Caught an error processing fcd: " + processFCDUpdateInfo
                                      + " on retry queue", e);
                                 processFCDUpdateInfo.getRetryFuture().completeExceptionally(e);
                              }
                              // A failure is counted like a success, and the finally block removes
                              // the entry, so it leaves the queue either way.
                              numProcessed++;
                           }
                        }
                     } else {
                        // The inner loop ends only when this returns true. Otherwise it peeks
                        // again.
                        if (updateQueues.finishProcessingIfEmpty(queueToProcess)) {
                           isFinished = true;
                           logger.debug("Finished processing queue " + queueToProcess.getDatastoreID().toString()
                                 + " (size = " + queueToProcess.size() + ")");
                        }
                     }
                  } finally {
                     // When the peek returned null this removes nothing, because
                     // LinkedBlockingQueue.remove(null) returns false.
                     queueToProcess.remove(processFCDUpdateInfo);
                     queueToProcess.ReleaseRemoveObjLock();
                  }
               }
            }
         } catch (Throwable t) {
            // Log the error and keep the worker thread running.
            logger.error("Caught an error processing queue", t);
         }
      }
   }

   @Override
   public String toString() {
      return "DatastoreUpdateTask " + taskNum;
   }

   public void shutdown() {
      keepRunning = false;
   }

}
