// Part of the stand-in for the managing server (vpxd): makes a user's connection from a call's activation.
package com.vmware.vim.vpxd;

import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManagerFactory;
import com.vmware.vim.vmomi.server.Activation;

/** Connections to a {@link VpxdServer}: the activation's user, or the admin for a null activation. */
public class LocalVpxdClientManagerFactory implements VpxdClientManagerFactory {
   private VpxdServer server;

   public void setServer(VpxdServer server) {
      this.server = server;
   }

   @Override
   public VpxdClientManager createFromUserActivation(Activation activation) {
      if (server == null) {
         throw new IllegalStateException("No VpxdServer set");
      }
      return activation == null ? server.adminClientManager() : server.clientManager(activation.getUserName());
   }
}
