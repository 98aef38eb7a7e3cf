// Stand-in for the managing server's Datacenter managed object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Datacenter extends ManagedObject {

   ManagedObjectReference[] getDatastore();
}
