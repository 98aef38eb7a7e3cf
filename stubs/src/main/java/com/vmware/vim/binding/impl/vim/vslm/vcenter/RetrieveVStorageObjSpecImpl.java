// Stand-in for the managing server's implementation class of the RetrieveVStorageObjSpec data object.
package com.vmware.vim.binding.impl.vim.vslm.vcenter;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.vcenter.RetrieveVStorageObjSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RetrieveVStorageObjSpecImpl extends RetrieveVStorageObjSpec {

   public RetrieveVStorageObjSpecImpl(ID id, ManagedObjectReference datastore) {
      setId(id);
      setDatastore(datastore);
   }
}
