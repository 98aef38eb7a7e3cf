// Stand-in for the managing server's VMODL task reason data object (why/for whom a task runs).
package com.vmware.vim.binding.vim;

public class TaskReason {

   /**
    * In vSphere, userName belongs to subclass TaskReasonUser.
    */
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
