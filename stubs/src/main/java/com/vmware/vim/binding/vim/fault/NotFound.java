// Stand-in for the managing server's fault for an object (disk, snapshot, datastore) that does not exist.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Real NotFound derives from VimFault, not MethodFault directly.
 */
public class NotFound extends MethodFault {

   private static final long serialVersionUID = 1L;

   public NotFound() {
      super();
   }
}
