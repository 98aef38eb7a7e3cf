// Stand-in for the managing server's fault for an operation attempted in the wrong state.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Real InvalidState derives from VimFault, not MethodFault directly.
 */
public class InvalidState extends MethodFault {

   private static final long serialVersionUID = 1L;

   public InvalidState() {
      super();
   }
}
