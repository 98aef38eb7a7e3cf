// Stand-in for the storage lifecycle service's VMODL global catalog sync status of one datastore.
package com.vmware.vim.binding.vslm.vso;

import com.vmware.vim.binding.vmodl.MethodFault;
import java.util.Calendar;

public class DatastoreSyncStatus {

   private String datastoreURL;
   private long lastObjectVClock;
   private long lastSyncVClock;
   private Calendar syncTime;
   private int retryCount;
   private MethodFault error;

   public DatastoreSyncStatus() {
   }

   public String getDatastoreURL() {
      return datastoreURL;
   }

   public void setDatastoreURL(String datastoreURL) {
      this.datastoreURL = datastoreURL;
   }

   public long getLastObjectVClock() {
      return lastObjectVClock;
   }

   public void setLastObjectVClock(long lastObjectVClock) {
      this.lastObjectVClock = lastObjectVClock;
   }

   public long getLastSyncVClock() {
      return lastSyncVClock;
   }

   public void setLastSyncVClock(long lastSyncVClock) {
      this.lastSyncVClock = lastSyncVClock;
   }

   public Calendar getSyncTime() {
      return syncTime;
   }

   public void setSyncTime(Calendar syncTime) {
      this.syncTime = syncTime;
   }

   public int getRetryCount() {
      return retryCount;
   }

   public void setRetryCount(int retryCount) {
      this.retryCount = retryCount;
   }

   public MethodFault getError() {
      return error;
   }

   public void setError(MethodFault error) {
      this.error = error;
   }

   @Override
   public String toString() {
      return "DatastoreSyncStatus{" + "datastoreURL=" + datastoreURL + ", " + "lastObjectVClock=" + lastObjectVClock + ", " + "lastSyncVClock=" + lastSyncVClock + ", " + "syncTime=" + (syncTime == null ? null : syncTime.toInstant()) + ", " + "retryCount=" + retryCount + ", " + "error=" + error + "}";
   }
}
