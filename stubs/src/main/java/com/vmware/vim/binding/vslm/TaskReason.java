// Stand-in for the storage lifecycle service's VMODL task reason data object.
package com.vmware.vim.binding.vslm;

public class TaskReason {

   private String userName;

   public TaskReason() {
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   @Override
   public String toString() {
      return "TaskReason{" + "userName=" + userName + "}";
   }
}
