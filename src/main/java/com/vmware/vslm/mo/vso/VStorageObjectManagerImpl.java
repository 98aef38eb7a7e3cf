/*
 * Serves the storage-object manager API by finding the datastore that holds each object in the
 * global catalog cache, checking the caller's datastore privileges, and forwarding the call to the
 * vpxd-side manager reached through the caller's own connection. Long-running operations return a
 * local TaskImpl at once. This task wraps the vpxd Task and is watched by the TaskManager. When it
 * finishes, the cached catalog of the affected datastore is re-synced and the vpxd TaskInfo is
 * copied into the local task. Query methods filter by privilege and give a fault for each rejected
 * ID. Collaborators are injected through setters and must all be set before any request is served.
 */
package com.vmware.vslm.mo.vso;

import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.impl.vim.vslm.vcenter.RetrieveVStorageObjSpecImpl;
import com.vmware.vim.binding.impl.vslm.TaskInfoImpl;
import com.vmware.vim.binding.impl.vslm.vso.VStorageObjectAssociationsImpl;
import com.vmware.vim.binding.impl.vslm.vso.VStorageObjectResultImpl;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoSpec;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotFound;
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
import com.vmware.vim.binding.vim.vslm.vcenter.RetrieveVStorageObjSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vslm.TaskReason;
import com.vmware.vim.binding.vslm.fault.SyncFault;
import com.vmware.vim.binding.vslm.fault.VslmFault;
import com.vmware.vim.binding.vslm.vso.DatastoreSyncStatus;
import com.vmware.vim.binding.vslm.vso.VStorageObjectAssociations;
import com.vmware.vim.binding.vslm.vso.VStorageObjectManager;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQueryResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQuerySpec;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManagerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vslm.catalog.sync.CatalogSyncException;
import com.vmware.vslm.catalog.sync.CatalogSyncManager;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreID;
import com.vmware.vslm.globalcache.FCDID;
import com.vmware.vslm.globalcache.GlobalCatalogCache;
import com.vmware.vslm.globalcache.RemoteHostLocator;
import com.vmware.vslm.task.TaskImpl;
import com.vmware.vslm.task.TaskManager;
import com.vmware.vslm.util.ManagedObjectUtil;
import com.vmware.vslm.util.PrivilegeChecker;
import com.vmware.vslm.util.Properties;
import com.vmware.vslm.util.TypeConverter;
import com.vmware.vslm.util.VslmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Implementation of VStorageObjectManager
 */
public class VStorageObjectManagerImpl implements VStorageObjectManager {
   private static final Logger logger = SPSLoggerFactory.getLogger(VStorageObjectManagerImpl.class);

   /**
    * Upper bound on maxResult in listVStorageObjectsForSpec. A request for 5000 is lowered to
    * 1000, while values from 0 to 1000 pass through unchanged.
    */
   private static final int MAX_RESULT_LIMIT = 1000;
   /**
    * Upper bound on the number of IDs that retrieveVStorageObjects handles. With 2500 IDs, only
    * the first 2000 are looked up and the remaining 500 are dropped without a fault.
    */
   private static final int RETRIEVE_MAX_RESULT_LIMIT = 2000;
   /**
    * validateID rejects any ID whose string is not exactly this many characters, even when FCDID
    * accepts it.
    */
   private static final int FCD_UUID_LENGTH = 36;

   /**
    * These description IDs are matched against TaskInfo.getDescriptionId in
    * syncDatastoreWhenComplete. The create, clone and create-from-snapshot tasks make the sync
    * wait for the new object's ID, taken from the task result. The delete task first removes the
    * object from the datastore's retry pool.
    */
   private static final String FCD_CREATE_DISK_DESC_ID = "vslm.vcenter.VStorageObjectManager.createDisk";
   private static final String FCD_CLONE_DISK_DESC_ID = "vslm.vcenter.VStorageObjectManager.cloneVStorageObject";
   private static final String FCD_DELETE_DISK_DESC_ID = "vslm.vcenter.VStorageObjectManager.deleteVStorageObject";
   private static final String FCD_CREATE_DISK_FROM_SNAP_DESC_ID =
                                       "vslm.vcenter.VStorageObjectManager.createDiskFromSnapshot";

   /**
    * Used when the sync-timeout property is absent. It bounds how long syncDatastore blocks on one
    * catalog sync.
    */
   private static final int SYNC_DATASTORE_DEFAULT_TIMEOUT_MINS = 30;
   /**
    * Used instead of the configured timeout when that value is zero or negative. 12 * 60 gives 720
    * minutes.
    */
   private static final int SYNC_DATASTORE_MISCONFIGURATION_TIMEOUT_MINS = 12 * 60;
   
   /**
    * Outcome of filteringIDsWithPrivilege for one ID. Only PERMISSION entries carry a datastore
    * and are sent on to vpxd or left unchanged in results. The other three become per-ID faults or
    * are dropped.
    */
   private enum FCDFilterStatus {
      INVALIDARGUMENT,
      NOTFOUND,
      NOPERMISSION,
      PERMISSION
   };

   /**
    * Fixed reference returned by _getRef. Its type is the WSDL name that the vmodl type map holds
    * for the manager interface, and its value is a constant, so every instance reports the same
    * reference.
    */
   private final ManagedObjectReference _moRef =
         new ManagedObjectReference(VmodlTypeMap.Factory.getTypeMap().getVmodlType(VStorageObjectManager.class)
                                    .getWsdlName(), "VStorageObjectManager");
   /**
    * The collaborator fields below are set only through their setters. Request paths dereference
    * them without null checks, so a request served before injection fails with a
    * NullPointerException, which is reported through its Future.
    */
   private GlobalCatalogCache globalCatalogCache;
   /**
    * Used for requests that carry no user activation. It is also used in every case to fetch the
    * AuthorizationManager that checks privileges for a session key.
    */
   private VpxdClientManager adminConnVpxdClientManager;
   private RemoteHostLocator remoteHostLocator;
   private CatalogSyncManager catalogSyncManager;
   private TaskManager taskManager;
   private VpxdClientManagerFactory vpxdClientManagerFactory;
   /**
    * Read once per instance when the field is initialised. The constructor then replaces a
    * non-positive value, so later code can assume a positive number of minutes.
    */
   private int syncDatastoreTimeoutMins = Properties.getInstance().getIntProperty(
                                    Properties.SYNC_DATASTORE_TIMEOUT_MINS,
                                    SYNC_DATASTORE_DEFAULT_TIMEOUT_MINS);

   /**
    * Runs after the field initialiser has read the property. A configured value of 0 or -5 is
    * logged and becomes 720 minutes, and a value of 45 is kept as is.
    */
   public VStorageObjectManagerImpl() {

      if (syncDatastoreTimeoutMins <= 0) {
          logger.warn("Invalid value " + syncDatastoreTimeoutMins + " specified for " + Properties.SYNC_DATASTORE_TIMEOUT_MINS
                + ". Resetting it to " + SYNC_DATASTORE_MISCONFIGURATION_TIMEOUT_MINS);
          syncDatastoreTimeoutMins = SYNC_DATASTORE_MISCONFIGURATION_TIMEOUT_MINS;
      }
   }
   /**
    * Blocks the calling thread until the cache's sync future for this datastore completes, or
    * until syncDatastoreTimeoutMins passes. A timeout, a failed sync or an interrupt surfaces as
    * the checked exception from get, and callers either wrap it in a SyncFault or write it into
    * the TaskInfo. waitForFCDID and fullSync are passed through to the cache unchanged.
    */
   private void syncDatastore(ManagedObjectReference datastoreRef, boolean fullSync, FCDID waitForFCDID) throws Exception {
      logger.info("Sync datastore with datastore: " + datastoreRef + ", timeout mins: " + syncDatastoreTimeoutMins);
      CompletableFuture<FCDID> syncComplete = globalCatalogCache.syncDatastoreAndGetFuture(datastoreRef, waitForFCDID, fullSync);
      syncComplete.get(syncDatastoreTimeoutMins, TimeUnit.MINUTES);

      if (logger.isDebugEnabled()) {
         // Dumps the whole cache only at debug level, because the output can be large.
         globalCatalogCache.printGlobalCacheInfo();
      }
   }

   /**
    * The stub is bound to the same client manager that started the operation. As a result, the
    * task is polled with the same session and privileges as the call that created it.
    */
   private Task buildTask(ManagedObjectReference taskMoRef, VpxdClientManager vpxdClientManager)
                                                                   throws VpxdException {
      return vpxdClientManager.createVmomiStub(Task.class, taskMoRef);
   }
   
   /**
    * Same binding as buildTask. attachDisk calls the VM stub under the requesting user's
    * connection.
    */
   private VirtualMachine buildVirtualMachineStub(ManagedObjectReference vmMor, VpxdClientManager vpxdClientManager)
         throws VpxdException {
      return vpxdClientManager.createVmomiStub(VirtualMachine.class, vmMor);
   }

   public VpxdClientManagerFactory getVpxdClientManagerFactory() {
      return vpxdClientManagerFactory;
   }

   public void setVpxdClientManagerFactory(VpxdClientManagerFactory vpxdClientManagerFactory) {
      this.vpxdClientManagerFactory = vpxdClientManagerFactory;
   }

   public TaskManager getTaskManager() {
      return taskManager;
   }

   /**
    * If a CatalogSyncManager is already injected, it is given the new TaskManager too. Together
    * with setCatalogSyncManager, this keeps both objects on the same TaskManager whichever setter
    * runs first.
    */
   public void setTaskManager(TaskManager taskManager) {
      this.taskManager = taskManager;
      if (catalogSyncManager != null) {
         catalogSyncManager.setTaskManager(taskManager);
      }
   }

