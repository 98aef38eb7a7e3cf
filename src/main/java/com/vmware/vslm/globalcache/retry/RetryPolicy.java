package com.vmware.vslm.globalcache.retry;

/**
 * How failed FCD updates are retried: how many times, and how long to wait between attempts.
 */
public class RetryPolicy {
   private final int numOfRetries;
   private final int retryIntervalMillis;

   /**
    * @param numOfRetries number of retries of a failed update
    * @param retryIntervalMillis wait between attempts, in milliseconds
    */
   public RetryPolicy(int numOfRetries, int retryIntervalMillis) {
      this.numOfRetries = numOfRetries;
      this.retryIntervalMillis = retryIntervalMillis;
   }

   public int getNumOfRetries() {
      return numOfRetries;
   }

   public int getRetryIntervalMillis() {
      return retryIntervalMillis;
   }
}
