/*
 * Holds one page of a datastore's catalog change feed as unchanging references: the constructor
 * stores every argument except the datastore, and the cache reads the two flags as fields and the
 * clocks and changed objects through getters.
 */
package com.vmware.vslm.globalcache;

/**
 * One page of catalog changes for a datastore, as the managing server reported it: the last and
 * tidy vClocks of the datastore catalog, whether the server asks for (or answered) a full sync,
 * whether this page holds all remaining records, and the changed objects in ascending vClock
 * order.
 */
public class CatalogChangeInfo {
   private final VClockInfo lastVClockTime;
   private final VClockInfo tidyVClockTime;
   /**
    * The server's full-sync flag; read directly by GlobalCatalogCache.
    */
   final boolean fullSync;
   /**
    * True when this page holds every remaining record; read directly by GlobalCatalogCache.
    */
   final boolean allRecordsReturned;
   /**
    * The array is shared, not copied, so a change made through the getter's result or through the
    * caller's original is seen by every holder.
    */
   private final VStorageObjectInfo[] changedVStorageObjects;

   /**
    * @param lastVClockTime the catalog's last vClock
    * @param tidyVClockTime the catalog's tidy vClock (-1 if the host gave none)
    * @param datastore the datastore the changes belong to (not kept)
    * @param fullSync the server's full-sync flag
    * @param allRecordsReturned true if no further page follows
    * @param changedVStorageObjects the changed objects, kept as given (may be null, and may
    *           contain null slots for change types that are not tracked)
    */
   public CatalogChangeInfo(VClockInfo lastVClockTime, VClockInfo tidyVClockTime,
         FCDDatastore datastore, boolean fullSync, boolean allRecordsReturned,
         VStorageObjectInfo[] changedVStorageObjects) {
      this.lastVClockTime = lastVClockTime;
      this.tidyVClockTime = tidyVClockTime;
      this.fullSync = fullSync;
      this.allRecordsReturned = allRecordsReturned;
      this.changedVStorageObjects = changedVStorageObjects;
   }

   public VClockInfo getLastVClockTime() {
      return lastVClockTime;
   }

   public VClockInfo getTidyVClockTime() {
      return tidyVClockTime;
   }

   /**
    * Returns the stored array itself, so a null given to the constructor comes back as null, and
    * callers must check for it and for null slots.
    */
   public VStorageObjectInfo[] getChangedVStorageObjects() {
      return changedVStorageObjects;
   }

   /**
    * One changed object of the catalog: its id, the vClock of the change and the kind of change.
    */
   public static class VStorageObjectInfo {
      /**
       * The kinds of catalog change that are tracked.
       */
      public enum ChangeType {
         MODIFIED,
         DELETED
      }

      /**
       * No check ties this value to the page's last or tidy vClock.
       */
      public final FCDID id;
      public final long vClock;
      public final ChangeType changeType;

      /**
       * Stores all three values as given; a null id or change type is not rejected.
       */
      public VStorageObjectInfo(FCDID id, long vClock, ChangeType changeType) {
         this.id = id;
         this.vClock = vClock;
         this.changeType = changeType;
      }
   }
}
