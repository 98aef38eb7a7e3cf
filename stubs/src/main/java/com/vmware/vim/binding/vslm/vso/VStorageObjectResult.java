// Stand-in for the storage lifecycle service's VMODL per-disk result of a catalog query.
package com.vmware.vim.binding.vslm.vso;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.MethodFault;
import java.util.Calendar;

public class VStorageObjectResult {

   private ID id;
   private String name;
   private long capacityInMB;
   private Calendar createTime;
   private String datastoreUrl;
   private ID backingObjectId;
   private VStorageObjectSnapshotResult[] snapshotInfo;
   private KeyValue[] metadata;
   private MethodFault error;

   public VStorageObjectResult() {
   }

   public ID getId() {
      return id;
   }

   public void setId(ID id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public long getCapacityInMB() {
      return capacityInMB;
   }

   public void setCapacityInMB(long capacityInMB) {
      this.capacityInMB = capacityInMB;
   }

   public Calendar getCreateTime() {
      return createTime;
   }

   public void setCreateTime(Calendar createTime) {
      this.createTime = createTime;
   }

   public String getDatastoreUrl() {
      return datastoreUrl;
   }

   public void setDatastoreUrl(String datastoreUrl) {
      this.datastoreUrl = datastoreUrl;
   }

   public ID getBackingObjectId() {
      return backingObjectId;
   }

   public void setBackingObjectId(ID backingObjectId) {
      this.backingObjectId = backingObjectId;
   }

   public VStorageObjectSnapshotResult[] getSnapshotInfo() {
      return snapshotInfo;
   }

   public void setSnapshotInfo(VStorageObjectSnapshotResult[] snapshotInfo) {
      this.snapshotInfo = snapshotInfo;
   }

   public KeyValue[] getMetadata() {
      return metadata;
   }

   public void setMetadata(KeyValue[] metadata) {
      this.metadata = metadata;
   }

   public MethodFault getError() {
      return error;
   }

   public void setError(MethodFault error) {
      this.error = error;
   }

   @Override
   public String toString() {
      return "VStorageObjectResult{" + "id=" + id + ", " + "name=" + name + ", " + "capacityInMB=" + capacityInMB + ", " + "createTime=" + (createTime == null ? null : createTime.toInstant()) + ", " + "datastoreUrl=" + datastoreUrl + ", " + "backingObjectId=" + backingObjectId + ", " + "snapshotInfo=" + java.util.Arrays.toString(snapshotInfo) + ", " + "metadata=" + java.util.Arrays.toString(metadata) + ", " + "error=" + error + "}";
   }
}
