package com.vmware.vslm.globalcache;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to keep track of the global queue of dirty FCD datastores
 */
class UpdateQueues {
   // Global queue of dirty datastores waiting to be processed
   private final BlockingQueue<FCDDatastoreID> processQueue =
      new LinkedBlockingQueue<>();
   // Set to true until shutdown is called
   private boolean keepRunning = true;
   // Logger
   private Log logger = LogFactory.getLog(getClass());
   // Global catalog cache we are processing for
   private final GlobalCatalogCache globalCatalogCache;
   // Blocking semaphore to wake up the processing thread
   private final Semaphore readySemaphore = new Semaphore(0);

   /**
    * Constructor tied to the global catalog cache
    * @param globalCatalogCache
    */
   public UpdateQueues(GlobalCatalogCache globalCatalogCache) {
      // Ties this instance to one cache; every datastore ID it handles is resolved through this
      // cache.
      this.globalCatalogCache = globalCatalogCache;
   }

   /**
    * Method to add the FCD update to the datastore queue, or to the retry pool for retries
    * @param datastoreID
    * @param fcdID
    * @param vClock
    * @param delete
    * @param isRetry
    * @throws InterruptedException
    */
   public void queueUpdateForFCD(FCDDatastoreID datastoreID, FCDID fcdID,
         long vClock, boolean delete, boolean isRetry) throws InterruptedException
   {
      // Queues an update, or places a retry on the datastore's retry pool. When the datastore
      // queue refuses the entry, the update is never dropped: the loop retries until it is
      // accepted, so this call can block indefinitely.
      FCDDatastore datastore = globalCatalogCache.getDatastore(datastoreID);
      if (datastore == null) {
         // The datastore left the cache with its mappings, so its update is dropped.
         logger.error("Datastore not found: " + datastoreID + ", dropping the update of " + fcdID);
         return;
      }
      DatastoreQueue datastoreQueue = datastore.getUpdateQueue();
      boolean queued = false;
      int numWaits = 0;
      while (!queued) {
         synchronized (this) {
            if (isRetry) {
               logger.debug("Adding " + fcdID + " to retry pool " + datastoreID +
                            " vClock = " + vClock);
               datastore.addToRetryPool(fcdID, datastoreID, vClock, delete, isRetry);
               // retry placed on the retry pool 
               queued = true;
            } else {
               logger.debug("Adding " + fcdID + " to queue " + datastoreID +
                            " size = " + datastoreQueue.size() + " vClock = " + vClock);
               if (datastoreQueue.offer(new FCDUpdateInfo(fcdID, datastoreID, vClock,
                                                          delete, isRetry))) {
                  // With false, the ID goes onto the process queue only on the IDLE to QUEUED
                  // transition. If the queue is already QUEUED or PROCESSING, the worker that owns
                  // it picks up the new entry.
                  addQueueToProcess(datastoreQueue, false);
                  logger.debug("Added " + fcdID + " to queue " + datastoreID + " size = " +
                               datastoreQueue.size() + " vClock = " + vClock + " to process queue");
                  queued = true;
               } else {
                  logger.debug("Unable to add " + fcdID + " to queue " +
                               datastoreID + " waiting");
                  // wait releases this monitor, so other holders can drain or finish the queue
                  // meanwhile. Nothing in this class calls notify, so the 100 ms timeout ends each
                  // wait.
                  wait(100L);
                  if (++numWaits > 1) {
                     logger.debug("FCD " + fcdID + " add failed," +
                                  " numWaits = " + numWaits);
                  }
               }
            }
         }
      }
   }


   /**
    * Fails every pending update's future with NoSuchElementException and empties the queue. Then
    * waits up to timeToWaitMS for the queue to reach IDLE and returns that wait's result. Throws
    * DatastoreNotFoundException for an unknown datastore.
    */
   public boolean removeUpdatesForDatastore(FCDDatastoreID datastoreID, long timeToWaitMS)
         throws InterruptedException, DatastoreNotFoundException {
      FCDDatastore datastore = globalCatalogCache.getDatastore(datastoreID);
      if(datastore == null) {
         throw new DatastoreNotFoundException(datastoreID);
      }
      DatastoreQueue datastoreQueue = datastore.getUpdateQueue();
      logger.info("Clearing the datastore queue: " + datastoreID + ", size: " +
            datastoreQueue.size());
      // Hold the remove lock while clearing the queue
      datastoreQueue.AcquireRemoveObjLock();
      try {
         // This is the same monitor the offer paths hold, so no update can be added while the
         // queue is drained.
         synchronized (this) {
            // Remove all FCDUpdateInfo from the queue.
            while (!datastoreQueue.isEmpty()) {
               FCDUpdateInfo processFCDUpdateInfo = datastoreQueue.peek();
               // peek can return null if the queue empties after the isEmpty check; the loop then
               // re-checks.
               if (processFCDUpdateInfo != null) {
                  logger.info("Datastore: " + datastoreID +
                        ", Removing the fcdUpdateInfo to clear the queue" + processFCDUpdateInfo.toString() +
                        ", queue size()): " + datastoreQueue.size());
                  processFCDUpdateInfo.getUpdateFuture()
                        .completeExceptionally(new NoSuchElementException(
                              "Item cleared from the queue by a full sync op"));
                  // Fail the pending future, then drop the entry from the queue
                  datastoreQueue.remove(processFCDUpdateInfo);
               }
            }
         }
      } catch(Throwable t) {
         logger.error("Error while clearing the queue for datastore:" + datastoreID);
         throw t;
      } finally {
         datastoreQueue.ReleaseRemoveObjLock();
      }
      logger.info("Datastore: " + datastoreID + " queue cleared successfully");
      // IDLE is set only by finishProcessingIfEmpty, so this waits for an in-flight processing
      // pass to notice the empty queue.
      return datastoreQueue.waitForQueueState(DatastoreQueue.QueueState.IDLE, timeToWaitMS);
   }

