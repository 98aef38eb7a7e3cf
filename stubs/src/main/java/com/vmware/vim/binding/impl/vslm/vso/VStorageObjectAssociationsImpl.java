// Stand-in for the storage lifecycle service's implementation class of the VStorageObjectAssociations data object.
package com.vmware.vim.binding.impl.vslm.vso;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vslm.vso.VStorageObjectAssociations;

public class VStorageObjectAssociationsImpl extends VStorageObjectAssociations {

   public VStorageObjectAssociationsImpl(ID id, VmDiskAssociation[] vmDiskAssociation, MethodFault fault) {
      setId(id);
      setVmDiskAssociation(vmDiskAssociation);
      setFault(fault);
   }

   /** Implementation class of the nested VmDiskAssociation data object. */
   public static class VmDiskAssociationImpl extends VStorageObjectAssociations.VmDiskAssociation {

      public VmDiskAssociationImpl(String vmId, int diskKey) {
         setVmId(vmId);
         setDiskKey(diskKey);
      }
   }
}
