// Stand-in for the managing server's fault for a datastore that cannot be reached.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * In vSphere this subclasses InvalidDatastore; here MethodFault directly.
 */
public class InaccessibleDatastore extends MethodFault {

   private static final long serialVersionUID = 1L;

   public InaccessibleDatastore() {
      super();
   }
}
