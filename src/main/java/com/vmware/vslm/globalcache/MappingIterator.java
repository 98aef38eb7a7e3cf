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
                // releases the result set and connection; on an earlier row they are closed here.
                FCDDatastore datastore = datastoreMap.get(datastoreID);
                if (datastore == null) {
                    hasNext = false;
                    dbConn.close();
                    throw new IllegalStateException("Could not find datastore "
                            + datastoreID + " in datastore mapping table");
                }
                return new ImmutablePair<>(fcdID, new FCDMappingInfo(datastore, fcdVclock));
            } catch (SQLException sqlEx) {
                // Iterator.next cannot throw checked exceptions, so the SQL failure is rethrown
                // unchecked, with its cause, after the connection is released.
                hasNext = false;
                try {
                    dbConn.close();
                } catch (SQLException closeEx) {
                    sqlEx.addSuppressed(closeEx);
                }
                throw new NoSuchElementException("Got SQLException retrieving element", sqlEx);
            }
        } else {
            throw new NoSuchElementException("No more items remaining");
        }
    }
}
