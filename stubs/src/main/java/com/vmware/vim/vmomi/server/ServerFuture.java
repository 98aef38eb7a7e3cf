// Stand-in for the framework's server-side future: a Future that knows the caller's activation.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.Future;

public interface ServerFuture<T> extends Future<T> {
   /** The activation of the call being served, or null when the caller named no user. */
   Activation getActivation();
}
