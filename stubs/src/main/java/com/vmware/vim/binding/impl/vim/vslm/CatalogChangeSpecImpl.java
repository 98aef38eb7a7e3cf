// Stand-in for the managing server's implementation class of the CatalogChangeSpec data object.
package com.vmware.vim.binding.impl.vim.vslm;

import com.vmware.vim.binding.vim.vslm.CatalogChangeSpec;

public class CatalogChangeSpecImpl extends CatalogChangeSpec {

   public CatalogChangeSpecImpl() {
   }
}
