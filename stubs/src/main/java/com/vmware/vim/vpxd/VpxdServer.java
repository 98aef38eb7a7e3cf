// Part of the stand-in for the managing server (vpxd): its in-memory state, loaded from an inventory file.
package com.vmware.vim.vpxd;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.impl.vim.vslm.VClockInfoImpl;
import com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege;
import com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskReason;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vslm.BaseConfigInfo.FileBackingInfo;
import com.vmware.vim.binding.vim.vslm.CatalogChangeResult;
import com.vmware.vim.binding.vim.vslm.CatalogChangeSpec;
import com.vmware.vim.binding.vim.vslm.VStorageObject;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectAssociations.VmDiskAssociations;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * An in-memory managing server: folders, datacenters, datastores, virtual machines, users with
 * their privileges (read from an inventory JSON file), the disks of each datastore URL with that
 * URL's catalog (vclock, journal, tidy vclock), and tasks. Client managers acting for a user are
 * had from {@link #adminClientManager()} and {@link #clientManager(String)}. Every method that
 * reads or changes state holds this object's lock.
 */
public class VpxdServer {
   static final String MODIFIED = "objectModified";
   static final String DELETED = "objectDeleted";

   private final String adminUser;
   private final ManagedObjectReference rootFolder;
   /** Type of every inventory object, by ref value. */
   private final Map<String, String> types = new HashMap<>();
   private final Map<String, String> names = new HashMap<>();
   private final Map<String, List<ManagedObjectReference>> folderChildren = new HashMap<>();
   private final Map<String, List<ManagedObjectReference>> datacenterDatastores = new HashMap<>();
   private final Map<String, Ds> datastores = new LinkedHashMap<>();
   private final Map<String, Map<String, List<String>>> users = new HashMap<>();
   private final Map<String, String> sessionKeyOfUser = new HashMap<>();
   private final Map<String, String> userOfSessionKey = new HashMap<>();
   private final Map<String, Catalog> catalogs = new LinkedHashMap<>();
   private final Map<String, TaskInfo> tasks = new HashMap<>();
   private int taskCount;
   private int catalogPageSize = 100;

   /**
    * @param inventoryPath the inventory JSON file; a relative path resolves against the working
    *           directory
    */
   public VpxdServer(String inventoryPath) {
      Inventory inv;
      try {
         inv = new ObjectMapper().readValue(new File(inventoryPath), Inventory.class);
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot read inventory " + inventoryPath, e);
      }
      adminUser = inv.adminUser();
      for (InvFolder f : list(inv.folders())) {
         define(f.ref(), "Folder", f.name());
      }
      for (InvDatacenter dc : list(inv.datacenters())) {
         define(dc.ref(), "Datacenter", dc.name());
      }
      for (InvDatastore d : list(inv.datastores())) {
         define(d.ref(), "Datastore", d.name());
         if (!d.url().startsWith("ds:///") || !d.url().endsWith("/")) {
            throw new IllegalArgumentException("Datastore URL must be ds:///.../ : " + d.url());
         }
         datastores.put(d.ref(), new Ds(ref("Datastore", d.ref()), d.name(), d.url(),
               d.supportsCatalog() == null || d.supportsCatalog()));
         catalogs.putIfAbsent(d.url(), new Catalog());
      }
      for (InvVm vm : list(inv.vms())) {
         define(vm.ref(), "VirtualMachine", vm.name());
      }
      for (InvFolder f : list(inv.folders())) {
         folderChildren.put(f.ref(), refs(f.children(), null));
      }
      for (InvDatacenter dc : list(inv.datacenters())) {
         datacenterDatastores.put(dc.ref(), refs(dc.datastores(), "Datastore"));
      }
      rootFolder = refs(List.of(inv.rootFolder()), "Folder").get(0);
      for (InvUser u : list(inv.users())) {
         Map<String, List<String>> privileges =
               u.privileges() == null ? Map.of() : u.privileges();
         privileges.values().forEach(refs -> refs(refs, null));
         users.put(u.name(), privileges);
         // Each user gets a single session key when the inventory is loaded, kept for the server's
         // life, in this stub, unlike vCenter, where a new key comes with each login and ends at
         // logout.
         String key = UUID.randomUUID().toString();
         sessionKeyOfUser.put(u.name(), key);
         userOfSessionKey.put(key, u.name());
      }
      if (!users.containsKey(adminUser)) {
         throw new IllegalArgumentException("The admin user " + adminUser + " is not among the users");
      }
      for (InvDisk d : list(inv.disks())) {
         Ds ds = datastores.get(d.datastore());
         if (ds == null) {
            throw new IllegalArgumentException("Disk " + d.id() + " is on unknown datastore " + d.datastore());
         }
         Calendar created = d.createTime() == null ? now() : calendar(Instant.parse(d.createTime()));
         Disk disk = newDisk(d.id(), d.name(), d.capacityInMB(), ds.url, "fcd", d.id(), created);
         if (d.metadata() != null) {
            disk.metadata.putAll(d.metadata());
         }
         modified(disk);
      }
   }

   /** A client manager acting for the inventory's admin user. */
   public VpxdClientManager adminClientManager() {
      return new LocalVpxdClientManager(this, adminUser);
   }

   /** A client manager acting for the given user; a user the inventory does not know has no session. */
   public VpxdClientManager clientManager(String userName) {
      return new LocalVpxdClientManager(this, userName);
   }

   /** At most this many catalog changes are returned by one catalog change query (default 100). */
   public synchronized void setCatalogPageSize(int catalogPageSize) {
      if (catalogPageSize < 1) {
         throw new IllegalArgumentException("catalogPageSize must be positive: " + catalogPageSize);
      }
      this.catalogPageSize = catalogPageSize;
   }

   /**
    * Rolls the catalog of a datastore URL back to an earlier vclock, as after a restore: journal
    * entries past it are dropped, and each live disk changed after it is recorded again at it.
    */
   public synchronized void rollBackVClock(String datastoreUrl, long vclock) {
      Catalog c = catalogOf(datastoreUrl);
      if (vclock < 0 || vclock >= c.vclock) {
         throw new IllegalArgumentException("Cannot roll " + datastoreUrl + " back from " + c.vclock + " to " + vclock);
      }
      c.journal.removeIf(change -> change.vclock() > vclock);
      c.vclock = vclock;
      c.tidy = Math.min(c.tidy, vclock);
      for (Disk d : c.disks.values()) {
         if (d.vclock > vclock) {
            d.vclock = vclock;
            c.journal.add(new Change(d.id, MODIFIED, vclock));
         }
      }
   }

   /**
    * Trims the journal of a datastore URL: entries below the given vclock are dropped, and that
    * vclock becomes the tidy vclock. An incremental query starting below it is asked to do a full sync.
    */
   public synchronized void trimJournal(String datastoreUrl, long belowVClock) {
      Catalog c = catalogOf(datastoreUrl);
      if (belowVClock < c.tidy || belowVClock > c.vclock + 1) {
         throw new IllegalArgumentException("Cannot trim " + datastoreUrl + " below " + belowVClock);
      }
      c.journal.removeIf(change -> change.vclock() < belowVClock);
      c.tidy = belowVClock;
   }

   // ---- inventory ----

   synchronized ManagedObjectReference rootFolder() {
      return rootFolder;
   }

   /** The ref of a known object of the given type (the value decides); ManagedObjectNotFound otherwise. */
   synchronized ManagedObjectReference known(ManagedObjectReference ref, String type) {
      if (ref == null || !type.equals(typeOf(ref.getValue()))) {
         throw fault(new ManagedObjectNotFound(), "No " + type + " " + ref);
      }
      return ref(type, ref.getValue());
   }

   synchronized ManagedObjectReference[] childEntities(ManagedObjectReference folder) {
      return folderChildren.get(known(folder, "Folder").getValue()).toArray(new ManagedObjectReference[0]);
   }

   synchronized ManagedObjectReference[] datastoresOf(ManagedObjectReference datacenter) {
      return datacenterDatastores.get(known(datacenter, "Datacenter").getValue())
            .toArray(new ManagedObjectReference[0]);
   }

   synchronized Ds ds(ManagedObjectReference ref) {
      return datastores.get(known(ref, "Datastore").getValue());
   }

   synchronized String nameOf(ManagedObjectReference ref) {
      return ref == null ? null : names.get(ref.getValue());
   }

   synchronized boolean supportedByHost(ManagedObjectReference datastore) {
      return ds(datastore).supportsCatalog;
   }

   // ---- sessions and privileges ----

   synchronized UserSession currentSession(String userName) {
      String key = sessionKeyOfUser.get(userName);
      if (key == null) {
         return null;
      }
      // Only the key and user name are set in this stub, unlike vSphere, whose sessions also carry
      // the login and last active times, the full name and the locale.
      UserSession session = new UserSession();
      session.setKey(key);
      session.setUserName(userName);
      return session;
   }

   synchronized EntityPrivilege[] hasPrivilegeOnEntities(ManagedObjectReference[] entities, String sessionKey,
         String[] privIds) {
      String user = userOfSessionKey.get(sessionKey);
      if (user == null) {
         throw fault(new NotAuthenticated(), "Unknown session key");
      }
      if (entities == null || privIds == null) {
         throw fault(new InvalidArgument(entities == null ? "entities" : "privId"), "Missing argument");
      }
      EntityPrivilege[] result = new EntityPrivilege[entities.length];
      for (int i = 0; i < entities.length; i++) {
         if (entities[i] == null || typeOf(entities[i].getValue()) == null) {
            throw fault(new ManagedObjectNotFound(), "No managed object " + entities[i]);
         }
         PrivilegeAvailability[] available = new PrivilegeAvailability[privIds.length];
         for (int p = 0; p < privIds.length; p++) {
            available[p] = new PrivilegeAvailability();
            available[p].setPrivId(privIds[p]);
            // A privilege is granted only on an entity listed for it in the inventory, with
            // nothing inherited from a parent folder or datacenter, unlike vCenter, where a
            // permission can propagate down the inventory; the admin user is granted every
            // privilege on every entity.
            available[p].setIsGranted(user.equals(adminUser)
                  || users.get(user).getOrDefault(privIds[p], List.of()).contains(entities[i].getValue()));
         }
         result[i] = new EntityPrivilege();
         result[i].setEntity(entities[i]);
         result[i].setPrivAvailability(available);
      }
      return result;
   }

   // ---- tasks ----

   /**
    * Runs an operation as a task that completes at once: its info holds the operation's result,
    * or the fault it raised (an unknown ref counts as NotFound there).
    */
   synchronized ManagedObjectReference runTask(String user, String descriptionId, ManagedObjectReference entity,
         Supplier<Object> operation) {
      String key = "task-" + (++taskCount);
      TaskInfo info = new TaskInfo();
      info.setKey(key);
      info.setTask(ref("Task", key));
      info.setDescriptionId(descriptionId);
      info.setName(descriptionId.substring(descriptionId.lastIndexOf('.') + 1));
      info.setEntity(entity);
      info.setEntityName(nameOf(entity));
      info.setEventChainId(taskCount);
      TaskReason reason = new TaskReason();
      reason.setUserName(user);
      info.setReason(reason);
      info.setQueueTime(now());
      info.setStartTime(now());
      try {
         info.setResult(operation.get());
         info.setState(TaskInfo.State.success);
         info.setProgress(100);
      } catch (ManagedObjectNotFound e) {
         info.setError(fault(new NotFound(), e.getMessage()));
         info.setState(TaskInfo.State.error);
      } catch (MethodFault e) {
         info.setError(e);
         info.setState(TaskInfo.State.error);
      } catch (RuntimeException e) {
         info.setError(new MethodFault(e.toString()));
         info.setState(TaskInfo.State.error);
      }
      info.setCompleteTime(now());
      tasks.put(key, info);
      return info.getTask();
   }

   /** A copy of a task's info, so that a caller changing it leaves the task as it is. */
   synchronized TaskInfo taskInfo(ManagedObjectReference task) {
      TaskInfo t = tasks.get(known(task, "Task").getValue());
      TaskInfo info = new TaskInfo();
      info.setKey(t.getKey());
      info.setTask(t.getTask());
      info.setName(t.getName());
      info.setDescriptionId(t.getDescriptionId());
      info.setEntity(t.getEntity());
      info.setEntityName(t.getEntityName());
      info.setState(t.getState());
      info.setError(t.getError());
      info.setResult(t.getResult());
      info.setProgress(t.getProgress());
      info.setReason(t.getReason());
      info.setQueueTime(t.getQueueTime());
      info.setStartTime(t.getStartTime());
      info.setCompleteTime(t.getCompleteTime());
      info.setEventChainId(t.getEventChainId());
      return info;
   }

   // ---- catalog ----

   synchronized ManagedObjectReference queryCatalogChange(String user, CatalogChangeSpec spec) {
      return runTask(user, "vslm.vcenter.CatalogSyncManager.queryCatalogChange",
            spec == null ? null : spec.getDatastore(), () -> catalogChanges(spec));
   }

   private CatalogChangeResult catalogChanges(CatalogChangeSpec spec) {
      if (spec == null) {
         throw fault(new InvalidArgument("spec"), "No catalog change spec");
      }
      Ds ds = ds(spec.getDatastore());
      CatalogChangeResult result = new CatalogChangeResult();
      List<Change> changes = new ArrayList<>();
      if (!ds.supportsCatalog) {
         result.setLastVClockTime(new VClockInfoImpl(-1));
         result.setTidyVClockTime(new VClockInfoImpl(-1));
      } else {
         Catalog c = catalogs.get(ds.url);
         long start = spec.getStartVClockTime() == null ? 0 : spec.getStartVClockTime().getVClockTime();
         result.setLastVClockTime(new VClockInfoImpl(c.vclock));
         result.setTidyVClockTime(new VClockInfoImpl(c.tidy));
         if (spec.isFullSync()) {
            c.disks.values().stream().filter(d -> d.vclock >= start)
                  .sorted(Comparator.comparingLong((Disk d) -> d.vclock))
                  .forEach(d -> changes.add(new Change(d.id, MODIFIED, d.vclock)));
         } else if (start < c.tidy) {
            result.setDoFullSync(true);
         } else {
            c.journal.stream().filter(change -> change.vclock() >= start).forEach(changes::add);
         }
      }
      // A page never splits entries of one vclock, since the next page starts past the last one.
      int n = Math.min(changes.size(), catalogPageSize);
      while (n > 0 && n < changes.size() && changes.get(n).vclock() == changes.get(n - 1).vclock()) {
         n++;
      }
      CatalogChangeResult.VStorageObjectInfo[] page = new CatalogChangeResult.VStorageObjectInfo[n];
      for (int i = 0; i < n; i++) {
         page[i] = new CatalogChangeResult.VStorageObjectInfo();
         page[i].setId(new IDImpl(changes.get(i).id()));
         page[i].setChangeType(changes.get(i).type());
         page[i].setVclock(new VClockInfoImpl(changes.get(i).vclock()));
      }
      result.setChangedVStorageObject(page);
      result.setAllRecordsReturned(n == changes.size());
      return result;
   }

   // ---- disks (used by the VStorageObjectManager and VirtualMachine stand-ins, under this lock) ----

   Catalog catalogOf(String url) {
      Catalog c = catalogs.get(url);
      if (c == null) {
         throw new IllegalArgumentException("No datastore has URL " + url);
      }
      return c;
   }

   Iterable<Catalog> catalogs() {
      return catalogs.values();
   }

   Iterable<Ds> datastores() {
      return datastores.values();
   }

   /** The first datastore with that URL (whose name appears in file paths). */
   Ds dsOfUrl(String url) {
      return datastores.values().stream().filter(d -> d.url.equals(url)).findFirst().orElseThrow();
   }

   /** The disk with that id on the datastore's URL; NotFound if there is none. */
   Disk disk(String id, ManagedObjectReference datastore) {
      Ds ds = ds(datastore);
      if (id == null) {
         throw fault(new InvalidArgument("id"), "No disk id");
      }
      Disk d = catalogs.get(ds.url).disks.get(id);
      if (d == null) {
         throw fault(new NotFound(), "No disk " + id + " on " + ds.url);
      }
      return d;
   }

   Disk newDisk(String id, String name, long capacityInMB, String url, String dir, String file, Calendar created) {
      Disk d = new Disk(id, created);
      d.name = name;
      d.capacityInMB = capacityInMB;
      d.url = url;
      d.dir = dir;
      d.file = file;
      d.backingObjectId = newBackingObjectId(url);
      catalogOf(url).disks.put(id, d);
      return d;
   }

   /** Records a change of the disk: its URL's vclock advances and the journal gets objectModified. */
   void modified(Disk d) {
      Catalog c = catalogOf(d.url);
      d.vclock = ++c.vclock;
      c.journal.add(new Change(d.id, MODIFIED, d.vclock));
   }

   /** Removes the disk from its URL: the vclock advances and the journal gets objectDeleted. */
   void deleted(Disk d) {
      Catalog c = catalogOf(d.url);
      c.disks.remove(d.id);
      c.journal.add(new Change(d.id, DELETED, ++c.vclock));
   }

   /** The disk as the managing server answers it, its backing named through the given datastore ref. */
   VStorageObject toVStorageObject(Disk d, ManagedObjectReference datastore) {
      VStorageObject.ConfigInfo config = new VStorageObject.ConfigInfo();
      config.setId(new IDImpl(d.id));
      config.setName(d.name);
      config.setCapacityInMB(d.capacityInMB);
      config.setCreateTime((Calendar) d.createTime.clone());
      FileBackingInfo backing = backing(datastore, path(d, 0), d.backingObjectId);
      config.setBacking(backing);
      for (int i = d.snapshots.size() - 1; i >= 0; i--) {
         Snap s = d.snapshots.get(i);
         FileBackingInfo parent = backing(datastore, path(d, s.seq), s.backingObjectId);
         backing.setParent(parent);
         backing = parent;
      }
      VStorageObject vso = new VStorageObject();
      vso.setConfig(config);
      return vso;
   }

   private static FileBackingInfo backing(ManagedObjectReference datastore, String path, String backingObjectId) {
      FileBackingInfo backing = new FileBackingInfo();
      backing.setDatastore(datastore);
      backing.setFilePath(path);
      backing.setBackingObjectId(backingObjectId);
      return backing;
   }

   /** "[name] dir/file.vmdk" for the disk (seq 0) or "[name] dir/file-00000N.vmdk" for its snapshot N. */
   String path(Disk d, int seq) {
      return "[" + dsOfUrl(d.url).name + "] " + (d.dir.isEmpty() ? "" : d.dir + "/") + d.file
            + (seq == 0 ? "" : String.format("-%06d", seq)) + ".vmdk";
   }

   /** A fresh backing object id for a disk or snapshot on a vsan URL; null elsewhere. */
   static String newBackingObjectId(String url) {
      return url.contains("/vsan:") ? UUID.randomUUID().toString() : null;
   }

   static Calendar now() {
      return calendar(Instant.now());
   }

   static Calendar calendar(Instant instant) {
      Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      c.setTimeInMillis(instant.toEpochMilli());
      return c;
   }

   static <F extends MethodFault> F fault(F fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   static ManagedObjectReference ref(String type, String value) {
      return new ManagedObjectReference(type, value);
   }

   private String typeOf(String value) {
      return types.get(value) != null ? types.get(value) : tasks.containsKey(value) ? "Task" : null;
   }

   private void define(String value, String type, String name) {
      if (value == null || types.putIfAbsent(value, type) != null) {
         throw new IllegalArgumentException("Missing or repeated ref " + value + " in the inventory");
      }
      names.put(value, name);
   }

   private List<ManagedObjectReference> refs(List<String> values, String type) {
      List<ManagedObjectReference> result = new ArrayList<>();
      for (String value : list(values)) {
         String actual = types.get(value);
         if (actual == null || (type != null && !type.equals(actual))) {
            throw new IllegalArgumentException("Unknown " + (type == null ? "object" : type) + " " + value);
         }
         result.add(ref(actual, value));
      }
      return result;
   }

   private static <T> List<T> list(List<T> list) {
      return list == null ? List.of() : list;
   }

   // ---- state ----

   static final class Ds {
      final ManagedObjectReference ref;
      final String name;
      final String url;
      final boolean supportsCatalog;
      String policyProfileId;

      Ds(ManagedObjectReference ref, String name, String url, boolean supportsCatalog) {
         this.ref = ref;
         this.name = name;
         this.url = url;
         this.supportsCatalog = supportsCatalog;
      }
   }

   /** The disks of one datastore URL and its catalog: vclock, journal (ascending), tidy vclock. */
   static final class Catalog {
      final Map<String, Disk> disks = new LinkedHashMap<>();
      final List<Change> journal = new ArrayList<>();
      long vclock;
      long tidy;
   }

   record Change(String id, String type, long vclock) {
   }

   static final class Disk {
      final String id;
      final Calendar createTime;
      String name;
      long capacityInMB;
      String url;
      String dir;
      String file;
      String backingObjectId;
      long vclock;
      int snapSeq;
      final Map<String, String> metadata = new LinkedHashMap<>();
      final List<Snap> snapshots = new ArrayList<>();
      final List<String> profileIds = new ArrayList<>();
      final Set<String> controlFlags = new LinkedHashSet<>();
      final Set<List<String>> tags = new LinkedHashSet<>();
      final List<VmDiskAssociations> associations = new ArrayList<>();

      Disk(String id, Calendar createTime) {
         this.id = id;
         this.createTime = createTime;
      }
   }

   /** A snapshot: the disk's capacity, metadata and change id when it was taken. */
   static final class Snap {
      String id;
      int seq;
      String backingObjectId;
      Calendar createTime;
      String description;
      long capacityInMB;
      String changeId;
      Map<String, String> metadata;
   }

   // ---- inventory file ----

   /** The file's top-level fields; "comment" is only for its reader. */
   record Inventory(String comment, String adminUser, String rootFolder, List<InvFolder> folders,
         List<InvDatacenter> datacenters, List<InvDatastore> datastores, List<InvUser> users, List<InvVm> vms,
         List<InvDisk> disks) {
   }

   record InvFolder(String ref, String name, List<String> children) {
   }

   record InvDatacenter(String ref, String name, List<String> datastores) {
   }

   record InvDatastore(String ref, String name, String url, Boolean supportsCatalog) {
   }

   record InvUser(String name, Map<String, List<String>> privileges) {
   }

   record InvVm(String ref, String name) {
   }

   record InvDisk(String id, String name, long capacityInMB, String datastore, String createTime,
         Map<String, String> metadata) {
   }
}
