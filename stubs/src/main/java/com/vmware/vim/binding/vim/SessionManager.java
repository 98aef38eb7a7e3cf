// Stand-in for the managing server's SessionManager managed object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SessionManager extends ManagedObject {

   UserSession getCurrentSession();
}
