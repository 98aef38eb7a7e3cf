package com.vmware.vslm.globalcache;

import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;

import java.util.List;

/**
 * Retrieves datastore information from the managing server.
 */
public interface DatastoreManager {

   /**
    * Gives the manager the cache it serves; the cache calls this from its constructor.
    *
    * @param globalCatalogCache the cache
    */
   void setGlobalCatalogCache(GlobalCatalogCache globalCatalogCache);

   /**
    * Returns every datastore the managing server knows, one FCDDatastore per datastore URL with
    * all of that URL's references.
    *
    * @return the datastores
    * @throws VpxdException if the managing server cannot be asked
    */
   List<FCDDatastore> getAllFCDDatastores() throws VpxdException;
}
