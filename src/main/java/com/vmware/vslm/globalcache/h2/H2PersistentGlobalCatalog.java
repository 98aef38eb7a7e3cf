/*
 * Gives the SQL catalog base class an H2 backend: it supplies the connection pool, the CREATE
 * TABLE text for storage objects, and the prepared MERGE and DELETE statements the base class
 * runs. The name constructor defers all database setup to init, which builds a pooled in-memory H2
 * DataSource. The DataSource constructor hands a ready source to the base class, so init then only
 * checks the tables. init must run before any statement getter is used.
 */
package com.vmware.vslm.globalcache.h2;

import com.vmware.vslm.globalcache.SQLPersistentGlobalCatalogBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSourceFactory;

public class H2PersistentGlobalCatalog extends SQLPersistentGlobalCatalogBase {
   private final String dbName;
   private final boolean persistDB;

   public H2PersistentGlobalCatalog(String dbName) {
      this.dbName = dbName;
      this.persistDB = true;
   }

   /**
    * With a DataSource already set, init skips loading the driver and building the pool, and
    * dbName serves only as a label.
    */
   public H2PersistentGlobalCatalog(DataSource dataSource) {
      setDataSource(dataSource);
      this.persistDB = true;
      this.dbName = "datasource";
   }
   
   @Override
   public void init() throws IOException {
      DataSource h2ConnectionPool;
      if (getDataSource() == null) {
         try {
            Class.forName("org.h2.Driver");
         } catch (ClassNotFoundException e) {
            throw new IOException("Could not load H2 driver class org.h2.Driver");
         }
         // Both constructors set persistDB to true, so the suffix is always added: dbName "cache"
         // yields "jdbc:h2:mem:cache;DB_CLOSE_DELAY=-1".
         String dbURL = "jdbc:h2:mem:" + dbName;
         if (persistDB) {
            // Keep the in-memory DB open after the last connection closes
            dbURL += ";DB_CLOSE_DELAY=-1";
         }
         Properties dbProperties = new Properties();

         dbProperties.setProperty("username", "test");
         dbProperties.setProperty("password", "test");
         dbProperties.setProperty("url", dbURL);
         // Lets the commons-dbcp pool cache the statements prepared by the getters below across
         // calls.
         dbProperties.setProperty("poolPreparedStatements", "true");
         dbProperties.setProperty("driverClassName", "org.h2.Driver");
           
         try {
            h2ConnectionPool = BasicDataSourceFactory.createDataSource(dbProperties);
         } catch (Exception e) {
            throw new IOException("Could not create connection pool", e);
         }
         setDataSource(h2ConnectionPool);
      }
      // Runs for both injected and self-built sources, after setDataSource, so the base class has
      // a source to check tables with.
      checkAndInitTables();
   }

   @Override
   protected String getStorageObjectTableCreateSQL() {
      // ID is the primary key, which H2's MERGE without a KEY clause matches on to choose between
      // update and insert.
      return "CREATE TABLE VPX_STORAGE_OBJECT_INFO (" +
      "ID varchar(50), " +
      "NAME varchar(255), " +
      "CAPACITY bigint, " +
      "DATASTORE_URL varchar(255), " +
      "CREATE_TIME timestamp, " +
      "V_CLOCK long, " +
      "BACKING_OBJECT_ID varchar(60), " +
      "constraint pk_vpx_storage_object_info primary key(ID))";
   }

   @Override
   protected PreparedStatement getUpdateDatastoresStmt(Connection dbConn)
         throws SQLException
   {
      // MERGE replaces the row with the same ID instead of failing on a duplicate key, so repeated
      // datastore updates are idempotent.
      return dbConn.prepareStatement("merge into VPX_FCD_DATASTORE_INFO (ID, STORAGE_URL) values(?, ?)");
   }

   @Override
   protected PreparedStatement getUpdateStorageObjectStmt(Connection dbConn)
         throws SQLException
   {
      return dbConn.prepareStatement("merge into VPX_STORAGE_OBJECT_INFO " +
         "(ID, NAME, CAPACITY, DATASTORE_URL, CREATE_TIME, V_CLOCK, BACKING_OBJECT_ID) " +
         "values(?, ?, ?, ?, ?, ?, ?)");
   }

   @Override
   protected PreparedStatement getUpdateStorageObjectMDStmt(Connection dbConn)
         throws SQLException {
      return dbConn.prepareStatement("merge into VPX_STORAGE_OBJECT_MD " +
            "(ID, KEY, VALUE) values(?, ?, ?)");
   }

   @Override
   protected PreparedStatement getUpdateFCDSnapshotInfoStmt(Connection dbConn)
         throws SQLException {
      return dbConn.prepareStatement("merge into VPX_FCD_SNAPSHOT_INFO " +
            "(ID, SNAPSHOT_BACKING_OBJECT_ID) values(?, ?)");
   }

   @Override
   protected PreparedStatement getRemoveStorageObjectStmt(Connection dbConn)
         throws SQLException
   {
      // A row is removed only when both the datastore URL and the ID match.
      return dbConn.prepareStatement("delete from VPX_STORAGE_OBJECT_INFO where DATASTORE_URL=? and ID=?");
   }

   @Override
   protected String getMaxVClockFieldName() {
      return "MAX";
   }

   @Override
   public void close() throws SQLException {
      // Closes just the connection from getDbConn; the DataSource set in init is not closed here.
      getDbConn().close();
   }

   @Override
   protected PreparedStatement getRemoveStorageObjectMDStmt(Connection dbConn)
         throws SQLException
   {
      return dbConn.prepareStatement("delete from VPX_STORAGE_OBJECT_MD where ID=?");
   }
   
   @Override
   protected PreparedStatement getRemoveFCDSnapshotInfoStmt(Connection dbConn)
         throws SQLException
   {
      return dbConn.prepareStatement("delete from VPX_FCD_SNAPSHOT_INFO where ID=?");
   }
}
