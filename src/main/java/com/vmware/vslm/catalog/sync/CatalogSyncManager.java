/*
 * Lists datastores through the vpxd admin connection and asks the host-side catalog sync manager
 * for first class disk catalog changes since a given vclock, converting the answers into
 * CatalogChangeInfo for the global cache. getAllFCDDatastores walks every datacenter and groups
 * datastore references by URL, so one FCDDatastore covers all references that share a URL, then
 * drops blocked URLs. queryCatalogChange builds a change spec against one of the datastore's
 * references, starts the remote task through queryCatalogChangeAsync, waits for it and converts
 * the result, with null meaning nothing to apply. When the host reports NotFound or finds no
 * catalog, the datastore is reset in the GlobalCatalogCache, but only if it has been synced
 * before. The task manager, admin client manager and cache are injected through setters and must
 * be set before querying.
 */
package com.vmware.vslm.catalog.sync;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.vmware.vim.binding.impl.vim.vslm.CatalogChangeSpecImpl;
import com.vmware.vim.binding.impl.vim.vslm.VClockInfoImpl;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InaccessibleDatastore;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vslm.CatalogChangeResult;
import com.vmware.vim.binding.vim.vslm.CatalogChangeSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdServiceContentHelper;
import com.vmware.vslm.globalcache.CatalogChangeInfo;
import com.vmware.vslm.globalcache.DatastoreManager;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreID;
import com.vmware.vslm.globalcache.FCDDatastoreRef;
import com.vmware.vslm.globalcache.FCDID;
import com.vmware.vslm.globalcache.GlobalCatalogCache;
import com.vmware.vslm.globalcache.VClockInfo;
import com.vmware.vslm.task.TaskManager;
import com.vmware.vslm.util.ManagedObjectUtil;
import com.vmware.vslm.util.VslmUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * This class is responsible to get one datastore and its catalog changes,
 */
public class CatalogSyncManager implements DatastoreManager {
   private final static Logger log = SPSLoggerFactory.getLogger(CatalogSyncManager.class);
   /**
    * Change-type strings compared with each changed object's getChangeType in
    * parseVStorageObjectInfo; any other value leaves that slot null.
    */
   private final static String FCD_MODIFIED = "objectModified";
   private final static String FCD_DELETED = "objectDeleted";

   // # of 1 second
   private final long SLEEP_INTERVAL = 1000;

   // # max time is 5 minute (in millisecond)
   private final long MAX_WAIT = 5*60*1000;

   //VpxdClientManager for Adminconnection
   private VpxdClientManager adminConnVpxdClientManager;

   /**
    * Required by queryCatalogChangeAsync, which throws IllegalStateException while it is null.
    */
   private TaskManager taskManager;

   /**
    * Used here only to reset a datastore whose catalog the host reports as missing.
    */
   private GlobalCatalogCache globalCatalogCache;

   @Override
   public void setGlobalCatalogCache(GlobalCatalogCache globalCatalogCache) {
      this.globalCatalogCache = globalCatalogCache;
   }

   /**
    * @return the taskManager
    */
   public TaskManager getTaskManager() {
      return taskManager;
   }

   /**
    * @param taskManager the taskManager to set
    */
   public void setTaskManager(TaskManager taskManager) {
      this.taskManager = taskManager;
   }

   /**
    * @param adminConnVpxdClientManager
    *           Setter for adminConnVpxdClientManager
    */
   public void setAdminConnVpxdClientManager(VpxdClientManager adminConnVpxdClientManager) {
      this.adminConnVpxdClientManager = adminConnVpxdClientManager;
   }

