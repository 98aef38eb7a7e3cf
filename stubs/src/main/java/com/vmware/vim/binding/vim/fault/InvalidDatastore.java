// Stand-in for the managing server's fault for an invalid or unusable datastore.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Real InvalidDatastore also carries the datastore and its name.
 */
public class InvalidDatastore extends MethodFault {

   private static final long serialVersionUID = 1L;

   public InvalidDatastore() {
      super();
   }
}
