// Stand-in for the managing server's VMODL list of a disk's snapshots.
package com.vmware.vim.binding.vim.vslm;

import java.util.Calendar;

public class VStorageObjectSnapshotInfo {

   private VStorageObjectSnapshot[] snapshots;

   public VStorageObjectSnapshotInfo() {
   }

   public VStorageObjectSnapshot[] getSnapshots() {
      return snapshots;
   }

   public void setSnapshots(VStorageObjectSnapshot[] snapshots) {
      this.snapshots = snapshots;
   }

   @Override
   public String toString() {
      return "VStorageObjectSnapshotInfo{" + "snapshots=" + java.util.Arrays.toString(snapshots) + "}";
   }

   /** One snapshot of a disk. */
   public static class VStorageObjectSnapshot {

      private ID id;
      private String backingObjectId;
      private Calendar createTime;
      private String description;

      public VStorageObjectSnapshot() {
      }

      public ID getId() {
         return id;
      }

      public void setId(ID id) {
         this.id = id;
      }

      public String getBackingObjectId() {
         return backingObjectId;
      }

      public void setBackingObjectId(String backingObjectId) {
         this.backingObjectId = backingObjectId;
      }

      public Calendar getCreateTime() {
         return createTime;
      }

      public void setCreateTime(Calendar createTime) {
         this.createTime = createTime;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      @Override
      public String toString() {
         return "VStorageObjectSnapshot{" + "id=" + id + ", " + "backingObjectId=" + backingObjectId + ", " + "createTime=" + (createTime == null ? null : createTime.toInstant()) + ", " + "description=" + description + "}";
      }
   }
}
