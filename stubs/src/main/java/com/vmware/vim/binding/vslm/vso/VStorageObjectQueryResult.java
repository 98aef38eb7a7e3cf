// Stand-in for the storage lifecycle service's VMODL result of a disk query (ids and per-disk results).
package com.vmware.vim.binding.vslm.vso;

import com.vmware.vim.binding.vim.vslm.ID;

public class VStorageObjectQueryResult {

   private boolean allRecordsReturned;
   private ID[] id;
   private VStorageObjectResult[] queryResults;

   public VStorageObjectQueryResult() {
   }

   public boolean isAllRecordsReturned() {
      return allRecordsReturned;
   }

   public void setAllRecordsReturned(boolean allRecordsReturned) {
      this.allRecordsReturned = allRecordsReturned;
   }

   public ID[] getId() {
      return id;
   }

   public void setId(ID[] id) {
      this.id = id;
   }

   public VStorageObjectResult[] getQueryResults() {
      return queryResults;
   }

   public void setQueryResults(VStorageObjectResult[] queryResults) {
      this.queryResults = queryResults;
   }

   @Override
   public String toString() {
      return "VStorageObjectQueryResult{" + "allRecordsReturned=" + allRecordsReturned + ", " + "id=" + java.util.Arrays.toString(id) + ", " + "queryResults=" + java.util.Arrays.toString(queryResults) + "}";
   }
}
