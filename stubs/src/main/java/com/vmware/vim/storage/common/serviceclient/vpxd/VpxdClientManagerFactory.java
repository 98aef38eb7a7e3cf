// Stand-in for the framework's factory of managing-server (vpxd) client connections.
package com.vmware.vim.storage.common.serviceclient.vpxd;

import com.vmware.vim.vmomi.server.Activation;

public interface VpxdClientManagerFactory {
   /** A connection acting as the activation's user; a null activation means the admin one. */
   VpxdClientManager createFromUserActivation(Activation activation) throws VpxdException;
}
