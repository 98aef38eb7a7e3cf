// Stand-in for the managing server's implementation class of the ID data object.
package com.vmware.vim.binding.impl.vim.vslm;

import com.vmware.vim.binding.vim.vslm.ID;

public class IDImpl extends ID {

   public IDImpl(String id) {
      setId(id);
   }
}