   public CatalogSyncManager getCatalogSyncManager() {
      return catalogSyncManager;
   }

   /**
    * Dereferences the argument at once, so a null throws. It hands over the current taskManager,
    * which may still be null if setTaskManager has not run yet; that later call then pushes the
    * real one.
    */
   public void setCatalogSyncManager(CatalogSyncManager catalogSyncManager) {
      this.catalogSyncManager = catalogSyncManager;
      catalogSyncManager.setTaskManager(taskManager);
   }

   public VpxdClientManager getAdminConnVpxdClientManager() {
      return adminConnVpxdClientManager;
   }

   public void setAdminConnVpxdClientManager(VpxdClientManager adminConnVpxdClientManager) {
      this.adminConnVpxdClientManager = adminConnVpxdClientManager;
   }

   public RemoteHostLocator getRemoteHostLocator() {
      return remoteHostLocator;
   }

   public void setRemoteHostLocator(RemoteHostLocator remoteHostLocator) {
      this.remoteHostLocator = remoteHostLocator;
   }

   public GlobalCatalogCache getGlobalCatalogCache() {
      return globalCatalogCache;
   }

   public void setGlobalCatalogCache(GlobalCatalogCache globalCatalogCache) {
      this.globalCatalogCache = globalCatalogCache;
   }

   /**
    * The vpxd-side manager comes from the given connection's service content. Calls made through a
    * user connection are therefore authorised by vpxd as that user.
    */
   private com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager getVStorageObjectManager(
         VpxdClientManager clientManager)
         throws VpxdException {
      return clientManager.getServiceContentHelper().getVStorageObjectManager();
   }

   private AuthorizationManager getAuthorizationManager(
         VpxdClientManager clientManager) throws VpxdException {
      return clientManager.getServiceContentHelper().getAuthorizationManager();
   }

   /**
    * The session key identifies the requesting user. The privilege helpers check it against the
    * admin connection's AuthorizationManager, not the user's own.
    */
   private String getCurrentSessionKey(VpxdClientManager clientManager)
         throws VpxdException, VslmFault {
      return VslmUtil.getCurrentSessionKey(clientManager);
   }

   /**
    * A ServerFuture carrying an activation means an incoming remote call, and it gets a
    * per-request client manager built from that user's activation. Any other Future, or a
    * ServerFuture without an activation, falls back to the shared admin connection, so such calls
    * run with admin rights at vpxd.
    */
   private VpxdClientManager
      getVpxdClientManager(Future future) throws VpxdException {
      Activation userActivation =
                   future instanceof ServerFuture
                      ? ((ServerFuture)future).getActivation()
                      : null;
      if (userActivation == null) {
         return adminConnVpxdClientManager;
      }
      return vpxdClientManagerFactory.createFromUserActivation(userActivation);
   }

   /**
    * Variant used where privilege is checked elsewhere, per datastore URL. It validates the ID,
    * which may throw InvalidArgument, and throws NotFound when the cache has no datastore for it.
    * Otherwise it picks one of the datastore's references at random, with no privilege check.
    */
   private ManagedObjectReference getDatastoreForFCD(ID id) throws NotFound, InvalidArgument {
      FCDID fcdid = validateID(id);
      FCDDatastore datastore = globalCatalogCache.getDatastoreForFCD(fcdid);
      if (datastore == null) {
         throw new NotFound();
      }
      ManagedObjectReference dsMoref = ManagedObjectUtil.getRandomDsMoref(datastore.getFCDDatastoreRefs());
      logger.info("Using random datastore reference: " + dsMoref.getValue() + " for FCD: "
            + id.getId());
      return dsMoref;
   }

   /**
    * The admin AuthorizationManager is fetched before the cache lookup. A failure there is
    * therefore reported as VslmFault even for an ID that is not cached. A datastore known by
    * several references is narrowed to a random one on which the session holds the privilege, and
    * none qualifying yields NoPermission.
    */
   private ManagedObjectReference getDatastoreForFCD(ID id, String sessionKey)
         throws NotFound, InvalidArgument, VslmFault, VpxdException {
      FCDID fcdid = validateID(id);
      AuthorizationManager adminAuthorizationManager = getAuthorizationManager(adminConnVpxdClientManager);
      if (adminAuthorizationManager == null) {
         throw new VslmFault("Failed to retrieve AuthorizationManager");
      }
      FCDDatastore datastore = globalCatalogCache.getDatastoreForFCD(fcdid);
      if (datastore == null) {
         throw new NotFound();
      }
      ManagedObjectReference dsMoref = null;
      // With a single reference, no privilege lookup happens in this method, and that reference is
      // used directly.
      if (datastore.hasMultipleRefs()) {
         dsMoref = PrivilegeChecker.getRandomDsMorefWithPrivilege(datastore, sessionKey,
                adminAuthorizationManager);
      } else {
         dsMoref = datastore.getFCDDatastoreRefs().get(0).getMoRef();
      }
      if (dsMoref == null) {
         throw new NoPermission();
      }
      logger.info("Using datastore reference: " + dsMoref.getValue() + " for FCD: "
            + id.getId());
      return dsMoref;
   }

   /**
    * Returns the whole cached datastore rather than one reference. Callers use it when they need
    * its ID or want privilege checked over all its references. validateID can still throw
    * InvalidArgument here; it is an unchecked vmodl fault, so it is not listed in the throws
    * clause.
    */
   private FCDDatastore getFCDDatastoreForFCD(ID id) throws NotFound {
      FCDID fcdid = validateID(id);
      FCDDatastore datastore = globalCatalogCache.getDatastoreForFCD(fcdid);
      if (datastore == null) {
         throw new NotFound();
      }
      return datastore;
   }

   /**
    * Two checks must both pass: FCDID construction, where any exception counts as a failure, and a
    * string length of exactly FCD_UUID_LENGTH. For example, "abc" builds an FCDID but has length
    * 3, so an InvalidArgument naming "abc" with a formatted message is thrown.
    */
   private FCDID validateID(ID id) {
      FCDID fcdid = null;
      boolean invalidUuid = false;

      try {
         fcdid = new FCDID(id);
         if (id.getId().length() != FCD_UUID_LENGTH) {
            invalidUuid = true;
         }
      } catch (Exception ex) {
         logger.error("Exception when obtaining IVD ID: ", ex);
         invalidUuid = true;
      }

      if (invalidUuid) {
         logger.error("The requested ID: " + id.getId() + " is of invalid format");
         String msg = "InvalidArgument: " + id.getId() + " is incorrectly formatted.";
         InvalidArgument fault = new InvalidArgument(id.getId());
         fault.setMessage(msg);
         throw fault;
      }
      return fcdid;
   }

   /**
    * Chains the catalog sync and then copies the task info onto the local task. The returned
    * future completes after copyTaskInfo. If the task future itself failed, whenComplete passes
    * the failure on and copyTaskInfo never runs. id may be null, as for creates, in which case the
    * object to wait for comes from the task result.
    */
   private CompletableFuture<Void> syncDatastoreAndUpdateTaskInfoWhenComplete(ID id,
         CompletableFuture<TaskInfo> completableFuture,
         Task vpxdTask,
         TaskImpl vslmTask,
         ManagedObjectReference datastoreRef,
         boolean fullSync) {
      if (completableFuture == null || vslmTask == null || vpxdTask == null
            || datastoreRef == null) {
         throw new IllegalArgumentException(
               "Illegal Argument when calling syncDatastoreWhenComplete with arguments: "
                     + completableFuture + "," + vslmTask + "," + vpxdTask);
      }

      FCDID fcdId = null;
      if(id != null) {
         // Built from the raw string, so the length check in validateID is not applied on this
         // path.
         fcdId = new FCDID(id.getId());
      }
      return syncDatastoreWhenComplete(fcdId, completableFuture, datastoreRef,
            fullSync).thenAccept(taskInfo -> copyTaskInfo(vslmTask, taskInfo));
   }

