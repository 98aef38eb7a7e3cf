/*
 * Holds one mutable tuning value, which defaults to 100 updates per task iteration.
 */
package com.vmware.vslm.globalcache;

/**
 * Update policy used to fetch updated data from the host: how many queued updates one update
 * task handles for a datastore before it puts that datastore's queue back, so that one busy
 * datastore does not hold a task thread for long.
 */
public class DatastoreUpdatePolicy {
   private static final int DEFAULT_MAX_UPDATES_PER_ITERATION = 100;

   private int maxUpdatesPerIteration = DEFAULT_MAX_UPDATES_PER_ITERATION;

   public int getMaxUpdatesPerIteration() {
      return maxUpdatesPerIteration;
   }

   /**
    * Stored without a range check, so zero or a negative count is kept as given.
    */
   public void setMaxUpdatesPerIteration(int maxUpdatesPerIteration) {
      this.maxUpdatesPerIteration = maxUpdatesPerIteration;
   }
}
