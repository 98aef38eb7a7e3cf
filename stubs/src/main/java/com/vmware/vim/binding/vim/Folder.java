// Stand-in for the managing server's Folder managed object (inventory folder).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Folder extends ManagedObject {

   ManagedObjectReference[] getChildEntity();
}