   /**
    * whenComplete returns a future with the same outcome as its input once the callback has run. A
    * failed task is only logged. For a successful vpxd task, a sync failure is not rethrown; it is
    * written into the TaskInfo as state error with a SyncFault, so later stages and the local task
    * report it even though the disk operation itself succeeded.
    */
   public CompletableFuture<TaskInfo> syncDatastoreWhenComplete(
         FCDID fcdid,
         CompletableFuture<TaskInfo> completableFuture,
         ManagedObjectReference datastoreRef,
         boolean fullSync) {
      return completableFuture.whenComplete((taskInfo, e) -> {
         if (e != null) {
            logger.error("Fail to complete the task at datastore: " + datastoreRef + ", task info: "
                  + taskInfo + ", and exception: " + e);
         } else {
            logger.info("task " + taskInfo.getDescriptionId() + " task key: " + taskInfo.getKey() + " completed");
            try {
               // A task that vpxd finished with an error skips the catalog sync, and its TaskInfo
               // passes through unchanged.
               if (taskInfo.getError() == null) {
                  FCDID fcd = fcdid;
                  String desc = taskInfo.getDescriptionId();
                  // A null description ID makes this string switch throw. That exception lands in
                  // the catch below and marks the task as failed with a SyncFault.
                  switch (desc) {
                  case FCD_CREATE_DISK_DESC_ID:
                  case FCD_CLONE_DISK_DESC_ID:
                  case FCD_CREATE_DISK_FROM_SNAP_DESC_ID:
                     // For these operations, the sync waits for the object the task produced
                     // rather than the ID passed in. Cloning object A into new object B therefore
                     // syncs the target datastore waiting for B.
                     VStorageObject result = (VStorageObject) taskInfo.getResult();
                     String id = result.getConfig().getId().getId();
                     fcd = new FCDID(id);
                     break;
                  case FCD_DELETE_DISK_DESC_ID:
                     // The datastore reference is mapped to its cache entry so that the deleted
                     // object can be taken out of that datastore's retry pool before the sync
                     // runs.
                     FCDDatastoreID datastoreID = globalCatalogCache.getDatastoreID(datastoreRef);
                     FCDDatastore ds = globalCatalogCache.getDatastore(datastoreID);
                     ds.removeFromRetryPool(fcd);
                     break;

                  default:
                     logger.debug("SyncDatastore on received FCD: " + fcd);
                     break;
                  }
                  // Runs on the thread completing the task future and blocks it for up to
                  // syncDatastoreTimeoutMins.
                  syncDatastore(datastoreRef, fullSync, fcd);
               }
               logger.info("Completed the task at datastore: " + datastoreRef + ", task info: "
                     + taskInfo);
            } catch (Exception ex) {
               // Mutates the shared TaskInfo object in place, so the error reaches copyTaskInfo
               // and any later stage in the chain.
               logger.error("Caught an exception when syncing datastore " + datastoreRef, ex);
               taskInfo.setState(TaskInfo.State.error);
               SyncFault syncFault = ExceptionUtil.convertToFaultType(ex, SyncFault.class);
               taskInfo.setError(syncFault);
               // A CatalogSyncException carries its own TaskInfo. The error inside it replaces the
               // generic conversion, so the reported SyncFault reflects the underlying sync
               // failure.
               if (ex instanceof CatalogSyncException) {
                  Exception catalogSyncEx = ((CatalogSyncException) ex).getTaskInfo().getError();
                  SyncFault catalogSyncFault = ExceptionUtil.convertToFaultType(catalogSyncEx, SyncFault.class);
                  taskInfo.setError(catalogSyncFault);
               }
            }
         }
      });
   }

   /**
    * Used by operations that need no catalog re-sync. On success the vpxd task info is copied into
    * the local task. On failure the exception is only logged, and the local task's info is left as
    * it was.
    */
   private void completeVslmTask(CompletableFuture<TaskInfo> completableFuture, TaskImpl vslmTask) {
      if (completableFuture == null || vslmTask == null) {
         throw new IllegalArgumentException(
               "Illegal Argument when calling completeVslmTask with arguments: " + completableFuture
                     + "," + vslmTask);
      }

      completableFuture.whenComplete((taskInfo, e) -> {
         if(e != null) {
            logger.error("Fail to completeVslmTask", e);
         } else {
            copyTaskInfo(vslmTask, taskInfo);
         }
         });
   }

