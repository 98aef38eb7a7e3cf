/*
 * Stores a catalog of storage objects in Oracle across four tables: object rows, per-object
 * metadata key/value rows, snapshot backing ids and datastore rows. The inherited base class runs
 * the shared query and table-check logic and calls back into the Oracle-specific SQL returned
 * here: table DDL, MERGE ... USING DUAL upserts and ROWNUM-limited paging. updateVStorageObject
 * upserts one object row, then replaces its metadata and snapshot rows by deleting and re-merging
 * them, with a single commit at the end and a rollback on SQLException. A data source must be set
 * before init. Both write methods are synchronized on the instance.
 */
package com.vmware.vslm.globalcache.oracle;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vslm.vso.VStorageObjectSnapshotResult;
import com.vmware.vslm.globalcache.FCD;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreID;
import com.vmware.vslm.globalcache.FCDDatastoreRef;
import com.vmware.vslm.globalcache.SQLPersistentGlobalCatalogBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.DataSource;

public class OraclePersistentGlobalCatalog extends SQLPersistentGlobalCatalogBase {
   /**
    * Leaves the data source unset, so setDataSource must be called before init or init throws
    * IllegalStateException.
    */
   public OraclePersistentGlobalCatalog() {
   }
   
   /**
    * @param dataSource The DataSource object
    */
   public OraclePersistentGlobalCatalog(DataSource dataSource) {
      setDataSource(dataSource);
   }
   
   @Override
   public void init() throws IOException {
      // Fails fast when no data source is set; checkAndInitTables only runs once a data source
      // exists.
      if (getDataSource() == null) {
         throw new IllegalStateException();
      }
      checkAndInitTables();
   }

