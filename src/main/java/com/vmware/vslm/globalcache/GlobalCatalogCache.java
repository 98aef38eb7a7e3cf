package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.impl.vslm.vso.VStorageObjectQueryResultImpl;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vslm.vso.DatastoreSyncStatus;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQueryResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQuerySpec;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;
import com.vmware.vslm.catalog.sync.CatalogSyncException;
import com.vmware.vslm.globalcache.CatalogChangeInfo.VStorageObjectInfo;
import com.vmware.vslm.globalcache.CatalogChangeInfo.VStorageObjectInfo.ChangeType;
import com.vmware.vslm.task.TaskImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The GlobalCatalogCache class is the top-level class for the FCD Global
 * Catalog. It's responsible for maintaining the Global Catalog and
 * synchronizing it with Datastore Catalogs on managed hosts in vCenter
 * inventory.
 */
public class GlobalCatalogCache {
    /**
     * This caps the number of catalog queries in one syncDatastore call, restarts included.
     */
    private static final int MAX_RETRIEVE_COUNT = 10000;

    private final PersistentGlobalCatalog persistentGlobalCatalog;
    private final RemoteHostLocator remoteHostLocator;
    private final DatastoreManager datastoreManager;

    // Maintains in-memory mapping of VStorageObjects to Datastores
    private final TreeMap<FCDID, FCDMappingInfo> vStorageObjectMappings;

    // Relocation state table to maintain list of FCDs in relocation/migration states
    private final HashMap<FCDID, RelocationTableInfo> relocationStateTable;

    private final DatastoreUpdatePolicy datastoreUpdatePolicy;

    // Maintains in-memory list of FCDDatastores
    private final Map<FCDDatastoreID, FCDDatastore> datastores;
    // This map is used to check whether the datastore exists with the same datastore ref or not
    private final Map<FCDDatastoreRef, FCDDatastoreID> datastoresRefs;

    private final UpdateQueues updateQueues;
    /**
     * This guards vStorageObjectMappings and relocationStateTable, which are plain maps, and
     * orders changes to the datastore maps.
     */
    private final ReadWriteLock globalCatalogCacheLock;

    // Timer threads
    private final Timer retryTimer;

    // Task threads
    private final DatastoreUpdateTask[] tasks;

    // List of listeners interested in hearing about datastores added/removed
    private final List<DatastoreAddRemoveListener> datastoreListeners = new ArrayList<DatastoreAddRemoveListener>();

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Writes happen under the write lock, and most reads happen under the read lock.
     */
    private volatile boolean closed = false;

    /**
     * Constructor for the GlobalCatalogCache object. Does not call the init() method.
     *
     * @param persistentGlobalCatalog
     *            PersistentGlobalCatalog object. This object is responsible for interaction
     *            with the database.
     * @param remoteHostLocator
     *            RemoteHostLocator object. This object is responsible for locating
     *            Remote Hosts that are part of vCenter inventory.
     * @param datastoreManager
     *            DatastoreManager object. This object is responsible for retrieving datastore information from vCenter
     * @param maxMappingsToCache
     *            Maximum number of mappings to cache.
     * @param numTaskThreads
     *            Number of threads to spawn for background updates.
     * @param policy
     *            Update Policy to use to fetch updated data from the host.
     *
     * @throws IOException
     *             Throws IOException.
     */
    public GlobalCatalogCache(PersistentGlobalCatalog persistentGlobalCatalog, RemoteHostLocator remoteHostLocator,
            DatastoreManager datastoreManager, int maxMappingsToCache, int numTaskThreads,
            DatastoreUpdatePolicy policy) throws IOException {
        logger.info("GlobalCatalogCache initialized");
        this.persistentGlobalCatalog = persistentGlobalCatalog;
        this.remoteHostLocator = remoteHostLocator;
        this.datastoreManager = datastoreManager;
        this.datastoreUpdatePolicy = policy;

        vStorageObjectMappings = new TreeMap<FCDID, FCDMappingInfo>();
        relocationStateTable = new HashMap<FCDID, RelocationTableInfo>();
        datastores = new ConcurrentHashMap<FCDDatastoreID, FCDDatastore>();
        datastoresRefs = new ConcurrentHashMap<FCDDatastoreRef, FCDDatastoreID>();
        updateQueues = new UpdateQueues(this);

        // In fair mode, once a writer is waiting, new read-lock requests queue behind it, so a
        // steady stream of readers cannot starve updates.
        globalCatalogCacheLock = new ReentrantReadWriteLock(true);
        // This is a daemon timer, so a pending retry never keeps the JVM alive.
        retryTimer = new Timer("GlobalCatalogCache retry timer", true);

        // A numTaskThreads of zero creates no update tasks; a negative value fails here with
        // NegativeArraySizeException.
        tasks = new DatastoreUpdateTask[numTaskThreads];
        for (int curTaskNum = 0; curTaskNum < numTaskThreads; curTaskNum++) {
            tasks[curTaskNum] = new DatastoreUpdateTask(this, updateQueues, curTaskNum, policy);
        }

        // This is registered last, after every field is assigned, so the manager receives a fully
        // built cache.
        datastoreManager.setGlobalCatalogCache(this);
    }

