// Stand-in for the framework's managing-server (vpxd) client connection.
package com.vmware.vim.storage.common.serviceclient.vpxd;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VpxdClientManager {
   VpxdServiceContentHelper getServiceContentHelper() throws VpxdException;

   /** Returns a proxy of the given managed-object type for the object the reference names. */
   <T> T createVmomiStub(Class<T> type, ManagedObjectReference ref) throws VpxdException;
}
