package com.vmware.vslm.globalcache;

/**
 * Told by the GlobalCatalogCache when a datastore list sync adds or removes a datastore.
 */
public interface DatastoreAddRemoveListener {

   /**
    * @param addedDatastoreID the datastore that was added
    */
   void datastoreAdded(FCDDatastoreID addedDatastoreID);

   /**
    * @param removedDatastoreID the datastore that was removed
    */
   void datastoreRemoved(FCDDatastoreID removedDatastoreID);
}
