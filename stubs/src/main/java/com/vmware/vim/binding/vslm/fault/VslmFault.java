// Stand-in for the storage lifecycle service's generic fault.
package com.vmware.vim.binding.vslm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VslmFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public VslmFault() {
      super();
   }

   public VslmFault(String message) {
      super(message);
   }
}
