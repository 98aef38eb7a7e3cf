// Stand-in for the storage lifecycle service's implementation class of the VStorageObjectQueryResult data object.
package com.vmware.vim.binding.impl.vslm.vso;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQueryResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;

public class VStorageObjectQueryResultImpl extends VStorageObjectQueryResult {

   public VStorageObjectQueryResultImpl(boolean allRecordsReturned, ID[] id, VStorageObjectResult[] queryResults) {
      setAllRecordsReturned(allRecordsReturned);
      setId(id);
      setQueryResults(queryResults);
   }
}