   /**
    * Guard used before createDisk and createDiskFromSnapshot. NotSupported is thrown when the
    * catalog sync manager reports that the host behind this datastore does not support the
    * operation.
    */
   private void checkSupportedByHost(ManagedObjectReference datastoreMoRef) throws InvalidDatastore, VpxdException, NotSupported {
      if (!catalogSyncManager.supportedByHost(datastoreMoRef)) {
         throw new NotSupported();
      }
   }


   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * Synchronous pass-through with no privilege check in this class. Authorisation rests with
    * vpxd, since the call runs on the caller's connection.
    */
   @Override
   public void attachTagToVStorageObject(ID id, String category, String tag, Future<Void> future) {
      logger.debug("Calling VStorageObjectManager attachTagToVStorageObject");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         vpxdVStorageObjectManager.attachTagToVStorageObject(id, category, tag);

         future.set();
      } catch (Exception e) {
         logger.error("Error during attachTagToVStorageObject", e);
         future.setException(e);
      }
   }

   /**
    * The source datastore is chosen with the caller's privilege, while the target datastore from
    * the clone spec must be known to the cache, after at most one refresh. The catalog sync
    * afterwards targets the clone's datastore, and the description-ID switch replaces the source
    * ID with the new object's ID.
    */
   @Override
   public void cloneVStorageObject(ID id, CloneSpec cloneSpec, Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      logger.debug("Calling VStorageObjectManager cloneVStorageObject");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         ManagedObjectReference cloneDatastore = cloneSpec.getBackingSpec().getDatastore();

         // The cache may lag behind vpxd, so a missing target datastore triggers one full
         // datastore-list refresh. NotFound is thrown only if the datastore is still absent after
         // that.
         if (globalCatalogCache.getDatastoreID(cloneDatastore) == null) {
            String datastoreMoId = cloneDatastore.getValue();
            logger.error("Failed to find datastore on which fcd will be cloned on: "
                  + datastoreMoId + ", trigger datastore list sync.");
            globalCatalogCache.syncDatastoreList();

            if (globalCatalogCache.getDatastoreID(cloneDatastore) == null) {
              logger.error("Failed to find datastore: " + datastoreMoId
                    + " even after datastore list sync.");
              throw new NotFound();
           } else {
              logger.debug("Datastore sync list found the datastore: " + datastoreMoId
                    + ", proceeding further.");
           }
         }

         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
            getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor =
                    vpxdVStorageObjectManager.cloneVStorageObject(id, datastoreRef, cloneSpec);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         // The caller gets the task reference at this point. Everything chained afterwards runs
         // asynchronously and is reported only through the task's info.
         future.set(vslmTask._getRef());

         // Runs before the sync stage, so that a target datastore missing from the cache can be
         // refreshed into it after the task finishes and before the sync looks it up.
         CompletableFuture<TaskInfo> ensureDatastorePresentFuture =
                     ensureDatastorePresent(completableFuture, cloneSpec.getBackingSpec().getDatastore());

         syncDatastoreAndUpdateTaskInfoWhenComplete(id, ensureDatastorePresentFuture,
               vpxdTask,
               vslmTask,
               cloneSpec.getBackingSpec().getDatastore(),
               false);
      } catch (NotFound e) {
        logger.error("Error during cloneVStorageObject", e);
        future.setException(e);
      } catch (Exception e) {
         logger.error("Error during cloneVStorageObject", e);
         future.setException(e);
      }
   }

   /**
    * No privilege check is made here. The target datastore must be in the cache, after at most one
    * refresh, and supported by its host before the create call is sent. skipDatastoreSync replaces
    * an early return, so the chaining below runs only after the task was registered and its
    * reference returned.
    */
   @Override
   public void createDisk(CreateSpec createSpec, Future<ManagedObjectReference> future) {
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = createSpec.getBackingSpec().getDatastore();
      boolean skipDatastoreSync = false;
      logger.debug("Calling VStorageObjectManager createDisk for " + createSpec);

      TaskImpl vslmTask = null;
      Task vpxdTask = null;

      try {
         if (globalCatalogCache.getDatastoreID(datastoreRef) == null) {
           String datastoreMoId = datastoreRef.getValue();
           logger.error("Failed to find datastore " + datastoreMoId
                 + " createDisk, trigger datastore list sync.");
           globalCatalogCache.syncDatastoreList();

           if (globalCatalogCache.getDatastoreID(datastoreRef) == null) {
             logger.error("Failed to find datastore: " + datastoreMoId
                   + " even after datastore list sync.");
             // Unlike clone and relocate, a datastore that is still missing is reported as a
             // VslmFault, not NotFound.
             throw new VslmFault("Failed to find datastore " + datastoreMoId);
           } else {
             logger.debug("Datastore sync list found the datastore: " + datastoreMoId
                   + ", proceeding further.");
           }
         }

         checkSupportedByHost(datastoreRef);
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);

         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
            getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.createDisk(createSpec);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during createDisk", e);
         future.setException(e);
         skipDatastoreSync = true;
      }

      if (!skipDatastoreSync) {
         CompletableFuture<TaskInfo> ensureDatastorePresentFuture =
                          ensureDatastorePresent(completableFuture, datastoreRef);
         // The ID is null because the new disk's ID is known only from the task result, which the
         // description-ID switch reads.
         syncDatastoreAndUpdateTaskInfoWhenComplete(null, ensureDatastorePresentFuture,
               vpxdTask, vslmTask, datastoreRef, false);
      }
   }

   /**
    * The datastore ID is read now, when the task starts. The thenApply stage then runs only after
    * the task succeeds, and refreshes the datastore list if the datastore was absent at that
    * earlier moment. A datastore still missing after the refresh is only logged, and taskInfo
    * passes through unchanged. A failed task skips the lambda, and the failure propagates.
    */
   public CompletableFuture<TaskInfo> ensureDatastorePresent(
         CompletableFuture<TaskInfo> completableFuture,
         ManagedObjectReference datastoreRef) {
      FCDDatastoreID datastoreID = globalCatalogCache.getDatastoreID(datastoreRef);
      CompletableFuture<TaskInfo> ensureDatastorePresentFuture =
            completableFuture.thenApply(taskInfo -> {
               if (datastoreID == null) {
                  logger.debug("Failed to find datastore: " + datastoreRef.getValue()
                        + " , trigger datastore list sync");
                  globalCatalogCache.syncDatastoreList();
                  if (globalCatalogCache.getDatastoreID(datastoreRef) ==  null) {
                     logger.error("Failed to find datastore: " + datastoreRef.getValue()
                           + " even after datastore list sync.");
                  } else {
                     logger.debug("Datastore sync list found the datastore: "
                           + datastoreRef.getValue() + ", proceeding further.");
                  }
               }
               return taskInfo;
            });
      return ensureDatastorePresentFuture;
   }

   /**
    * Resolves the source object's datastore with the caller's privilege and checks host support.
    * It then chains the sync against that same datastore without an ensureDatastorePresent stage.
    * The null ID lets the sync take the new disk's ID from the task result.
    */
   @Override
   public void createDiskFromSnapshot(ID id, ID snapshotId, String name, ProfileSpec[] profileSpecs,
         CryptoSpec cryptoSpec, String path, Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      // id and snapshotId are dereferenced here, outside the try, so a null ID throws from this
      // method instead of being set on the future.
      logger.debug("Calling VStorageObjectManager createDiskFromSnapshot. ID: " + id.getId()
            + " snapshotId: " + snapshotId.getId() + " name: " + name);

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         checkSupportedByHost(datastoreRef);

         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.createDiskFromSnapshot(
               id, datastoreRef, snapshotId, name, profileSpecs, cryptoSpec, path);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during createDiskFromSnapshot", e);
         future.setException(e);
         return;
      }

      syncDatastoreAndUpdateTaskInfoWhenComplete(null, completableFuture,
            vpxdTask, vslmTask, datastoreRef, false);
   }

   /**
    * The pattern shared by most task operations: resolve a privileged datastore, start the vpxd
    * task on it, wrap it in a TaskImpl, register it for monitoring, and return its reference. Only
    * after all that succeeds are the sync and the copy of task info chained. Any earlier failure
    * goes to the future and returns before chaining.
    */
   @Override
   public void createSnapshot(ID id, String description, Future<ManagedObjectReference> future) {      
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      ManagedObjectReference datastoreRef = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      logger.debug("Calling VStorageObjectManager createSnapshot");

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.createSnapshot(id, datastoreRef, description);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during createSnapshot", e);
         future.setException(e);
         return;
      }

      syncDatastoreAndUpdateTaskInfoWhenComplete(id, completableFuture, vpxdTask,
            vslmTask, datastoreRef, false);
   }

   /**
    * Same task pattern as createSnapshot. The sync afterwards waits on the object whose snapshot
    * was removed.
    */
   @Override
   public void deleteSnapshot(ID id, ID snapshotId, Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      ManagedObjectReference datastoreRef = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      logger.debug("Calling VStorageObjectManager deleteSnapshot");

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.deleteSnapshot(id, datastoreRef,
                                                  snapshotId);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during deleteSnapshot", e);
         future.setException(e);
         return;
      }

      syncDatastoreAndUpdateTaskInfoWhenComplete(id, completableFuture,
            vpxdTask, vslmTask, datastoreRef, false);
   }

   /**
    * Its description ID matches FCD_DELETE_DISK_DESC_ID. On success, the object is taken out of
    * its datastore's retry pool before the catalog sync.
    */
   @Override
   public void deleteVStorageObject(ID id, Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      logger.debug("Calling VStorageObjectManager deleteVStorageObject");

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.deleteVStorageObject(id, datastoreRef);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during deleteVStorageObject", e);
         future.setException(e);
         return;
      }

      syncDatastoreAndUpdateTaskInfoWhenComplete(id, completableFuture,
            vpxdTask, vslmTask, datastoreRef, false);
   }

   /**
    * Synchronous pass-through like attachTagToVStorageObject, with no privilege check in this
    * class.
    */
   @Override
   public void detachTagFromVStorageObject(ID id, String category, String tag,
         Future<Void> future) {
      logger.debug("Calling VStorageObjectManager detachTagFromVStorageObject");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         vpxdVStorageObjectManager.detachTagFromVStorageObject(id, category, tag);

         future.set();
      } catch (Exception e) {
         logger.error("Error during detachTagFromVStorageObject", e);
         future.setException(e);
      }
   }

   /**
    * Same task pattern as createSnapshot. newCapacityInMB is forwarded without any check here.
    */
   @Override
   public void extendDisk(ID id, long newCapacityInMB, Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      logger.debug("Calling VStorageObjectManager extendDisk");

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.extendDisk(id, datastoreRef, newCapacityInMB);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during extendDisk", e);
         future.setException(e);
         return;
      }
      syncDatastoreAndUpdateTaskInfoWhenComplete(id, completableFuture,
            vpxdTask, vslmTask, datastoreRef, false);
   }

   /**
    * Only the task info is copied on completion. No catalog re-sync follows an inflate.
    */
   @Override
   public void inflateDisk(ID id, Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      logger.debug("Calling VStorageObjectManager inflateDisk");

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);

         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.inflateDisk(id, datastoreRef);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during inflateDisk", e);
         future.setException(e);
         return;
      }

      completeVslmTask(completableFuture, vslmTask);
   }

   /**
    * Requires the privilege on at least one datastore URL of the object before asking vpxd. An
    * empty set gives NoPermission. The vpxd call itself takes only the ID, so no particular
    * datastore reference is chosen.
    */
   @Override
   public void listTagsAttachedToVStorageObject(ID id, Future<TagEntry[]> future) {
      logger.debug("Calling VStorageObjectManager listTagsAttachedToVStorageObject");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         FCDDatastore fcdDatastore = getFCDDatastoreForFCD(id);
         Set<String> datastoresWithPrivilege = getDatastoreURLsWithPrivilege(
               new FCDDatastore[] { fcdDatastore }, sessionKey);

         if (datastoresWithPrivilege.isEmpty()) {
            throw new NoPermission();
         }

         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager = getVStorageObjectManager(vpxdClientManager);
         TagEntry[] tagEntries = vpxdVStorageObjectManager.listTagsAttachedToVStorageObject(id);
         future.set(tagEntries);
      } catch (Exception e) {
         logger.error("Error during listTagsAttachedToVStorageObject", e);
         future.setException(e);
      }
   }

   /**
    * A null from vpxd is returned as null. Otherwise only IDs with PERMISSION are kept, in vpxd's
    * order, because the filter map is a LinkedHashMap. IDs that are unknown, malformed or lack the
    * privilege are dropped without a fault, and duplicate IDs collapse into one.
    */
   @Override
   public void listVStorageObjectsAttachedToTag(String category, String tag,
         Future<ID[]> future) {
      logger.debug("Calling VStorageObjectManager listVStorageObjectsAttachedToTag");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         ID[] ids =
               vpxdVStorageObjectManager.listVStorageObjectsAttachedToTag(category, tag);
         if (ids == null) {
            future.set(null);
            return;
         }

         Map<String, FCDFilterObj> fcdFilterMap = filteringIDsWithPrivilege(vpxdClientManager, ids);
         ID[] filteredIds = fcdFilterMap.entrySet().stream()
                 .filter(f -> f.getValue().getStatus().equals(FCDFilterStatus.PERMISSION))
                 .map(x -> new IDImpl(x.getKey())).toArray(ID[]::new);
         future.set(filteredIds);
      } catch (Exception e) {
         logger.error("Error during listVStorageObjectsAttachedToTag", e);
         future.setException(e);
      }
   }

   /**
    * A negative maxResult is rejected, values above MAX_RESULT_LIMIT are clamped, and 0 is passed
    * through. The privilege map covers only the datastores named in the query specs, or every
    * cached datastore if none are named. The cache answers the query restricted to that map.
    */
   @Override
   public void listVStorageObjectsForSpec(VStorageObjectQuerySpec[] querySpecs, int maxResult,
         Future<VStorageObjectQueryResult> future) {
      logger.debug("Calling VStorageObjectManager listVStorageObjectsForSpec");
      try {
         if (maxResult < 0) {
            String msg = "InvalidArgument: " + maxResult + " is a negative value.";
            InvalidArgument fault = new InvalidArgument(Integer.toString(maxResult));
            fault.setMessage(msg);
            throw fault;
         }
         if (maxResult > MAX_RESULT_LIMIT) {
            logger.debug("maxResult: {} exceeds {}, reset to {}",
                  maxResult, MAX_RESULT_LIMIT, MAX_RESULT_LIMIT);
            maxResult = MAX_RESULT_LIMIT;
         }
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         if (vpxdClientManager == null) {
            throw new VslmFault("Failed to retrieve VpxdClientManager");
         }
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         Map<String, String> privilegedMoIdToURLMap =
               getPrivilegedMoIdToURLMap(sessionKey, querySpecs);
         VStorageObjectQueryResult vStorageObjectQueryResult = globalCatalogCache
               .listVStorageObjectsForSpecWithPrivilege(querySpecs, privilegedMoIdToURLMap,
                     maxResult);
         future.set(vStorageObjectQueryResult);
      } catch (Exception e) {
         logger.error("Error during listVStorageObjectsForSpec", e);
         future.setException(e);
      }
   }

   /**
    * The task takes a datastore rather than an object, so no privilege lookup is done here. Only
    * the task info is copied on completion.
    */
   @Override
   public void reconcileDatastoreInventory(ManagedObjectReference datastore,
         Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      logger.debug("Calling VStorageObjectManager reconcileDatastoreInventory");

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         ManagedObjectReference taskMor =
                vpxdVStorageObjectManager.reconcileDatastoreInventory(datastore);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during reconcileDatastoreInventory", e);
         future.setException(e);
         return;
      }

      completeVslmTask(completableFuture, vslmTask);
   }

   /**
    * Synchronous: vpxd registers the disk and returns it, and then the datastore's catalog is
    * synced before the reply, waiting for the new ID. A sync failure becomes a SyncFault although
    * registration already succeeded. A missing datastore skips the sync, and the object is still
    * returned.
    */
   @Override
   public void registerDisk(String path, String name, Future<VStorageObject> future) {
      logger.debug("Calling VStorageObjectManager registerDisk");
      ManagedObjectReference datastore = null;
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         VStorageObject vStorageObject = vpxdVStorageObjectManager.registerDisk(path, name);
         datastore = vStorageObject.getConfig().getBacking().getDatastore();
         String fcdId = vStorageObject.getConfig().getId().getId();

         if (datastore != null) {
            try {
               syncDatastore(datastore, false, new FCDID(fcdId));
            } catch (Exception e) {
               logger.error("Error during syncDatastore post registerDisk with path: " + path
                     + ", and name : " + name + " " + "registered as fcd : " + fcdId
                     + " on Datastore: " + datastore.getValue() + " , exception: ", e);
               String msg = "registerDisk: " + "successfully registered as fcdid: "
                     + fcdId + ", syncDatastore failed.";
               throw new SyncFault(msg);
            }
         } else {
            logger.error("registerDisk: Error retrieving the datastore, not performing syncDatastore");
         }

         future.set(vStorageObject);
      } catch (Exception e) {
         logger.error("Error during registerDisk with path: " + path + ", and name : " + name
               + ", exception: ", e);
         future.setException(e);
      }
   }

   /**
    * The source datastore is resolved with privilege, and the destination from the cache after at
    * most one refresh. A relocation is refused while one is already in progress for the object.
    * Completion runs in a chain: ensure the destination is present, sync the destination, sync the
    * source and copy task info, and finally leave the relocation state.
    */
   @Override
   public void relocateVStorageObject(ID id, RelocateSpec relocateSpec,
         Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference sourceDatastore = null;
      logger.debug("Calling VStorageObjectManager relocateVStorageObject");

      ManagedObjectReference destinationDatastore = relocateSpec.getBackingSpec().getDatastore();

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         FCDDatastore fcdDatastore = getFCDDatastoreForFCD(id);
         // The source datastore's cache ID is taken from the full cache entry, independent of
         // which reference getDatastoreForFCD picks.
         FCDDatastoreID sourceDatastoreID = fcdDatastore.getID();
         sourceDatastore = getDatastoreForFCD(id, sessionKey);
         FCDDatastoreID destDatastoreID = globalCatalogCache.getDatastoreID(destinationDatastore);

         if (destDatastoreID == null) {
           String datastoreMoId = destinationDatastore.getValue();
           logger.error("Failed to find destination datastore: " + datastoreMoId
                  + " during relocate, trigger datastore list sync");
           globalCatalogCache.syncDatastoreList();
           destDatastoreID = globalCatalogCache.getDatastoreID(destinationDatastore);

           if (destDatastoreID == null) {
              logger.error("Failed to find datastore: " + datastoreMoId
                    + " even after datastore list sync.");
              throw new NotFound();
           } else {
              logger.debug("Datastore sync list found the datastore: " + datastoreMoId
                    + ", proceeding further.");
           }
         }

         // Relocation state lives in the global cache and is keyed by object ID, so only one
         // relocation per object is accepted at a time. A second request gets NotSupported with an
         // explanatory message.
         if (globalCatalogCache.isInRelocationState(new FCDID(id))) {
            logger.debug("Fail the relocateVStorageObject call since the fcd, "
                  + (new FCDID(id)).toString()
                  + ", is already in the relocation state.");
            String msg = "NotSupported: The relocateVStorageObject call is not supported right now since the fcd, "
                  + (new FCDID(id)).toString() + ", is already in the relocation state.";
            NotSupported fault = new NotSupported();
            fault.setMessage(msg);
            throw fault;
         }

         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor =
                 vpxdVStorageObjectManager.relocateVStorageObject(id, sourceDatastore, relocateSpec);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);

         // Entered once the vpxd task exists and before monitoring starts. It records the source,
         // the destination and the owning task in the cache.
         globalCatalogCache.enterRelocationState(new FCDID(id),
               sourceDatastoreID,
               destDatastoreID,
               vslmTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());

         CompletableFuture<TaskInfo> ensureDatastorePresentFuture = ensureDatastorePresent(
               completableFuture, destinationDatastore);

         // The destination sync runs first and waits for the object there. If that sync fails, the
         // TaskInfo carries an error, so the following source stage skips its own sync and the
         // local task reports the SyncFault.
         CompletableFuture<TaskInfo> destinationFuture = syncDatastoreWhenComplete(new FCDID(id),
               ensureDatastorePresentFuture, destinationDatastore,
               false);

         // The ID passed here makes the source datastore sync wait for the same object after it
         // has moved away.
         CompletableFuture<Void> sourceFuture =
                  syncDatastoreAndUpdateTaskInfoWhenComplete(id, destinationFuture,
               vpxdTask,
               vslmTask,
               sourceDatastore,
               false);

         // Leaves the relocation state whether the chain succeeded or failed. The rethrown
         // CompletionException affects only the stage returned by whenComplete, and that stage is
         // not kept.
         sourceFuture.whenComplete((result, e1) -> {
            globalCatalogCache.exitRelocationState(new FCDID(id));
            if (e1 != null) {
               throw new CompletionException(e1);
            }
         });
      } catch (NotFound e){
          logger.error("Error during relocateVStorageObject", e);
          future.setException(e);
      } catch (Exception e) {
         logger.error("Error during relocateVStorageObject", e);
         future.setException(e);
      }
   }

   /**
    * Synchronous. The rename is sent using the privileged datastore reference, and then that
    * datastore is synced waiting for the object. A sync failure is reported as a SyncFault
    * although the rename already took effect.
    */
   @Override
   public void renameVStorageObject(ID id, String name, Future<Void> future) {
      logger.debug("Calling VStorageObjectManager renameVStorageObject");
      ManagedObjectReference datastoreRef = null;
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         datastoreRef = getDatastoreForFCD(id, sessionKey);
         vpxdVStorageObjectManager.renameVStorageObject(id, datastoreRef, name);

         try {
            syncDatastore(datastoreRef, false, new FCDID(id.getId()));
         } catch (Exception e) {
             logger.error("Error during syncDatastore post renameVStorageObject: " + id.getId(), e);
             String msg = "renameVStorageObject: " + "successfully renamed fcd-id " + id.getId() + " to " + name +
                          ",syncDatastore failed.";
             throw new SyncFault(msg);
         }
         future.set();
      } catch (Exception e) {
         logger.error("Error during renameVStorageObject", e);
         future.setException(e);
      }
   }

   /**
    * Read-only pass-through. The datastore is resolved with the caller's privilege, and NotFound,
    * InvalidArgument or NoPermission are reported through the future before vpxd is called.
    */
   @Override
   public void retrieveSnapshotInfo(ID id, Future<VStorageObjectSnapshotInfo> future) {
      logger.debug("Calling VStorageObjectManager retrieveSnapshotInfo");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         ManagedObjectReference datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         VStorageObjectSnapshotInfo vStorageObjectSnapshotInfo =
               vpxdVStorageObjectManager.retrieveSnapshotInfo(id, datastoreRef);
         future.set(vStorageObjectSnapshotInfo);
      } catch (Exception e) {
         logger.error("Error during retrieveSnapshotInfo", e);
         future.setException(e);
      }
   }

   /**
    * Same read-only pattern as retrieveSnapshotInfo.
    */
   @Override
   public void retrieveVStorageObject(ID id, Future<VStorageObject> future) {
      logger.debug("Calling VStorageObjectManager retrieveVStorageObject");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         ManagedObjectReference datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         VStorageObject vStorageObject =
               vpxdVStorageObjectManager.retrieveVStorageObject(id, datastoreRef);
         future.set(vStorageObject);
      } catch (Exception e) {
         logger.error("Error during retrieveVStorageObject with fcd id: " + id, e);
         future.setException(e);
      }
   }

   /**
    * Fetches the privileged datastore URLs once for all cached datastores, then classifies each
    * ID. With input [A, B, "x"], where A is cached on a permitted datastore and B is well formed
    * but not cached, the result is A to PERMISSION, B to NOTFOUND and "x" to INVALIDARGUMENT. Keys
    * keep first-seen order, and a repeated ID overwrites its single entry.
    */
   private Map<String, FCDFilterObj> filteringIDsWithPrivilege(VpxdClientManager vpxdClientManager, ID[] ids)
         throws VpxdException, VslmFault {
      Map<String, FCDFilterObj> fcdFilterMap = new LinkedHashMap<String, FCDFilterObj>();
      if (vpxdClientManager == null) {
         throw new VslmFault("Failed to obtain VpxdClientManager");
      }

      String sessionKey = getCurrentSessionKey(vpxdClientManager);

      Set<String> datastoresWithPrivilege = getAllDatastoreURLsWithPrivilege(sessionKey);
      boolean filtered = false;

      for (ID id : ids) {
         ManagedObjectReference datastoreRef = null;
         try {
            // Uses the unchecked random-reference lookup, since privilege is decided below by
            // datastore URL, not by reference.
            datastoreRef = getDatastoreForFCD(id);
         } catch (InvalidArgument | NotFound e) {
            logger.debug("Ignored the error while obtaining datastore  for fcd: ", e);
            if (e instanceof NotFound) {
               logger.error("FCD " + id.getId() + " NotFound!");
               FCDFilterObj fcdFilterObj = new FCDFilterObj(null, FCDFilterStatus.NOTFOUND);
               fcdFilterMap.put(id.getId(), fcdFilterObj);
               continue;
            } else {
               FCDFilterObj fcdFilterObj =
                     new FCDFilterObj(null, FCDFilterStatus.INVALIDARGUMENT);
               fcdFilterMap.put(id.getId(), fcdFilterObj);
               continue;
            }
         }

         // Privilege is compared by the datastore's URL, so any reference to a permitted datastore
         // counts.
         String datastoreURL = globalCatalogCache.getDatastoreID(datastoreRef).getDatastoreURL();

         if (datastoresWithPrivilege.contains(datastoreURL)) {
            FCDFilterObj fcdFilterObj = new FCDFilterObj(datastoreRef, FCDFilterStatus.PERMISSION);
            fcdFilterMap.put(id.getId(), fcdFilterObj);
         } else {
            FCDFilterObj fcdFilterObj =
                  new FCDFilterObj(datastoreRef, FCDFilterStatus.NOPERMISSION);
            fcdFilterMap.put(id.getId(), fcdFilterObj);
            filtered = true;
         }
      }

      if (filtered) {
         logger.debug("Result of the operation is filtered out due to insufficient permission");
      }

      return fcdFilterMap;
   }

   /**
    * Only PERMISSION IDs are sent to vpxd, in map order. The results are then merged back by
    * walking the input IDs in order with a running index. With IDs [A, B, C] where B lacks the
    * privilege, the specs are [A, C], and vpxd results r0 and r1 come back as [r0, NoPermission
    * for B, r1].
    */
   @Override
   public void retrieveVStorageObjectAssociations(ID[] ids,
         Future<VStorageObjectAssociations[]> future) {
      logger.debug("Calling VStorageObjectManager retrieveVStorageObjectAssociations");
      try {
         // A null or empty array is rejected inside the try, so the fault is set on the future.
         if (ids == null || ids.length == 0) {
            String msg = "InvalidArgument: ids is an empty array";
            InvalidArgument fault = new InvalidArgument("ids");
            fault.setMessage(msg);
            throw fault;
         }
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         Map<String, FCDFilterObj> fcdFilterMap = filteringIDsWithPrivilege(vpxdClientManager, ids);
         List<RetrieveVStorageObjSpec> specs = new ArrayList<RetrieveVStorageObjSpec>();
         for (Map.Entry<String, FCDFilterObj> entry : fcdFilterMap.entrySet()) {
            FCDFilterObj filter = entry.getValue();
            if (filter.getStatus().equals(FCDFilterStatus.PERMISSION)) {
               specs.add(new RetrieveVStorageObjSpecImpl(new IDImpl(entry.getKey()), entry.getValue().getDatastore()));
            }
         }
         RetrieveVStorageObjSpec[] retrieveVStorageObjSpecs = specs.toArray(new RetrieveVStorageObjSpec[0]);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectAssociations[] vStorageObjectAssociations =
                  vpxdVStorageObjectManager.retrieveVStorageObjectAssociations(retrieveVStorageObjSpecs);
         VStorageObjectAssociations[] vsoAssociations = new VStorageObjectAssociations[0];
         // A null answer becomes an empty array. Any PERMISSION ID met in the merge loop then
         // raises VslmFault.
         if (vStorageObjectAssociations != null) {
           vsoAssociations = convertVStorageObjectAssociations(vStorageObjectAssociations);
         } else {
           logger.debug("No associations retrieved by VPXD");
         }
         List<VStorageObjectAssociations> returnAssociations =
                                                   new ArrayList<VStorageObjectAssociations>();
         int associationIdx = 0;
         for (int i = 0; i < ids.length; i++) {
            FCDFilterObj fcdFilter = fcdFilterMap.get(ids[i].getId());
            switch (fcdFilter.getStatus()) {
            case PERMISSION:
               // The results are assumed to come back in spec order and one per spec. Fewer
               // results than PERMISSION IDs in the input aborts the whole call with VslmFault.
               if(associationIdx < vsoAssociations.length) {
                  returnAssociations.add(vsoAssociations[associationIdx++]);
               } else {
                  logger.error("retrieveVStorageObjectAssociations returned fewer results, spec: "
                         + retrieveVStorageObjSpecs.length + " result: " + vsoAssociations.length);
                  throw new VslmFault();
               }
               break;
            case INVALIDARGUMENT:
               InvalidArgument invFault = new InvalidArgument("id");
               VStorageObjectAssociationsImpl invAs = new VStorageObjectAssociationsImpl(ids[i],
                                                      null, invFault);
               returnAssociations.add(invAs);
               break;
            case NOPERMISSION:
               NoPermission permFault = new NoPermission();
               VStorageObjectAssociationsImpl nopAs = new VStorageObjectAssociationsImpl(ids[i],
                  null, permFault);
               returnAssociations.add(nopAs);
               break;
            case NOTFOUND:
               NotFound notFoundFault = new NotFound();
               VStorageObjectAssociationsImpl notFoundAs = new VStorageObjectAssociationsImpl(ids[i],
                  null, notFoundFault);
               returnAssociations.add(notFoundAs);
               break;
            default:
               logger.error("Unrecognized filter status " + fcdFilter.getStatus());
               break;
            }
         }
         future.set(returnAssociations.toArray(new VStorageObjectAssociations[0]));
      } catch (InvalidArgument e) {
         logger.error("Error during retrieveVStorageObjectAssociations", e);
         future.setException(e);
      } catch (Exception e) {
         logger.error("Error during retrieveVStorageObjectAssociations", e);
         future.setException(e);
      }
   }

   /**
    * Same read-only pattern as retrieveSnapshotInfo.
    */
   @Override
   public void retrieveVStorageObjectState(ID id, Future<StateInfo> future) {
      logger.debug("Calling VStorageObjectManager retrieveVStorageObjectState");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         ManagedObjectReference datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         StateInfo stateInfo =
               vpxdVStorageObjectManager.retrieveVStorageObjectState(id, datastoreRef);
         future.set(stateInfo);
      } catch (Exception e) {
         logger.error("Error during retrieveVStorageObjectState", e);
         future.setException(e);
      }
   }

   /**
    * Synchronous pass-through on a datastore reference, with no privilege or cache check here.
    */
   @Override
   public void scheduleReconcileDatastoreInventory(ManagedObjectReference datastore,
         Future<Void> future) {
      logger.debug("Calling VStorageObjectManager scheduleReconcileDatastoreInventory");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         vpxdVStorageObjectManager.scheduleReconcileDatastoreInventory(datastore);
         future.set();
      } catch (Exception e) {
         logger.error("Error during scheduleReconcileDatastoreInventory", e);
         future.setException(e);
      }
   }

   /**
    * Same task pattern as createSnapshot, with a catalog re-sync of the object's datastore
    * afterwards.
    */
   @Override
   public void updateVStorageObjectPolicy(ID id, ProfileSpec[] profileSpecs,
         Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.updateVStorageObjectPolicy(id, datastoreRef, profileSpecs);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during updateVStorageObjectPolicy", e);
         future.setException(e);
         return;
      }

      syncDatastoreAndUpdateTaskInfoWhenComplete(id, completableFuture,
            vpxdTask, vslmTask, datastoreRef, false);
   }

   /**
    * Takes only a spec, so no datastore is resolved and no privilege is checked here. Only the
    * task info is copied on completion.
    */
   @Override
   public void updateVStorageInfrastructureObjectPolicy(InfrastructureObjectPolicySpec spec,
         Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      logger.debug("Calling VStorageObjectManager updateVStorageInfrastructureObjectPolicy");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         ManagedObjectReference taskMor = vpxdVStorageObjectManager
               .updateVStorageInfrastructureObjectPolicy(spec);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during updateVStorageInfrastructureObjectPolicy", e);
         future.setException(e);
         return;
      }

      completeVslmTask(completableFuture, vslmTask);
   }

   /**
    * Synchronous pass-through on a datastore reference.
    */
   @Override
   public void retrieveVStorageInfrastructureObjectPolicy(ManagedObjectReference datastore,
         Future<InfrastructureObjectPolicy[]> future) {
      logger.debug("Calling VStorageObjectManager retrieveVStorageInfrastructureObjectPolicy");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         InfrastructureObjectPolicy[] infrastructureObjectPolicies = vpxdVStorageObjectManager
                  .retrieveVStorageInfrastructureObjectPolicy(datastore);
         future.set(infrastructureObjectPolicies);
      } catch (Exception e) {
         logger.error("Error during retrieveVStorageInfrastructureObjectPolicy", e);
         future.setException(e);
      }
   }

   /**
    * Synchronous. The flags are sent with the privileged datastore reference, and no catalog
    * re-sync follows.
    */
   @Override
   public void setVStorageObjectControlFlags(ID id, String[] controlFlags, Future<Void> future) {
      logger.debug("Calling VStorageObjectManager setVStorageObjectControlFlags");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         ManagedObjectReference datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         vpxdVStorageObjectManager.setVStorageObjectControlFlags(id, datastoreRef, controlFlags);
         future.set();
      } catch (Exception e) {
         logger.error("Error during retrieveVStorageInfrastructureObjectPolicy", e);
         future.setException(e);
      }
   }

   /**
    * Mirrors setVStorageObjectControlFlags.
    */
   @Override
   public void clearVStorageObjectControlFlags(ID id, String[] controlFlags, Future<Void> future) {
      logger.debug("Calling VStorageObjectManager clearVStorageObjectControlFlags");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         ManagedObjectReference datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         vpxdVStorageObjectManager.clearVStorageObjectControlFlags(id, datastoreRef, controlFlags);
         future.set();
      } catch (Exception e) {
         logger.error("Error during clearVStorageObjectControlFlags", e);
         future.setException(e);
      }
   }

   /**
    * Same task pattern as createSnapshot, with a catalog re-sync of the object's datastore
    * afterwards.
    */
   @Override
   public void revertVStorageObject(ID id, ID snapshotId,
         Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      logger.debug("Calling VStorageObjectManager revertVStorageObject");

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);

         ManagedObjectReference taskMor = vpxdVStorageObjectManager.RevertVStorageObject(id, datastoreRef, snapshotId);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during revertVStorageObject", e);
         future.setException(e);
         return;
      }

      syncDatastoreAndUpdateTaskInfoWhenComplete(id, completableFuture,
            vpxdTask, vslmTask, datastoreRef, false);
   }

   /**
    * Same read-only pattern as retrieveSnapshotInfo.
    */
   @Override
   public void retrieveSnapshotDetails(ID id, ID snapshotId,
         Future<VStorageObjectSnapshotDetails> future) {
      logger.debug("Calling VStorageObjectManager retrieveSnapshotDetails");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         ManagedObjectReference datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         VStorageObjectSnapshotDetails snapshotDetails =
               vpxdVStorageObjectManager.retrieveSnapshotDetails(id, datastoreRef, snapshotId);
         future.set(snapshotDetails);
      } catch (Exception e) {
         logger.error("Error during retrieveSnapshotDetails", e);
         future.setException(e);
      }
   }

   /**
    * Read-only pass-through. startOffset and changeId are forwarded unchanged.
    */
   @Override
   public void queryChangedDiskAreas(ID id, ID snapshotId, long startOffset, String changeId,
         Future<VirtualMachine.DiskChangeInfo> future) {
      logger.debug("Calling VStorageObjectManager queryChangedDiskAreas");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         ManagedObjectReference datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         VirtualMachine.DiskChangeInfo diskChangeInfo =
               vpxdVStorageObjectManager.queryChangedDiskAreas(id, datastoreRef, snapshotId,
                     startOffset, changeId);
         future.set(diskChangeInfo);
      } catch (Exception e) {
         logger.error("Error during queryChangedDiskAreas", e);
         future.setException(e);
      }
   }

   /**
    * The privilege check runs over every cached datastore, with one retry after a refresh. The
    * cache then returns sync status for the permitted URLs only.
    */
   @Override
   public void queryGlobalCatalogSyncStatus(Future<DatastoreSyncStatus[]> future) {
      logger.debug("Calling VStorageObjectManager queryGlobalCatalogSyncStatus");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         Set<String> privilegedDatastoreURLs = getAllDatastoreURLsWithPrivilege(sessionKey);

         future.set(globalCatalogCache.getGlobalCatalogSyncStatus(privilegedDatastoreURLs));
      } catch (Exception e) {
         logger.error("Error during getGlobalCatalogSyncStatus", e);
         future.setException(e);
      }
   }

   /**
    * The datastore is looked up by URL in the cache. An unknown URL gives NotFound, and a URL the
    * session lacks the privilege on gives NoPermission.
    */
   @Override
   public void queryGlobalCatalogSyncStatusForDatastore(String datastoreURL,
         Future<DatastoreSyncStatus> future) {
      logger.debug(
            "Calling VStorageObjectManager" + "queryGlobalCatalogSyncStatusForDatastore for " + datastoreURL);
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         FCDDatastore datastore =
               globalCatalogCache.getDatastore(new FCDDatastoreID(datastoreURL));

         if (datastore == null) {
            throw new NotFound();
         }
         Set<String> datastoresWithPrivilege = getDatastoreURLsWithPrivilege(
               new FCDDatastore[] { datastore }, sessionKey);

         if (datastoresWithPrivilege.isEmpty()) {
            throw new NoPermission();
         }

         future.set(datastore.getSyncStatus());
      } catch (Exception e) {
         logger.error("Error during getGlobalCatalogSyncStatusForDatastore", e);
         future.setException(e);
      }
   }

   /**
    * Same task pattern as createSnapshot. metadata and deleteKeys are forwarded as given.
    */
   public void updateVStorageObjectMetadata(ID id, KeyValue[] metadata, String[] deleteKeys,
         Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      logger.debug("Calling VStorageObjectManager updateVStorageObjectMetadata");

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         ManagedObjectReference taskMor = vpxdVStorageObjectManager.updateVStorageObjectMetadata(
                                                                        id, datastoreRef, metadata,
                                                                        deleteKeys);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during updateVStorageObjectMetadata", e);
         future.setException(e);
         return;
      }

      syncDatastoreAndUpdateTaskInfoWhenComplete(id, completableFuture, vpxdTask,
            vslmTask, datastoreRef, false);
  }

   /**
    * Same read-only pattern as retrieveSnapshotInfo.
    */
   @Override
   public void retrieveVStorageObjectMetadata(ID id, ID snapshotId, String prefix,
         Future<KeyValue[]> future) {
         ManagedObjectReference datastoreRef = null;
         logger.debug("Calling VStorageObjectManager retrieveVStorageObjectMetadata");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         KeyValue[] keyValues = vpxdVStorageObjectManager.retrieveVStorageObjectMetadata(id, datastoreRef, snapshotId, prefix);
         future.set(keyValues);
      } catch (Exception e) {
         logger.error("Error during retrieveVStorageObjectMetadata", e);
         future.setException(e);
      }
   }

   /**
    * Same read-only pattern as retrieveSnapshotInfo.
    */
   @Override
   public void retrieveVStorageObjectMetadataValue(ID id, ID snapshotId, String key,
         Future<String> future) {
      ManagedObjectReference datastoreRef = null;
      logger.debug("Calling VStorageObjectManager retrieveVStorageObjectMetadataValue");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager vpxdVStorageObjectManager =
               getVStorageObjectManager(vpxdClientManager);
         String metadataValue = vpxdVStorageObjectManager.retrieveVStorageObjectMetadataValue(id, datastoreRef, snapshotId, key);
         future.set(metadataValue);
      } catch (Exception e) {
         logger.error("Error during retrieveVStorageObjectMetadataValue", e);
         future.setException(e);
      }
   }

   /**
    * Null or empty input is rejected before the try block, so that fault is thrown from this call
    * and not set on the future. Results come from the cache, not vpxd. Entries for NOTFOUND or
    * PERMISSION IDs are kept as the cache gave them.
    */
   @Override
   public void retrieveVStorageObjects(ID[] id, Future<VStorageObjectResult[]> future) {
      logger.debug("Calling VStorageObjectManager retrieveVStorageObjects");

      if (id == null || id.length == 0) {
         String msg = "InvalidArgument: id is an empty array";
         InvalidArgument fault = new InvalidArgument("id");
         fault.setMessage(msg);
         throw fault;
      }

      if (id.length > RETRIEVE_MAX_RESULT_LIMIT) {
         logger.debug("The max supported input for retrieveVStorageObjects"
               + "is " + RETRIEVE_MAX_RESULT_LIMIT + " , trimming input from: "
               + id.length + " to: " + RETRIEVE_MAX_RESULT_LIMIT);
         id = Arrays.copyOf(id, RETRIEVE_MAX_RESULT_LIMIT);
      }

      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         VStorageObjectResult[] results = globalCatalogCache.retrieveVStorageObjects(id);
         Map<String, FCDFilterObj> fcdFilterMap = filteringIDsWithPrivilege(vpxdClientManager, id);

         // Each result is matched to its filter entry by ID string. Without the privilege, or with
         // an invalid ID, the result is replaced by one carrying only the ID, capacity -1 and the
         // fault.
         for (int i = 0; i < results.length; i++) {
            FCDFilterObj fcdFilter = fcdFilterMap.get(results[i].getId().getId());

            if (fcdFilter.getStatus().equals(FCDFilterStatus.NOPERMISSION)) {
               results[i] = new VStorageObjectResultImpl(results[i].getId(), null,
                     -1L, null, null, null, null, null, new NoPermission(null, ""));
            } else if (fcdFilter.getStatus().equals(FCDFilterStatus.INVALIDARGUMENT)) {
               results[i] = new VStorageObjectResultImpl(results[i].getId(), null,
                                  -1L, null, null, null, null, null, new InvalidArgument("id"));
            }
         }
         future.set(results);
      } catch (Exception e) {
         logger.error("Error during retrieveVStorageObjects", e);
         future.setException(e);
      }
   }

   /**
    * Goes through a VM stub on the caller's connection, using the object's privileged datastore
    * reference. Only the task info is copied on completion, with no catalog re-sync.
    */
   @Override
   public void attachDisk(ID id, ManagedObjectReference vm, Integer controllerKey, Integer unitNumber,
         Future<ManagedObjectReference> future) {
      TaskImpl vslmTask = null;
      Task vpxdTask = null;
      CompletableFuture<TaskInfo> completableFuture = null;
      ManagedObjectReference datastoreRef = null;
      logger.debug("Calling VStorageObjectManager attachDisk");
      try {
         VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
         String sessionKey = getCurrentSessionKey(vpxdClientManager);
         datastoreRef = getDatastoreForFCD(id, sessionKey);
         VirtualMachine vmStub = buildVirtualMachineStub(vm, vpxdClientManager);
         ManagedObjectReference taskMor = vmStub.attachDisk(id, datastoreRef, controllerKey, unitNumber);
         vpxdTask = buildTask(taskMor, vpxdClientManager);
         vslmTask = new TaskImpl(taskMor, vpxdTask);
         completableFuture = taskManager.registerAndMonitorTaskForCompletion(vslmTask);
         future.set(vslmTask._getRef());
      } catch (Exception e) {
         logger.error("Error during attachDisk", e);
         future.setException(e);
         return;
      }

      completeVslmTask(completableFuture, vslmTask);
   }

   /**
    * Builds a new VSLM TaskInfo whose key is the local task reference's value. State and reason
    * are converted through TypeConverter, and every other field is copied from the vpxd TaskInfo.
    * The new object replaces the local task's info, so errors written during sync show up here.
    */
   private void copyTaskInfo(TaskImpl vslmTask, TaskInfo vimTaskInfo) {
      com.vmware.vim.binding.vslm.TaskInfo.State vslmTaskState = TypeConverter.vslmTaskInfoStateConverter.apply(vimTaskInfo.getState());
      TaskReason vslmTaskReason = TypeConverter.vslmTaskReasonConverter.apply(vimTaskInfo.getReason());
      com.vmware.vim.binding.vslm.TaskInfo vslmTaskInfo = new TaskInfoImpl(
            vslmTask._getRef().getValue(),
            vslmTask._getRef(),
            vimTaskInfo.getDescription(),
            vimTaskInfo.getName(),
            vimTaskInfo.getDescriptionId(),
            vimTaskInfo.getEntity(),
            vimTaskInfo.getEntityName(),
            vimTaskInfo.getLocked(),
            vslmTaskState,
            vimTaskInfo.isCancelled(),
            vimTaskInfo.isCancelable(),
            vimTaskInfo.getError(),
            vimTaskInfo.getResult(),
            vimTaskInfo.getProgress(),
            vslmTaskReason,
            vimTaskInfo.getQueueTime(),
            vimTaskInfo.getStartTime(),
            vimTaskInfo.getCompleteTime(),
            vimTaskInfo.getEventChainId(),
            vimTaskInfo.getChangeTag(),
            vimTaskInfo.getParentTaskKey(),
            vimTaskInfo.getRootTaskKey(),
            vimTaskInfo.getActivationId());
      vslmTask.setTaskInfo(vslmTaskInfo);
      logger.info("Completed VSLM Task: " + vslmTaskInfo);
   }

   /**
    * Converts entries one to one in input order, which the positional merge in
    * retrieveVStorageObjectAssociations relies on. An entry with null disk associations keeps its
    * ID and fault, and has no associations.
    */
   private VStorageObjectAssociations[] convertVStorageObjectAssociations(
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectAssociations[] in) {
      List<VStorageObjectAssociations> out =
            new ArrayList<VStorageObjectAssociations>();

      for(int i=0; i<in.length; i++) {
         com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectAssociations.VmDiskAssociations[] vmDiskAssociations =
                  in[i].getVmDiskAssociations();
         if (vmDiskAssociations == null) {
            out.add(new VStorageObjectAssociationsImpl(in[i].getId(), null, in[i].getFault()));
         } else {
            VStorageObjectAssociations.VmDiskAssociation[] vsoDiskAssociations =
                     new VStorageObjectAssociations.VmDiskAssociation[vmDiskAssociations.length];
            for (int j=0; j<vmDiskAssociations.length; j++) {
               vsoDiskAssociations[j] = new VStorageObjectAssociationsImpl.VmDiskAssociationImpl(
                                                                   vmDiskAssociations[j].getVmId(),
                                                                   vmDiskAssociations[j].getDiskKey());
            }
            out.add(new VStorageObjectAssociationsImpl(in[i].getId(), vsoDiskAssociations, in[i].getFault()));
         }
      }
      return out.toArray(new VStorageObjectAssociations[0]);
   }

   /**
    * ManagedObjectNotFound from the privilege check triggers one datastore-list refresh and a
    * single retry over the refreshed set. A second failure propagates to the caller.
    */
   private Set<String> getAllDatastoreURLsWithPrivilege(String sessionKey)
         throws VpxdException, VslmFault {
      Set<String> datastoreURLsWithPrivilege;
      try {
         datastoreURLsWithPrivilege =
               getDatastoreURLsWithPrivilege(globalCatalogCache.getAllDatastores(),
                                             sessionKey);
      } catch (ManagedObjectNotFound e) {
         logger.error("ManagedObjectNotFound during getDatastoreURLsWithPrivilege. Retrying getDatastoreURLsWithPrivilege after syncing datastore.");
         globalCatalogCache.syncDatastoreList();
         logger.error("syncDatastoreList triggered during privilege check completed successfully");
         datastoreURLsWithPrivilege =
               getDatastoreURLsWithPrivilege(globalCatalogCache.getAllDatastores(),
                                             sessionKey);
         logger.error("getDatastoreURLsWithPrivilege completed successfully");
      }

      return datastoreURLsWithPrivilege;
   }

   /**
    * Same single retry as getAllDatastoreURLsWithPrivilege. The specs are filtered again after the
    * refresh, so the retry sees the updated datastore set.
    */
   private Map<String, String> getPrivilegedMoIdToURLMap(String sessionKey,
                                                         VStorageObjectQuerySpec[] querySpecs)
         throws VpxdException, VslmFault {
      AuthorizationManager adminAuthorizationManager = getAuthorizationManager(adminConnVpxdClientManager);
      if (adminAuthorizationManager == null) {
         throw new VslmFault("Failed to retrieve AuthorizationManager");
      }

      Map<String, String> moIdToURLMap;
      FCDDatastore[] datastores = filterDatastores(querySpecs);
      try {
         moIdToURLMap =
               PrivilegeChecker.getPrivilegedMoIdToURLMap(datastores, sessionKey,
                                                          adminAuthorizationManager);
      } catch (ManagedObjectNotFound e) {
         logger.error("ManagedObjectNotFound during getPrivilegedMoIdToURLMap. Retrying getPrivilegedMoIdToURLMap after syncing datastore.");
         globalCatalogCache.syncDatastoreList();
         logger.error("syncDatastoreList triggered during privilege check completed successfully");
         datastores = filterDatastores(querySpecs);
         moIdToURLMap = PrivilegeChecker.getPrivilegedMoIdToURLMap(
            datastores, sessionKey, adminAuthorizationManager);
         logger.error("getPrivilegedMoIdToURLMap completed successfully");
      }

      return moIdToURLMap;
   }

   /**
    * Checks the given datastores against the session through the admin AuthorizationManager. An
    * empty result means no privilege on any of them.
    */
   private Set<String> getDatastoreURLsWithPrivilege(FCDDatastore[] datastores,
                                                     String sessionKey)
         throws VpxdException, VslmFault {
      AuthorizationManager adminAuthorizationManager = getAuthorizationManager(adminConnVpxdClientManager);
      if (adminAuthorizationManager == null) {
         throw new VslmFault("Failed to retrieve AuthorizationManager");
      }

      return PrivilegeChecker.getDatastoreURLsWithPrivilege(
            datastores, sessionKey, adminAuthorizationManager);
   }

   /**
    * The datastore is null for NOTFOUND and INVALIDARGUMENT, and holds the chosen reference for
    * PERMISSION and NOPERMISSION.
    */
   public static class FCDFilterObj {
      private ManagedObjectReference datastore;
      private FCDFilterStatus status;

      FCDFilterObj(ManagedObjectReference datastore, FCDFilterStatus status) {
         this.datastore = datastore;
         this.status = status;
      }

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public FCDFilterStatus getStatus() {
         return status;
      }
   }

   /**
    * Filter the datastores that are included in the incoming query specs
    * @param querySpecs
    * @return datastores
    */
   private FCDDatastore[] filterDatastores(VStorageObjectQuerySpec[] querySpecs) {
      FCDDatastore[] allDatastores = globalCatalogCache.getAllDatastores();
      List<ManagedObjectReference> moRefs = new ArrayList<>();
      // Only datastoreMoId fields select datastores, and all other query fields are ignored here.
      // Each such field must carry exactly one value, or IllegalArgumentException is thrown.
      for (VStorageObjectQuerySpec querySpec : querySpecs) {
         if (VStorageObjectQuerySpec.QueryFieldEnum.datastoreMoId.name()
               .equals(querySpec.getQueryField())) {
            String[] queryValues = querySpec.getQueryValue();
            if (queryValues == null || queryValues.length != 1) {
               throw new IllegalArgumentException("Bad query values");
            }
            // The query value is prefixed to form a Datastore reference. A value of "12" becomes
            // the reference value "datastore-12".
            moRefs.add(new ManagedObjectReference("Datastore", "datastore-" + queryValues[0]));
         }
      }
      // With no datastoreMoId field, every cached datastore is returned, so privilege is computed
      // over all of them.
      if (moRefs.isEmpty()) {
         logger.info("Queryspecs have no datastore query field");
         return allDatastores;
      }
      List<FCDDatastore> datastores = new ArrayList<>();

      // Any exception while resolving the named datastores falls back to returning all cached
      // datastores rather than failing the query.
      try {
         for (ManagedObjectReference moRef : moRefs) {
            FCDDatastoreID datastoreID = globalCatalogCache.getDatastoreID(moRef);
            datastores.add(globalCatalogCache.getDatastore(datastoreID));
         }
         if (datastores.isEmpty()) {
            logger.error("For the given datastoreMoIds, no datastores were found");
            return allDatastores;
         }
      } catch (Exception e) {
         logger.error("Input datastore in querySpec is either invalid or not present. Returning all datastores.");
         return allDatastores;
      }
      return datastores.toArray(new FCDDatastore[datastores.size()]);
   }
}
