// Stand-in for the VMODL managed-object base type: anything addressable by a managed object reference.
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {

   ManagedObjectReference _getRef();
}
