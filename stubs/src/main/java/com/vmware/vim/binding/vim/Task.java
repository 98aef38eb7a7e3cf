// Stand-in for the managing server's Task managed object (an asynchronous operation).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Task extends ManagedObject {

   TaskInfo getInfo();
}
