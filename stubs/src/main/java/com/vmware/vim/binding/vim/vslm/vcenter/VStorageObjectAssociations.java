// Stand-in for the managing server's VMODL record of the virtual machines a disk is attached to.
package com.vmware.vim.binding.vim.vslm.vcenter;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.MethodFault;

public class VStorageObjectAssociations {

   private ID id;
   private VmDiskAssociations[] vmDiskAssociations;
   private MethodFault fault;

   public VStorageObjectAssociations() {
   }

   public ID getId() {
      return id;
   }

   public void setId(ID id) {
      this.id = id;
   }

   public VmDiskAssociations[] getVmDiskAssociations() {
      return vmDiskAssociations;
   }

   public void setVmDiskAssociations(VmDiskAssociations[] vmDiskAssociations) {
      this.vmDiskAssociations = vmDiskAssociations;
   }

   public MethodFault getFault() {
      return fault;
   }

   public void setFault(MethodFault fault) {
      this.fault = fault;
   }

   @Override
   public String toString() {
      return "VStorageObjectAssociations{" + "id=" + id + ", " + "vmDiskAssociations=" + java.util.Arrays.toString(vmDiskAssociations) + ", " + "fault=" + fault + "}";
   }

   /** A virtual machine and the key of the disk device in it. */
   public static class VmDiskAssociations {

      private String vmId;
      private int diskKey;

      public VmDiskAssociations() {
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
         return "VmDiskAssociations{" + "vmId=" + vmId + ", " + "diskKey=" + diskKey + "}";
      }
   }
}
