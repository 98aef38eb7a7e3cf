// Stand-in for the framework's managing-server (vpxd) client exception.
package com.vmware.vim.storage.common.serviceclient.vpxd;

public class VpxdException extends Exception {
   private static final long serialVersionUID = 1L;

   public VpxdException(String message) {
      super(message);
   }
}
