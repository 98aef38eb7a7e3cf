// Stand-in for the managing server's VMODL details of one disk snapshot.
package com.vmware.vim.binding.vim.vslm;

public class VStorageObjectSnapshotDetails {

   private String path;
   private String changedBlockTrackingId;

   public VStorageObjectSnapshotDetails() {
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public String getChangedBlockTrackingId() {
      return changedBlockTrackingId;
   }

   public void setChangedBlockTrackingId(String changedBlockTrackingId) {
      this.changedBlockTrackingId = changedBlockTrackingId;
   }

   @Override
   public String toString() {
      return "VStorageObjectSnapshotDetails{" + "path=" + path + ", " + "changedBlockTrackingId=" + changedBlockTrackingId + "}";
   }
}
