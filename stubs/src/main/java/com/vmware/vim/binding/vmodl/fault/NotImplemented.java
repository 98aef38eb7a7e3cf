// Stand-in for the VMODL fault raised when an operation is not implemented by the server.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NotImplemented extends MethodFault {

   private static final long serialVersionUID = 1L;

   public NotImplemented() {
      super();
   }
}
