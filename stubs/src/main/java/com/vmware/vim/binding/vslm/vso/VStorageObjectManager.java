// Stand-in for the storage lifecycle service's VStorageObjectManager managed object (the disk API it serves).
package com.vmware.vim.binding.vslm.vso;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vslm.CloneSpec;
import com.vmware.vim.binding.vim.vslm.CreateSpec;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.InfrastructureObjectPolicy;
import com.vmware.vim.binding.vim.vslm.InfrastructureObjectPolicySpec;
import com.vmware.vim.binding.vim.vslm.RelocateSpec;
import com.vmware.vim.binding.vim.vslm.StateInfo;
import com.vmware.vim.binding.vim.vslm.TagEntry;
import com.vmware.vim.binding.vim.vslm.VStorageObject;
import com.vmware.vim.binding.vim.vslm.VStorageObjectSnapshotDetails;
import com.vmware.vim.binding.vim.vslm.VStorageObjectSnapshotInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Every method answers through its trailing Future; methods whose future carries a
 * ManagedObjectReference start a task and hand back the task's reference.
 */
public interface VStorageObjectManager extends ManagedObject {

   void attachTagToVStorageObject(ID id, String category, String tag, Future<Void> future);

   void cloneVStorageObject(ID id, CloneSpec cloneSpec, Future<ManagedObjectReference> future);

   void createDisk(CreateSpec createSpec, Future<ManagedObjectReference> future);

   void createDiskFromSnapshot(ID id, ID snapshotId, String name, ProfileSpec[] profileSpecs,
         CryptoSpec cryptoSpec, String path, Future<ManagedObjectReference> future);

   void createSnapshot(ID id, String description, Future<ManagedObjectReference> future);

   void deleteSnapshot(ID id, ID snapshotId, Future<ManagedObjectReference> future);

   void deleteVStorageObject(ID id, Future<ManagedObjectReference> future);

   void detachTagFromVStorageObject(ID id, String category, String tag, Future<Void> future);

   void extendDisk(ID id, long newCapacityInMB, Future<ManagedObjectReference> future);

   void inflateDisk(ID id, Future<ManagedObjectReference> future);

   void listTagsAttachedToVStorageObject(ID id, Future<TagEntry[]> future);

   void listVStorageObjectsAttachedToTag(String category, String tag, Future<ID[]> future);

   void listVStorageObjectsForSpec(VStorageObjectQuerySpec[] querySpecs, int maxResult,
         Future<VStorageObjectQueryResult> future);

   void reconcileDatastoreInventory(ManagedObjectReference datastore, Future<ManagedObjectReference> future);

   void registerDisk(String path, String name, Future<VStorageObject> future);

   void relocateVStorageObject(ID id, RelocateSpec relocateSpec, Future<ManagedObjectReference> future);

   void renameVStorageObject(ID id, String name, Future<Void> future);

   void retrieveSnapshotInfo(ID id, Future<VStorageObjectSnapshotInfo> future);

   void retrieveVStorageObject(ID id, Future<VStorageObject> future);

   void retrieveVStorageObjectAssociations(ID[] ids, Future<VStorageObjectAssociations[]> future);

   void retrieveVStorageObjectState(ID id, Future<StateInfo> future);

   void scheduleReconcileDatastoreInventory(ManagedObjectReference datastore, Future<Void> future);

   void updateVStorageObjectPolicy(ID id, ProfileSpec[] profileSpecs, Future<ManagedObjectReference> future);

   void updateVStorageInfrastructureObjectPolicy(InfrastructureObjectPolicySpec spec,
         Future<ManagedObjectReference> future);

   void retrieveVStorageInfrastructureObjectPolicy(ManagedObjectReference datastore,
         Future<InfrastructureObjectPolicy[]> future);

   void setVStorageObjectControlFlags(ID id, String[] controlFlags, Future<Void> future);

   void clearVStorageObjectControlFlags(ID id, String[] controlFlags, Future<Void> future);

   void revertVStorageObject(ID id, ID snapshotId, Future<ManagedObjectReference> future);

   void retrieveSnapshotDetails(ID id, ID snapshotId, Future<VStorageObjectSnapshotDetails> future);

   void queryChangedDiskAreas(ID id, ID snapshotId, long startOffset, String changeId,
         Future<VirtualMachine.DiskChangeInfo> future);

   void queryGlobalCatalogSyncStatus(Future<DatastoreSyncStatus[]> future);

   void queryGlobalCatalogSyncStatusForDatastore(String datastoreURL, Future<DatastoreSyncStatus> future);

   void retrieveVStorageObjectMetadata(ID id, ID snapshotId, String prefix, Future<KeyValue[]> future);

   void retrieveVStorageObjectMetadataValue(ID id, ID snapshotId, String key, Future<String> future);

   void retrieveVStorageObjects(ID[] ids, Future<VStorageObjectResult[]> future);

   void attachDisk(ID id, ManagedObjectReference vm, Integer controllerKey, Integer unitNumber,
         Future<ManagedObjectReference> future);

   void updateVStorageObjectMetadata(ID id, KeyValue[] metadata, String[] deleteKeys,
         Future<ManagedObjectReference> future);
}
