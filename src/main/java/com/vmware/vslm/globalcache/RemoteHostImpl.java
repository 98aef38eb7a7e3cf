/*
 * Implements the remote host client on top of the vpxd VStorageObjectManager and the catalog sync
 * manager. Both dependencies are injected through setters and must be set before any call, since
 * the methods dereference them directly. getFCD builds an FCD from several calls:
 * retrieveVStorageObject for the config, getSnapshotInfos for the backing chain, and
 * retrieveMetadata for key-value metadata. It turns the vpxd faults it catches into IOException.
 * Delete, put and perform-operation are not supported here and throw
 * UnsupportedOperationException.
 */
package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.impl.vslm.vso.VStorageObjectSnapshotResultImpl;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vslm.BaseConfigInfo;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.VStorageObject;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.binding.vslm.vso.VStorageObjectSnapshotResult;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vslm.catalog.sync.CatalogSyncException;
import com.vmware.vslm.catalog.sync.CatalogSyncManager;
import com.vmware.vslm.util.ManagedObjectUtil;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Remote host client that retrieves FCD information through vpxd and
 * queries catalog changes through the catalog sync manager.
 */
public class RemoteHostImpl implements RemoteHost {
    private static final Logger logger = SPSLoggerFactory.getLogger(RemoteHostImpl.class);
    private VpxdClientManager adminConnVpxdClientManager;
    private CatalogSyncManager catalogSyncManager;

    public RemoteHostImpl() {
        logger.debug("RemoteHostImpl initialized");
    }

    @Override
    public FCD getFCD(FCDDatastore fcdDatastore, FCDID fcdId)
            throws IOException {
        try {
            // One reference is chosen by ManagedObjectUtil from all the datastore's references,
            // and the object is fetched through it.
            ManagedObjectReference dsMoref =
                    ManagedObjectUtil.getRandomDsMoref(fcdDatastore.getFCDDatastoreRefs());
            VStorageObject.ConfigInfo fcdConfig =
                    retrieveVStorageObject(fcdId.getID(), dsMoref).getConfig();
            // The backing is cast to FileBackingInfo. Any other backing type raises
            // ClassCastException, which none of the catch clauses below handle.
            BaseConfigInfo.FileBackingInfo fileBackingInfo =
                    (BaseConfigInfo.FileBackingInfo)fcdConfig.getBacking();
            String backingObjectId = null;
            VStorageObjectSnapshotResult[] snapshotInfos = null;
            // The backing object id and the snapshot chain are gathered only when the file path
            // contains "vsan". Otherwise both stay null in the returned FCD. The chain walk starts
            // at the parent, so the object's own backing id is kept separately and is not repeated
            // in the snapshot list.
            if (fileBackingInfo.getFilePath().contains("vsan")) {
                backingObjectId = fileBackingInfo.getBackingObjectId();
                snapshotInfos = getSnapshotInfos(fileBackingInfo.getParent());
            }

            KeyValue[] metadata = null;
            // NotImplemented is logged and swallowed, so the FCD is still built with null
            // metadata. Other metadata faults fall through to the outer handlers.
            try {
                metadata = retrieveMetadata(fcdId, fcdDatastore);
            } catch (NotImplemented e) {
                logger.error("RetrieveMetadata for vm attached fcd: " +
                        fcdId.getID().getId() + " currently not supported");
            }
            // The vclock comes from the datastore's last sync vclock rather than from the object,
            // and the flag passed in fourth position is always false.
            return new FCD(new FCDID(fcdConfig.getId()), fcdConfig.getName(), fcdConfig.getCapacityInMB(),
                    false, fcdDatastore.getLastSyncVClock(), fcdConfig.getCreateTime(),
                    metadata, backingObjectId, snapshotInfos);
        } catch (FileFault e) {
            logger.error("File Fault", e);
            throw new IOException(e);
        } catch (InvalidDatastore e) {
            logger.error("Invalid Datastore Exception", e);
            throw new IOException(e);
        } catch (NotFound e) {
            logger.error("Not Found Exception", e);
            throw new IOException(e);
        } catch (InvalidState e) {
            logger.error("Invalid state", e);
            throw new IOException(e);
        } catch (VpxdException e) {
            logger.error("VpxdException", e);
            throw new IOException(e);
        }
    }