   /**
    * This method returns all Datastore's MoRef available within VC for processing
    * certain number of Datastore for process change
    * @return
    * @throws VpxdException
    */
   @Override
   public List<FCDDatastore> getAllFCDDatastores() throws VpxdException {
         List<FCDDatastore> allDatastores = new ArrayList<FCDDatastore>();
         // Keyed by datastore URL; being a HashMultimap, the same reference seen twice under one
         // URL is stored once.
         Multimap<String, ManagedObjectReference> groupedDatastore = HashMultimap.create();
         try {
            // Retrieve all datacenters
            List<Datacenter> datacenters = ManagedObjectUtil.getAllDatacenters(adminConnVpxdClientManager,
                  adminConnVpxdClientManager.getServiceContentHelper().getRootFolder());

            // Retrieve all datastores for query from each datacenter and group by datastore URL
            for (Datacenter datacenter : datacenters) {
               ManagedObjectReference[] datastoreMoRefs = null;
               try {
                  datastoreMoRefs = datacenter.getDatastore();
               } catch (ManagedObjectNotFound ex) {
                  log.error("Unable to retrieve datastores for datacenter:" + ex);
                  continue;
               }
               for (ManagedObjectReference datastoreMoref : datastoreMoRefs) {
                  Datastore datastore = adminConnVpxdClientManager
                        .createVmomiStub(Datastore.class, datastoreMoref);
                  // Each reference costs a remote getInfo call; grouping by URL means two
                  // references to the same storage, for example from two datacenters, end up in
                  // one FCDDatastore with two FCDDatastoreRefs.
                  String dsURL = datastore.getInfo().getUrl();
                  groupedDatastore.put(dsURL, datastoreMoref);
               }
            }

            // Remove temporarily blocking datastore urls
            List<String> blockDsURLs = VslmUtil.getBlockingDsURLs();
            // removeIf on the entries view removes from the multimap itself, so blocked URLs no
            // longer appear in keySet below.
            groupedDatastore.entries().removeIf(entry -> blockDsURLs.contains(entry.getKey()));

            // Convert the group to FCD Datastore objects
            for (String dsURL : groupedDatastore.keySet()) {
               FCDDatastoreID fcdDatastoreID = new FCDDatastoreID(dsURL);
               List<FCDDatastoreRef> datastoreRefs = new ArrayList<FCDDatastoreRef>();
               Collection<ManagedObjectReference> dsMorefs = groupedDatastore.get(dsURL);
               for (ManagedObjectReference dsMoRef : dsMorefs) {
                  FCDDatastoreRef datastoreRef = new FCDDatastoreRef(dsMoRef, dsURL);
                  datastoreRefs.add(datastoreRef);
               }
               FCDDatastore fcdDatastore = new FCDDatastore(fcdDatastoreID, datastoreRefs, -1);
               allDatastores.add(fcdDatastore);
            }
         } catch (VpxdException e) {
            log.error("Failed to retrieve datastore through vpxd", e);
            // Rethrown after logging, so a vpxd failure discards the partial list.
            throw e;
         }
         return allDatastores;
      }

   /**
    * Method to call VPXD Service for C&S getting catalog changes from particular Datastore
    * from particular vClock timestamp
    * @param vclock
    * @param datastore
    * @return
    * @throws CatalogSyncException
    */
   public CatalogChangeInfo queryCatalogChange(VClockInfo vclock,
         FCDDatastore datastore, boolean fullSync) throws CatalogSyncException {
      CatalogChangeResult catalogChangeResult = queryCatalogChangeInt(vclock, datastore, fullSync);
      // The async path yields null for NotFound, NotSupported and a missing catalog; callers
      // receive null CatalogChangeInfo in all three cases.
      return catalogChangeResult == null ? null : buildCatalogChangeInfo(catalogChangeResult, datastore);
   }

   /**
    * helper method to build CatalogChangeSpec
    * @param vclockInfo
    * @param datastore
    * @return CatalogChangeSpec
    */
   private CatalogChangeSpec buildCatalogChangeSpec(VClockInfo vclockInfo, FCDDatastore datastore, boolean fullSync) {
      log.info("datastore info:" + datastore.toString());
      CatalogChangeSpec catalogChangeSpec = new CatalogChangeSpecImpl();
      catalogChangeSpec.setFullSync(fullSync);
      // Only the vclock time is carried into the request; the caller's fullSync flag is passed
      // through unchanged.
      catalogChangeSpec.setStartVClockTime(new VClockInfoImpl(vclockInfo.getvClockTime()));

      // The request targets a single reference chosen by ManagedObjectUtil.getRandomDsMoref from
      // all references sharing this URL.
      ManagedObjectReference dsMoref = ManagedObjectUtil.getRandomDsMoref(datastore.getFCDDatastoreRefs());
      catalogChangeSpec.setDatastore(dsMoref);
      return catalogChangeSpec;
   }

