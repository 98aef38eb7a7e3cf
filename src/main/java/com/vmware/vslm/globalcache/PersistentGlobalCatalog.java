/*
 * Declares the storage operations of the global catalog. It covers datastores and their
 * references, the FCD entries kept per datastore, queries over those entries, and the
 * FCD-to-datastore mappings. Every operation reports storage failures as IOException.
 */
package com.vmware.vslm.globalcache;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQueryResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQuerySpec;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * PersistentCatalog interface for all the operations
 */
public interface PersistentGlobalCatalog {

    void init() throws IOException;


    Iterator<FCDDatastore> listDatastores() throws IOException;


    void addDatastore(FCDDatastore fcdDatastore) throws IOException;


    void addDatastoreRef(FCDDatastoreID datastoreID, FCDDatastoreRef datastoreRef) throws IOException;


    void removeDatastore(FCDDatastoreID datastoreID) throws IOException;


    void removeDatastoreRef(FCDDatastoreID datastoreID, FCDDatastoreRef datastoreRef) throws IOException;


    /**
     * Takes only a datastore id and removes that datastore's entries, as distinct from
     * removeDatastore, which drops the datastore itself.
     */
    void removeEntriesForDatastore(FCDDatastoreID datastoreID) throws IOException;


    void updateVStorageObject(FCDDatastoreID datastoreID, FCD fcd) throws IOException;


    VStorageObjectQueryResult listVStorageObjectsForSpecWithPrivilege(VStorageObjectQuerySpec[] querySpecs,
                                                                             Map<String, String> parameters,
                                                                             int maxResults) throws IOException;


    VStorageObjectResult[] retrieveVStorageObjects(ID[] ids) throws IOException;


    void removeVStorageObject(FCDDatastore datastore, FCDID fcdID) throws IOException;


    /**
     * The caller supplies the datastore lookup map. MappingIterator uses a map of this shape to
     * turn each stored datastore id into an FCDDatastore, and fails with IllegalStateException
     * when the id is absent.
     */
    Iterator<Pair<FCDID, FCDMappingInfo>> listVStorageObjectMappings(Map<FCDDatastoreID, FCDDatastore> datastoreMap) throws IOException;

}
