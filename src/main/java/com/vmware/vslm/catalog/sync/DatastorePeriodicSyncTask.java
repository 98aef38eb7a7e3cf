package com.vmware.vslm.catalog.sync;

import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreID;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;

/**
 * DatastorePeriodicSyncTask
 *
 * An object that implements Runnable so that a thread pool can execute it, contains
 * a pointer back to the parent DatastorePeriodicSyncManager that created it.
 *
 * Comparable<> so that tasks can be ordered by their runAtTime in a priority queue.
 */
class DatastorePeriodicSyncTask implements Comparable<DatastorePeriodicSyncTask>,
Runnable {
    private static final Logger logger = SPSLoggerFactory.getLogger(DatastorePeriodicSyncTask.class);

    private final FCDDatastore datastore;

    private final DatastorePeriodicSyncManager parent;

    private final long updateCatalogInterval;

    /*
     * Time in millis that this element should be run at. Set to the current time at creation,
     * afterwards taken from the datastore's next retry time.
     */
    private long runAtTime;

    /*
     * Number of times this task has been run, used for debugging
     */
    private long executeCount = 0;

    /**
     * Sets up the task, ready to run right away.
     *
     * @param datastore
     * @param parent
     */
    DatastorePeriodicSyncTask(FCDDatastore datastore, DatastorePeriodicSyncManager parent,
            long updateCatalogInterval) {
        this.datastore = datastore;
        this.parent = parent;
        this.updateCatalogInterval = updateCatalogInterval;
        // A new task is ready at once, so a newly added datastore syncs on the loop's next pass.
        this.runAtTime = System.currentTimeMillis();
    }

    /**
     * For use in a priority queue, tasks with an earlier runAtTime are sorted first.
     */
    @Override
    public int compareTo(DatastorePeriodicSyncTask task) {
        // Long.compare avoids the overflow that subtracting two times could cause.
        return Long.compare(this.runAtTime, task.runAtTime);
    }

    /**
     * If we are ready (runAtTime is in the past) then sync the datastore and compute the next
     * runAtTime.
     *
     * Either way re-add this task to the queue.
     */
    @Override
    public void run() {
        if (isReady()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Syncing datastore " + datastore);
            }
            parent.syncDatastore(datastore.getID());
            // set runAtTime to datastore's getNextRetryTime
            runAtTime = datastore.getNextRetryTime(updateCatalogInterval);
            ++executeCount;
            parent.incrementDatastoreSyncRuns();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Datastore " + datastore.getID()
                        + " sync task not ready, re-queuing, timeTilReady = " + timeTillReady());
            }
        }
        // Re-queuing is always the last step. runAtTime changes only while the task is out of the
        // queue, and the priority queue orders an element only when it is added. addTask drops the
        // task if its datastore was removed.
        parent.addTask(this);
    }

    /**
     * Is runAtTime in the past?
     */
    public boolean isReady() {
        // Exactly zero counts as ready.
        return timeTillReady() <= 0;
    }

    /**
     * Return number of millis until ready, <= 0 if already ready
     */
    public long timeTillReady() {
        // Overdue tasks give a negative value. For example, runAtTime 1000 at time 1500 gives
        // -500.
        return runAtTime - System.currentTimeMillis();
    }

    /**
     * Get the ID of the datastore this task represents
     */
    public FCDDatastoreID getId() {
        return this.datastore.getID();
    }

    public long getExecuteCount() {
        return executeCount;
    }

    @Override
    public String toString() {
        return "<FCDUpdateTask: {id: " + getId() +
                ", runAtTime: " + runAtTime +
                ", Date(timestamp): " + DatastorePeriodicSyncTask.millisToDateString(runAtTime) +
                ", executeCount: " + executeCount +
                "}>";
    }

    private static String millisToDateString(long millis) {
        Date date = new Date(millis);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return formatter.format(date);
    }

    /**
     * Comparison is based on the datastore and the runAtTime.
     *
     * Doesn't compare against parent refs
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        DatastorePeriodicSyncTask that = (DatastorePeriodicSyncTask) o;

        if (datastore != null ? !datastore.equals(that.datastore) : that.datastore != null)
            return false;

        return runAtTime == that.runAtTime;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the datastore is hashed, so tasks that are equal always share a hash even though
        // equals also compares runAtTime.
        result = prime * result + ((datastore == null) ? 0 : datastore.hashCode());
        return result;
    }

}
