// Stand-in for the storage lifecycle service's implementation class of the VStorageObjectResult data object.
package com.vmware.vim.binding.impl.vslm.vso;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectSnapshotResult;
import java.util.Calendar;

public class VStorageObjectResultImpl extends VStorageObjectResult {

   public VStorageObjectResultImpl(ID id,
            String name,
            long capacityInMB,
            Calendar createTime,
            String datastoreUrl,
            ID backingObjectId,
            VStorageObjectSnapshotResult[] snapshotInfo,
            KeyValue[] metadata,
            MethodFault error) {
      setId(id);
      setName(name);
      setCapacityInMB(capacityInMB);
      setCreateTime(createTime);
      setDatastoreUrl(datastoreUrl);
      setBackingObjectId(backingObjectId);
      setSnapshotInfo(snapshotInfo);
      setMetadata(metadata);
      setError(error);
   }
}
