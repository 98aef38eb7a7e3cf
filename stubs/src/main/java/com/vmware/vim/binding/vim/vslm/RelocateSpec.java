// Stand-in for the managing server's VMODL spec for relocating a disk to another datastore.
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vim.vm.ProfileSpec;

public class RelocateSpec {

   private BaseConfigInfo.BackingSpec backingSpec;
   private ProfileSpec[] profile;

   public RelocateSpec() {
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
      return "RelocateSpec{" + "backingSpec=" + backingSpec + ", " + "profile=" + java.util.Arrays.toString(profile) + "}";
   }
}
