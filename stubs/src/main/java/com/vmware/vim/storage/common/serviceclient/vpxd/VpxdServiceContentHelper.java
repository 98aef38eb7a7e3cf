// Stand-in for the framework's access to the managing server's (vpxd) service content.
package com.vmware.vim.storage.common.serviceclient.vpxd;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.vslm.vcenter.CatalogSyncManager;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VpxdServiceContentHelper {
   SessionManager getSessionManager() throws VpxdException;

   AuthorizationManager getAuthorizationManager() throws VpxdException;

   VStorageObjectManager getVStorageObjectManager() throws VpxdException;

   ManagedObjectReference getRootFolder() throws VpxdException;

   CatalogSyncManager getCatalogSyncManager() throws VpxdException;
}
