// Stand-in for the storage lifecycle service's implementation class of the VStorageObjectSnapshotResult data object.
package com.vmware.vim.binding.impl.vslm.vso;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vslm.vso.VStorageObjectSnapshotResult;

public class VStorageObjectSnapshotResultImpl extends VStorageObjectSnapshotResult {

   public VStorageObjectSnapshotResultImpl(ID backingObjectId) {
      setBackingObjectId(backingObjectId);
   }
}
