// Stand-in for the storage lifecycle service's implementation class of the QueryDatastoreInfoResult data object.
package com.vmware.vim.binding.impl.vslm;

import com.vmware.vim.binding.vslm.QueryDatastoreInfoResult;

public class QueryDatastoreInfoResultImpl extends QueryDatastoreInfoResult {

   public QueryDatastoreInfoResultImpl() {
   }
}
