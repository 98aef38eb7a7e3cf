/*
 * Unchanging retry settings, of which only the retry count is kept and read back through its
 * getter.
 */
package com.vmware.vslm.globalcache.retry;

/**
 * How failed FCD updates are retried: how many times, and how long to wait between attempts.
 */
public class RetryPolicy {
   private final int numOfRetries;

   /**
    * @param numOfRetries number of retries of a failed update
    * @param retryIntervalMillis wait between attempts, in milliseconds (not read by the retry pool)
    */
   public RetryPolicy(int numOfRetries, int retryIntervalMillis) {
      // No range check, so zero or a negative count is stored as given.
      this.numOfRetries = numOfRetries;
   }

   public int getNumOfRetries() {
      return numOfRetries;
   }
}
