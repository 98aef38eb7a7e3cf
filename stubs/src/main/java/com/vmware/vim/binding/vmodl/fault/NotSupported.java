// Stand-in for the VMODL fault raised when an operation is not supported (e.g. by the host of a datastore).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NotSupported extends MethodFault {

   private static final long serialVersionUID = 1L;

   public NotSupported() {
      super();
   }
}
