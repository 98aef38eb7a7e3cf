// Stand-in for the managing server's VMODL spec for setting the storage policy of an infrastructure object.
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InfrastructureObjectPolicySpec {

   private ManagedObjectReference datastore;
   private ProfileSpec[] profile;

   public InfrastructureObjectPolicySpec() {
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   public ProfileSpec[] getProfile() {
      return profile;
   }

   public void setProfile(ProfileSpec[] profile) {
      this.profile = profile;
   }

   @Override
   public String toString() {
      return "InfrastructureObjectPolicySpec{" + "datastore=" + datastore + ", " + "profile=" + java.util.Arrays.toString(profile) + "}";
   }
}
