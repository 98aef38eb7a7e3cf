// Stand-in for the managing server's VMODL result of a catalog change query (journal entries of a datastore).
package com.vmware.vim.binding.vim.vslm;

public class CatalogChangeResult {

   private VStorageObjectInfo[] changedVStorageObject;
   private VClockInfo lastVClockTime;
   private VClockInfo tidyVClockTime;
   private boolean doFullSync;
   private boolean allRecordsReturned;

   public CatalogChangeResult() {
   }

   public VStorageObjectInfo[] getChangedVStorageObject() {
      return changedVStorageObject;
   }

   public void setChangedVStorageObject(VStorageObjectInfo[] changedVStorageObject) {
      this.changedVStorageObject = changedVStorageObject;
   }

   public VClockInfo getLastVClockTime() {
      return lastVClockTime;
   }

   public void setLastVClockTime(VClockInfo lastVClockTime) {
      this.lastVClockTime = lastVClockTime;
   }

   public VClockInfo getTidyVClockTime() {
      return tidyVClockTime;
   }

   public void setTidyVClockTime(VClockInfo tidyVClockTime) {
      this.tidyVClockTime = tidyVClockTime;
   }

   public boolean isDoFullSync() {
      return doFullSync;
   }

   public void setDoFullSync(boolean doFullSync) {
      this.doFullSync = doFullSync;
   }

   public boolean isAllRecordsReturned() {
      return allRecordsReturned;
   }

   public void setAllRecordsReturned(boolean allRecordsReturned) {
      this.allRecordsReturned = allRecordsReturned;
   }

   @Override
   public String toString() {
      return "CatalogChangeResult{" + "changedVStorageObject=" + java.util.Arrays.toString(changedVStorageObject) + ", " + "lastVClockTime=" + lastVClockTime + ", " + "tidyVClockTime=" + tidyVClockTime + ", " + "doFullSync=" + doFullSync + ", " + "allRecordsReturned=" + allRecordsReturned + "}";
   }

   /** One journal entry: the disk, "objectModified" or "objectDeleted", and its vclock. */
   public static class VStorageObjectInfo {

      private ID id;
      private String changeType;
      private VClockInfo vclock;

      public VStorageObjectInfo() {
      }

      public ID getId() {
         return id;
      }

      public void setId(ID id) {
         this.id = id;
      }

      public String getChangeType() {
         return changeType;
      }

      public void setChangeType(String changeType) {
         this.changeType = changeType;
      }

      public VClockInfo getVclock() {
         return vclock;
      }

      public void setVclock(VClockInfo vclock) {
         this.vclock = vclock;
      }

      @Override
      public String toString() {
         return "VStorageObjectInfo{" + "id=" + id + ", " + "changeType=" + changeType + ", " + "vclock=" + vclock + "}";
      }
   }
}
