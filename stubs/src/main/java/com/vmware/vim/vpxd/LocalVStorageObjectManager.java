// Part of the stand-in for the managing server (vpxd): its disk manager, acting on the server's in-memory disks.
package com.vmware.vim.vpxd;

import static com.vmware.vim.vpxd.VpxdServer.fault;

import com.vmware.vim.binding.impl.vim.KeyValueImpl;
import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoSpec;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vslm.BaseConfigInfo;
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
import com.vmware.vim.binding.vim.vslm.vcenter.RetrieveVStorageObjSpec;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectAssociations;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectAssociations.VmDiskAssociations;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vpxd.VpxdServer.Catalog;
import com.vmware.vim.vpxd.VpxdServer.Disk;
import com.vmware.vim.vpxd.VpxdServer.Ds;
import com.vmware.vim.vpxd.VpxdServer.Snap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The managing server's disk manager for one user. Methods returning a reference run as a task
 * that completes at once (a fault goes into the task's error); the others throw their fault.
 * Every method holds the server's lock.
 */
final class LocalVStorageObjectManager implements VStorageObjectManager {
   private static final String DESC = "vslm.vcenter.VStorageObjectManager.";
   private static final long MB = 1024L * 1024L;
   private static final Pattern DS_PATH = Pattern.compile("\\[([^\\]]+)\\]\\s*(.*)");

   private final VpxdServer server;
   private final String user;

   LocalVStorageObjectManager(VpxdServer server, String user) {
      this.server = server;
      this.user = user;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return VpxdServer.ref("VcenterVStorageObjectManager", "VStorageObjectManager");
   }

   // ---- create, clone, register, delete ----

   @Override
   public ManagedObjectReference createDisk(CreateSpec spec) {
      ManagedObjectReference datastore = spec == null ? null : datastoreOf(spec.getBackingSpec());
      return task("createDisk", datastore, () -> {
         require(spec != null && spec.getBackingSpec() != null, "spec.backingSpec");
         require(spec.getCapacityInMB() > 0, "spec.capacityInMB");
         Disk d = create(server.ds(datastore), spec.getName(), spec.getCapacityInMB(),
               spec.getBackingSpec().getPath(), spec.getProfile());
         server.modified(d);
         return server.toVStorageObject(d, datastore);
      });
   }

   @Override
   public ManagedObjectReference cloneVStorageObject(ID id, ManagedObjectReference datastore, CloneSpec spec) {
      return task("cloneVStorageObject", datastore, () -> {
         Disk source = server.disk(idOf(id), datastore);
         require(spec != null && spec.getBackingSpec() != null, "spec.backingSpec");
         ManagedObjectReference target = spec.getBackingSpec().getDatastore();
         Disk d = create(server.ds(target), spec.getName() != null ? spec.getName() : source.name,
               source.capacityInMB, spec.getBackingSpec().getPath(), spec.getProfile());
         d.metadata.putAll(source.metadata);
         server.modified(d);
         return server.toVStorageObject(d, target);
      });
   }

   @Override
   public ManagedObjectReference createDiskFromSnapshot(ID id, ManagedObjectReference datastore, ID snapshotId,
         String name, ProfileSpec[] profile, CryptoSpec crypto, String path) {
      return task("createDiskFromSnapshot", datastore, () -> {
         Disk source = server.disk(idOf(id), datastore);
         Snap s = snapshot(source, snapshotId);
         Disk d = create(server.ds(datastore), name, s.capacityInMB, path, profile);
         d.metadata.putAll(s.metadata);
         server.modified(d);
         return server.toVStorageObject(d, datastore);
      });
   }

   /**
    * Registers a file "[datastore name] dir/file.vmdk" (or "ds:///.../dir/file.vmdk") as a disk.
    * The stand-in keeps no file contents, so the disk's capacity is unknown: 0.
    */
   @Override
   public VStorageObject registerDisk(String path, String name) {
      synchronized (server) {
         require(path != null && path.endsWith(".vmdk"), "path");
         Ds ds = null;
         String relative = null;
         Matcher m = DS_PATH.matcher(path);
         boolean named = m.matches();
         for (Ds candidate : server.datastores()) {
            if (named && candidate.name.equals(m.group(1))) {
               relative = m.group(2);
            } else if (!named && path.startsWith(candidate.url)) {
               relative = path.substring(candidate.url.length());
            }
            if (relative != null) {
               ds = candidate;
               break;
            }
         }
         if (ds == null) {
            throw fault(new NotFound(), "No datastore holds " + path);
         }
         int slash = relative.lastIndexOf('/');
         String dir = slash < 0 ? "" : relative.substring(0, slash);
         String file = relative.substring(slash + 1, relative.length() - ".vmdk".length());
         for (Disk other : server.catalogOf(ds.url).disks.values()) {
            if (other.dir.equals(dir) && other.file.equals(file)) {
               throw fault(new FileFault(), path + " is already registered as disk " + other.id);
            }
         }
         String id = UUID.randomUUID().toString();
         Disk d = server.newDisk(id, name != null ? name : file, 0, ds.url, dir, file, VpxdServer.now());
         server.modified(d);
         return server.toVStorageObject(d, ds.ref);
      }
   }

   @Override
   public ManagedObjectReference deleteVStorageObject(ID id, ManagedObjectReference datastore) {
      return task("deleteVStorageObject", datastore, () -> {
         server.deleted(server.disk(idOf(id), datastore));
         return null;
      });
   }

   @Override
   public ManagedObjectReference relocateVStorageObject(ID id, ManagedObjectReference datastore, RelocateSpec spec) {
      return task("relocateVStorageObject", datastore, () -> {
         Disk d = server.disk(idOf(id), datastore);
         require(spec != null && spec.getBackingSpec() != null, "spec.backingSpec");
         ManagedObjectReference target = spec.getBackingSpec().getDatastore();
         Ds to = server.ds(target);
         require(!to.url.equals(d.url), "spec.backingSpec.datastore");
         server.deleted(d);
         d.url = to.url;
         if (spec.getBackingSpec().getPath() != null) {
            d.dir = dirOf(spec.getBackingSpec().getPath());
         }
         d.backingObjectId = VpxdServer.newBackingObjectId(to.url);
         d.snapshots.forEach(s -> s.backingObjectId = VpxdServer.newBackingObjectId(to.url));
         if (spec.getProfile() != null) {
            setProfile(d, spec.getProfile());
         }
         server.catalogOf(to.url).disks.put(d.id, d);
         server.modified(d);
         return server.toVStorageObject(d, target);
      });
   }

   // ---- changes of a disk ----

   @Override
   public void renameVStorageObject(ID id, ManagedObjectReference datastore, String name) {
      synchronized (server) {
         Disk d = server.disk(idOf(id), datastore);
         require(name != null && !name.isEmpty(), "name");
         d.name = name;
         server.modified(d);
      }
   }

   @Override
   public ManagedObjectReference extendDisk(ID id, ManagedObjectReference datastore, long newCapacityInMB) {
      return task("extendDisk", datastore, () -> {
         Disk d = server.disk(idOf(id), datastore);
         require(newCapacityInMB > d.capacityInMB, "newCapacityInMB");
         d.capacityInMB = newCapacityInMB;
         server.modified(d);
         return null;
      });
   }

   @Override
   public ManagedObjectReference inflateDisk(ID id, ManagedObjectReference datastore) {
      return task("inflateDisk", datastore, () -> {
         // Only marks the disk as modified, since no provisioning type is kept, unlike vSphere,
         // where inflating turns a thin or sparse disk into a fully allocated one.
         server.modified(server.disk(idOf(id), datastore));
         return null;
      });
   }

   @Override
   public ManagedObjectReference updateVStorageObjectPolicy(ID id, ManagedObjectReference datastore,
         ProfileSpec[] profile) {
      return task("updateVStorageObjectPolicy", datastore, () -> {
         Disk d = server.disk(idOf(id), datastore);
         setProfile(d, profile);
         server.modified(d);
         return null;
      });
   }

   @Override
   public ManagedObjectReference updateVStorageObjectMetadata(ID id, ManagedObjectReference datastore,
         KeyValue[] metadata, String[] deleteKeys) {
      return task("updateVStorageObjectMetadata", datastore, () -> {
         Disk d = server.disk(idOf(id), datastore);
         for (KeyValue kv : metadata == null ? new KeyValue[0] : metadata) {
            require(kv != null && kv.getKey() != null, "metadata");
         }
         for (KeyValue kv : metadata == null ? new KeyValue[0] : metadata) {
            d.metadata.put(kv.getKey(), kv.getValue());
         }
         for (String key : deleteKeys == null ? new String[0] : deleteKeys) {
            d.metadata.remove(key);
         }
         server.modified(d);
         return null;
      });
   }

   @Override
   public void setVStorageObjectControlFlags(ID id, ManagedObjectReference datastore, String[] controlFlags) {
      synchronized (server) {
         server.disk(idOf(id), datastore).controlFlags.addAll(listOf(controlFlags));
      }
   }

   @Override
   public void clearVStorageObjectControlFlags(ID id, ManagedObjectReference datastore, String[] controlFlags) {
      synchronized (server) {
         server.disk(idOf(id), datastore).controlFlags.removeAll(listOf(controlFlags));
      }
   }

   // ---- snapshots ----

   @Override
   public ManagedObjectReference createSnapshot(ID id, ManagedObjectReference datastore, String description) {
      return task("createSnapshot", datastore, () -> {
         Disk d = server.disk(idOf(id), datastore);
         Snap s = new Snap();
         s.id = UUID.randomUUID().toString();
         s.seq = ++d.snapSeq;
         s.backingObjectId = VpxdServer.newBackingObjectId(d.url);
         s.createTime = VpxdServer.now();
         s.description = description;
         s.capacityInMB = d.capacityInMB;
         s.metadata = new LinkedHashMap<>(d.metadata);
         s.changeId = UUID.randomUUID() + "/" + s.seq;
         d.snapshots.add(s);
         server.modified(d);
         return new IDImpl(s.id);
      });
   }

   @Override
   public ManagedObjectReference deleteSnapshot(ID id, ManagedObjectReference datastore, ID snapshotId) {
      return task("deleteSnapshot", datastore, () -> {
         Disk d = server.disk(idOf(id), datastore);
         d.snapshots.remove(snapshot(d, snapshotId));
         server.modified(d);
         return null;
      });
   }

   /** Brings the disk back to the snapshot's capacity and metadata and drops the later snapshots. */
   @Override
   public ManagedObjectReference RevertVStorageObject(ID id, ManagedObjectReference datastore, ID snapshotId) {
      return task("revertVStorageObject", datastore, () -> {
         Disk d = server.disk(idOf(id), datastore);
         Snap s = snapshot(d, snapshotId);
         d.capacityInMB = s.capacityInMB;
         d.metadata.clear();
         d.metadata.putAll(s.metadata);
         d.snapshots.subList(d.snapshots.indexOf(s) + 1, d.snapshots.size()).clear();
         server.modified(d);
         return null;
      });
   }

   @Override
   public VStorageObjectSnapshotInfo retrieveSnapshotInfo(ID id, ManagedObjectReference datastore) {
      synchronized (server) {
         Disk d = server.disk(idOf(id), datastore);
         List<VStorageObjectSnapshotInfo.VStorageObjectSnapshot> list = new ArrayList<>();
         for (Snap s : d.snapshots) {
            VStorageObjectSnapshotInfo.VStorageObjectSnapshot snapshot =
                  new VStorageObjectSnapshotInfo.VStorageObjectSnapshot();
            snapshot.setId(new IDImpl(s.id));
            snapshot.setBackingObjectId(s.backingObjectId);
            snapshot.setCreateTime(s.createTime);
            snapshot.setDescription(s.description);
            list.add(snapshot);
         }
         VStorageObjectSnapshotInfo info = new VStorageObjectSnapshotInfo();
         info.setSnapshots(list.toArray(new VStorageObjectSnapshotInfo.VStorageObjectSnapshot[0]));
         return info;
      }
   }

   @Override
   public VStorageObjectSnapshotDetails retrieveSnapshotDetails(ID id, ManagedObjectReference datastore,
         ID snapshotId) {
      synchronized (server) {
         Disk d = server.disk(idOf(id), datastore);
         Snap s = snapshot(d, snapshotId);
         VStorageObjectSnapshotDetails details = new VStorageObjectSnapshotDetails();
         details.setPath(server.path(d, s.seq));
         details.setChangedBlockTrackingId(s.changeId);
         return details;
      }
   }

   /**
    * The disk (or the snapshot) from startOffset to its end, in bytes. The stand-in tracks no
    * writes: with changeId "*" the whole rest is changed; with the change id of a snapshot, the
    * area the disk grew by since that snapshot.
    */
   @Override
   public VirtualMachine.DiskChangeInfo queryChangedDiskAreas(ID id, ManagedObjectReference datastore, ID snapshotId,
         long startOffset, String changeId) {
      synchronized (server) {
         Disk d = server.disk(idOf(id), datastore);
         long size = (snapshotId == null ? d.capacityInMB : snapshot(d, snapshotId).capacityInMB) * MB;
         require(startOffset >= 0 && startOffset <= size, "startOffset");
         long from = 0;
         if (!"*".equals(changeId)) {
            Snap base = d.snapshots.stream().filter(s -> s.changeId.equals(changeId)).findFirst()
                  .orElseThrow(() -> fault(new InvalidArgument("changeId"), "Unknown change id " + changeId));
            from = base.capacityInMB * MB;
         }
         from = Math.max(from, startOffset);
         VirtualMachine.DiskChangeInfo info = new VirtualMachine.DiskChangeInfo();
         info.setStartOffset(startOffset);
         info.setLength(size - startOffset);
         List<VirtualMachine.DiskChangeInfo.DiskChangeExtent> areas = new ArrayList<>();
         if (from < size) {
            VirtualMachine.DiskChangeInfo.DiskChangeExtent area = new VirtualMachine.DiskChangeInfo.DiskChangeExtent();
            area.setStart(from);
            area.setLength(size - from);
            areas.add(area);
         }
         info.setChangedArea(areas.toArray(new VirtualMachine.DiskChangeInfo.DiskChangeExtent[0]));
         return info;
      }
   }

   // ---- reads ----

   @Override
   public VStorageObject retrieveVStorageObject(ID id, ManagedObjectReference datastore) {
      synchronized (server) {
         return server.toVStorageObject(server.disk(idOf(id), datastore), datastore);
      }
   }

   @Override
   public StateInfo retrieveVStorageObjectState(ID id, ManagedObjectReference datastore) {
      synchronized (server) {
         server.disk(idOf(id), datastore);
         // Tasks complete at once, so no disk is ever left tentative.
         return new StateInfo();
      }
   }

   /** Metadata of the disk, or of its snapshot, whose keys start with the prefix (all for null or ""). */
   @Override
   public KeyValue[] retrieveVStorageObjectMetadata(ID id, ManagedObjectReference datastore, ID snapshotId,
         String prefix) {
      synchronized (server) {
         Map<String, String> metadata = metadataOf(server.disk(idOf(id), datastore), snapshotId);
         return metadata.entrySet().stream().filter(e -> prefix == null || e.getKey().startsWith(prefix))
               .map(e -> new KeyValueImpl(e.getKey(), e.getValue())).toArray(KeyValue[]::new);
      }
   }

   @Override
   public String retrieveVStorageObjectMetadataValue(ID id, ManagedObjectReference datastore, ID snapshotId,
         String key) {
      synchronized (server) {
         Map<String, String> metadata = metadataOf(server.disk(idOf(id), datastore), snapshotId);
         if (!metadata.containsKey(key)) {
            throw fault(new NotFound(), "No metadata key " + key + " on disk " + idOf(id));
         }
         return metadata.get(key);
      }
   }

   /** One answer per spec, in order; a disk not found there gets a NotFound fault. */
   @Override
   public VStorageObjectAssociations[] retrieveVStorageObjectAssociations(RetrieveVStorageObjSpec[] ids) {
      synchronized (server) {
         require(ids != null, "ids");
         VStorageObjectAssociations[] result = new VStorageObjectAssociations[ids.length];
         for (int i = 0; i < ids.length; i++) {
            result[i] = new VStorageObjectAssociations();
            result[i].setId(ids[i].getId());
            try {
               result[i].setVmDiskAssociations(server.disk(idOf(ids[i].getId()), ids[i].getDatastore())
                     .associations.stream().map(a -> association(a.getVmId(), a.getDiskKey()))
                     .toArray(VmDiskAssociations[]::new));
            } catch (MethodFault f) {
               result[i].setFault(f);
            }
         }
         return result;
      }
   }

   // ---- tags ----

   @Override
   public void attachTagToVStorageObject(ID id, String category, String tag) {
      synchronized (server) {
         require(category != null && tag != null, category == null ? "category" : "tag");
         anyDisk(id).tags.add(List.of(category, tag));
      }
   }

   @Override
   public void detachTagFromVStorageObject(ID id, String category, String tag) {
      synchronized (server) {
         if (!anyDisk(id).tags.remove(List.of(String.valueOf(category), String.valueOf(tag)))) {
            throw fault(new NotFound(), "Tag " + category + "/" + tag + " is not attached to " + idOf(id));
         }
      }
   }

   @Override
   public TagEntry[] listTagsAttachedToVStorageObject(ID id) {
      synchronized (server) {
         return anyDisk(id).tags.stream().map(t -> {
            TagEntry entry = new TagEntry();
            entry.setParentCategoryName(t.get(0));
            entry.setTagName(t.get(1));
            return entry;
         }).toArray(TagEntry[]::new);
      }
   }

   @Override
   public ID[] listVStorageObjectsAttachedToTag(String category, String tag) {
      synchronized (server) {
         List<ID> ids = new ArrayList<>();
         for (Catalog c : server.catalogs()) {
            List<String> wanted = List.of(String.valueOf(category), String.valueOf(tag));
            c.disks.values().stream().filter(d -> d.tags.contains(wanted)).forEach(d -> ids.add(new IDImpl(d.id)));
         }
         return ids.toArray(new ID[0]);
      }
   }

   // ---- datastores ----

   /** Nothing can be out of step in memory: checks the datastore and completes. */
   @Override
   public ManagedObjectReference reconcileDatastoreInventory(ManagedObjectReference datastore) {
      return task("reconcileDatastoreInventory", datastore, () -> {
         server.ds(datastore);
         return null;
      });
   }

   @Override
   public void scheduleReconcileDatastoreInventory(ManagedObjectReference datastore) {
      // Only checks that the datastore exists and schedules nothing, unlike vSphere, which queues
      // a reconcile of the datastore's inventory to run later.
      server.ds(datastore);
   }

   @Override
   public ManagedObjectReference updateVStorageInfrastructureObjectPolicy(InfrastructureObjectPolicySpec spec) {
      return task("updateVStorageInfrastructureObjectPolicy", spec == null ? null : spec.getDatastore(), () -> {
         require(spec != null, "spec");
         Ds ds = server.ds(spec.getDatastore());
         ProfileSpec[] profile = spec.getProfile();
         ds.policyProfileId = profile == null || profile.length == 0 ? null : profile[0].getProfileId();
         return null;
      });
   }

   @Override
   public InfrastructureObjectPolicy[] retrieveVStorageInfrastructureObjectPolicy(ManagedObjectReference datastore) {
      synchronized (server) {
         InfrastructureObjectPolicy policy = new InfrastructureObjectPolicy();
         policy.setDatastore(datastore);
         policy.setProfileId(server.ds(datastore).policyProfileId);
         return new InfrastructureObjectPolicy[] { policy };
      }
   }

   // ---- virtual machines ----

   /** VirtualMachine.attachDisk: records the association with a disk key unique within the VM. */
   ManagedObjectReference attachDisk(ManagedObjectReference vm, ID diskId, ManagedObjectReference datastore) {
      return server.runTask(user, "VirtualMachine.attachDisk", vm, () -> {
         Disk d = server.disk(idOf(diskId), datastore);
         int attached = 0;
         for (Catalog c : server.catalogs()) {
            for (Disk other : c.disks.values()) {
               for (VmDiskAssociations a : other.associations) {
                  if (a.getVmId().equals(vm.getValue())) {
                     if (other == d) {
                        throw fault(new InvalidState(), "Disk " + d.id + " is already attached to " + vm.getValue());
                     }
                     attached++;
                  }
               }
            }
         }
         d.associations.add(association(vm.getValue(), 2000 + attached));
         return null;
      });
   }

   // ---- helpers ----

   private ManagedObjectReference task(String method, ManagedObjectReference entity, Supplier<Object> operation) {
      return server.runTask(user, DESC + method, entity, operation);
   }

   private Disk create(Ds ds, String name, long capacityInMB, String path, ProfileSpec[] profile) {
      require(name != null && !name.isEmpty(), "name");
      String id = UUID.randomUUID().toString();
      Disk d = server.newDisk(id, name, capacityInMB, ds.url, path == null ? "fcd" : dirOf(path), id, VpxdServer.now());
      setProfile(d, profile);
      return d;
   }

   /** Any disk with that id, whatever its datastore. */
   private Disk anyDisk(ID id) {
      for (Catalog c : server.catalogs()) {
         Disk d = c.disks.get(idOf(id));
         if (d != null) {
            return d;
         }
      }
      throw fault(new NotFound(), "No disk " + idOf(id));
   }

   private static Snap snapshot(Disk d, ID snapshotId) {
      require(snapshotId != null, "snapshotId");
      return d.snapshots.stream().filter(s -> s.id.equals(snapshotId.getId())).findFirst()
            .orElseThrow(() -> fault(new NotFound(), "No snapshot " + snapshotId.getId() + " of disk " + d.id));
   }

   private static Map<String, String> metadataOf(Disk d, ID snapshotId) {
      return snapshotId == null ? d.metadata : snapshot(d, snapshotId).metadata;
   }

   private static void setProfile(Disk d, ProfileSpec[] profile) {
      d.profileIds.clear();
      for (ProfileSpec p : profile == null ? new ProfileSpec[0] : profile) {
         d.profileIds.add(p.getProfileId());
      }
   }

   private static VmDiskAssociations association(String vmId, int diskKey) {
      VmDiskAssociations a = new VmDiskAssociations();
      a.setVmId(vmId);
      a.setDiskKey(diskKey);
      return a;
   }

   private static ManagedObjectReference datastoreOf(BaseConfigInfo.BackingSpec backingSpec) {
      return backingSpec == null ? null : backingSpec.getDatastore();
   }

   private static String dirOf(String path) {
      return path.replaceAll("^/+|/+$", "");
   }

   private static List<String> listOf(String[] values) {
      return values == null ? List.of() : List.of(values);
   }

   private static String idOf(ID id) {
      return id == null ? null : id.getId();
   }

   private static void require(boolean valid, String property) {
      if (!valid) {
         throw fault(new InvalidArgument(property), "Invalid " + property);
      }
   }
}
