// Stand-in for the managing server's VMODL spec for creating a disk.
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vim.vm.ProfileSpec;

/**
 * This stub has no crypto spec and no keepAfterDeleteVm flag, though the public vSphere API's spec
 * for creating a disk carries both.
 */
public class CreateSpec {

   private String name;
   private long capacityInMB;
   private BaseConfigInfo.BackingSpec backingSpec;
   private ProfileSpec[] profile;

   public CreateSpec() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public long getCapacityInMB() {
      return capacityInMB;
   }

   public void setCapacityInMB(long capacityInMB) {
      this.capacityInMB = capacityInMB;
   }

   public BaseConfigInfo.BackingSpec getBackingSpec() {
      return backingSpec;
   }

   public void setBackingSpec(BaseConfigInfo.BackingSpec backingSpec) {
      this.backingSpec = backingSpec;
   }

   public ProfileSpec[] getProfile() {
      return profile;
   }

   public void setProfile(ProfileSpec[] profile) {
      this.profile = profile;
   }

   @Override
   public String toString() {
      return "CreateSpec{" + "name=" + name + ", " + "capacityInMB=" + capacityInMB + ", " + "backingSpec=" + backingSpec + ", " + "profile=" + java.util.Arrays.toString(profile) + "}";
   }
}
