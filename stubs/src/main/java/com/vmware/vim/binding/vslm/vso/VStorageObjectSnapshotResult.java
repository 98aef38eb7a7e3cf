// Stand-in for the storage lifecycle service's VMODL snapshot entry of a disk query result.
package com.vmware.vim.binding.vslm.vso;

import com.vmware.vim.binding.vim.vslm.ID;

public class VStorageObjectSnapshotResult {

   private ID backingObjectId;

   public VStorageObjectSnapshotResult() {
   }

   public ID getBackingObjectId() {
      return backingObjectId;
   }

   public void setBackingObjectId(ID backingObjectId) {
      this.backingObjectId = backingObjectId;
   }

   @Override
   public String toString() {
      return "VStorageObjectSnapshotResult{" + "backingObjectId=" + backingObjectId + "}";
   }
}
