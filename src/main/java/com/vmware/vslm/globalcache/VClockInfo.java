/*
 * An unchanging wrapper for one vClock reading; the value is stored without a check, so -1 and any
 * other negative value pass through as given.
 */
package com.vmware.vslm.globalcache;

/**
 * A point on a datastore catalog's vClock, the counter the host advances on every catalog change.
 * A value of -1 means the host reported none.
 */
public class VClockInfo {
   private final long vClockTime;

   public VClockInfo(long vClockTime) {
      this.vClockTime = vClockTime;
   }

   public long getvClockTime() {
      return vClockTime;
   }

   /**
    * @return the vClock value, for logs
    */
   @Override
   public String toString() {
      return Long.toString(vClockTime);
   }
}
