// Stand-in for the storage lifecycle service's VMODL record of the virtual machines a disk is attached to.
package com.vmware.vim.binding.vslm.vso;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.MethodFault;

public class VStorageObjectAssociations {

   private ID id;
   private VmDiskAssociation[] vmDiskAssociation;
   private MethodFault fault;

   public VStorageObjectAssociations() {
   }

   public ID getId() {
      return id;
   }

   public void setId(ID id) {
      this.id = id;
   }

   public VmDiskAssociation[] getVmDiskAssociation() {
      return vmDiskAssociation;
   }

   public void setVmDiskAssociation(VmDiskAssociation[] vmDiskAssociation) {
      this.vmDiskAssociation = vmDiskAssociation;
   }

   public MethodFault getFault() {
      return fault;
   }

   public void setFault(MethodFault fault) {
      this.fault = fault;
   }

   @Override
   public String toString() {
      return "VStorageObjectAssociations{" + "id=" + id + ", " + "vmDiskAssociation=" + java.util.Arrays.toString(vmDiskAssociation) + ", " + "fault=" + fault + "}";
   }

   /** A virtual machine and the key of the disk device in it. */
   public static class VmDiskAssociation {

      private String vmId;
      private int diskKey;

      public VmDiskAssociation() {
      }

      public String getVmId() {
         return vmId;
      }

      public void setVmId(String vmId) {
         this.vmId = vmId;
      }

      public int getDiskKey() {
         return diskKey;
      }

      public void setDiskKey(int diskKey) {
         this.diskKey = diskKey;
      }

      @Override
      public String toString() {
         return "VmDiskAssociation{" + "vmId=" + vmId + ", " + "diskKey=" + diskKey + "}";
      }
   }
}