   /**
    * Writes one object's full state. The object row, its metadata rows and its snapshot rows are
    * all written on the same connection and committed together, so the tables never hold a mix of
    * old and new state for the object.
    */
   @Override
   public synchronized void updateVStorageObject(FCDDatastoreID datastoreID, FCD fcdToUpdate) throws IOException {
      if (fcdToUpdate == null) {
         throw new IllegalArgumentException("fcdToUpdate cannot be null");
      }
      try (Connection dbConn = getDbConn()) {
         PreparedStatement updateStorageObjectStmt = null;
         PreparedStatement updateStorageObjectMDStmt = null;
         PreparedStatement deleteMetadataStmt = null;
         PreparedStatement updateFCDSnapshotInfoStmt = null;
         PreparedStatement deleteFCDSnapshotInfoStmt = null;

         //If any one of the queries below fail, we don't want partially
         //committed data in the back-end db, so the changes are rolled back.
         try {
            //Update about the basic vstorage object info
            updateStorageObjectStmt = getUpdateStorageObjectStmt(dbConn);
            // The MERGE reuses the same seven values twice: position 1 is the ID in the ON match,
            // 2-7 are the UPDATE SET values, and 8-14 repeat ID through BACKING_OBJECT_ID for the
            // INSERT branch. This order must match getUpdateStorageObjectStmt exactly.
            updateStorageObjectStmt.setString(1, fcdToUpdate.getID().toString());
            updateStorageObjectStmt.setString(2, fcdToUpdate.getName());
            updateStorageObjectStmt.setLong(3, fcdToUpdate.getCapacity());
            updateStorageObjectStmt.setString(4, datastoreID.getDatastoreURL());
            // The Calendar is reduced to epoch milliseconds for the Timestamp, but the column is
            // an Oracle DATE, which keeps only whole seconds.
            updateStorageObjectStmt.setTimestamp(5, new Timestamp(fcdToUpdate.getCreateTime().getTimeInMillis()));
            updateStorageObjectStmt.setLong(6, fcdToUpdate.getVclockUpdate());
            updateStorageObjectStmt.setString(7, fcdToUpdate.getBackingObjectId());
            //now for the insert clauses
            updateStorageObjectStmt.setString(8, fcdToUpdate.getID().toString());
            updateStorageObjectStmt.setString(9, fcdToUpdate.getName());
            updateStorageObjectStmt.setLong(10, fcdToUpdate.getCapacity());
            updateStorageObjectStmt.setString(11, datastoreID.getDatastoreURL());
            updateStorageObjectStmt.setTimestamp(12, new Timestamp(fcdToUpdate.getCreateTime().getTimeInMillis()));
            updateStorageObjectStmt.setLong(13, fcdToUpdate.getVclockUpdate());
            updateStorageObjectStmt.setString(14, fcdToUpdate.getBackingObjectId());
            updateStorageObjectStmt.execute();
            
            //Update about metadata information
            deleteMetadataStmt = getRemoveStorageObjectMDStmt(dbConn);
            // All metadata rows for the ID are removed first, so keys no longer present on the
            // object disappear. Null metadata therefore leaves the object with no metadata rows at
            // all.
            deleteMetadataStmt.setString(1, fcdToUpdate.getID().toString());
            deleteMetadataStmt.execute();

            updateStorageObjectMDStmt = getUpdateStorageObjectMDStmt(dbConn);
            if (fcdToUpdate.getMetadata() != null) {
               for (KeyValue curMDKeyValue : fcdToUpdate.getMetadata()) {
                  // Positions 1-2 match on (ID, KEY), 3 sets VALUE, and 4-6 feed the insert. If a
                  // key repeats in the array, the later value overwrites the earlier one through
                  // the matched branch.
                  updateStorageObjectMDStmt.setString(1, fcdToUpdate.getID().toString());
                  updateStorageObjectMDStmt.setString(2, curMDKeyValue.getKey());
                  updateStorageObjectMDStmt.setString(3, curMDKeyValue.getValue());
                  //now for the insert clauses
                  updateStorageObjectMDStmt.setString(4, fcdToUpdate.getID().toString());
                  updateStorageObjectMDStmt.setString(5, curMDKeyValue.getKey());
                  updateStorageObjectMDStmt.setString(6, curMDKeyValue.getValue());
                  updateStorageObjectMDStmt.execute();
               }
            }

            // The same delete-then-merge replacement applies to snapshots, so null snapshotInfos
            // clears every snapshot row for the ID.
            deleteFCDSnapshotInfoStmt = getRemoveFCDSnapshotInfoStmt(dbConn);
            deleteFCDSnapshotInfoStmt.setString(1, fcdToUpdate.getID().toString());
            deleteFCDSnapshotInfoStmt.execute();
            
            //Update about snapshot information
            updateFCDSnapshotInfoStmt = getUpdateFCDSnapshotInfoStmt(dbConn);
            VStorageObjectSnapshotResult[] snapshotInfos = fcdToUpdate.getSnapshotInfos();
            if (snapshotInfos != null) {
               for (VStorageObjectSnapshotResult snapshotInfo : snapshotInfos) {
                  // The snapshot MERGE has no WHEN MATCHED branch, so a backing id repeated in the
                  // array is skipped instead of breaking the (ID, SNAPSHOT_BACKING_OBJECT_ID)
                  // primary key.
                  updateFCDSnapshotInfoStmt.setString(1, fcdToUpdate.getID().toString());
                  updateFCDSnapshotInfoStmt.setString(2, snapshotInfo.getBackingObjectId().getId());
                  //now for the insert clauses
                  updateFCDSnapshotInfoStmt.setString(3, fcdToUpdate.getID().toString());
                  updateFCDSnapshotInfoStmt.setString(4, snapshotInfo.getBackingObjectId().getId());
                  updateFCDSnapshotInfoStmt.execute();
               }
            }
            dbConn.commit();
         } catch (SQLException sqlException) {
            // Discards every statement already executed in this call, then reports the failure as
            // an IOException.
            dbConn.rollback();
            throw new IOException("SQLException while updating vStorageObject", sqlException);
         } finally {
            // Close the previously opened statements
            if (updateStorageObjectStmt != null) {
               updateStorageObjectStmt.close();
            }

            if (deleteMetadataStmt != null) {
               deleteMetadataStmt.close();
            }
            
            if (updateStorageObjectMDStmt != null) {
               updateStorageObjectMDStmt.close();
            }

            if (deleteFCDSnapshotInfoStmt != null) {
               deleteFCDSnapshotInfoStmt.close();
            }

            if (updateFCDSnapshotInfoStmt != null) {
               updateFCDSnapshotInfoStmt.close();
            }

            // release the DB connection
            dbConn.close();
         }
      } catch (SQLException e) {
         // Receives SQLExceptions from getDbConn, rollback or the closes. The inner catch has
         // already converted query failures to IOException, and those pass straight through.
         throw new IOException("SQLException while updating FCD" + fcdToUpdate.getID(), e);
      }
   }