   /**
    * Method to place a datastore update queue into the processing queue
    * @param datastoreQueue
    * @throws InterruptedException
    */
   public void addQueueToProcess(DatastoreQueue datastoreQueue, boolean addIfProcessing)
      throws InterruptedException
   {
      // With addIfProcessing true the state check is skipped, so the same ID can appear on the
      // process queue more than once.
      if (addIfProcessing ||
          datastoreQueue.changeQueueState(DatastoreQueue.QueueState.IDLE,
                                          DatastoreQueue.QueueState.QUEUED)) {
         logger.debug("Added " + datastoreQueue.getDatastoreID());
         // Put comes before release, so each permit normally matches an ID already on the queue.
         processQueue.put(datastoreQueue.getDatastoreID());
         readySemaphore.release();
      } else {
         logger.debug("Skipped processQueue add for " +
                      datastoreQueue.getDatastoreID() +
                      " queueState = " + datastoreQueue.getQueueState() +
                      " on queue = " + processQueue.contains(datastoreQueue.getDatastoreID()) +
                      " datastoreQueue size = " + datastoreQueue.size());
      }
   }
   
   /**
    * Method to get the datastore queue ready to be processed
    * @return
    * @throws InterruptedException
    */
   public DatastoreQueue getQueueToProcess()
      throws InterruptedException
   {
      // Pull datastores from the process queue until we either get one, shutdown,
      // or otherwise gets interrupted
      while (keepRunning) {
         // Besides matching puts, permits come from shutdown, which releases 1000 at once. A woken
         // caller may then poll null and leave the loop.
         readySemaphore.acquire();
         FCDDatastoreID datastoreToProcessID = processQueue.poll();
         if (datastoreToProcessID != null) {
            FCDDatastore datastoreToProcess = globalCatalogCache.getDatastore(datastoreToProcessID);
            // An ID whose datastore has left the cache is dropped, and the loop waits again.
            if (datastoreToProcess != null) {
               DatastoreQueue queueToProcess = datastoreToProcess.getUpdateQueue();
               // The result is ignored: an ID added with addIfProcessing true may find the queue
               // already PROCESSING.
               queueToProcess.changeQueueState(DatastoreQueue.QueueState.QUEUED,
                                               DatastoreQueue.QueueState.PROCESSING);
               return queueToProcess;
            }
         }
      }
      // Reached only after shutdown has cleared keepRunning.
      return null;
   }

   /**
    * Method to add the retry FCD to the datastore queue
    * @param datastoreQueue
    * @param retryInfo
    * @throws InterruptedException
    */
   public void queueRetryForFCD(DatastoreQueue datastoreQueue,
         FCDUpdateInfo retryInfo) throws InterruptedException
   {
      boolean queued = false;
      int numWaits = 0;
      while (!queued) {
         synchronized (this) {
            logger.debug("Adding " + retryInfo.toString() + " to process queue");
            if (datastoreQueue.offer(retryInfo)) {
               addQueueToProcess(datastoreQueue, false);
               logger.debug("Added " + retryInfo.toString() + " to process queue");
               logger.debug("FCD: " + retryInfo.toString() + " available for retry.");
               queued = true;
            } else {
               logger.debug("Unable to add FCD: " + retryInfo.getId() + " vClock: " + retryInfo.getVClock() +" process queue, waiting");
               wait(100L);
               if (++numWaits > 1) {
                  logger.debug("FCD: " + retryInfo.getId() + " vClock: " + retryInfo.getVClock() + " add failed," +
                               " numWaits = " + numWaits);
               }
            }
         }
      }
   }

   /**
    * Method to determine whether or not the given queue is finished processing
    * @param finishedQueue
    * @return
    */
   public boolean finishProcessingIfEmpty(DatastoreQueue finishedQueue) {
      synchronized (this) {
         // The check and the move to IDLE share the monitor used when offering. A concurrent
         // update is therefore either seen here (returns false) or offered after IDLE, where
         // addQueueToProcess queues the datastore again.
         if (finishedQueue.isEmpty()) {
            finishedQueue.changeQueueState(DatastoreQueue.QueueState.PROCESSING,
                                           DatastoreQueue.QueueState.IDLE);
            return true;
         } else {
            logger.debug("finishedQueue " + finishedQueue + " isEmpty = " +
                         finishedQueue.isEmpty() + ", size = " + finishedQueue.size());
            return false;
         }
      }
   }

   /**
    * Method to cause the infinite blocking to processQueue to stop
    */
   public void shutdown() {
      logger.debug("shutdown called");
      keepRunning = false;
      // Wakes up to 1000 callers blocked in getQueueToProcess.
      readySemaphore.release(1000);
   }
}
