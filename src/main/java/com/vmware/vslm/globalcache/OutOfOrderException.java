/*
 * A checked signal with no message and no fields; the type alone carries the meaning.
 */
package com.vmware.vslm.globalcache;

/**
 * Thrown if a vClock is out of order with respect to the last sync vClock of its datastore.
 */
public class OutOfOrderException extends Exception {
   private static final long serialVersionUID = 1L;
}
