// Stand-in for the framework's vmomi result future: completed with a value or a fault.
package com.vmware.vim.vmomi.core;

public interface Future<T> {
   /** Completes the future with no value (for Future&lt;Void&gt;). */
   void set();

   /** Completes the future with the given result. */
   void set(T result);

   /** Completes the future with a failure. */
   void setException(Exception e);
}