   /** The result's tidy vclock; a result without one counts as -1. */
   private static long tidyVClockTime(CatalogChangeResult catalogChangeResult) {
      return catalogChangeResult.getTidyVClockTime() == null ? -1 :
            catalogChangeResult.getTidyVClockTime().getVClockTime();
   }

   /**
    * helper method to parse CatalogChangeResult
    * @param catalogChangeResult
    * @return CatalogChangeInfo
    */
   private CatalogChangeInfo buildCatalogChangeInfo(CatalogChangeResult catalogChangeResult, FCDDatastore datastore) {
      // The last vclock is read directly, while the tidy vclock goes through tidyVClockTime and
      // becomes -1 when absent.
      return new CatalogChangeInfo(
            new VClockInfo(catalogChangeResult.getLastVClockTime().getVClockTime()),
            new VClockInfo(tidyVClockTime(catalogChangeResult)),
            datastore,
            catalogChangeResult.isDoFullSync(),
            catalogChangeResult.isAllRecordsReturned(),
            parseVStorageObjectInfo(catalogChangeResult.getChangedVStorageObject())
            );
   }

   /**
    * helper method to parse VStorageObjectInfo[]
    * @param vStorageObjectInfos
    * @return VStorageObjectInfo[]
    */

   private CatalogChangeInfo.VStorageObjectInfo[] parseVStorageObjectInfo(
         CatalogChangeResult.VStorageObjectInfo[] vStorageObjectInfos) {
      // A result without changed objects gives null rather than an empty array.
      if (vStorageObjectInfos == null) {
         return null;
      }

      // Output keeps input length and order; an entry whose change type is neither constant stays
      // null, so types [objectModified, other, objectDeleted] give [MODIFIED, null, DELETED].
      CatalogChangeInfo.VStorageObjectInfo[] result = new CatalogChangeInfo.VStorageObjectInfo[vStorageObjectInfos.length];
      for (int i = 0; i < vStorageObjectInfos.length; i++) {
         if (vStorageObjectInfos[i].getChangeType().equals(FCD_MODIFIED)) {
            result[i] = new CatalogChangeInfo.VStorageObjectInfo(
                  new FCDID(vStorageObjectInfos[i].getId()),
                  vStorageObjectInfos[i].getVclock().getVClockTime(),
                  CatalogChangeInfo.VStorageObjectInfo.ChangeType.MODIFIED);
         } else if (vStorageObjectInfos[i].getChangeType().equals(FCD_DELETED)) {
            result[i] = new CatalogChangeInfo.VStorageObjectInfo(
                  new FCDID(vStorageObjectInfos[i].getId()),
                  vStorageObjectInfos[i].getVclock().getVClockTime(),
                  CatalogChangeInfo.VStorageObjectInfo.ChangeType.DELETED);
         }
      }
      return result;
   }

