/*
 * Carries a failed catalog sync to its caller in one of two forms, chosen by the constructor: a
 * wrapped exception with no task info, or a message plus the failed task's info, whose error is
 * the cause.
 */
package com.vmware.vslm.catalog.sync;

import com.vmware.vim.binding.vim.TaskInfo;

/**
 * Thrown when a catalog sync with the managing server fails: either the catalog query task ended
 * in an error (the task's info is kept, see {@link #getTaskInfo()}), or the query could not be
 * run or awaited (the failure is kept as the cause, and there is no task info).
 */
public class CatalogSyncException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * Transient, so it is not serialized; an exception that has been serialized and read back
    * reports null task info.
    */
   private final transient TaskInfo taskInfo;

   /**
    * @param cause the failure that stopped the catalog query
    */
   public CatalogSyncException(Exception cause) {
      super(cause);
      this.taskInfo = null;
   }

   /**
    * @param message what failed
    * @param taskInfo the info of the failed catalog query task; its error becomes the cause
    */
   public CatalogSyncException(String message, TaskInfo taskInfo) {
      // A null task info leaves the cause null instead of failing.
      super(message, taskInfo == null ? null : taskInfo.getError());
      this.taskInfo = taskInfo;
   }

   /**
    * @return the info of the failed task, or null if the exception was built from a cause
    */
   public TaskInfo getTaskInfo() {
      return taskInfo;
   }
}
