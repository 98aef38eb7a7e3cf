// Stand-in for the managing server's VMODL spec naming a disk and its datastore for an associations query.
package com.vmware.vim.binding.vim.vslm.vcenter;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RetrieveVStorageObjSpec {

   private ID id;
   private ManagedObjectReference datastore;

   public RetrieveVStorageObjSpec() {
   }

   public ID getId() {
      return id;
   }

   public void setId(ID id) {
      this.id = id;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   @Override
   public String toString() {
      return "RetrieveVStorageObjSpec{" + "id=" + id + ", " + "datastore=" + datastore + "}";
   }
}
