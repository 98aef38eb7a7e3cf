/*
 * A value type that keys datastores by URL text: equality and hash depend only on the URL, so
 * references that share a URL collapse to one key.
 */
package com.vmware.vslm.globalcache;

import java.util.Objects;

/**
 * Identifies a datastore by its URL. Several datastore references (one per datacenter view of the
 * same storage) share one FCDDatastoreID. Both {@link #getDatastoreURL()} and {@link #toString()}
 * return exactly the URL, since the persistent catalog binds either one as the datastore URL
 * column.
 */
public class FCDDatastoreID {
   private final String datastoreURL;

   /**
    * @param datastoreURL the datastore URL, stored as given
    */
   public FCDDatastoreID(String datastoreURL) {
      // A null URL is accepted; two ids with null URLs are equal, both hash to 0, and both print
      // as null.
      this.datastoreURL = datastoreURL;
   }

   public String getDatastoreURL() {
      return datastoreURL;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Requires the exact same class, so a subclass instance never equals a plain FCDDatastoreID.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      return Objects.equals(datastoreURL, ((FCDDatastoreID) o).datastoreURL);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(datastoreURL);
   }

   /**
    * @return the datastore URL, exactly
    */
   @Override
   public String toString() {
      return datastoreURL;
   }
}
