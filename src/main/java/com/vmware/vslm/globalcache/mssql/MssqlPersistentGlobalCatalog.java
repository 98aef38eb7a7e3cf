/*
 * Supplies the SQL Server (T-SQL) side of a SQL-backed catalog of storage objects: DDL for four
 * tables and two indexes, the text of the upsert and delete statements, and fragments the base
 * class joins into search queries. Writes happen here in two synchronized methods:
 * updateVStorageObject rewrites one object's row, metadata rows and snapshot rows under a single
 * commit, and addDatastore upserts one row per datastore reference. Each upsert is an IF EXISTS
 * ... UPDATE ... ELSE INSERT statement, so its key is bound more than once, and the binding order
 * in the callers must match the placeholder order in the statement builders. A data source must be
 * set, through the constructor or the setter, before init is called.
 */
package com.vmware.vslm.globalcache.mssql;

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

public class MssqlPersistentGlobalCatalog extends SQLPersistentGlobalCatalogBase {
   /**
    * Leaves the data source unset, so init throws until one is supplied through setDataSource.
    */
   public MssqlPersistentGlobalCatalog() {
   }

   public MssqlPersistentGlobalCatalog(DataSource ds) {
      this.setDataSource(ds);
   }

   @Override
   public void init() throws IOException {
      // Without a data source, init fails with a message-less IllegalStateException instead of
      // touching any table.
      if (this.getDataSource() == null) {
         throw new IllegalStateException();
      } else {
         this.checkAndInitTables();
      }
   }

