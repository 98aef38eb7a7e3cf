// Stand-in for the storage lifecycle service's implementation class of the DatastoreSyncStatus data object.
package com.vmware.vim.binding.impl.vslm.vso;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vslm.vso.DatastoreSyncStatus;
import java.util.Calendar;

public class DatastoreSyncStatusImpl extends DatastoreSyncStatus {

   public DatastoreSyncStatusImpl(String datastoreURL, long lastObjectVClock, long lastSyncVClock,
         Calendar syncTime, int retryCount, MethodFault error) {
      setDatastoreURL(datastoreURL);
      setLastObjectVClock(lastObjectVClock);
      setLastSyncVClock(lastSyncVClock);
      setSyncTime(syncTime);
      setRetryCount(retryCount);
      setError(error);
   }
}
