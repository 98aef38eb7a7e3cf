// Stand-in for the managing server's VMODL spec of a catalog change query (datastore, start vclock, full sync).
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class CatalogChangeSpec {

   private ManagedObjectReference datastore;
   private VClockInfo startVClockTime;
   private boolean fullSync;

   public CatalogChangeSpec() {
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   public VClockInfo getStartVClockTime() {
      return startVClockTime;
   }

   public void setStartVClockTime(VClockInfo startVClockTime) {
      this.startVClockTime = startVClockTime;
   }

   public boolean isFullSync() {
      return fullSync;
   }

   public void setFullSync(boolean fullSync) {
      this.fullSync = fullSync;
   }

   @Override
   public String toString() {
      return "CatalogChangeSpec{" + "datastore=" + datastore + ", " + "startVClockTime=" + startVClockTime + ", " + "fullSync=" + fullSync + "}";
   }
}