   @Override
   public synchronized void updateVStorageObject(FCDDatastoreID dsId, FCD fcdToUpdate) throws IOException {
      if (fcdToUpdate == null) {
         throw new IllegalArgumentException("fcdToUpdate cannot be null");
      } else {
         try {
            Connection dbConn = this.getDbConn();
            // Holds the failure from the body so that an exception while closing the connection is
            // attached as suppressed instead of hiding it.
            Throwable primaryException = null;

            try {
               PreparedStatement updateStorageObjectStmt = null;
               PreparedStatement updateStorageObjectMDStmt = null;
               PreparedStatement deleteMetadataStmt = null;
               PreparedStatement updateFCDSnapshotInfoStmt = null;
               PreparedStatement deleteFCDSnapshotInfoStmt = null;

               try {
                  // Parameters 1-7 feed the UPDATE branch, 8 the existence check, 9-15 the INSERT branch
                  updateStorageObjectStmt = this.getUpdateStorageObjectStmt(dbConn);
                  // In the statement text, placeholder 1 is the ID in the IF EXISTS probe, 2 to 7
                  // fill the SET list in order, 8 is the UPDATE's WHERE ID, and 9 to 15 are the
                  // INSERT values.
                  updateStorageObjectStmt.setString(1, fcdToUpdate.getID().toString());
                  updateStorageObjectStmt.setString(2, fcdToUpdate.getName());
                  updateStorageObjectStmt.setLong(3, fcdToUpdate.getCapacity());
                  updateStorageObjectStmt.setString(4, dsId.toString());
                  // The Calendar is reduced to epoch milliseconds for the datetime column; a null
                  // create time throws NullPointerException here.
                  updateStorageObjectStmt.setTimestamp(5, new Timestamp(fcdToUpdate.getCreateTime().getTimeInMillis()));
                  updateStorageObjectStmt.setLong(6, fcdToUpdate.getVclockUpdate());
                  updateStorageObjectStmt.setString(7, fcdToUpdate.getBackingObjectId());
                  updateStorageObjectStmt.setString(8, fcdToUpdate.getID().toString());
                  updateStorageObjectStmt.setString(9, fcdToUpdate.getID().toString());
                  updateStorageObjectStmt.setString(10, fcdToUpdate.getName());
                  updateStorageObjectStmt.setLong(11, fcdToUpdate.getCapacity());
                  updateStorageObjectStmt.setString(12, dsId.toString());
                  updateStorageObjectStmt.setTimestamp(13, new Timestamp(fcdToUpdate.getCreateTime().getTimeInMillis()));
                  updateStorageObjectStmt.setLong(14, fcdToUpdate.getVclockUpdate());
                  updateStorageObjectStmt.setString(15, fcdToUpdate.getBackingObjectId());
                  this.logger.debug(updateStorageObjectStmt);
                  updateStorageObjectStmt.execute();
                  // Deleting every metadata row first makes the stored set equal the object's
                  // current metadata, so keys it no longer carries disappear.
                  deleteMetadataStmt = this.getRemoveStorageObjectMDStmt(dbConn);
                  deleteMetadataStmt.setString(1, fcdToUpdate.getID().toString());
                  deleteMetadataStmt.execute();
                  updateStorageObjectMDStmt = this.getUpdateStorageObjectMDStmt(dbConn);
                  // With null metadata the loop is skipped, and the object is left with no
                  // metadata rows because the delete has already run.
                  if (fcdToUpdate.getMetadata() != null) {
                     for (KeyValue curMDKeyValue : fcdToUpdate.getMetadata()) {
                        // Placeholders 1 and 2 are the probe, 3 is the new VALUE, 4 and 5 the
                        // WHERE, 6 to 8 the INSERT. After the delete each key normally takes the
                        // INSERT branch; if the array holds a=1 then a=2, the second pass finds
                        // the row and updates it, so a=2 is stored.
                        updateStorageObjectMDStmt.setString(1, fcdToUpdate.getID().toString());
                        updateStorageObjectMDStmt.setString(2, curMDKeyValue.getKey());
                        updateStorageObjectMDStmt.setString(3, curMDKeyValue.getValue());
                        updateStorageObjectMDStmt.setString(4, fcdToUpdate.getID().toString());
                        updateStorageObjectMDStmt.setString(5, curMDKeyValue.getKey());
                        updateStorageObjectMDStmt.setString(6, fcdToUpdate.getID().toString());
                        updateStorageObjectMDStmt.setString(7, curMDKeyValue.getKey());
                        updateStorageObjectMDStmt.setString(8, curMDKeyValue.getValue());
                        this.logger.error(updateStorageObjectMDStmt);
                        updateStorageObjectMDStmt.execute();
                     }
                  }

                  // Snapshot ids get the same replace-all treatment as metadata, keyed by the
                  // object's ID.
                  deleteFCDSnapshotInfoStmt = this.getRemoveFCDSnapshotInfoStmt(dbConn);
                  deleteFCDSnapshotInfoStmt.setString(1, fcdToUpdate.getID().toString());
                  deleteFCDSnapshotInfoStmt.execute();
                  updateFCDSnapshotInfoStmt = this.getUpdateFCDSnapshotInfoStmt(dbConn);
                  VStorageObjectSnapshotResult[] snapshotInfos = fcdToUpdate.getSnapshotInfos();
                  if (snapshotInfos != null) {
                     for (VStorageObjectSnapshotResult snapshotInfo : snapshotInfos) {
                        // Placeholders 1 and 2 are the NOT EXISTS probe, 3 and 4 the INSERT, so a
                        // backing id repeated in the array is stored once and the (ID,
                        // SNAPSHOT_BACKING_OBJECT_ID) key is not violated.
                        updateFCDSnapshotInfoStmt.setString(1, fcdToUpdate.getID().toString());
                        updateFCDSnapshotInfoStmt.setString(2, snapshotInfo.getBackingObjectId().getId());
                        updateFCDSnapshotInfoStmt.setString(3, fcdToUpdate.getID().toString());
                        updateFCDSnapshotInfoStmt.setString(4, snapshotInfo.getBackingObjectId().getId());
                        updateFCDSnapshotInfoStmt.execute();
                     }
                  }

                  // One commit makes the main row, metadata and snapshots visible together.
                  dbConn.commit();
               } catch (SQLException sqlException) {
                  // Undoes partial work, such as a main row already upserted when a later metadata
                  // insert fails, before the error is rethrown as an IOException.
                  dbConn.rollback();
                  throw new IOException("SQLException while updating vStorageObject", sqlException);
               } finally {
                  // Only statements that were prepared are closed; those still null because an
                  // earlier step threw are skipped.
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

                  dbConn.close();
               }
            } catch (Throwable t) {
               primaryException = t;
               throw t;
            } finally {
               if (dbConn != null) {
                  if (primaryException != null) {
                     try {
                        dbConn.close();
                     } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                     }
                  } else {
                     dbConn.close();
                  }
               }

            }

         } catch (SQLException e) {
            // Turns SQLExceptions from getDbConn, rollback or closing into an IOException that
            // carries the object's ID.
            throw new IOException("SQLException while updating FCD" + fcdToUpdate.getID(), e);
         }
      }
   }

   @Override
   public synchronized void addDatastore(FCDDatastore datastore) throws IOException {
      if (datastore == null) {
         throw new IllegalArgumentException("datastore cannot be null");
      } else {
         datastore.lockForReading();

         try {
            Connection dbConn = this.getDbConn();

            try (PreparedStatement updateDatastoresStmt = this.getUpdateDatastoresStmt(dbConn)) {
               // The URL is read once and shared by every reference: a datastore whose references
               // have ids 3 and 7 yields rows 3 and 7 with the same STORAGE_URL.
               String datastoreURL = datastore.getID().getDatastoreURL();

               for (FCDDatastoreRef fcdDatastoreRef : datastore.getFCDDatastoreRefs()) {
                  // Placeholder 1 is the probe, 2 the new STORAGE_URL, 3 the WHERE, 4 and 5 the
                  // INSERT values.
                  updateDatastoresStmt.setInt(1, fcdDatastoreRef.getDatastoreId());
                  updateDatastoresStmt.setString(2, datastoreURL);
                  updateDatastoresStmt.setInt(3, fcdDatastoreRef.getDatastoreId());
                  updateDatastoresStmt.setInt(4, fcdDatastoreRef.getDatastoreId());
                  updateDatastoresStmt.setString(5, datastoreURL);
                  updateDatastoresStmt.execute();
               }

               // With no references the loop writes nothing and the commit has no effect.
               dbConn.commit();
            } finally {
               dbConn.close();
            }
         } catch (SQLException e) {
            throw new IOException("SQLException while updating datastore" + datastore.getID(), e);
         } finally {
            datastore.unlockForReading();
         }

      }
   }

   @Override
   protected String getStorageObjectTableCreateSQL() {
      // ID is the clustered primary key, which is what the upsert's IF EXISTS probe and the
      // UPDATE's WHERE look up.
      return "CREATE TABLE VPX_STORAGE_OBJECT_INFO (ID nvarchar(50), NAME nvarchar(255), CAPACITY bigint, DATASTORE_URL nvarchar(255), CREATE_TIME datetime, V_CLOCK  bigint, BACKING_OBJECT_ID nvarchar(60), constraint pk_vpx_storage_object_info primary key clustered (ID))";
   }

   @Override
   protected PreparedStatement getUpdateDatastoresStmt(Connection dbConn) throws SQLException {
      return dbConn.prepareStatement("IF EXISTS(SELECT * FROM VPX_FCD_DATASTORE_INFO WHERE ID=?) UPDATE VPX_FCD_DATASTORE_INFO SET STORAGE_URL=? WHERE ID=? ELSE INSERT INTO VPX_FCD_DATASTORE_INFO (ID, STORAGE_URL) values(?, ?)");
   }

   @Override
   protected PreparedStatement getUpdateStorageObjectStmt(Connection dbConn) throws SQLException {
      // The column order here fixes the binding order in updateVStorageObject; reordering the SET
      // list or the INSERT column list means reordering those setters too.
      StringBuilder updateStmt = new StringBuilder();
      updateStmt.append(" IF EXISTS(SELECT * FROM VPX_STORAGE_OBJECT_INFO WHERE ID=?) ");
      updateStmt.append("UPDATE VPX_STORAGE_OBJECT_INFO SET ");
      updateStmt.append("NAME").append("=?, ");
      updateStmt.append("CAPACITY").append("=?, ");
      updateStmt.append("DATASTORE_URL").append("=?, ");
      updateStmt.append("CREATE_TIME").append("=?, ");
      updateStmt.append("V_CLOCK=?, ");
      updateStmt.append("BACKING_OBJECT_ID=?");
      updateStmt.append(" WHERE ID=?");
      updateStmt.append(" ELSE ");
      updateStmt.append("INSERT INTO VPX_STORAGE_OBJECT_INFO");
      updateStmt.append(" (");
      updateStmt.append("ID").append(", ").append("NAME").append(", ").append("CAPACITY").append(", ").append("DATASTORE_URL").append(", ").append("CREATE_TIME").append(", ").append("V_CLOCK").append(", ").append("BACKING_OBJECT_ID");
      updateStmt.append(") ");
      // Seven placeholders match the seven listed columns of the ELSE branch.
      updateStmt.append("values(?, ?, ?, ?, ?, ?, ?) ");
      return dbConn.prepareStatement(updateStmt.toString());
   }

   @Override
   protected PreparedStatement getUpdateStorageObjectMDStmt(Connection dbConn) throws SQLException {
      // KEY and VALUE are bracketed so T-SQL reads them as column names.
      return dbConn.prepareStatement("IF EXISTS(SELECT * FROM VPX_STORAGE_OBJECT_MD WHERE ID=? AND [KEY]=?) UPDATE VPX_STORAGE_OBJECT_MD SET [VALUE]=? WHERE ID=? AND [KEY]=? ELSE INSERT INTO VPX_STORAGE_OBJECT_MD (ID,[KEY],[VALUE]) values(?, ?, ?) ");
   }

   @Override
   protected PreparedStatement getUpdateFCDSnapshotInfoStmt(Connection dbConn) throws SQLException {
      // Insert-only, because the table holds nothing beyond the key pair, so an existing pair
      // needs no update.
      return dbConn.prepareStatement("IF NOT EXISTS (SELECT * FROM VPX_FCD_SNAPSHOT_INFO WHERE ID=? AND SNAPSHOT_BACKING_OBJECT_ID=?) INSERT INTO VPX_FCD_SNAPSHOT_INFO (ID,SNAPSHOT_BACKING_OBJECT_ID) values(?, ?) ");
   }

   @Override
   protected PreparedStatement getRemoveStorageObjectStmt(Connection dbConn) throws SQLException {
      // DATASTORE_URL is matched with LIKE, so wildcards in the bound pattern widen the match,
      // while ID must match exactly.
      return dbConn.prepareStatement("delete from VPX_STORAGE_OBJECT_INFO where " + "DATASTORE_URL" + " like ? and " + "ID" + " = ?");
   }

   @Override
   protected PreparedStatement getRemoveStorageObjectMDStmt(Connection dbConn) throws SQLException {
      // Removes all metadata rows of one object, the first half of the replace-all in
      // updateVStorageObject.
      return dbConn.prepareStatement("delete from VPX_STORAGE_OBJECT_MD where " + "ID" + "=?");
   }

   @Override
   protected PreparedStatement getRemoveFCDSnapshotInfoStmt(Connection dbConn) throws SQLException {
      // Removes all snapshot rows of one object before the current ones are re-inserted.
      return dbConn.prepareStatement("delete from VPX_FCD_SNAPSHOT_INFO where " + "ID" + "=?");
   }

   @Override
   protected String getMaxVClockFieldName() {
      return "MAX";
   }

   @Override
   protected StringBuilder populateQueryHeader() {
      // ID is qualified with the table name because the metadata and snapshot tables also have an
      // ID column; KEY, VALUE and SNAPSHOT_BACKING_OBJECT_ID resolve only if the query joins those
      // tables.
      StringBuilder queryHeader = new StringBuilder("select ");
      queryHeader.append("VPX_STORAGE_OBJECT_INFO").append(".").append("ID");
      queryHeader.append(",");
      queryHeader.append("NAME").append(",");
      queryHeader.append("CAPACITY").append(",");
      queryHeader.append("CREATE_TIME").append(",");
      queryHeader.append("DATASTORE_URL").append(",");
      queryHeader.append("[KEY]").append(",").append("[VALUE]").append(",");
      queryHeader.append("BACKING_OBJECT_ID").append(",");
      queryHeader.append("SNAPSHOT_BACKING_OBJECT_ID");
      return queryHeader;
   }

   @Override
   protected StringBuilder populateClauseQueryHeader(StringBuilder query, int maxResults) {
      // Requests one row more than maxResults: for maxResults 100 this yields "select distinct top
      // 101 ".
      return query.append("select distinct top " + (maxResults + 1) + " ");
   }

   @Override
   protected StringBuilder populateClauseQueryFooter(StringBuilder query, int maxResults) {
      // The row cap comes from TOP in the header, so maxResults is not needed here; ordering by ID
      // gives a repeatable row order.
      query.append(" order by VPX_STORAGE_OBJECT_INFO.ID");
      return query;
   }

   @Override
   protected String getMetaDataKeyClause() {
      // Table-qualified so conditions on the metadata key stay unambiguous when several tables are
      // joined.
      return "VPX_STORAGE_OBJECT_MD.[KEY]";
   }

   @Override
   protected String getMetaDataValueClause() {
      return "VPX_STORAGE_OBJECT_MD.[VALUE]";
   }

   @Override
   protected String getCheckForStorageObjectTableSQL() {
      // Fails when the table is absent and otherwise reads at most one row.
      return "select top 1 * from VPX_STORAGE_OBJECT_INFO";
   }

   @Override
   protected String getStorageObjectNameIndexCreateSQL() {
      return "create index NAME_INDEX on VPX_STORAGE_OBJECT_INFO (NAME)";
   }

   @Override
   protected String getStorageObjectDatastoreIdIndexCreateSQL() {
      // Indexes the column that the remove statement filters with LIKE and that records the
      // datastore of each object.
      return "create index DATASTORE_URL_INDEX on VPX_STORAGE_OBJECT_INFO (DATASTORE_URL)";
   }

   @Override
   protected String getFcdDataStoreTableCreateSQL() {
      // ID is the clustered key that the datastore upsert probes.
      return "CREATE TABLE VPX_FCD_DATASTORE_INFO (ID nvarchar(50), STORAGE_URL nvarchar(255), constraint pk_vpx_fcd_datastore_info primary key CLUSTERED (ID))";
   }

   @Override
   protected String getStorageObjectMdTableCreateSQL() {
      // VALUE is nvarchar(max), so metadata values are not cut to a fixed length, and the (ID,
      // KEY) key allows one value per key per object.
      return "CREATE TABLE VPX_STORAGE_OBJECT_MD (ID nvarchar(50),[KEY] nvarchar(256),[VALUE] nvarchar(max), constraint pk_vpx_md primary key clustered (ID,[KEY]))";
   }

   @Override
   protected String getFcdSnapshotTableCreateSQL() {
      // The composite key is what the NOT EXISTS probe in the snapshot insert checks before
      // writing.
      return "CREATE TABLE VPX_FCD_SNAPSHOT_INFO (ID nvarchar(50), SNAPSHOT_BACKING_OBJECT_ID nvarchar(60), constraint pk_vpx_fcd_snapshot primary key clustered (ID,SNAPSHOT_BACKING_OBJECT_ID))";
   }

   @Override
   public void close() throws SQLException {
      this.getDbConn().close();
   }
}
