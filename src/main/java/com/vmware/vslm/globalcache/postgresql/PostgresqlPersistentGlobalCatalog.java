/*
 * Supplies the PostgreSQL-specific SQL for a catalog whose shared logic lives in
 * SQLPersistentGlobalCatalogBase: the storage object table DDL and the prepared upsert and delete
 * statements the base class binds and runs. Writes use PostgreSQL's INSERT ... ON CONFLICT, so
 * repeating an update for the same key overwrites or skips instead of failing on a duplicate. A
 * data source must be set, through the constructor or setDataSource, before init has the base
 * class check and create tables.
 */
package com.vmware.vslm.globalcache.postgresql;

import com.vmware.vslm.globalcache.SQLPersistentGlobalCatalogBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Class for PostgreSQL-based persistent global caches.
 */
public class PostgresqlPersistentGlobalCatalog extends SQLPersistentGlobalCatalogBase {
    /**
     * 0-arg constructor. Use this constructor together with the
     * setDataSource method.
     */
    public PostgresqlPersistentGlobalCatalog() {
    }

    /**
     * Constructor for postgres persistent global catalog class.
     *
     * @param dataSource
     *            dataSource to postgres db for connecting.
     */
    public PostgresqlPersistentGlobalCatalog(DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * Check if dataSource is set. If not, throws IllegalStateException.
     * Otherwise checks and initializes the tables.
     *
     * @throws java.io.IOException
     */
    @Override
    public void init() throws IOException {
        // Fails with a bare IllegalStateException before touching any table, so callers of the
        // 0-arg constructor must call setDataSource first.
        if (this.getDataSource() == null) {
            throw new IllegalStateException();
        }
        checkAndInitTables();
    }

    /**
     * Creates the Storage object table specific to postgres db.
     */
    @Override
    protected String getStorageObjectTableCreateSQL() {
        // ID is the primary key, which is what the ON CONFLICT(ID) upsert in
        // getUpdateStorageObjectStmt needs; PostgreSQL rejects a conflict target that has no
        // matching unique constraint or index.
        return "CREATE TABLE VPX_STORAGE_OBJECT_INFO (ID varchar(50), NAME varchar(255), CAPACITY bigint, DATASTORE_URL varchar(255),"
                + " CREATE_TIME timestamp, V_CLOCK bigint, BACKING_OBJECT_ID varchar(60), "
                + "constraint pk_vpx_storage_object_info primary key(ID))";
    }

    @Override
    protected PreparedStatement getUpdateDatastoresStmt(Connection dbConn) throws SQLException {
        // Upsert keyed on ID: parameter 1 is the ID and parameter 2 the storage URL; an existing
        // row keeps its ID and only takes the new STORAGE_URL.
        return dbConn.prepareStatement("insert into VPX_FCD_DATASTORE_INFO" +
                " (ID, STORAGE_URL" +
                ") values" + "(?, ?) on conflict(ID) do update set STORAGE_URL=EXCLUDED.STORAGE_URL");
    }

    @Override
    protected PreparedStatement getUpdateStorageObjectStmt(Connection dbConn) throws SQLException {
        // Seven placeholders are bound in column order ID, NAME, CAPACITY, DATASTORE_URL,
        // CREATE_TIME, V_CLOCK, BACKING_OBJECT_ID; on an existing ID every other column is
        // replaced from EXCLUDED, the row just offered for insert.
        StringBuilder updateStmt = new StringBuilder();
        updateStmt.append("insert into ");
        updateStmt.append("VPX_STORAGE_OBJECT_INFO");
        updateStmt.append(" (");
        updateStmt.append("ID").append(", ")
                .append("NAME").append(", ")
                .append("CAPACITY").append(", ")
                .append("DATASTORE_URL").append(", ")
                .append("CREATE_TIME").append(", ")
                .append("V_CLOCK").append(",")
                .append("BACKING_OBJECT_ID");
        updateStmt.append(") ");
        updateStmt.append("values(?, ?, ?, ?, ?, ?, ?) ");
        updateStmt.append("on conflict");
        updateStmt.append("(");
        updateStmt.append("ID");
        updateStmt.append(") ");
        updateStmt.append("do update set ");
        updateStmt.append("NAME=EXCLUDED.NAME").append(", ");
        updateStmt.append("CAPACITY=EXCLUDED.CAPACITY").append(", ");
        updateStmt.append("DATASTORE_URL=EXCLUDED.DATASTORE_URL").append(", ");
        updateStmt.append("CREATE_TIME=EXCLUDED.CREATE_TIME").append(", ");
        updateStmt.append("V_CLOCK=EXCLUDED.V_CLOCK").append(", ");
        updateStmt.append("BACKING_OBJECT_ID=EXCLUDED.BACKING_OBJECT_ID");
        return dbConn.prepareStatement(updateStmt.toString());
    }

    @Override
    protected PreparedStatement getUpdateStorageObjectMDStmt(Connection dbConn) throws SQLException {
        // Metadata rows are keyed on the (ID, KEY) pair, so one object holds many keys and writing
        // the same key again replaces only its VALUE.
        return dbConn.prepareStatement("insert into VPX_STORAGE_OBJECT_MD" +
                " (ID,KEY,VALUE" +
                ")values" + "(?, ?, ?) on conflict(ID, KEY) do update set VALUE=EXCLUDED.VALUE");
    }

    @Override
    protected PreparedStatement getUpdateFCDSnapshotInfoStmt(Connection dbConn) throws SQLException {
        // A snapshot pair already present is skipped without error, and the statement then reports
        // zero rows changed.
        return dbConn.prepareStatement("insert into VPX_FCD_SNAPSHOT_INFO" +
                " (ID,SNAPSHOT_BACKING_OBJECT_ID" +
                ")values" + "(?,?) on conflict(ID, SNAPSHOT_BACKING_OBJECT_ID) do nothing");
    }

    @Override
    protected PreparedStatement getRemoveStorageObjectStmt(Connection dbConn) throws SQLException {
        // DATASTORE_URL is matched with LIKE, so percent and underscore in the bound URL act as
        // wildcards; a row is deleted only when its ID also matches exactly.
        return dbConn.prepareStatement("delete from VPX_STORAGE_OBJECT_INFO"
                + " where DATASTORE_URL like ? and ID = ?");
    }

    @Override
    protected PreparedStatement getRemoveStorageObjectMDStmt(Connection dbConn) throws SQLException {
        return dbConn.prepareStatement("delete from VPX_STORAGE_OBJECT_MD" +
                " where ID=?");
    }

    @Override
    protected PreparedStatement getRemoveFCDSnapshotInfoStmt(Connection dbConn) throws SQLException {
        return dbConn.prepareStatement("delete from VPX_FCD_SNAPSHOT_INFO" +
                " where ID=?");
    }

    @Override
    protected String getMaxVClockFieldName() {
        return "MAX";
    }

    @Override
    public void close() throws SQLException {
        // Closes only the connection from getDbConn; the DataSource itself is left alone.
        getDbConn().close();
    }
}
