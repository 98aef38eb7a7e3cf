package com.vmware.vslm.globalcache;

import java.util.concurrent.CompletableFuture;

/**
 * One pending global cache update for an FCD on a datastore, with futures that are completed as
 * the update is processed.
 */
public class FCDUpdateInfo {

    public enum RetryState {
        /*
         * This FCD is being actively processed by retry worker thread.
         */
        IN_FLIGHT,

        /*
         * This FCD is a part of the pool that is to be
         * processed by retry worker thread.
         */
        IN_POOL,

        /*
         * This FCD is not being processed as part of retryProcessing
         */
        NONE,

        /*
         * updatefcd from this fcdupdateinfo has failed as a part
         * of retry processing so no more retry has to be tried on this object
         */
        FAILED,
    }

    private final FCDID id;
    private final FCDDatastoreID datastoreID;
    private final long vClock;
    private final boolean delete;
    private final boolean isRetry;
    private final CompletableFuture<FCDUpdateInfo> updateFuture;
    private final CompletableFuture<FCDUpdateInfo> retryFuture;

    /**
     * Volatile so readers on other threads see state changes without taking the lock.
     */
    private volatile RetryState retryState;

    public FCDUpdateInfo(FCDID id,
                         FCDDatastoreID datastoreID,
                         long vClock,
                         boolean delete,
                         boolean isRetry) {
        this.id = id;
        this.datastoreID = datastoreID;
        this.vClock = vClock;
        this.delete = delete;
        this.isRetry = isRetry;
        // Retry entries start in the retry pool; all others start outside retry processing.
        if (isRetry) {
            this.retryState = RetryState.IN_POOL;
        } else {
            this.retryState = RetryState.NONE;
        }
        // Both futures are created per instance, so the getters never return null.
        this.updateFuture = new CompletableFuture<>();
        this.retryFuture = new CompletableFuture<>();
    }

    public FCDID getId() {
        return id;
    }

    public FCDDatastoreID getDatastoreID() {
        return datastoreID;
    }

    public long getVClock() {
        return vClock;
    }

    public boolean isDelete() {
        return delete;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public RetryState getRetryState() {
        return retryState;
    }

    /**
     * Writes are serialized on this object, while getRetryState reads without locking through the
     * volatile field.
     */
    public synchronized void changeState(RetryState toState) {
        this.retryState = toState;
    }

    public CompletableFuture<FCDUpdateInfo> getUpdateFuture() {
        return updateFuture;
    }

    public CompletableFuture<FCDUpdateInfo> getRetryFuture() {
        return retryFuture;
    }

    @Override
    public String toString() {
        return "FCDUpdateInfo [id=" + id + ", vClock=" + vClock + ", delete = " + delete +
                ", isRetry = " + isRetry + ", retryState = " + retryState + " ]";
    }
}