   /**
    * Holds the datastore's read lock for the whole write so the ref list stays stable while it is
    * iterated. The outer finally releases the lock even when the connection or a statement fails.
    */
   @Override
   public synchronized void addDatastore(FCDDatastore datastore) throws IOException {
      if (datastore == null) {
         throw new IllegalArgumentException("datastore cannot be null");
      }

      datastore.lockForReading();
      try {
         // The connection is not a try resource; the inner finally closes it after commit or
         // rollback.
         Connection dbConn = getDbConn();
         try (PreparedStatement updateDatastoresStmt = getUpdateDatastoresStmt(dbConn)) {
            String datastoreURL = datastore.getID().getDatastoreURL();
            for (FCDDatastoreRef fcdDatastoreRef : datastore.getFCDDatastoreRefs()) {
               // Every ref row is keyed by its own int datastore id, and all of them get this
               // datastore's URL. Positions 1-2 are the match and update, and 3-4 repeat them for
               // the insert.
               updateDatastoresStmt.setInt(1, fcdDatastoreRef.getDatastoreId());
               updateDatastoresStmt.setString(2, datastoreURL);
               //now for the insert clauses
               updateDatastoresStmt.setInt(3, fcdDatastoreRef.getDatastoreId());
               updateDatastoresStmt.setString(4, datastoreURL);
               updateDatastoresStmt.execute();
            }
            dbConn.commit();
         } catch (SQLException sqlException) {
            // Refs merged before the failure are not kept.
            dbConn.rollback();
            // Rethrown after rollback so the outer catch wraps it with the datastore ID.
            throw sqlException;
         } finally {
            dbConn.close();
         }
      } catch (SQLException e) {
         throw new IOException("SQLException while updating datastore" + datastore.getID(), e);
      } finally {
         datastore.unlockForReading();
      }
   }

   @Override
   protected String getStorageObjectTableCreateSQL() {
      // ID is the primary key, which the ON (ID=?) match in getUpdateStorageObjectStmt relies on
      // to make the MERGE an upsert.
      return "CREATE TABLE VPX_STORAGE_OBJECT_INFO" +
          " (" +
          "ID" + " NVARCHAR2(50), " +
          "NAME" + " NVARCHAR2(255), " +
          "CAPACITY" + " NUMBER(38), " +
          "DATASTORE_URL" + " NVARCHAR2(255), " +
          "CREATE_TIME" + " DATE, " +
          "V_CLOCK" + " NUMBER(38)," +
          "BACKING_OBJECT_ID" + " NVARCHAR2(60), " +
          "constraint pk_vpx_storage_object_info" +
          " primary key" +
          "(" + 
          "ID" +
          ")" + 
          ")";
   }

   @Override
   protected PreparedStatement getUpdateDatastoresStmt(Connection dbConn) throws SQLException {
      // DUAL is Oracle's one-row table. It gives the MERGE a single source row, so the statement
      // updates the row with that ID or inserts it.
      return dbConn.prepareStatement(
          "MERGE INTO VPX_FCD_DATASTORE_INFO USING DUAL ON (" + "ID" + "=?) WHEN MATCHED THEN UPDATE SET " +
              "STORAGE_URL" + "=? " +
              "WHEN NOT MATCHED THEN INSERT (" + "ID" + ", " +
              "STORAGE_URL" + ") values(?, ?)");
   }

