// Stand-in for the managing server's fault for a call without an authenticated session.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * In vSphere it subclasses NoPermission; here a NoPermission catch misses it.
 */
public class NotAuthenticated extends MethodFault {

   private static final long serialVersionUID = 1L;

   public NotAuthenticated() {
      super();
   }
}
