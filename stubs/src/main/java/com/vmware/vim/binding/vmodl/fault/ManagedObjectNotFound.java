// Stand-in for the VMODL fault raised when a managed object reference names no existing object.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Unlike the vSphere fault, this stub has no obj property naming the object that was not found.
 */
public class ManagedObjectNotFound extends MethodFault {

   private static final long serialVersionUID = 1L;

   public ManagedObjectNotFound() {
      super();
   }
}
