/*
 * Records one FCD relocation: the source and destination datastore ids, the task driving it, and a
 * start time in epoch milliseconds. The start time comes from the task's own start time when it
 * has one, and otherwise from the clock at construction.
 */
package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.vslm.TaskInfo;
import com.vmware.vslm.task.TaskImpl;

import java.util.Date;

/**
 * Represents relocation information for a fcd.
 */
public class RelocationTableInfo {

    private final FCDDatastoreID srcDatastoreId;
    private final FCDDatastoreID dstDatastoreId;
    private final TaskImpl task;
    /**
     * Not final because the helper assigns it. With a null task it stays 0.
     */
    private long startTime;

    public RelocationTableInfo(FCDDatastoreID srcDatastoreId, FCDDatastoreID dstDatastoreId, TaskImpl task) {
        this.srcDatastoreId = srcDatastoreId;
        this.dstDatastoreId = dstDatastoreId;
        this.task = task;
        // Only a non-null task is consulted, so a record built without a task keeps a start time
        // of 0.
        if (task != null) {
            setStartTime();
        }
    }

    private void setStartTime() {
        TaskInfo taskInfo = task.getInfo();
        if (taskInfo != null && taskInfo.getStartTime() != null) {
            // Converts the task's calendar start time to epoch milliseconds. If the task info or
            // its start time is null, the current time is used instead.
            this.startTime = taskInfo.getStartTime().getTime().getTime();
        } else {
            this.startTime = System.currentTimeMillis();
        }
    }

    public FCDDatastoreID getSrcDatastoreId() {
        return srcDatastoreId;
    }

    public FCDDatastoreID getDstDatastoreId() {
        return dstDatastoreId;
    }

    public TaskImpl getTask() {
        return task;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        // With a null task the task part prints empty and a start time of 0 prints as the epoch
        // date.
        return "RelocationTableInfo [ srcDS = " + srcDatastoreId + ", dstDS = " + dstDatastoreId +
                ", task = " + (task != null ? task.toString() : "") +
                ", startTime = " + new Date (startTime) + " ]";
    }
}
