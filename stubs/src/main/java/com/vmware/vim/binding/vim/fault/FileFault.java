// Stand-in for the managing server's fault for a failed file operation.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Real FileFault derives from VimFault and names the file; here no field.
 */
public class FileFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public FileFault() {
      super();
   }
}
