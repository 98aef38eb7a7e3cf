// Stand-in for the managing server's VMODL user session data object.
package com.vmware.vim.binding.vim;

/**
 * Real sessions also hold full name, login time, locale.
 */
public class UserSession {

   private String key;
   private String userName;

   public UserSession() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   @Override
   public String toString() {
      return "UserSession{" + "key=" + key + ", " + "userName=" + userName + "}";
   }
}
