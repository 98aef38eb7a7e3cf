// Stand-in for the managing server's VStorageObjectManager managed object (first class disk operations).
package com.vmware.vim.binding.vim.vslm.vcenter;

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

/** Methods returning a ManagedObjectReference start a task and return the task's reference. */
public interface VStorageObjectManager extends ManagedObject {

   /**
    * Like every method of this interface, this is declared only in its blocking form, while the
    * library's interfaces also have an overload that takes a Future to receive the result.
    */
   void attachTagToVStorageObject(ID id, String category, String tag);

   ManagedObjectReference cloneVStorageObject(ID id, ManagedObjectReference datastore, CloneSpec spec);

   ManagedObjectReference createDisk(CreateSpec spec);

   ManagedObjectReference createDiskFromSnapshot(ID id, ManagedObjectReference datastore, ID snapshotId,
         String name, ProfileSpec[] profile, CryptoSpec crypto, String path);

   ManagedObjectReference createSnapshot(ID id, ManagedObjectReference datastore, String description);

   ManagedObjectReference deleteSnapshot(ID id, ManagedObjectReference datastore, ID snapshotId);

   ManagedObjectReference deleteVStorageObject(ID id, ManagedObjectReference datastore);

   void detachTagFromVStorageObject(ID id, String category, String tag);

   ManagedObjectReference extendDisk(ID id, ManagedObjectReference datastore, long newCapacityInMB);

   ManagedObjectReference inflateDisk(ID id, ManagedObjectReference datastore);

   TagEntry[] listTagsAttachedToVStorageObject(ID id);

   ID[] listVStorageObjectsAttachedToTag(String category, String tag);

   ManagedObjectReference reconcileDatastoreInventory(ManagedObjectReference datastore);

   VStorageObject registerDisk(String path, String name);

   ManagedObjectReference relocateVStorageObject(ID id, ManagedObjectReference datastore, RelocateSpec spec);

   void renameVStorageObject(ID id, ManagedObjectReference datastore, String name);

   VStorageObjectSnapshotInfo retrieveSnapshotInfo(ID id, ManagedObjectReference datastore);

   VStorageObject retrieveVStorageObject(ID id, ManagedObjectReference datastore);

   VStorageObjectAssociations[] retrieveVStorageObjectAssociations(RetrieveVStorageObjSpec[] ids);

   StateInfo retrieveVStorageObjectState(ID id, ManagedObjectReference datastore);

   void scheduleReconcileDatastoreInventory(ManagedObjectReference datastore);

   ManagedObjectReference updateVStorageObjectPolicy(ID id, ManagedObjectReference datastore, ProfileSpec[] profile);

   ManagedObjectReference updateVStorageInfrastructureObjectPolicy(InfrastructureObjectPolicySpec spec);

   InfrastructureObjectPolicy[] retrieveVStorageInfrastructureObjectPolicy(ManagedObjectReference datastore);

   void setVStorageObjectControlFlags(ID id, ManagedObjectReference datastore, String[] controlFlags);

   void clearVStorageObjectControlFlags(ID id, ManagedObjectReference datastore, String[] controlFlags);

   /** Capital R: this is the name the code calls. */
   ManagedObjectReference RevertVStorageObject(ID id, ManagedObjectReference datastore, ID snapshotId);

   VStorageObjectSnapshotDetails retrieveSnapshotDetails(ID id, ManagedObjectReference datastore, ID snapshotId);

   VirtualMachine.DiskChangeInfo queryChangedDiskAreas(ID id, ManagedObjectReference datastore, ID snapshotId,
         long startOffset, String changeId);

   ManagedObjectReference updateVStorageObjectMetadata(ID id, ManagedObjectReference datastore,
         KeyValue[] metadata, String[] deleteKeys);

   KeyValue[] retrieveVStorageObjectMetadata(ID id, ManagedObjectReference datastore, ID snapshotId, String prefix);

   String retrieveVStorageObjectMetadataValue(ID id, ManagedObjectReference datastore, ID snapshotId, String key);
}