   /**
    * helper method to call queryCatalogChange in blocking mode
    * @param vclock
    * @param datastore
    * @return
    * @throws CatalogSyncException
    */
   private CatalogChangeResult queryCatalogChangeInt(VClockInfo vclock, FCDDatastore datastore, boolean fullSync)
         throws CatalogSyncException {
      // Blocking wrapper: starts the async query and waits on its future.
      CompletableFuture<CatalogChangeResult> future = queryCatalogChangeAsync(vclock, datastore, fullSync);

      try {
         // Waits at most MAX_WAIT, which is 5 * 60 * 1000 = 300000 ms; a timeout ends in
         // CatalogSyncException.
         return future.get(MAX_WAIT, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         log.error("queryCatalogChange sync interrupted while waiting for future", e);
         throw new CatalogSyncException(e);
      } catch(ExecutionException e) {
         log.error("queryCatalogChange failed", e.getCause());
         // CompletableFuture.get unwraps the CompletionException thrown inside thenApply, so the
         // cause here is the inner exception: a CatalogSyncException is rethrown as is, unchecked
         // ones pass through, and any other checked exception, such as the IOException from a
         // failed reset, is wrapped in a new CatalogSyncException.
         if(e.getCause() instanceof CatalogSyncException) {
            throw (CatalogSyncException)e.getCause();
         } else if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException)e.getCause();
         } else if (e.getCause() instanceof Error) {
            throw (Error)e.getCause();
         } else if (e.getCause() instanceof Exception) {
            throw new CatalogSyncException((Exception)e.getCause());
         } else {
            throw new InternalError("Got a Throwable not an Error or Exception", e.getCause());
         }
      } catch (TimeoutException e) {
         log.error("queryCatalogChange sync timedout while waiting for future", e);
         throw new CatalogSyncException(e);
      }
   }

   /**
    * Method to call VPXD Service for Catalog Sync manager get changes
    * @param vclock
    * @param datastore
    * @return CompletableFuture for CatalogChangeResult.
    * @throws CatalogSyncException
    */
   public CompletableFuture<CatalogChangeResult> queryCatalogChangeAsync(VClockInfo vclock, FCDDatastore datastore, boolean fullSync)
         throws CatalogSyncException {
      CompletableFuture<CatalogChangeResult> returnFuture = null;
      Throwable throwFutureException = null;
      // Checked before anything else; apart from this exception, every failure reaches the caller
      // only through the returned future.
      if (taskManager == null) {
         throw new IllegalStateException("TaskManager not set yet");
      } else {
         try {
            // Everything from building the spec to starting the remote task sits in this try, so
            // failures are caught below and turned into a failed future instead of being thrown.
            final CatalogChangeSpec catalogChangeSpec = buildCatalogChangeSpec(vclock, datastore, fullSync);
            log.debug("Datstore: " + catalogChangeSpec.getDatastore().getValue() +
                  " CatalogChangeSpec: " + catalogChangeSpec);
            VpxdServiceContentHelper vpxdServiceContentHelper = adminConnVpxdClientManager.getServiceContentHelper();
            com.vmware.vim.binding.vim.vslm.vcenter.CatalogSyncManager catalogSyncManager = vpxdServiceContentHelper
                  .getCatalogSyncManager();
            // The remote call returns only a task reference; the actual change result arrives
            // later in the TaskInfo that taskManager's future delivers.
            ManagedObjectReference taskMoRef = catalogSyncManager.queryCatalogChange(catalogChangeSpec);
            CompletableFuture<TaskInfo> taskFuture = taskManager.monitorTaskForCompletion(taskMoRef);
            // Maps the finished task to a result: NotFound gives null after a possible reset,
            // NotSupported gives null, any other error fails the future, and success gives the
            // task's result or null when there is no catalog.
            returnFuture = taskFuture.thenApply(taskInfo -> {
                  if (taskInfo.getState() == TaskInfo.State.error) {
                     // Handle NotFound exception as particular case on reset datastore
                     if (taskInfo.getError() instanceof NotFound) {
                        try {
                           FCDDatastoreID datastoreID = datastore.getID();
                           // Only a positive last-sync vclock triggers the reset; a datastore at 0
                           // or -1 just yields null.
                           if (datastore.getLastSyncVClock() > 0) {
                              // reset datastore in host only if we have tried to sync the catalog
                              globalCatalogCache.resetDatastore(datastoreID);
                           }
                           return null;
                        } catch (IOException e) {
                           log.error("globalCatalogCache.resetDatastore IO exception: ", e);
                           // The reset error is wrapped in CompletionException so it can leave the
                           // lambda; queryCatalogChangeInt later turns the IOException into
                           // CatalogSyncException.
                           throw new CompletionException(new IOException(e));
                        } catch (Exception e) {
                           log.error("globalCatalogCache.resetDatastore Exception: ", e);
                           throw new CompletionException(new CatalogSyncException(e));
                        }
                     }
                     // Supported by host can return null
                     else if (taskInfo.getError() instanceof NotSupported) {
                        return null;
                     } else {
                        // Normalize additional exceptions
                        String failureMessage = "task failed because:" + taskInfo.getError();
                        log.error(failureMessage);
                        // The TaskInfo travels with the exception so callers can inspect the
                        // failed task.
                        throw new CompletionException(new CatalogSyncException(failureMessage, taskInfo));
                     }
                  } else {
                     CatalogChangeResult result = (CatalogChangeResult) taskInfo.getResult();
                     if (result != null) {
                        log.debug("Datastore: " + catalogChangeSpec.getDatastore().getValue() + " CatalogChangeResult: " + result.toString() +
                              " CatalogChangeSpec: " + catalogChangeSpec);
                        // dsRoot return null i.e. there is no catalog namespace,
                        // it can be a new datastore or remounted disk without a namespace
                        // remove the datastore from cache so that we can query it again when
                        // next time we create a new disk on the datastore or other users query
                        // on the datastore
                        if (result.getLastVClockTime().getVClockTime() == -1 &&
                              tidyVClockTime(result) == -1) {
                           try {
                              // Same guard as the NotFound branch: reset only a datastore that has
                              // been synced before.
                              if (datastore.getLastSyncVClock() > 0) {
                                 // reset datastore in host only if we have tried to sync the catalog
                                 FCDDatastoreID datastoreID = datastore.getID();
                                 log.info("resetting datastore " + datastoreID + "due to host not finding catalog");
                                 globalCatalogCache.resetDatastore(datastoreID);
                              }
                           } catch (IOException e) {
                              log.error("globalCatalogCache.resetDatastore IO exception: ", e);
                              throw new CompletionException(new IOException(e));
                           } catch (Exception e) {
                              log.error("globalCatalogCache.resetDatastore Exception: ", e);
                              throw new CompletionException(new CatalogSyncException(e));
                           }
                           log.debug("host cannot find catalog namespace and return null");
                           return null;
                        }
                     } else {
                        // A successful task with no result is passed on as null, which
                        // queryCatalogChange also returns as null.
                        log.debug("CatalogChangeResult: null. CatalogChangeSpec: " + catalogChangeSpec);
                     }


                     return result;
                  }
               }
            );
         } catch (InvalidDatastore e) {
            log.error("QueryCatalogChange invalid datastore error: ", e);
            // Each caught failure is logged and kept as a CatalogSyncException so it can complete
            // the future below.
            throwFutureException = new CatalogSyncException(e);
          } catch (VpxdException e) {
            log.error("QueryCatalogChange vpxd exception : ", e);
            throwFutureException = new CatalogSyncException(e);
          } catch (Exception e) {
            log.error("QueryCatalogChange uncategorized exception : ", e);
            throwFutureException = new CatalogSyncException(e);
         }
      }

      // returnFuture is null only when an exception was caught above, so throwFutureException is
      // set whenever this branch runs.
      if(returnFuture==null) {
         returnFuture = new CompletableFuture<CatalogChangeResult>();
         returnFuture.completeExceptionally(throwFutureException);
      }
      return returnFuture;
   }

   /**
    * Method to check if the datastore is supported by the host
    * @param datastoreMoRef
    * @return true if supported
    * @throws InaccessibleDatastore
    * @throws InvalidDatastore
    * @throws VpxdException
    * @throws NotSupported
    */
   public boolean supportedByHost(ManagedObjectReference datastoreMoRef) throws InaccessibleDatastore,
         InvalidDatastore, VpxdException, NotSupported {
      // Unlike the catalog query, this is a direct synchronous call; its faults propagate to the
      // caller as declared.
      VpxdServiceContentHelper vpxdServiceContentHelper = adminConnVpxdClientManager.getServiceContentHelper();
      com.vmware.vim.binding.vim.vslm.vcenter.CatalogSyncManager catalogSyncManager = vpxdServiceContentHelper
            .getCatalogSyncManager();
      return catalogSyncManager.supportedByHost(datastoreMoRef);
   }

}
