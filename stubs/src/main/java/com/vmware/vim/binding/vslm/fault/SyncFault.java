// Stand-in for the storage lifecycle service's fault for a failed catalog synchronization.
package com.vmware.vim.binding.vslm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class SyncFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public SyncFault() {
      super();
   }

   public SyncFault(String message) {
      super(message);
   }
}
