// Stand-in for the storage lifecycle service's VMODL result of a datastore lookup by URL.
package com.vmware.vim.binding.vslm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class QueryDatastoreInfoResult {

   private ManagedObjectReference datacenter;
   private ManagedObjectReference datastore;

   public QueryDatastoreInfoResult() {
   }

   public ManagedObjectReference getDatacenter() {
      return datacenter;
   }

   public void setDatacenter(ManagedObjectReference datacenter) {
      this.datacenter = datacenter;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   @Override
   public String toString() {
      return "QueryDatastoreInfoResult{" + "datacenter=" + datacenter + ", " + "datastore=" + datastore + "}";
   }
}
