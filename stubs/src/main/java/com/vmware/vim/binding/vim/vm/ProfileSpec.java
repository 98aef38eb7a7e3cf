// Stand-in for the managing server's VMODL storage profile spec (names a storage policy).
package com.vmware.vim.binding.vim.vm;

public class ProfileSpec {

   private String profileId;

   public ProfileSpec() {
   }

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   @Override
   public String toString() {
      return "ProfileSpec{" + "profileId=" + profileId + "}";
   }
}