    /**
     * The initialization method for GlobalCatalogCache. Loads the list of datastores and mappings from the underlying database.
     *
     * @throws IOException
     *             Throws IOException.
     */
    public void init() throws IOException {
        logger.info("GlobalCatalogCache init");
        persistentGlobalCatalog.init();
        Iterator<FCDDatastore> datastoreIterator = persistentGlobalCatalog.listDatastores();
        while (datastoreIterator.hasNext()) {
            FCDDatastore datastore = datastoreIterator.next();
            FCDDatastoreID id = datastore.getID();
            List<FCDDatastoreRef> fcdDatastoreRefs = datastore.getFCDDatastoreRefs();
            // Each persisted reference is indexed to its datastore's ID so that getDatastoreID can
            // resolve a MoRef.
            for (FCDDatastoreRef fcdDatastoreRef : fcdDatastoreRefs) {
                datastoresRefs.put(fcdDatastoreRef, id);
            }
            datastores.put(id, datastore);
        }

        // This reconciles the persisted datastore list with the current inventory before mappings
        // are loaded. A failure is only logged, and init continues with the persisted list.
        try {
            syncDatastoreList();
        } catch (Throwable t) {
            logger.error("Failed to sync datastore list during init.");
        }

        // Load vStorageObject mappings on a separate thread holding the write lock
        final Semaphore startSemaphore = new Semaphore(0);
        Thread loadMappingsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The write lock is taken before the semaphore is released, so init() returns only
                // once this thread owns the lock. Any caller that reaches the cache after init()
                // then blocks on the lock until every persisted mapping is loaded, instead of
                // seeing a partial map.
                globalCatalogCacheLock.writeLock().lock();
                startSemaphore.release();
                try {
                    Iterator<Pair<FCDID, FCDMappingInfo>> iterator = persistentGlobalCatalog
                            .listVStorageObjectMappings(datastores);
                    while (iterator.hasNext()) {
                        Pair<FCDID, FCDMappingInfo> nextPair = iterator.next();
                        vStorageObjectMappings.put(nextPair.getKey(), nextPair.getValue());
                    }
                } catch (IOException | RuntimeException e) {
                    // The mappings could not all be read, so every datastore starts over: its next
                    // sync asks its host for all its objects again.
                    logger.error("Failed to load the persisted mappings, every datastore will sync from the start", e);
                    for (FCDDatastore datastore : datastores.values()) {
                        datastore.resetLastSyncVClock();
                        datastore.resetLastObjectVClock();
                    }
                } finally {
                    globalCatalogCacheLock.writeLock().unlock();
                }
            }
        }, "FCD GlobalCatalogCache loadMappings");
        loadMappingsThread.start();
        try {
            // This waits only until the loader holds the write lock, not until loading has
            // finished.
            startSemaphore.acquire(1);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Enters the relocation state to disallow the io operations on the specified fcd
     *
     * @param fcdID
     *            ID of a FCD
     * @param srcDatastoreId
     *            Source datastore ID of the FCD
     * @param dstDatastoreId
     *            Destination datastore ID of the FCD
     * @param task
     *            task object of the relocate task
     */
    public void enterRelocationState(FCDID fcdID, FCDDatastoreID srcDatastoreId, FCDDatastoreID dstDatastoreId,
            TaskImpl task) {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering the relocate state for fcd " + fcdID + " relocated from " + srcDatastoreId + " to "
                    + dstDatastoreId);
        }
        globalCatalogCacheLock.writeLock().lock();
        try {
            // The first entry wins: a second call for an FCD already in relocation keeps its
            // original source, destination and task.
            if (!relocationStateTable.containsKey(fcdID)) {
                relocationStateTable.put(fcdID, new RelocationTableInfo(srcDatastoreId, dstDatastoreId, task));
                logger.debug("Entered the relocate state for fcd " + fcdID + " relocated from " + srcDatastoreId
                        + " to " + dstDatastoreId);
            }
        } finally {
            globalCatalogCacheLock.writeLock().unlock();
        }
    }

    /**
     * Exits the relocation state to allow the io operations on the specified fcd
     *
     * @param fcdID
     *            ID of a FCD
     */
    public void exitRelocationState(FCDID fcdID) {
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting the relocate state for fcd " + fcdID);
        }
        globalCatalogCacheLock.writeLock().lock();
        try {
            // Removing an FCD that is not in the table does nothing.
            RelocationTableInfo relocationTableInfo = relocationStateTable.remove(fcdID);

            if (relocationTableInfo != null) {
                logger.debug("Exited the relocate state for fcd " + fcdID);
            }
        } finally {
            globalCatalogCacheLock.writeLock().unlock();
        }
    }

    /**
     * checks if the specific fcd is in the relocation state or not
     *
     * @param fcdID
     *            ID of a FCD which is involved in the relocation operation
     */
    public boolean isInRelocationState(FCDID fcdID) {
        if (logger.isDebugEnabled()) {
            logger.debug("Checking the relocate state for fcd " + fcdID);
        }
        globalCatalogCacheLock.readLock().lock();
        try {
            boolean relocationState = relocationStateTable.containsKey(fcdID);
            logger.debug("The fcd " + fcdID + (relocationState ? " is " : " is not ") + "in the relocate state");
            return relocationState;
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    /**
     * Updates specified mapping in the Global Catalog and queues the update for persisting. Handles the scenarios of
     * relocate/migrate in progress cases. Throws an IOException if queueing the update was interrupted.
     *
     * @param fcdID
     *            ID of a VStorageObject.
     * @param datastoreID
     *            Datastore ID where the VStorageObject mapping should be
     *            located.
     * @param vClock
     *            Vclock at which the VStorageObject was updated.
     *
     * @throws IOException
     *             throws {@link IOException}.
     * @throws OutOfOrderException
     *             if the vClock is out of order with respect to the last sync vClock.
     */
    public void updateMapping(FCDID fcdID, FCDDatastoreID datastoreID, long vClock)
            throws DatastoreNotFoundException, OutOfOrderException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Updating mapping for fcd " + fcdID + " in datastore " + datastoreID + " at vClock " + vClock);
        }
        boolean queueUpdate = false;
        globalCatalogCacheLock.writeLock().lock();
        try {
            FCDDatastore cachedDatastore = datastores.get(datastoreID);

            // An unknown datastore is rejected before any state changes.
            if (cachedDatastore == null) {
                throw new DatastoreNotFoundException(datastoreID);
            }

            // The lock order here is the global write lock first, then the datastore's own write
            // lock.
            cachedDatastore.lockForWriting();
            try {
                // This runs before the relocation check, so an update that is then ignored still
                // moves the datastore's last sync vClock forward.
                cachedDatastore.advanceLastSyncVClock(vClock);
                RelocationTableInfo relocationTableInfo = relocationStateTable.get(fcdID);

                // While an FCD is in the relocation table, only updates reported for its
                // destination datastore change the mapping. Updates from any other datastore are
                // dropped and never queued, so the mapping cannot switch back to the source
                // mid-move. With no table entry, every update is applied.
                if (relocationTableInfo == null ||
                        relocationTableInfo.getDstDatastoreId().equals(datastoreID)) {
                    vStorageObjectMappings.put(fcdID, new FCDMappingInfo(cachedDatastore, vClock));

                    if (relocationTableInfo != null) {
                        logger.debug("Updated mapping for fcd " + fcdID + " in datastore " + datastoreID
                                + " at vClock " + vClock + " in the relocation state. " + relocationTableInfo);
                    } else {
                        logger.info(
                                "Updated mapping for fcd " + fcdID + " in datastore " + datastoreID + " at vClock " +
                                        vClock);
                    }
                } else {
                    logger.debug("Ignored updating mapping for fcd " + fcdID + " in datastore " + datastoreID
                            + " at vClock " + vClock + " in the relocation state: " + relocationTableInfo +
                            ", not queueing it for update.");
                    return;
                }
            } finally {
                cachedDatastore.unlockForWriting();
            }

            queueUpdate = true;
        } finally {
            globalCatalogCacheLock.writeLock().unlock();
        }

        // Queueing happens after both locks are released, so a put that waits (and can be
        // interrupted) never holds up other readers or writers of the cache.
        if (queueUpdate) {
            try {
                updateQueues.queueUpdateForFCD(datastoreID, fcdID, vClock, false, false);
            } catch (InterruptedException e) {
                throw new IOException("fcdUpdateQueue put was interrupted", e);
            }
        }
    }

    /**
     * Removes specified mapping from the Global Catalog and queues the removal for persisting. Handles the scenarios
     * of relocate/migrate in progress cases. Uses the datastore's last sync vClock to ignore older removals. Throws
     * an IOException if queueing the removal was interrupted.
     *
     * @param fcdID
     *            ID of a VStorageObject.
     * @param datastoreID
     *            Datastore ID where the VStorageObject mapping should be
     *            located.
     * @param vClock
     *            Vclock at which the VStorageObject was updated.
     *
     * @throws IOException
     *             throws {@link IOException}.
     * @throws OutOfOrderException
     *             if the vClock is out of order with respect to the last sync vClock.
     */
    public void removeMapping(FCDID fcdID, FCDDatastoreID datastoreID, long vClock)
            throws OutOfOrderException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing mapping for fcd " + fcdID + " from datastore " + datastoreID + " at vClock " +
                    vClock);
        }
        boolean queueUpdate = false;
        globalCatalogCacheLock.writeLock().lock();
        try {
            FCDMappingInfo mappingInfo = vStorageObjectMappings.get(fcdID);

            if (mappingInfo != null) {
                FCDDatastore cachedDatastore = mappingInfo.getDatastore();
                cachedDatastore.lockForWriting();
                try {
                    // The removal is dropped when the cached mapping points at a different
                    // datastore, or when that datastore has already synced past this vClock. For
                    // example, with a last sync vClock of 120, a removal at vClock 100 is ignored
                    // and a removal at 130 goes ahead.
                    if (!cachedDatastore.getID().equals(datastoreID) ||
                            !vStorageObjectMappings.containsKey(fcdID) ||
                            (cachedDatastore.getLastSyncVClock() > vClock)) {
                        logger.debug("Ignored mapping removal for fcd " + fcdID + " mapping datastore: " +
                                cachedDatastore.getID() + " delete request datastore: " + datastoreID +
                                ", not queuing for DB removal.");
                        return;
                    }

                    RelocationTableInfo relocationTableInfo = relocationStateTable.get(fcdID);
                    boolean mappingRemoved = false;

                    // During a relocation, a removal reported by the source datastore is ignored,
                    // so the FCD keeps a mapping until the destination reports it. Removals
                    // reported by any other datastore still apply.
                    if (relocationTableInfo == null ||
                            !relocationTableInfo.getSrcDatastoreId().equals(datastoreID)) {
                        vStorageObjectMappings.remove(fcdID);
                        mappingRemoved = true;
                    }

                    if (!mappingRemoved) {
                        logger.debug("Ignored removing mapping for fcd " + fcdID + " from datastore " +
                                datastoreID + " at vClock " + vClock + ", " + relocationTableInfo);
                        return;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.info("Removed mapping for fcd " + fcdID + " from datastore " + datastoreID +
                                " at vClock " + vClock);
                    }
                    // Only a removal that actually changed the map advances the datastore's last
                    // sync vClock.
                    cachedDatastore.advanceLastSyncVClock(vClock);
                } finally {
                    cachedDatastore.unlockForWriting();
                }
            }
            // This is also reached when no mapping was cached, so a removal for an FCD unknown in
            // memory is still queued for the database.
            queueUpdate = true;
        } finally {
            globalCatalogCacheLock.writeLock().unlock();
        }

        if (queueUpdate) {
            try {
                updateQueues.queueUpdateForFCD(datastoreID, fcdID, vClock, true, false);
            } catch (InterruptedException e) {
                throw new IOException("fcdUpdateQueue put was interrupted", e);
            }
        }
    }

    /**
     * Adds a Datastore to the Global Catalog.
     *
     * @param datastoreToAdd
     *            FCDDatastore object of the datastore to be added.
     */
    public void addDatastore(FCDDatastore datastoreToAdd) throws IOException {
        // The lock order here is the datastore's write lock first, then the global write lock. The
        // global lock is held only for the in-memory maps.
        datastoreToAdd.lockForWriting();
        try {
            StringBuilder datastoreRefsLog = new StringBuilder();
            globalCatalogCacheLock.writeLock().lock();
            try {
                logger.debug("Attempting to add FCDDatastore: " + datastoreToAdd);
                FCDDatastoreID datastoreID = datastoreToAdd.getID();
                // Adding an existing ID again replaces the cached object and points its references
                // at that ID.
                datastores.put(datastoreID, datastoreToAdd);
                List<FCDDatastoreRef> fcdDatastoreRefs = datastoreToAdd.getFCDDatastoreRefs();
                for (FCDDatastoreRef fcdDatastoreRef : fcdDatastoreRefs) {
                    datastoreRefsLog.append(" [ ").append(fcdDatastoreRef.getMoRefValue()).append(" ]");
                    datastoresRefs.put(fcdDatastoreRef, datastoreID);
                }
            } finally {
                globalCatalogCacheLock.writeLock().unlock();
            }

            // The database write runs after the global lock is released, but still under the
            // datastore's own lock.
            persistentGlobalCatalog.addDatastore(datastoreToAdd);
            logger.info("Added FCDDatastore: " + datastoreToAdd +
                    " and all its references: " + datastoreRefsLog.toString());
        } finally {
            datastoreToAdd.unlockForWriting();
        }
    }

    /**
     * Adds a Datastore Reference to a Datastore in the Global Catalog.
     *
     * @param datastoreToUpdate
     *            FCDDatastore object of the datastore to be updated.
     * @param datastoreRef
     *            FCDDatastoreRef object to be added to datastore.
     */
    public void addDatastoreRef(FCDDatastore datastoreToUpdate, FCDDatastoreRef datastoreRef) throws IOException {
        // The lock order is the global write lock first, then the datastore's own, as in
        // updateMapping. The global lock is released before the database write.
        globalCatalogCacheLock.writeLock().lock();
        datastoreToUpdate.lockForWriting();
        try {
            try {
                logger.debug("Attempting to add Datastore Ref: " + datastoreRef);
                datastoreToUpdate.addFCDDatastoreRef(datastoreRef);
                datastoresRefs.put(datastoreRef, datastoreToUpdate.getID());
            } finally {
                globalCatalogCacheLock.writeLock().unlock();
            }

            persistentGlobalCatalog.addDatastoreRef(datastoreToUpdate.getID(), datastoreRef);
            logger.info("Added Datastore Ref: " + datastoreRef + " to Datastore: " + datastoreToUpdate);
        } finally {
            datastoreToUpdate.unlockForWriting();
        }
    }

    /**
     * Removes a Datastore from the Global Catalog.
     *
     * @param datastoreToRemove
     *            FCDDatastoreID object of the datastore to be removed.
     */
    public void removeDatastore(FCDDatastoreID datastoreToRemove) throws IOException {
        globalCatalogCacheLock.writeLock().lock();
        try {
            FCDDatastore fcdDatastore = datastores.get(datastoreToRemove);
            logger.debug("Attempting to remove Datastore : " + fcdDatastore);
            List<FCDDatastoreRef> fcdDatastoreRefs = fcdDatastore.getFCDDatastoreRefs();
            // References are dropped first, then the datastore, then its mappings, and only then
            // the database entry. All of this runs under the write lock, which
            // removeMappingsForDatastore re-enters.
            datastoresRefs.keySet().removeAll(fcdDatastoreRefs);
            datastores.remove(datastoreToRemove);
            removeMappingsForDatastore(datastoreToRemove);

            persistentGlobalCatalog.removeDatastore(datastoreToRemove);
            logger.info("Removed Datastore : " + fcdDatastore + " and all it references.");
        } finally {
            globalCatalogCacheLock.writeLock().unlock();
        }
    }

    /**
     * Removes a Datastore Reference from a Datastore in the Global Catalog.
     *
     * @param datastoreToUpdate
     *            FCDDatastore object of the datastore to be updated.
     * @param datastoreRef
     *            FCDDatastoreRef object to be removed from the datastore.
     */
    public void removeDatastoreRef(FCDDatastore datastoreToUpdate, FCDDatastoreRef datastoreRef) throws IOException {
        // The lock order is the global write lock first, then the datastore's own, as in
        // updateMapping. The global lock is released before the database write.
        globalCatalogCacheLock.writeLock().lock();
        datastoreToUpdate.lockForWriting();
        try {
            try {
                logger.debug("Attempting to remove Datastore Ref: " + datastoreRef);
                datastoreToUpdate.removeFCDDatastoreRef(datastoreRef);
                datastoresRefs.remove(datastoreRef);
            } finally {
                globalCatalogCacheLock.writeLock().unlock();
            }

            persistentGlobalCatalog.removeDatastoreRef(datastoreToUpdate.getID(), datastoreRef);
            logger.info("Removed Datastore Ref: " + datastoreRef + " from Datastore: " + datastoreToUpdate);
        } finally {
            datastoreToUpdate.unlockForWriting();
        }
    }

    /**
     * Bulk updates a Datastore Global Catalog information in the persistent
     * cache, all at once. This is normally used after an entire Datastore has
     * been scanned for Catalog information.
     *
     * @param datastoreID
     *            Datastore ID.
     * @param fullSync
     *            if true, forces removal of previous cached records for the
     *            datastore.
     * @param vClock
     *            Vclock at the time when the information was scanned.
     * @param changed
     *            Array of changed VStorageObject information.
     * @throws DatastoreNotFoundException
     *             Throws {@link DatastoreNotFoundException}.
     * @throws OutOfOrderException
     *             if vClock is lower than the last sync vClock.
     * @throws IOException
     *             Throws {@link IOException}.
     */
    void bulkUpdate(FCDDatastoreID datastoreID, boolean fullSync, long vClock,
            VStorageObjectInfo[] changed) throws DatastoreNotFoundException, OutOfOrderException, IOException {
        logger.info("Calling bulkUpdate with datastore=" + datastoreID + " fullSync=" + fullSync + " changed size: " +
                changed.length);

        // This lookup takes no global lock; datastores is a ConcurrentHashMap.
        FCDDatastore cachedDatastore = datastores.get(datastoreID);

        if (cachedDatastore == null) {
            throw new DatastoreNotFoundException(datastoreID);
        }

        // A full sync first drops updates still queued for this datastore, then resets its
        // mappings and vClocks. Stale queued work is therefore not persisted over the fresh
        // listing, and the replayed changes start from reset vClocks.
        if (fullSync) {
            try {
                // False means the queued updates could not be removed within the bound of 10000
                // passed to removeUpdatesForDatastore. The sync then fails before anything is
                // reset.
                if (!updateQueues.removeUpdatesForDatastore(datastoreID, 10000)) {
                    throw new IOException("Could not remove updates from queues");
                }
            } catch (InterruptedException e) {
                throw new IOException("RemoveUpdatesForDatastore was interrupted");
            }

            resetDatastore(datastoreID);
        }

        // Changes are applied in array order, one call each. Change types other than MODIFIED and
        // DELETED are skipped.
        for (VStorageObjectInfo changedInfo : changed) {
            if (changedInfo.changeType == ChangeType.MODIFIED) {
                updateMapping(changedInfo.id, datastoreID, changedInfo.vClock);
            } else if (changedInfo.changeType == ChangeType.DELETED) {
                removeMapping(changedInfo.id, datastoreID, changedInfo.vClock);
            }
        }

        // After all the changes are applied, the last sync vClock moves up to the server's last
        // vClock, which can be past the vClock of the last change.
        cachedDatastore.advanceLastSyncVClock(vClock);
    }

    /**
     * Helper method to remove all the vStorageObject mappings for a given
     * Datastore.
     *
     * @param datastoreID
     *            Datastore ID to remove mappings for.
     * @throws IOException
     *             Throws {@link IOException}.
     */
    private void removeMappingsForDatastore(FCDDatastoreID datastoreID) throws IOException {
        globalCatalogCacheLock.writeLock().lock();
        try {
            // Removing through the iterator is what lets entries be deleted from the TreeMap while
            // walking it.
            Iterator<Map.Entry<FCDID, FCDMappingInfo>> iterator = vStorageObjectMappings.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<FCDID, FCDMappingInfo> curEntry = iterator.next();
                if (curEntry.getValue().getDatastore().getID().equals(datastoreID)) {
                    iterator.remove();
                }
            }
            // Memory is cleared before the database, and both happen under the write lock.
            persistentGlobalCatalog.removeEntriesForDatastore(datastoreID);
            logger.info("Removed mappings for datastore " + datastoreID);
        } finally {
            globalCatalogCacheLock.writeLock().unlock();
        }
    }

    /**
     * Resets a Datastore's in-memory and persistent Global Catalog
     * counters and mappings. This is normally used when the vClock time on a
     * given Datastore has been reset and possibly rolled backwards.
     *
     * @param datastoreID
     *            ID of the Datastore.
     *
     * @throws IOException
     *             throws {@link IOException}.
     * @throws DatastoreNotFoundException
     *             DatastoreNotFoundException.
     */
    public void resetDatastore(FCDDatastoreID datastoreID)
            throws IOException, DatastoreNotFoundException {
        FCDDatastore cachedDatastore = datastores.get(datastoreID);
        if (cachedDatastore == null) {
            throw new DatastoreNotFoundException(datastoreID);
        }
        // Holding the write lock makes the mapping removal and the counter resets appear as a
        // single step to other cache users.
        globalCatalogCacheLock.writeLock().lock();
        try {
            removeMappingsForDatastore(datastoreID);
            cachedDatastore.resetRetryPool();
            cachedDatastore.resetLastSyncVClock();
            cachedDatastore.resetLastObjectVClock();
        } finally {
            globalCatalogCacheLock.writeLock().unlock();
        }
    }

    /**
     * Gets the Datastore an VStorageObject is located in, from the Global
     * Catalog.
     *
     * @param fcdID
     *            ID of a VStorageObject.
     * @return FCDDatastore object, null if the VStorageObject does not exist in
     *         the Global Catalog.
     */
    public FCDDatastore getDatastoreForFCD(FCDID fcdID) {
        globalCatalogCacheLock.readLock().lock();
        try {
            FCDDatastore returnDatastore = null;
            FCDMappingInfo mappingInfo = vStorageObjectMappings.get(fcdID);
            if (mappingInfo != null) {
                returnDatastore = mappingInfo.getDatastore();
            }
            return returnDatastore;
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    /**
     * Closes the Global Catalog Cache for new updates and shuts down the
     * retry timer, update tasks and update queues.
     *
     * @throws IOException
     *             Throws {@link IOException}.
     */
    public void close() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("close called");
        }

        globalCatalogCacheLock.writeLock().lock();

        try {
            // closed is set under the write lock, so it cannot change while a reader holds the
            // read lock. After this, getDatastore and getDatastoreID return null, getNumDatastores
            // returns 0, queries return an empty result and retrieveVStorageObjects returns null.
            closed = true;
        } finally {
            globalCatalogCacheLock.writeLock().unlock();
        }

        // Cancelling the timer discards retries already scheduled on it. This happens before the
        // tasks and queues are shut down.
        retryTimer.cancel();

        for (DatastoreUpdateTask task : tasks) {
            task.shutdown();
        }

        updateQueues.shutdown();
    }

    /**
     * Returns the datastore with the cache.
     *
     * @param datastoreID
     *            ID of the datastore.
     * @return FCDDatastore object.
     */
    public FCDDatastore getDatastore(FCDDatastoreID datastoreID) {
        globalCatalogCacheLock.readLock().lock();
        FCDDatastore returnDatastore = null;
        try {
            if (!closed && datastoreID != null) {
                returnDatastore = datastores.get(datastoreID);
            }
            return returnDatastore;
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    /**
     * Returns the datastore ID for a given MOREF.
     *
     * @param dsMoRef
     *            ManagedObjectReference to the datastore.
     * @return FCDDatastoreID object.
     */
    public FCDDatastoreID getDatastoreID(ManagedObjectReference dsMoRef) {
        globalCatalogCacheLock.readLock().lock();
        FCDDatastoreID returnDatastoreID = null;
        try {
            if (!closed) {
                FCDDatastoreRef datastoreRef = new FCDDatastoreRef(dsMoRef);
                returnDatastoreID = datastoresRefs.get(datastoreRef);
            }
            return returnDatastoreID;
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    /**
     * Returns a list of all the datastores in the global catalog cache.
     *
     * @return Array of FCDDatastore objects.
     */
    public FCDDatastore[] getAllDatastores() {
        globalCatalogCacheLock.readLock().lock();
        try {
            return datastores.values().toArray(new FCDDatastore[datastores.size()]);
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    /**
     * Returns the total number of mappings in the global catalog cache.
     *
     * @return Count.
     */
    public int getNumMappings() {
        return vStorageObjectMappings.size();
    }

    /**
     * Returns the total number of datastored in the global catalog cache.
     *
     * @return Count of datastores.
     */
    public int getNumDatastores() {
        globalCatalogCacheLock.readLock().lock();
        try {
            if (closed) {
                return 0;
            } else {
                return datastores.size();
            }
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    /**
     * Update the mapping of a VSO to a datastore. This method also updates the persistent cache.
     *
     * @param datastore
     *            FCDDatastore object.
     * @param fcdUpdateInfo
     *            FCDUpdateInfo object.
     * @throws IOException
     *             Throws {@link IOException}.
     * @throws NotFound
     *             Throws {@link NotFound}.
     * @throws InvalidDatastore
     *             Throws {@link InvalidDatastore}.
     * @throws FileFault
     *             Throws {@link FileFault}.
     * @throws IllegalArgumentException
     *             Throws {@link IllegalArgumentException}.
     * @throws InterruptedException
     *             Throws {@link InterruptedException}.
     */
    protected void updateFCD(FCDDatastore datastore, FCDUpdateInfo fcdUpdateInfo)
            throws IOException, NotFound, InvalidDatastore, FileFault, IllegalArgumentException, InterruptedException {
        // Retrieve the updated FCDDatastore from remote host
        RemoteHost hostToRetrieveFrom = remoteHostLocator.getRemoteHostForDatastore(datastore);

        FCD fcd = null;
        boolean isRetry = fcdUpdateInfo.isRetry();
        try {
            fcd = hostToRetrieveFrom.getFCD(datastore, fcdUpdateInfo.getId());
        } catch (Throwable t) {
            // A failed first attempt is queued once more as a retry. A retry that fails again is
            // not requeued, so each update gets at most one retry from here. The future is failed
            // in both cases and the error is rethrown to the caller.
            remoteHostLocator.hostHadError(hostToRetrieveFrom);

            logger.error("Could not retrieve " + fcdUpdateInfo + " from " + datastore, t);

            if (!isRetry) {
                updateQueues.queueUpdateForFCD(datastore.getID(), fcdUpdateInfo.getId(), fcdUpdateInfo.getVClock(),
                        false, true);
            }
            fcdUpdateInfo.getUpdateFuture().completeExceptionally(t);
            // Rethrowing the caught Throwable compiles because only unchecked throwables and the
            // checked exceptions this method declares can reach this point.
            throw t;
        }

        if (fcd == null) {
            // The host returned no FCD without an error
            IOException e = new IOException("Could not retrieve " + fcdUpdateInfo + " from " + datastore);
            fcdUpdateInfo.getUpdateFuture().completeExceptionally(e);
            throw e;
        }

        // Persist the FCDDatastore information in the Catalog cache
        try {
            logger.debug("Udpate FCD FCDDatastore: " + fcd + ", updateInfo: " + fcdUpdateInfo);

            // The FCD is stamped with the vClock of the queued update before it is persisted.
            fcd.setVclockUpdate(fcdUpdateInfo.getVClock());
            persistentGlobalCatalog.updateVStorageObject(datastore.getID(), fcd);
            // The datastore's last object vClock advances only after the database write succeeds,
            // and before the future completes, so anything woken by the future sees the advanced
            // vClock.
            datastore.advanceLastObjectVClock(fcdUpdateInfo.getVClock());
            logger.info("Persisted FCD info: " + fcd + " due to update: " + fcdUpdateInfo);
            fcdUpdateInfo.getUpdateFuture().complete(fcdUpdateInfo);
        } catch (Error | IOException e) {
            if (!isRetry) {
                updateQueues.queueUpdateForFCD(datastore.getID(), fcdUpdateInfo.getId(), fcdUpdateInfo.getVClock(),
                        false, true);
            }
            fcdUpdateInfo.getUpdateFuture().completeExceptionally(e);
            throw e;
        }
    }

    /**
     * Removes a VStorageObject from a datastore in the global catalog cache
     * (and persists it in the database).
     *
     * @param datastore
     *            FCDDatastore instance of the VStorageObject belongs to.
     * @param fcdUpdateInfo
     *            FCD for which the requests are provided
     *
     * @throws IOException
     *             throws {@link IOException}.
     */
    protected void removeFCD(FCDDatastore datastore, FCDUpdateInfo fcdUpdateInfo)
            throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing FCD " + fcdUpdateInfo.getId() + " from datastore " + datastore.getID());
        }
        boolean isRetry = fcdUpdateInfo.isRetry();
        try {
            persistentGlobalCatalog.removeVStorageObject(datastore, fcdUpdateInfo.getId());
            logger.info("Removed from DB FCD: " + fcdUpdateInfo.getId() +
                    " due to update: " + fcdUpdateInfo);
            datastore.advanceLastObjectVClock(fcdUpdateInfo.getVClock());
            fcdUpdateInfo.getUpdateFuture().complete(fcdUpdateInfo);
        } catch (Error | IOException e) {
            // The retry rule matches updateFCD: only a first attempt is requeued as a retry, here
            // as a removal.
            if (!isRetry) {
                updateQueues.queueUpdateForFCD(datastore.getID(), fcdUpdateInfo.getId(), fcdUpdateInfo.getVClock(),
                        true, true);
            }
            fcdUpdateInfo.getUpdateFuture().completeExceptionally(e);
            throw e;
        }
    }

    /**
     * Requeue an datastore queue after a certain time.
     *
     * @param queueToRequeue
     *            DatastoreQueue object.
     * @param timeToRequeue
     *            Date to requeue on.
     */
    protected void requeueDatastoreQueueAt(final DatastoreQueue queueToRequeue, Date timeToRequeue) {
        try {
            // Scheduling after close() has cancelled the timer throws IllegalStateException, which
            // is swallowed below. Queues handed in during shutdown are therefore not requeued.
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        requeueDatastoreQueue(queueToRequeue);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }, timeToRequeue);
        } catch (IllegalStateException e) {
            // Happens when the retryTimer is canceled, which only occurs when we're being closed
        }
    }

    /**
     * Requeue an datastore queue.
     *
     * @param queueToRequeue
     *            DatastoreQueue object.
     * @throws InterruptedException
     *             Throws {@link InterruptedException}.
     */
    protected void requeueDatastoreQueue(DatastoreQueue queueToRequeue) throws InterruptedException {
        logger.debug("Calling requeueDatastoreQueue on datastore " + queueToRequeue.getDatastoreID());
        updateQueues.addQueueToProcess(queueToRequeue, true);
    }

    /**
     * Returns a list of VStorageObject IDs based on the input spec.
     *
     * @param query
     *            Array of VStorageObjectQuerySpec objects.
     * @param maxResults
     *            Maximum number of records to return.
     * @return VStorageObjectQueryResult object.
     * @throws IOException
     *             Throws {@link IOException}
     */
    public VStorageObjectQueryResult listVStorageObjectsForSpec(VStorageObjectQuerySpec[] query, int maxResults)
            throws IOException {

        // Build a Map of datastore ids and corresponding URLs
        HashMap<String, String> privilegedMoIdToURLMap = buildMorefURLMap();

        return listVStorageObjectsForSpecWithPrivilege(query, privilegedMoIdToURLMap, maxResults);
    }

    /**
     * Returns a list of VStorageObject IDs based on the input spec.
     *
     * @param query
     *            Array of VStorageObjectQuerySpec objects.
     * @param privilegedMoIdToURLMap MoId -> URL map for datastores in
     *            namespace.
     * @param maxResults
     *            Maximum number of records to return.
     * @return VStorageObjectQueryResult object.
     * @throws IOException
     *             Throws {@link IOException}
     */
    public VStorageObjectQueryResult listVStorageObjectsForSpecWithPrivilege(
            VStorageObjectQuerySpec[] query, Map<String, String> privilegedMoIdToURLMap, int maxResults)
            throws IOException {
        VStorageObjectQueryResult result;
        globalCatalogCacheLock.readLock().lock();
        try {
            if (closed) {
                // A closed cache answers with an empty ID array instead of reaching the database.
                result = new VStorageObjectQueryResultImpl(true, new ID[0], null);
            } else {
                result = persistentGlobalCatalog.listVStorageObjectsForSpecWithPrivilege(query,
                        privilegedMoIdToURLMap, maxResults);
            }
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
        return result;
    }

    private HashMap<String, String> buildMorefURLMap() {
        // Build a Map of datastore ids and corresponding URLs
        HashMap<String, String> map = new HashMap<String, String>();
        // Keys are the reference's numeric datastore ID as a string, and values are the owning
        // datastore's URL. datastoresRefs is a ConcurrentHashMap, so this walk takes no global
        // lock and sees a weakly consistent view.
        for (FCDDatastoreRef datastoreRef : datastoresRefs.keySet()) {
            map.put(Integer.toString(datastoreRef.getDatastoreId()),
                    datastoresRefs.get(datastoreRef).getDatastoreURL());
        }
        return map;
    }

    /**
     * Returns a list of VStorageObject Result based on the IDs specified.
     *
     * @param ids
     *            Array of IDs to retrieve.
     * @return VStorageObjectResult object, null if the cache is closed.
     * @throws IOException
     *             Throws {@link IOException}
     */
    public VStorageObjectResult[] retrieveVStorageObjects(ID[] ids) throws IOException {
        VStorageObjectResult[] returnResults;
        globalCatalogCacheLock.readLock().lock();
        try {
            if (closed) {
                returnResults = null;
            } else {
                returnResults = persistentGlobalCatalog.retrieveVStorageObjects(ids);
            }
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }

        return returnResults;
    }

    /**
     * Synchronize a specified datastore's catalog with our own internal cached
     * catalog. It makes calls to the appropriate host managing the datastore to
     * retrieve the Catalog for it and will in turn update the local
     * Catalog cache. This method will block until the sync is complete.
     *
     * @param datastoreToSync
     *            ID of the datastore to sync.
     * @return VClockInfo object containing the vClock value up until which this
     *         datastore has been synchronized.
     * @throws CatalogSyncException
     *             CatalogSyncException.
     * @throws IOException
     *             Throws {@link IOException}
     */
    public VClockInfo syncDatastore(FCDDatastoreID datastoreToSync)
            throws CatalogSyncException, IOException {
        return syncDatastore(datastoreToSync, false);
    }

    /**
     * Synchronize a specified datastore's catalog with our own internal cached
     * catalog. It makes calls to the appropriate host managing the datastore to
     * retrieve the Catalog for it and will in turn update the local
     * Catalog cache. This method will block until the sync is complete.
     *
     * @param datastoreToSyncID
     *            ID of the datastore to sync.
     * @param forceFullSync
     *            if true, forces the datastore to do a full sync and remove any
     *            cached records from the global catalog.
     * @return VClockInfo object containing the vClock value up until which this
     *         datastore has been synchronized.
     * @throws CatalogSyncException
     *             CatalogSyncException.
     * @throws IOException
     *             Throws {@link IOException}
     */
    public VClockInfo syncDatastore(FCDDatastoreID datastoreToSyncID, boolean forceFullSync)
            throws CatalogSyncException, IOException {
        logger.info("Synchronizing datastore " + datastoreToSyncID + " forceFullSync = " + forceFullSync);

        FCDDatastore datastoreToSync = getDatastore(datastoreToSyncID);

        if (datastoreToSync == null) {
            throw new IOException("Could not find datastore " + datastoreToSyncID);
        }

        // This marks the datastore as syncing; the matching syncComplete is in the finally block,
        // so it runs on every exit path, exceptions included.
        datastoreToSync.startSyncing();

        try {
            // Find a remote host that we can sync the specified datastore from
            RemoteHost hostToRetrieveFrom = remoteHostLocator.getRemoteHostForDatastore(datastoreToSync);

            // These resets come before startVClockTime is computed, so a forced full sync starts
            // from the reset last sync vClock.
            if (forceFullSync) {
                datastoreToSync.resetLastSyncVClock();
                datastoreToSync.resetLastObjectVClock();
                datastoreToSync.resetRetryPool();
            }

            // An incremental sync resumes one past the last synced vClock. For example, a last
            // sync vClock of 57 asks the host for changes from 58.
            long startVClockTime = datastoreToSync.getLastSyncVClock() + 1;
            long prevTidyVClock = 0;
            long serverLastVClock = 0;
            boolean clientDoFullSync = forceFullSync;
            ArrayList<VStorageObjectInfo> changedList = new ArrayList<VStorageObjectInfo>();
            CatalogChangeInfo changeInfo = null;
            int retrieveCount = 0;
            VClockInfo lastVClockInfo = new VClockInfo(0);

            // Retrieve paginated Catalog results from the remote host
            while (retrieveCount++ < MAX_RETRIEVE_COUNT) {
                boolean serverAskFullSync = false;
                boolean tidyMismatch = false;
                boolean clockRollback = false;

                logger.debug("Getting changeInfo for " + datastoreToSync.getID()
                        + ". Datastore to sync: " + datastoreToSync.toString());
                try {
                    changeInfo = hostToRetrieveFrom.queryCatalogChange(
                            new VClockInfo(startVClockTime), datastoreToSync, clientDoFullSync);
                } catch (CatalogSyncException | Error e) {
                    // Track the failed attempt on the datastore
                    datastoreToSync.incrementRetryCount();
                    throw e;
                }
                // Any successful query clears the datastore's failure count.
                datastoreToSync.resetRetryCount();

                // A null answer ends paging, and whatever was collected so far is still merged.
                if (changeInfo == null) {
                    logger.debug("Got null changeInfo");
                    break;
                }

                // This is taken from every answer, so the value returned is the one from the last
                // page received.
                lastVClockInfo = changeInfo.getLastVClockTime();

                if (clientDoFullSync) {
                    long serverTidyVClock = changeInfo.getTidyVClockTime().getvClockTime();
                    // The first page of a full sync is recognised by startVClockTime still being
                    // one past the last sync vClock. Its tidy vClock becomes the reference for
                    // every later page.
                    if (startVClockTime == datastoreToSync.getLastSyncVClock() + 1) {
                        // First pass during fullSync
                        prevTidyVClock = serverTidyVClock;
                    } else if (prevTidyVClock != serverTidyVClock) {
                        // Tidy vClock changed during the full sync, restart it
                        tidyMismatch = true;
                    }
                } else {
                    // The server's full-sync request is only looked at on an incremental pass.
                    // During a full sync, the tidy vClock comparison applies instead.
                    serverAskFullSync = changeInfo.fullSync;
                }
                // Check if server vClock got reset
                if (lastVClockInfo.getvClockTime() < datastoreToSync.getLastSyncVClock()) {
                    clockRollback = true;
                    logger.debug("vClock rollback " + "Datastore :" +
                            datastoreToSyncID + " Catalog vclock: " +
                            lastVClockInfo.getvClockTime() + " Datastore Sync vclock :" +
                            datastoreToSync.getLastSyncVClock());
                }

                logger.info("Datastore " + datastoreToSync.getID()
                        + " serverAskFullSync=" + serverAskFullSync + " tidyMismatch=" + tidyMismatch + " clockRollback="
                        + clockRollback);

                // Any of the three conditions discards the pages collected so far and restarts
                // from vClock 0 as a full sync. The merged list then never mixes records from
                // before and after the host's change.
                if (serverAskFullSync || tidyMismatch || clockRollback) {
                    // Discard collected records and restart a full sync from the beginning
                    changedList.clear();
                    datastoreToSync.resetLastSyncVClock();
                    datastoreToSync.resetLastObjectVClock();
                    datastoreToSync.resetRetryPool();
                    startVClockTime = 0;
                    clientDoFullSync = true; // forced to do a full
                    continue;
                }

                serverLastVClock = changeInfo.getLastVClockTime().getvClockTime();
                logger.debug("serverLastVClock = " + serverLastVClock);

                VStorageObjectInfo[] changedVStorageObjects = changeInfo.getChangedVStorageObjects();

                // An empty page ends paging even when allRecordsReturned is false.
                if (changedVStorageObjects == null || changedVStorageObjects.length == 0) {
                    logger.debug("Number of changedVStorageObjects = 0");
                    break;
                }

                logger.info("Number of changedVStorageObjects = " + changedVStorageObjects.length);
                changedList.addAll(Arrays.asList(changedVStorageObjects));
                if (changeInfo.allRecordsReturned) {
                    break;
                } else {
                    // The next page starts one past the vClock of the last record returned; e.g. a
                    // page ending at vClock 212 continues from 213. This relies on the host
                    // returning records in ascending vClock order.
                    startVClockTime = changedVStorageObjects[changedVStorageObjects.length - 1].vClock + 1;
                }
            }

            // Reaching the cap aborts the sync without merging the partial change list.
            if (retrieveCount >= MAX_RETRIEVE_COUNT) {
                logger.error("Sync failed due to reaching the maximum retry count, datastore info " + datastoreToSync);
                throw new IllegalStateException("Sync failed due to reaching the maximum retry count, datastore info "
                        + datastoreToSync);
            }

            VStorageObjectInfo[] changedVStorageObjectInfos =
                    changedList.toArray(new VStorageObjectInfo[changedList.size()]);

            // Merge changes into Global Catalog Cache
            if (!datastores.containsKey(datastoreToSync.getID())) {
                logger.error("Sync failed due to the missing datastore: " + datastoreToSync);
                throw new IllegalStateException("Datastore is missed in the in-memory map: " + datastoreToSync);
            }
            try {
                // clientDoFullSync is true here after any restart, so bulkUpdate clears the
                // datastore's existing mappings first. serverLastVClock stays 0 if the first
                // answer was null.
                bulkUpdate(datastoreToSync.getID(), clientDoFullSync, serverLastVClock, changedVStorageObjectInfos);
                return lastVClockInfo;
            } catch (DatastoreNotFoundException e) {
                throw new IOException("Could not find datastore " + datastoreToSync, e);
            } catch (OutOfOrderException e) {
                throw new IOException("Host returned records out of order for " + datastoreToSync, e);
            }
        } finally {
            datastoreToSync.syncComplete();
        }
    }

    /**
     * Synchronize a specified datastore's catalog with our own internal cached
     * catalog. It makes calls to the appropriate host managing the datastore to
     * retrieve the Catalog for it and will in turn update the local
     * Catalog cache.
     *
     * @param datastoreToSyncID
     *            ID of the datastore to sync.
     * @param waitForFCDID
     *            An FCDID to wait for before returning. We wait until the
     *            vClock of the corresponding FCD mapping in the global
     *            catalog is synced.
     * @param forceFullSync
     *            if true, forces the datastore to do a full sync and remove any
     *            cached records from the global catalog.
     * @param timeToWait
     *            The maximum time to wait.
     * @param timeUnit
     *            TimeUnit corresponding to timeToWait.
     * @return VClockInfo object containing the vClock value up until which this
     *         datastore has been synchronized.
     * @throws CatalogSyncException
     *             CatalogSyncException.
     * @throws IOException
     *             Throws {@link IOException}
     * @throws InterruptedException
     *             Throws {@link InterruptedException}
     */
    public VClockInfo syncDatastore(FCDDatastoreID datastoreToSyncID, FCDID waitForFCDID, boolean forceFullSync,
            long timeToWait, TimeUnit timeUnit)
            throws CatalogSyncException, IOException, InterruptedException {
        VClockInfo returnVClockInfo = syncDatastore(datastoreToSyncID, forceFullSync);
        logger.debug("Synchronizing datastore " + datastoreToSyncID + " waiting for FCDID " + waitForFCDID);

        FCDMappingInfo fcdMappingInfo = null;
        // The mapping is read after the sync, so it reflects what the sync just merged; it may
        // belong to any datastore.
        if (waitForFCDID != null) {
            fcdMappingInfo = getFCDMappingInfo(waitForFCDID);
        }
        if (fcdMappingInfo != null) {
            VClockInfo waitForVClock = new VClockInfo(fcdMappingInfo.getFcdVClock());
            FCDDatastore datastoreToSync = getDatastore(datastoreToSyncID);
            // Wait for a vClock as long as timeToWait specifies
            CompletableFuture<FCDID> waitFuture = datastoreToSync.getVClockFuture(updateQueues, waitForFCDID,
                    waitForVClock);
            try {
                // Timeouts and execution failures are only logged; the sync's vClock is returned
                // either way.
                waitFuture.get(timeToWait, timeUnit);
            } catch (ExecutionException e) {
                logger.error("Caught exception waiting for vClock " + waitForVClock, e);
            } catch (TimeoutException e) {
                logger.error("Timed out waiting for vClock, timeToWait = " + timeToWait + " " + timeUnit);
            }
        }
        return returnVClockInfo;
    }

    /**
     * Synchronize a specified datastore's catalog with our own internal cached
     * catalog. It makes calls to the appropriate host managing the datastore to
     * retrieve the Catalog for it and will in turn update the local Catalog
     * cache. It will block while the sync is completed, but will not wait for
     * the waitForFCDID to be synced.
     *
     * @param datastoreToSyncMoRef
     *            ManagedObjectReference of the datastore to sync.
     * @param waitForFCDID
     *            FCDID to wait for. If its mapping in our global cache is on
     *            this datastore, we wait for its vClock, otherwise for the
     *            vClock returned by the sync.
     * @param forceFullSync
     *            if true, forces the datastore to do a full sync and remove any
     *            cached records from the global catalog.
     * @return CompletableFuture that can be used to get the waitForFCDID when
     *         it is synced to the datastore catalog.
     * @throws CatalogSyncException
     *             CatalogSyncException.
     * @throws IOException
     *             throws {@link IOException}.
     * @throws InterruptedException
     *             throws {@link InterruptedException}
     */
    public CompletableFuture<FCDID> syncDatastoreAndGetFuture(
            ManagedObjectReference datastoreToSyncMoRef, FCDID waitForFCDID, boolean forceFullSync)
            throws CatalogSyncException, IOException, InterruptedException {
        FCDDatastoreID datastoreToSyncID = getDatastoreID(datastoreToSyncMoRef);
        FCDDatastore datastoreToSync = getDatastore(datastoreToSyncID);

        VClockInfo returnVClockInfo = syncDatastore(datastoreToSyncID, forceFullSync);
        logger.info("Synchronized datastore " + datastoreToSyncID + " waiting for FCDID " + waitForFCDID);

        VClockInfo waitForVClock = returnVClockInfo;
        if (waitForFCDID != null) {
            FCDMappingInfo info = getFCDMappingInfo(waitForFCDID);
            // The FCD's own vClock is awaited only if it is mapped to this datastore. Otherwise
            // the future waits for the vClock the sync reached.
            if (info != null && info.getDatastore().getID().equals(datastoreToSyncID)) {
                waitForVClock = new VClockInfo(info.getFcdVClock());
            }
        }

        return datastoreToSync.getVClockFuture(updateQueues, waitForFCDID, waitForVClock);
    }

    /**
     * Helper method to retrieve the iterator of the Mappings stored in the
     * global catalog cache.
     *
     * @return List of vStorageObject mappings, as FCDID to FCDMappingInfo.
     */
    protected Iterator<Map.Entry<FCDID, FCDMappingInfo>> dumpMappings() {
        // This iterates the live map, not a copy.
        return vStorageObjectMappings.entrySet().iterator();
    }

    /**
     * Return the corresponding FCD object for a given FCD ID is found
     * anywhere in the cluster. We first lookup the datastore where the FCD
     * resides from the global catalog, and then the call is made to the
     * remote host that is managing that datastore to retrieve the FCD.
     *
     * @param fcdID
     *            FCDID object.
     * @throws IOException
     *             Throws {@link IOException}
     * @throws IllegalArgumentException
     *             Throws {@link IllegalArgumentException}
     * @return FCD object or null if the object is not located in any of the
     *         datastores.
     */
    public FCD getFCD(FCDID fcdID) throws IOException, IllegalArgumentException {
        globalCatalogCacheLock.readLock().lock();
        try {
            FCD returnFCD = null;
            FCDMappingInfo mappingInfo = vStorageObjectMappings.get(fcdID);
            if (mappingInfo != null) {
                FCDDatastore retrieveDatastore = mappingInfo.getDatastore();

                // Find a remote host that we can retrieve the FCD from
                RemoteHost hostToRetrieveFrom = remoteHostLocator.getRemoteHostForDatastore(retrieveDatastore);

                // With no host for the datastore, the result is null, the same as for an unmapped
                // FCD.
                if (hostToRetrieveFrom != null) {
                    returnFCD = hostToRetrieveFrom.getFCD(retrieveDatastore, fcdID);
                }
            }
            return returnFCD;
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    /**
     * Retrieve the last updated vClock for the given datastore.
     *
     * @param datastoreID
     *            ID of the datastore to retrieve the update for.
     * @return VClockInfo object.
     */
    public VClockInfo getUpdateVClockForDatastore(FCDDatastoreID datastoreID) {
        FCDDatastore datastore = getDatastore(datastoreID);

        return new VClockInfo(datastore.getLastObjectVClock());
    }

    public void printGlobalCacheInfo() {

        if (logger.isDebugEnabled()) {
            logger.debug("Glocal catalog cache datastores size:" + getNumDatastores());

            for (Map.Entry<FCDDatastoreID, FCDDatastore> entry : datastores.entrySet()) {
                logger.debug("Glocal catalog cache datastore detail: " + entry.getKey().toString()
                        + "," + entry.getValue().toString());
            }
        }
    }

    /**
     * Add a datastore added/removed listener.
     *
     * @param listener
     *            The listener to add.
     */
    public void addDatastoreAddRemoveListener(DatastoreAddRemoveListener listener) {
        synchronized (datastoreListeners) {
            datastoreListeners.add(listener);
        }
    }

    /**
     * Remove a datastore added/removed listener.
     *
     * @param listener
     *            The listener to remove.
     */
    public void removeDatastoreAddRemoveListener(DatastoreAddRemoveListener listener) {
        synchronized (datastoreListeners) {
            datastoreListeners.remove(listener);
        }
    }

    /**
     * Synchronize the datastore list with our internal cache. We retrieve the
     * list from the DatastoreManager, and then sync that with the list of datastores
     * that we have cached. It will remove any datastores that are no longer
     * part of the inventory and persist that change in the underlying
     * database.
     */
    public void syncDatastoreList() {
        List<FCDDatastore> allDatastores;
        try {
            allDatastores = datastoreManager.getAllFCDDatastores();
        } catch (Throwable t) {
            // Without the inventory nothing is known to be gone, so the cached list stays as it is.
            logger.error("Received exception while syncing datastore list from vpxd: ", t);
            return;
        }

        ArrayList<FCDDatastore> addedDatastores = new ArrayList<FCDDatastore>();
        ArrayList<FCDDatastore> removedDatastores = new ArrayList<FCDDatastore>();

        // This serializes concurrent list syncs on this object's monitor. The global lock is taken
        // separately inside the add and remove calls.
        synchronized (this) {
            if (logger.isDebugEnabled()) {
                logger.debug("syncDatastoreList running, " + datastores.size() + " datastores in cache, " +
                        allDatastores.size() + " returned from datastoreManager");
            }

            HashSet<FCDDatastoreID> datastoreIDs = new HashSet<FCDDatastoreID>();
            HashSet<FCDDatastoreRef> datastoreMoRefs = new HashSet<FCDDatastoreRef>();
            for (FCDDatastore curFCDDatastore : allDatastores) {
                FCDDatastoreID curDatastoreID = curFCDDatastore.getID();

                // Persist changes to our underlying database
                try {
                    // A datastore missing from the cache is added whole; a known one only gains
                    // references it does not already have.
                    if (!datastores.containsKey(curDatastoreID)) {
                        addDatastore(curFCDDatastore);
                        addedDatastores.add(curFCDDatastore);
                    } else {
                        FCDDatastore cachedDatastore = datastores.get(curDatastoreID);

                        if (cachedDatastore == null) {
                            logger.error(
                                    "Failed to find datastore: " + curDatastoreID + " in Global Catalog. Skipping.");
                            continue;
                        }

                        List<FCDDatastoreRef> fcdDatastoreRefs = curFCDDatastore.getFCDDatastoreRefs();
                        for (FCDDatastoreRef fcdDatastoreRef : fcdDatastoreRefs) {
                            if (!datastoresRefs.containsKey(fcdDatastoreRef)) {
                                addDatastoreRef(cachedDatastore, fcdDatastoreRef);
                            }
                        }
                    }
                } catch (IOException e) {
                    logger.error("Update of persistent global catalog failed adding datastore " + curDatastoreID +
                            ", will retry later", e);
                }

                // The ID is recorded even when persisting failed, so the removal pass below does
                // not drop a datastore the inventory still reports.
                datastoreIDs.add(curDatastoreID);
                datastoreMoRefs.addAll(curFCDDatastore.getFCDDatastoreRefs());
            }

            // This walks a snapshot of the IDs, since removeDatastore changes the map during the
            // loop.
            List<FCDDatastoreID> checkDatastoreIDs = new ArrayList<FCDDatastoreID>(datastores.keySet());
            for (FCDDatastoreID checkID : checkDatastoreIDs) {
                try {
                    if (!datastoreIDs.contains(checkID)) {

                        if (datastores.get(checkID) == null) {
                            logger.error("Failed to find datastore: " + checkID
                                    + " in Global Catalog. Skipping.");
                            continue;
                        }

                        // The datastore is recorded before removeDatastore runs, so listeners
                        // still hear of it if persisting the removal throws.
                        removedDatastores.add(datastores.get(checkID));
                        removeDatastore(checkID);
                    } else {

                        FCDDatastore cachedDatastore = datastores.get(checkID);

                        if (cachedDatastore == null) {
                            logger.error("Failed to find datastore: " + checkID + " in Global Catalog. Skipping.");
                            continue;
                        }

                        List<FCDDatastoreRef> cachedDatastoreRefs = cachedDatastore.getFCDDatastoreRefs();
                        for (FCDDatastoreRef fcdDatastoreRef : cachedDatastoreRefs) {
                            if (!datastoreMoRefs.contains(fcdDatastoreRef)) {
                                if (cachedDatastoreRefs.size() == 1) {
                                    // Removing the last remaining reference of the datastore
                                    logger.error("Attempting to remove last reference to datastore "
                                            + cachedDatastore + " without removing the datastore.");
                                }
                                // The reference is removed even when it is the datastore's last
                                // one; that case is only logged.
                                removeDatastoreRef(cachedDatastore, fcdDatastoreRef);
                            }
                        }

                    }
                } catch (IOException e) {
                    logger.error("Update of persistent global catalog failed removing datastore " + checkID +
                            ", will retry later", e);
                }
            }
        }

        // Notify all registered listeners about the datastores added or removed, outside of
        // the synchronized block above.
        int numAdded = addedDatastores.size();
        int numRemoved = removedDatastores.size();

        if (numAdded > 0 || numRemoved > 0) {
            DatastoreAddRemoveListener[] listenersToFire;

            // Listeners are copied under their own lock and called outside both locks, so a
            // listener may register or unregister listeners without affecting this loop.
            synchronized (datastoreListeners) {
                listenersToFire = datastoreListeners.toArray(new DatastoreAddRemoveListener[datastoreListeners.size()]);
            }

            if (numAdded > 0) {
                for (FCDDatastore curAddedDatastore : addedDatastores) {
                    for (DatastoreAddRemoveListener curListener : listenersToFire) {
                        curListener.datastoreAdded(curAddedDatastore.getID());
                    }
                }
            }

            if (numRemoved > 0) {
                for (FCDDatastore curRemovedDatastore : removedDatastores) {
                    for (DatastoreAddRemoveListener curListener : listenersToFire) {
                        curListener.datastoreRemoved(curRemovedDatastore.getID());
                    }
                }
            }
        }
    }

    public DatastoreSyncStatus[] getGlobalCatalogSyncStatus(Set<String> privilegedDatastores) {
        FCDDatastore[] allDatastores = getAllDatastores();

        List<DatastoreSyncStatus> returnStatusList = new ArrayList<DatastoreSyncStatus>();

        // Only return the status of the privileged datastores
        for (FCDDatastore datastore : allDatastores) {
            if (privilegedDatastores.contains(datastore.getStorageURL())) {
                returnStatusList.add(datastore.getSyncStatus());
                // Matched URLs are removed from the caller's set, so that set must be mutable and
                // each URL is reported at most once. On return, the set holds only the URLs that
                // no cached datastore matched.
                privilegedDatastores.remove(datastore.getStorageURL());
            }
        }

        return returnStatusList.toArray(new DatastoreSyncStatus[returnStatusList.size()]);
    }

    /**
     * Retrieves the VClock stored in the global catalog for this fcd.
     *
     * @param fcdid
     * @return VClockInfo
     */
    public VClockInfo getLatestVClockForFCD(FCDID fcdid) {
        globalCatalogCacheLock.readLock().lock();

        try {
            FCDMappingInfo fcdMappingInfo = vStorageObjectMappings.get(fcdid);

            if (fcdMappingInfo == null) {
                // An FCD with no mapping gives null, not a zero vClock.
                return null;
            }

            return new VClockInfo(fcdMappingInfo.getFcdVClock());
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    /**
     * Retrieves the FCD mapping info stored in the global catalog.
     *
     * @param fcdid
     * @return FCDMappingInfo
     */
    public FCDMappingInfo getFCDMappingInfo(FCDID fcdid) {
        globalCatalogCacheLock.readLock().lock();

        try {
            return vStorageObjectMappings.get(fcdid);
        } finally {
            globalCatalogCacheLock.readLock().unlock();
        }
    }

    @Override
    public String toString() {
        return "GlobalCatalogCache [ numDatastores = " + getNumDatastores() +
                ", numMappings = " + getNumMappings() +
                ", numFCDsinRelocationState = " + relocationStateTable.size() + " ]";
    }
}
