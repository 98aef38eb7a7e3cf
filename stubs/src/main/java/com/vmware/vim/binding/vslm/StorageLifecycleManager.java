// Stand-in for the storage lifecycle service's StorageLifecycleManager managed object (datastore sync and lookup).
package com.vmware.vim.binding.vslm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface StorageLifecycleManager extends ManagedObject {

   void syncDatastore(String datastoreUrl, boolean fullSync, Future<Void> future);

   void queryDatastoreInfo(String datastoreUrl, Future<QueryDatastoreInfoResult[]> future);
}
