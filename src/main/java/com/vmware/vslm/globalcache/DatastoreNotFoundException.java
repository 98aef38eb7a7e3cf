/*
 * Signals a failed lookup of a datastore id; the message ends with the id's text, which is its
 * URL.
 */
package com.vmware.vslm.globalcache;

/**
 * Thrown when a datastore is not in the global catalog cache.
 */
public class DatastoreNotFoundException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * @param datastoreID the datastore that was not found
    */
   public DatastoreNotFoundException(FCDDatastoreID datastoreID) {
      super("Datastore not found: " + datastoreID);
   }
}
