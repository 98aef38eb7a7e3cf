/*
 * Gives every caller the same configured host, whatever datastore it names, and only logs when no
 * host is set or when a host reports an error.
 */
package com.vmware.vslm.globalcache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locates the remote host through which a datastore's catalog and disks are reached. Every
 * datastore is reached through the managing server, so one RemoteHost, set as a bean property,
 * serves all of them.
 */
public class RemoteHostLocator {
   private final Log logger = LogFactory.getLog(getClass());
   /**
    * Volatile, so a host set on one thread is seen by callers on other threads.
    */
   private volatile RemoteHost remoteHost;

   public void setRemoteHost(RemoteHost remoteHost) {
      this.remoteHost = remoteHost;
   }

   /**
    * @param datastore the datastore to reach
    * @return the remote host for the datastore, or null if none has been set
    */
   public RemoteHost getRemoteHostForDatastore(FCDDatastore datastore) {
      // Read once into a local, so the null check and the returned value refer to the same host
      // even if the field is replaced in between.
      RemoteHost host = remoteHost;
      if (host == null) {
         logger.error("No remote host set; cannot reach datastore " + datastore);
      }
      return host;
   }

   /**
    * Records that a call through the given host failed. With a single host there is no other to
    * turn to, so this only logs.
    *
    * @param host the host that failed
    */
   public void hostHadError(RemoteHost host) {
      logger.warn("Remote host " + host + " had an error");
   }
}
