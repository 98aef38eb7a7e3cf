// Stand-in for the managing server's VMODL storage policy of an infrastructure object (a datastore).
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public class InfrastructureObjectPolicy {

   private ManagedObjectReference datastore;
   private String profileId;
   private MethodFault error;

   public InfrastructureObjectPolicy() {
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public MethodFault getError() {
      return error;
   }

   public void setError(MethodFault error) {
      this.error = error;
   }

   @Override
   public String toString() {
      return "InfrastructureObjectPolicy{" + "datastore=" + datastore + ", " + "profileId=" + profileId + ", " + "error=" + error + "}";
   }
}
