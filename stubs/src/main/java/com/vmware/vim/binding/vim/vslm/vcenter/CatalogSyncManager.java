// Stand-in for the managing server's catalog sync manager managed object (journal of disk changes per datastore).
package com.vmware.vim.binding.vim.vslm.vcenter;

import com.vmware.vim.binding.vim.vslm.CatalogChangeSpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface CatalogSyncManager extends ManagedObject {

   /** Starts a catalog change query; returns the task whose result is a CatalogChangeResult. */
   ManagedObjectReference queryCatalogChange(CatalogChangeSpec spec);

   boolean supportedByHost(ManagedObjectReference datastore);
}
