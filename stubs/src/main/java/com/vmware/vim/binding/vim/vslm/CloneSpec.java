// Stand-in for the managing server's VMODL spec for cloning a disk.
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vim.vm.ProfileSpec;

public class CloneSpec {

   private String name;
   private BaseConfigInfo.BackingSpec backingSpec;
   private ProfileSpec[] profile;

   public CloneSpec() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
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
      return "CloneSpec{" + "name=" + name + ", " + "backingSpec=" + backingSpec + ", " + "profile=" + java.util.Arrays.toString(profile) + "}";
   }
}
