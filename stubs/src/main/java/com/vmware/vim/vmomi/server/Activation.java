// Stand-in for the framework's server-side call activation: carries the calling user's name.
package com.vmware.vim.vmomi.server;

public class Activation {
   private final String userName;

   public Activation(String userName) {
      this.userName = userName;
   }

   public String getUserName() {
      return userName;
   }

   @Override
   public String toString() {
      return "Activation[" + userName + "]";
   }
}
