// Stand-in for the framework's database (vdb) exception.
package com.vmware.vim.common.vdb;

public class VdbException extends Exception {
   private static final long serialVersionUID = 1L;

   public VdbException(String message) {
      super(message);
   }
}
