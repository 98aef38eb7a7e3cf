package com.vmware.vslm.globalcache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Iterator of all mappings in global map table, and their corresponding
 * datastores.
 */
public class MappingIterator implements Iterator<Pair<FCDID, FCDMappingInfo>> {
    private final Connection dbConn;
    private final ResultSet mappingResults;
    private final Map<FCDDatastoreID, FCDDatastore> datastoreMap;
    private boolean hasNext;

    public MappingIterator(Connection dbConn,
                           ResultSet mappingResults,
                           Map<FCDDatastoreID, FCDDatastore> datastoreMap) throws SQLException {
        this.dbConn = dbConn;
        this.mappingResults = mappingResults;
        this.datastoreMap = datastoreMap;
        // Moves to the first row up front, so hasNext is false from the start for an empty result
        // set.
        hasNext = mappingResults.next();
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }


    @Override
    public Pair<FCDID, FCDMappingInfo> next() {
        if (hasNext) {
            try {
                FCDID fcdID = new FCDID(mappingResults.getString("ID"));
                FCDDatastoreID datastoreID = new FCDDatastoreID(mappingResults.getString("DATASTORE_URL"));
                long fcdVclock = mappingResults.getLong("V_CLOCK");
                // Release the result set and connection once the last row has been read
                if (!mappingResults.next()) {
                    hasNext = false;
                    mappingResults.close();
                    dbConn.close();
                }
                // The lookup runs after the close, so a missing datastore on the last row still
                // releases the result set and connection.
                FCDDatastore datastore = datastoreMap.get(datastoreID);
                if (datastore == null) {
                    throw new IllegalStateException("Could not find datastore "
                            + datastoreID + " in datastore mapping table");
                }
                return new ImmutablePair<>(fcdID, new FCDMappingInfo(datastore, fcdVclock));
            } catch (SQLException sqlEx) {
                // Iterator.next cannot throw checked exceptions, so the SQL failure is rethrown
                // unchecked.
                throw new NoSuchElementException("Got SQLException retrieving element");
            }
        } else {
            throw new NoSuchElementException("No more items remaining");
        }
    }
}