    @Override
    public VStorageObject retrieveVStorageObject(ID id, ManagedObjectReference ds)
            throws FileFault, InvalidDatastore, NotFound {
        try {
            VStorageObjectManager vpxdVStorageObjectManager =
                    adminConnVpxdClientManager.
                            getServiceContentHelper().getVStorageObjectManager();
            Instant start = Instant.now();
            VStorageObject vStorageObject =
                    vpxdVStorageObjectManager.retrieveVStorageObject(id, ds);
            Instant end = Instant.now();
            VStorageObject.ConfigInfo fcdConfig = vStorageObject.getConfig();
            // The config must exist and carry the requested id. A missing or mismatching config is
            // reported as NotFound rather than returned.
            if (fcdConfig == null || !fcdConfig.getId().getId().equals(id.getId())) {
                logger.error("Vpxd Exception");
                throw new NotFound();
            }
            // The elapsed time covers only the vpxd call and is logged only when the result passes
            // the id check.
            logger.debug("retrieveVStorageObject on " + ds.getValue() + " completed in " +
                    Duration.between(start, end).toMillis());
            return vStorageObject;
        } catch (VpxdException e) {
            logger.error("Vpxd Exception", e);
            throw new NotFound();
        }
    }

    @Override
    public KeyValue[] retrieveMetadata(FCDID id, FCDDatastore datastore)
            throws VpxdException, InvalidDatastore, InvalidState, NotFound, NotImplemented {
        VStorageObjectManager vpxdVStorageObjectManager =
                adminConnVpxdClientManager.getServiceContentHelper().getVStorageObjectManager();
        // The datastore reference is chosen the same way as in getFCD. Unlike
        // retrieveVStorageObject, this method lets VpxdException propagate to the caller.
        ManagedObjectReference dsMoref = ManagedObjectUtil.getRandomDsMoref(datastore.getFCDDatastoreRefs());
        return vpxdVStorageObjectManager.retrieveVStorageObjectMetadata(id.getID(), dsMoref,
                null, "");
    }

    @Override
    public CatalogChangeInfo queryCatalogChange(VClockInfo vclock, FCDDatastore fcdDatastore,
                                                boolean fullSync)
            throws CatalogSyncException {
        // Delegates the whole change query, including the full-sync choice, to the catalog sync
        // manager.
        return catalogSyncManager.queryCatalogChange(vclock, fcdDatastore, fullSync);
    }

    @Override
    public void deleteFCD(FCDDatastore datastore, FCDID fcdId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putFCD(FCDDatastore datastore, FCD fcd) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void performFCDOperation(FCDDatastore datastore, FCDID fcdid) throws IOException {
        throw new UnsupportedOperationException();
    }

    public VpxdClientManager getAdminConnVpxdClientManager() {
        return adminConnVpxdClientManager;
    }

    public void setAdminConnVpxdClientManager(VpxdClientManager adminConnVpxdClientManager) {
        this.adminConnVpxdClientManager = adminConnVpxdClientManager;
    }

    public CatalogSyncManager getCatalogSyncManager() {
        return catalogSyncManager;
    }

    public void setCatalogSyncManager(CatalogSyncManager catalogSyncManager) {
        this.catalogSyncManager = catalogSyncManager;
    }

    /**
     * Walks up the chain of backing objects given a recursive FileBackingInfo
     * and returns an array of VStorageObjectSnapshotResult objects, one for each
     * backing object with a non-null backing object id.
     */
    public VStorageObjectSnapshotResult[] getSnapshotInfos(BaseConfigInfo.FileBackingInfo fileBackingInfo) {
        // Walks from the given backing up through each parent until null. For a chain A(id a) then
        // B(no id) then C(id c) the result is [a, c], nearest first. A null argument yields an
        // empty array.
        List<VStorageObjectSnapshotResult> snapshotInfos = new ArrayList<>();
        StringBuilder backingObjectIds = new StringBuilder();
        while (fileBackingInfo != null) {
            String backingObjectId = fileBackingInfo.getBackingObjectId();
            if (backingObjectId != null) {
                // The comma-separated id string is built only when debug logging is on, so the
                // later debug line costs nothing otherwise.
                if (logger.isDebugEnabled()) {
                    backingObjectIds.append(backingObjectId).append(",");
                }
                snapshotInfos.add(new VStorageObjectSnapshotResultImpl(
                        new IDImpl(backingObjectId)));
            }
            fileBackingInfo = fileBackingInfo.getParent();
        }
        int snapshotInfosSize = snapshotInfos.size();
        logger.debug("Number of snapshots with non-null backingObjectIds: " +
                snapshotInfosSize);
        logger.debug("BackingObjectIds: " + backingObjectIds);
        // A presized array matching the list size is passed, so toArray fills it in place.
        return snapshotInfos.toArray(
                new VStorageObjectSnapshotResult[snapshotInfosSize]);
    }
}