   @Override
   protected PreparedStatement getUpdateStorageObjectStmt(Connection dbConn) throws SQLException {
      // Builds the 14-placeholder upsert: 1 for the ON clause, 6 for UPDATE SET and 7 for the
      // INSERT values.
      StringBuilder updateStmt = new StringBuilder();
      updateStmt.append("MERGE INTO ");
      updateStmt.append("VPX_STORAGE_OBJECT_INFO");
      updateStmt.append(" USING DUAL ON (");
      updateStmt.append("ID");
      updateStmt.append("=?)");

      updateStmt.append(" WHEN MATCHED THEN UPDATE SET ");
      updateStmt.append("NAME");
      updateStmt.append("=?, ");
      updateStmt.append("CAPACITY");
      updateStmt.append("=?, ");
      updateStmt.append("DATASTORE_URL");
      updateStmt.append("=?, ");
      updateStmt.append("CREATE_TIME");
      updateStmt.append("=?, ");
      updateStmt.append("V_CLOCK");
      updateStmt.append("=?, ");
      updateStmt.append("BACKING_OBJECT_ID");
      updateStmt.append("=?");

      updateStmt.append(" WHEN NOT MATCHED THEN INSERT (");
      updateStmt.append("ID")
          .append(", ")
          .append("NAME")
          .append(", ")
          .append("CAPACITY")
          .append(", ")
          .append("DATASTORE_URL")
          .append(", ")
          .append("CREATE_TIME")
          .append(", ")
          .append("V_CLOCK")
          .append(", ")
          .append("BACKING_OBJECT_ID");
      updateStmt.append(") ");
      updateStmt.append("values(?, ?, ?, ?, ?, ?, ?) ");

      return dbConn.prepareStatement(updateStmt.toString());
   }

   @Override
   protected PreparedStatement getUpdateStorageObjectMDStmt(Connection dbConn) throws SQLException {
      // KEY and VALUE are quoted identifiers, so they must be written quoted and in upper case
      // wherever they are referenced, as in populateQueryHeader and the metadata clause methods.
      return dbConn.prepareStatement(
          "MERGE INTO " + "VPX_STORAGE_OBJECT_MD" + " USING DUAL ON (" +
              "ID" + "=? AND \"KEY\"=?) " +
              "WHEN MATCHED THEN UPDATE SET \"VALUE\"=? " +
              "WHEN NOT MATCHED THEN INSERT (" +
              "ID" + ",\"KEY\",\"VALUE\") values(?, ?, ?) ");
   }

   @Override
   protected PreparedStatement getUpdateFCDSnapshotInfoStmt(Connection dbConn) throws SQLException {
      // Only inserts the pair when it is missing; an existing pair needs no update because both
      // columns form the key.
      return dbConn.prepareStatement(
          "MERGE INTO " + "VPX_FCD_SNAPSHOT_INFO" + " USING DUAL ON (" +
              "ID" + "=? AND " + "SNAPSHOT_BACKING_OBJECT_ID" + "=?) " +
              "WHEN NOT MATCHED THEN INSERT (" +
              "ID" + "," + "SNAPSHOT_BACKING_OBJECT_ID" + ") values(?, ?) ");
   }

   @Override
   protected PreparedStatement getRemoveStorageObjectStmt(Connection dbConn) throws SQLException {
      // DATASTORE_URL is compared with LIKE, so any % or _ in the bound value acts as a wildcard.
      return dbConn.prepareStatement(
         "delete from " + "VPX_STORAGE_OBJECT_INFO" + " where DATASTORE_URL like ? and " + "ID" + " = ?");
   }

   @Override
   protected PreparedStatement getRemoveStorageObjectMDStmt(Connection dbConn) throws SQLException {
      return dbConn.prepareStatement(
         "delete from " + "VPX_STORAGE_OBJECT_MD" + " where " + "ID" + "=?");
   }

   @Override
   protected PreparedStatement getRemoveFCDSnapshotInfoStmt(Connection dbConn) throws SQLException {
      return dbConn.prepareStatement(
          "delete from " + "VPX_FCD_SNAPSHOT_INFO" + " where " + "ID" + "=?");
   }

   @Override
   protected String getMaxVClockFieldName() {
      return "MAX";
   }

