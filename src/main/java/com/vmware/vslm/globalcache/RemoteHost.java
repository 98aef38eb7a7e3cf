package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.VStorageObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vslm.catalog.sync.CatalogSyncException;

import java.io.IOException;

/**
 * Catalog sync client operations performed against a remote host.
 */
public interface RemoteHost {

    /**
     * Fetches the FCD information from the remote host.
     *
     * @param fcdDatastore FCDDatastore
     * @param fcdId FCDID
     * @return FCD
     * @throws IOException if request fails to get the FCD from Source Host
     */
    FCD getFCD(FCDDatastore fcdDatastore, FCDID fcdId) throws IOException, IllegalArgumentException;

    /**
     * Fetches VStorageObject of a specificed VStorageObject's ID
     *
     * @param id FCD ID
     * @param dsMo vSphere Datastore Moref
     * @return VStorageObject
     */
    VStorageObject retrieveVStorageObject(ID id, ManagedObjectReference dsMo) throws FileFault, InvalidDatastore, NotFound;

    /**
     * Queries the list of catalog changes since <b>lastSyncVClock</b>.
     *
     * @param lastSyncVClock VClockInfo
     * @return CatalogChange
     */
    CatalogChangeInfo queryCatalogChange(VClockInfo lastSyncVClock, FCDDatastore datastore,
                                         boolean fullSync)
            throws CatalogSyncException;


    /**
     * Deletes the FCD from the Remote Host
     *
     * @param datastore FCDDatastore
     * @param fcdId FCDID
     * @throws IOException if FCD operation is failed on Remote Host
     */
    void deleteFCD(FCDDatastore datastore, FCDID fcdId) throws IOException;


    /**
     * Puts the FCD on the given datastore.
     *
     * @param datastore FCDDatastore
     * @param fcd FCD
     * @throws IOException if persisting FCD operation is failed
     */
    void putFCD(FCDDatastore datastore, FCD fcd) throws IOException;


    /**
     * Performs an operation on the FCD.
     *
     * @param datastore FCDDatastore
     * @param fcdId FCDID
     * @throws IOException if FCD operation is failed on Remote Host
     */
    void performFCDOperation(FCDDatastore datastore, FCDID fcdId) throws IOException;

    /**
     * Fetches the metadata of the FCD.
     *
     * @param fcdId FCDID
     * @param datastore Source or Destination Datastore of an anticipated reconciliation
     * @return metadata KeyValue[]
     */
    KeyValue[] retrieveMetadata(FCDID fcdId, FCDDatastore datastore)
            throws VpxdException, InvalidDatastore, InvalidState, NotFound, IOException, NotImplemented;
}
