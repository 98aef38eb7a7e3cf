package com.vmware.vslm.catalog.sync;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InaccessibleDatastore;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vslm.globalcache.DatastoreAddRemoveListener;
import com.vmware.vslm.globalcache.DatastoreManager;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreID;
import com.vmware.vslm.globalcache.GlobalCatalogCache;
import com.vmware.vslm.util.Properties;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * This version of DatastorePeriodicSyncManager starts threads from a fixed size thread pool to
 * perform sync catalog operations. Each time a datastore sync task runs, it calls addTask with
 * itself so that when its next runAtTime is reached, it will run again.
 *
 * THREADING:
 *
 * {@link #datastoreSyncLoop} runs in its own thread, started by {@link #start} and hands ready
 * datastore sync tasks to the thread pool.
 *
 * {@link #datastoreListPollLoop} runs in its own thread, started by {@link #start}, syncing the
 * datastore list at the same interval used for the datastore catalog sync.
 *
 * Threads in the thread pool run the tasks and re-queue them through addTask.
 *
 * There is only one task per datastore, this is enforced by keeping track of them in a map.
 * The tasksQueueLock is used for a wait/notify between the sync loop and the threads adding tasks,
 * since tasks are prioritized on their runAtTime.
 *
 * If the top task is not ready, the sync loop waits until it is; waiting relinquishes the lock.
 */
public class DatastorePeriodicSyncManager implements DatastoreAddRemoveListener {

    private static final Logger logger = SPSLoggerFactory.getLogger(DatastorePeriodicSyncManager.class);

    private static final int DEFAULT_WORKER_THREAD_COUNT = 1;

    private static final int DEFAULT_UPDATE_CATALOG_INTERVAL_SECS = 60;
    /**
     * Length of time in millis to wait between running update on a datastore. Configurable.
     */
    private long updateCatalogInterval;

    /**
     * Main execution loop thread, separate from threads started by executor.
     */
    private Thread executionThread;

    /**
     * Poll for datastores thread, separate from threads started by executor
     */
    private Thread datastoreListPollThread;

    /**
     * The tasksQueue stores list of Tasks to run ordered by their next runAtTime.
     */
    private PriorityBlockingQueue<DatastorePeriodicSyncTask> tasksQueue =
            new PriorityBlockingQueue<>();

    /**
     * Lock for tasksQueue, also used to notify the sync loop when a ready task is added.
     */
    private final Object tasksQueueLock = new Object();

    /**
     * Keep track of datastores, this allows for direct removal of datastores and prevention of
     * duplicate tasks per datastore
     */
    private ConcurrentHashMap<FCDDatastoreID, DatastorePeriodicSyncTask> datastores =
            new ConcurrentHashMap<>();

    /**
     * Thread pool that runs DatastorePeriodicSyncTask's
     */
    private ExecutorService executor;

    private GlobalCatalogCache globalCatalogCache = null;
    private DatastoreManager datastoreManager = null;

    /**
     * This can be set to false by shutdown(), and the loops will return.
     */
    private volatile boolean keepRunning = false;

    private boolean datastoreSyncLoopRunning = false;
    private boolean datastoreListPollLoopRunning = false;

    private long lastPopulateTime = 0;

    private int datastoreSyncRuns = 0;
    private int datastoreListRuns = 0;

    /**
     * Initialize class with references to the global cache and datastore manager as well as supplied
     * updateCatalogInterval (millis), which is used as the sync and polling interval.
     *
     * @param datastoreManager
     * @param globalCatalogCache
     * @param updateCatalogInterval
     */
    public DatastorePeriodicSyncManager(DatastoreManager datastoreManager,
            GlobalCatalogCache globalCatalogCache,
            long updateCatalogInterval) {

        this.datastoreManager = datastoreManager;
        this.globalCatalogCache = globalCatalogCache;
        this.updateCatalogInterval = updateCatalogInterval;
        // The listener is registered here, so datastoreAdded can queue tasks before start. Those
        // tasks run only once the sync loop starts.
        globalCatalogCache.addDatastoreAddRemoveListener(this);

        executor = Executors.newFixedThreadPool(Properties.getInstance().getIntProperty(
                Properties.PERIODIC_SYNC_THREADS, DEFAULT_WORKER_THREAD_COUNT));
        executionThread = new Thread(() -> datastoreSyncLoop(), "DatastorePeriodicSyncManager");
        executionThread.setDaemon(true);
        datastoreListPollThread = new Thread(() -> datastoreListPollLoop(), "datastore list poller");
        datastoreListPollThread.setDaemon(true);
    }

    public DatastorePeriodicSyncManager(DatastoreManager datastoreManager,
            GlobalCatalogCache globalCatalogCache) {
        // Seconds are converted to millis in long arithmetic, so 60 becomes 60000.
        this(datastoreManager, globalCatalogCache, Properties.getInstance().getIntProperty(
                Properties.PERIODIC_SYNC_INTERVAL_SECS, DEFAULT_UPDATE_CATALOG_INTERVAL_SECS) * 1000L);
    }

    /**
     * Sync the datastore list of the global cache and remember when it was done.
     */
    public void updateDatastoreList() {
        globalCatalogCache.syncDatastoreList();
        // The time is taken after the sync returns, so the next poll measures from its end.
        lastPopulateTime = System.currentTimeMillis();
    }

    private boolean containsDatastore(FCDDatastoreID id) {
        return datastores.containsKey(id);
    }

    public void datastoreListPollLoop() {
        logger.info("Starting datastoreListPollLoop");
        try {
            datastoreListPollLoopRunning = true;
            while (keepRunning) {
                // lastPopulateTime starts at 0, so the first pass always syncs. An outside call to
                // updateDatastoreList also moves it forward. With a 60000 ms interval and an
                // outside sync at 30 s, the 60 s check fails, and the next list sync is at 120 s.
                if (System.currentTimeMillis() >= lastPopulateTime + updateCatalogInterval) {
                    logger.debug("Calling updateDatastoreTasks");
                    updateDatastoreList();
                    incrementDatastoreListRuns();
                }
                try {
                    // An interrupt is only logged and the loop goes on. shutdown does not wake
                    // this sleep, so exit can take up to one interval.
                    Thread.sleep(updateCatalogInterval);
                } catch (InterruptedException e) {
                    logger.error("interrupted when sleeping for next datastore poll");
                }
            }
        } finally {
            datastoreListPollLoopRunning = false;
        }
    }

    /**
     * The datastoreSyncLoop is started on startup and run continuously until keepRunning is
     * set to false. It will read the earliest task from the tasksQueue and check its runtime.
     *
     * When ready, we pass it to the executor to sync the catalog for that datastore.
     *
     * If the task is not ready, we re-add it and wait for whichever task is next to be ready.
     */
    public void datastoreSyncLoop() {
        logger.info("Starting datastoreSyncLoop");
        try {
            try {
                // Tasks are seeded for every datastore known at startup. On VpxdException the loop
                // starts with none, and datastores arrive only through datastoreAdded.
                for (FCDDatastore datastore : datastoreManager.getAllFCDDatastores()) {
                    datastoreAdded(datastore.getID());
                }
            } catch (VpxdException e) {
                logger.error("Got VpxdException setting up DatastorePeriodicSyncManager", e);
            }

            datastoreSyncLoopRunning = true;

            try {
                while (keepRunning) {
                    try {
                        logger.debug("Polling tasksQueue");
                        // Waiting at most one interval lets the loop recheck keepRunning even when
                        // the queue is empty. poll returns null on timeout, and that null is
                        // skipped below.
                        DatastorePeriodicSyncTask task = tasksQueue.poll(updateCatalogInterval,
                                TimeUnit.MILLISECONDS);
                        if (task != null) {
                            if (!task.isReady()) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Tasks for datastore " + task.getId()
                                            + " is not ready, re-queuing");
                                }
                                // push the task back and keep waiting for the next one to be ready
                                addTask(task);
                                // TODO use a condition here
                                try {
                                    // This waits on the same lock that addTask and shutdown
                                    // notify, and wait releases it. That lets pool threads and
                                    // listener calls queue tasks while the loop sleeps.
                                    synchronized (tasksQueueLock) {
                                        DatastorePeriodicSyncTask nextTask = tasksQueue.peek();
                                        // The head is peeked again after every wake-up, because a
                                        // newly added task may now be first. The wait ends when
                                        // the head is ready, the queue is empty, or shutdown has
                                        // begun.
                                        while ((nextTask != null) && !nextTask.isReady()
                                                && datastoreSyncLoopRunning && keepRunning) {
                                            long timeToWait = nextTask.timeTillReady();

                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Tasks for datastore "
                                                        + nextTask.getId()
                                                        + " is not ready, waiting for up to "
                                                        + timeToWait);
                                            }
                                            // Object.wait(0) waits with no limit. A head that
                                            // became ready after the isReady check could give zero
                                            // or less here, so such values skip the wait.
                                            if (timeToWait > 0) {
                                                tasksQueueLock.wait(timeToWait);
                                            }
                                            nextTask = tasksQueue.peek();
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    logger.error("interrupted when waiting til task is ready " + e);
                                }
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Executing task for datastore " + task.getId());
                                }
                                // While a task runs it is out of the queue and re-queues itself at
                                // the end of run. With one task per datastore, this manager never
                                // syncs the same datastore twice at once.
                                executor.execute(task);
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.error("interrupted when waiting for task. " + e.getMessage());
                    }
                }
            } finally {
                if (logger.isDebugEnabled()) {
                    logger.debug("exiting run loop");
                }
                // A shut-down executor cannot take tasks again, and a Thread can be started only
                // once. So a manager goes through start and shutdown a single time.
                executor.shutdown();
                try {
                    // Running syncs get up to one minute to finish. Their re-queue calls still add
                    // to the queue, but no loop consumes it any more.
                    executor.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    logger.error("interrupted when waiting for ExecutorService to terminate " + e
                            .getMessage());
                }
            }
        } finally {
            datastoreSyncLoopRunning = false;
        }
    }

    /**
     * Call GlobalCatalogCache syncDatastore for the given datastore, logging any failure.
     */
    /* package */
    void syncDatastore(FCDDatastoreID fcdDatastoreID) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "starting to sync datastore from PeriodicSyncManager: " + fcdDatastoreID);
            }
            globalCatalogCache.syncDatastore(fcdDatastoreID);
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "successfully sync datastore from PeriodicSyncManager: " + fcdDatastoreID);
            }
        } catch (CatalogSyncException cse) {
            TaskInfo taskInfo = cse.getTaskInfo();
            // An inaccessible datastore is logged as one line without a stack trace. Any other
            // sync failure is logged with its exception.
            if ((taskInfo != null) && taskInfo.getError() instanceof InaccessibleDatastore) {
                logger.error("Datastore " + fcdDatastoreID + ", datastore is inaccessible");
            } else {
                logger.error("DatastorePeriodicSyncManager: Exception from:  fcdDatastore= "
                        + fcdDatastoreID + "error:" + cse.getMessage(), cse);
            }
        } catch (Exception e) {
            // Every exception is caught so that the task's run still reaches addTask. A thrown
            // exception would leave the datastore unsynced from then on.
            logger.error("DatastorePeriodicSyncManager: Exception from:  fcdDatastore= " + fcdDatastoreID
                    + "error:" + e.getMessage(), e);
        }
    }

    /**
     * @return true if datastoreSyncLoop or datastoreListPollLoop are running
     */
    public boolean isRunning() {
        return datastoreSyncLoopRunning || datastoreListPollLoopRunning;
    }

    public void start() {
        logger.debug("start called");
        keepRunning = true;
        // The flag is compared case-insensitively. It stops only the sync loop; the datastore list
        // poll thread still starts.
        if (!(Properties.getInstance().getProperty(Properties.DISABLE_PERIODIC_SYNC, "N").toUpperCase().equals("Y"))) {
            executionThread.start();
        } else {
            logger.error("vslm.disablePeriodicSync set to Y, periodic sync disabled");
        }
        datastoreListPollThread.start();
    }

    /**
     * Sets keepRunning to false and notifies threads waiting on the tasksQueueLock.
     */
    public void shutdown() {
        logger.debug("end called");
        keepRunning = false;
        // This wakes the sync loop from its wait on the lock so it sees keepRunning is false. A
        // loop blocked in poll still returns within one interval.
        synchronized (tasksQueueLock) {
            tasksQueueLock.notifyAll();
        }
    }

    public void waitForShutdownComplete() throws InterruptedException {
        waitForShutdownComplete(0, 0);
    }

    public void waitForShutdownComplete(long millis) throws InterruptedException {
        waitForShutdownComplete(millis, 0);
    }

    /**
     * Zero for both waits with no limit. Each join gets the full timeout, so the total can reach
     * twice millis. A thread that was never started returns at once.
     */
    public void waitForShutdownComplete(long millis, int nano) throws InterruptedException {
        executionThread.join(millis, nano);
        datastoreListPollThread.join(millis, nano);
    }

    /**
     * Get a string representation of the tasksQueue for debugging purposes
     *
     * @return toString of the tasksQueue
     */
    public String printQueue() {
        synchronized (tasksQueueLock) {
            return tasksQueue.toString();
        }
    }

    /**
     * Queue the task if its datastore is still tracked, otherwise drop it. Waiting threads are
     * notified when the task is already ready.
     *
     * @param task
     */
    void addTask(DatastorePeriodicSyncTask task) {
        // The tracked check and the add share the lock with datastoreRemoved. A task that finishes
        // during removal is either removed with the queue entry or dropped here, so it is never
        // left queued for an untracked datastore.
        synchronized (tasksQueueLock) {
            if (!containsDatastore(task.getId())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("datastore " + task.getId()
                            + " was already removed, not requeuing task");
                }
                return;
            }
            tasksQueue.add(task);
            // Only a ready task wakes the sync loop.
            if (task.isReady()) {
                // todo: only notify a single waiting thread
                tasksQueueLock.notifyAll();
            }
        }
    }

    /* package */
    Collection<DatastorePeriodicSyncTask> getTasksList() {
        // This returns the live queue, so callers see later changes.
        return tasksQueue;
    }

    /**
     * Get the current datastores count
     */
    public int getDatastoresCount() {
        return this.datastores.size();
    }

    /**
     * Get the current size of the task queue
     */
    public int getQueueSize() {
        return tasksQueue.size();
    }

    @Override
    public void datastoreAdded(FCDDatastoreID addedDatastoreID) {
        if (logger.isDebugEnabled()) {
            logger.debug("datastoreAdded called for datastore " + addedDatastoreID);
        }
        synchronized (tasksQueueLock) {
            // The check and the put run under the lock, so repeated add events for one ID leave a
            // single task.
            if (!containsDatastore(addedDatastoreID)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("adding datastore " + addedDatastoreID);
                }
                // If the datastore cannot be fetched, nothing is tracked, so a later
                // datastoreAdded for the same ID tries again.
                FCDDatastore addedDatastore = globalCatalogCache.getDatastore(addedDatastoreID);
                if (addedDatastore != null) {
                    DatastorePeriodicSyncTask newTask = new DatastorePeriodicSyncTask(addedDatastore,
                            this, updateCatalogInterval);
                    // The map entry must exist before addTask, which drops any task whose
                    // datastore is not tracked.
                    datastores.put(addedDatastoreID, newTask);
                    addTask(newTask);
                } else {
                    logger.error("Datastore added called for " + addedDatastoreID +
                            " but could not retrieve datastore");
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("datastore " + addedDatastoreID + " already added, skipping");
                }
            }
        }
    }

    @Override
    public void datastoreRemoved(FCDDatastoreID removedDatastoreID) {
        if (logger.isDebugEnabled()) {
            logger.debug("datastoreRemoved called for datastore " + removedDatastoreID);
        }
        synchronized (tasksQueueLock) {
            // A task that is running in the pool is not in the queue, so it is not removed here.
            // Its later addTask finds the ID gone and drops it.
            tasksQueue.removeIf(task -> task.getId().equals(removedDatastoreID));
            datastores.remove(removedDatastoreID);
        }
    }

    /**
     * These counters lock on this object, not on tasksQueueLock.
     */
    synchronized void incrementDatastoreListRuns() {
        datastoreListRuns++;
    }

    synchronized void incrementDatastoreSyncRuns() {
        datastoreSyncRuns++;
    }

    public synchronized int getDatastoreListRuns() {
        return datastoreListRuns;
    }

    public synchronized int getDatastoreSyncRuns() {
        return datastoreSyncRuns;
    }

}