   @Override
   protected StringBuilder populateQueryHeader() {
      // ID is qualified with the object table because the joined tables also have an ID column;
      // KEY and VALUE stay quoted to match the DDL.
      StringBuilder queryHeader = new StringBuilder("select ");
      queryHeader.append("VPX_STORAGE_OBJECT_INFO")
          .append(".").append("ID");
      queryHeader.append(",");
      queryHeader.append("NAME")
          .append(",").append("CAPACITY")
          .append(",").append("CREATE_TIME")
          .append(",").append("DATASTORE_URL")
          .append(",").append("\"KEY\"")
          .append(",").append("\"VALUE\"")
          .append(",").append("BACKING_OBJECT_ID")
          .append(",").append("SNAPSHOT_BACKING_OBJECT_ID");
      return queryHeader;
   }

   @Override
   protected StringBuilder populateClauseQueryHeader(StringBuilder query, int maxResults) {
      // Opens a subquery so that ROWNUM is applied in the outer query after the ordering. In
      // Oracle, ROWNUM in the same query as ORDER BY is assigned before the sort.
      return query.append("select * from ( select distinct ");
   }

   @Override
   protected StringBuilder populateClauseQueryFooter(StringBuilder query, int maxResults) {
      // Closes the subquery opened by populateClauseQueryHeader; the two must be used as a pair.
      query.append(" order by " + "VPX_STORAGE_OBJECT_INFO" + "." + "ID" + " )");
      // The limit is one more than maxResults, so maxResults 100 yields WHERE ROWNUM <= 101.
      query.append(" where ROWNUM <= " + (maxResults + 1));
      return query;
   }

   @Override
   protected String getMetaDataKeyClause() {
      return "VPX_STORAGE_OBJECT_MD" + ".\"KEY\"";
   }

   @Override
   protected String getMetaDataValueClause() {
      return "VPX_STORAGE_OBJECT_MD" + ".\"VALUE\"";
   }

   @Override
   protected String getCheckForStorageObjectTableSQL() {return "select * from " + "VPX_STORAGE_OBJECT_INFO" + " where rownum <= 1";
   }

   @Override
   protected String getStorageObjectNameIndexCreateSQL() {
      return "create index NAME_INDEX on " + "VPX_STORAGE_OBJECT_INFO" + " (" + "NAME" +")";
   }

   @Override
   protected String getStorageObjectDatastoreIdIndexCreateSQL() {
      return  "create index DATASTORE_URL_INDEX on " + "VPX_STORAGE_OBJECT_INFO" + " (" + "DATASTORE_URL" + ")";
   }

   @Override
   protected String getFcdDataStoreTableCreateSQL() {
      // The primary key on ID gives one row per datastore id, which getUpdateDatastoresStmt's
      // MERGE matches on.
      return "CREATE TABLE VPX_FCD_DATASTORE_INFO" +
      " (" +
      "ID" + " NVARCHAR2(50), " +
      "STORAGE_URL" + " NVARCHAR2(255), " +
      "constraint pk_vpx_fcd_datastore_info" +
      " primary key" +
      "(" + 
      "ID" +
      ")" + 
      ")";
   }

   @Override
   protected String getStorageObjectMdTableCreateSQL() {
      // VALUE is a CLOB so long values fit. The (ID, KEY) primary key allows one value per key per
      // object, the same pair the metadata MERGE matches on.
      return "CREATE TABLE VPX_STORAGE_OBJECT_MD" +
         " (" +
         "ID" + " NVARCHAR2(50)," +
         "\"KEY\" NVARCHAR2(256)," +
         "\"VALUE\" CLOB, " +
         "constraint pk_vpx_md" +
         " primary key" +
         "(" + 
         "ID" + "," + "\"KEY\"" + 
         ")" + 
         ")";
   }

   @Override
   protected String getFcdSnapshotTableCreateSQL() {
      // The composite key allows many snapshots per object but each backing id only once per
      // object.
      return "CREATE TABLE VPX_FCD_SNAPSHOT_INFO" +
         " (" +
         "ID" + " NVARCHAR2(50), " +
         "SNAPSHOT_BACKING_OBJECT_ID" + " NVARCHAR2(60), " +
         "constraint pk_vpx_fcd_snapshot" +
         " primary key" +
         "(" + 
         "ID" + "," + "SNAPSHOT_BACKING_OBJECT_ID" +
         ")" + 
         ")";
   }

   @Override
   public void close() throws SQLException {
      getDbConn().close();
   }
}
