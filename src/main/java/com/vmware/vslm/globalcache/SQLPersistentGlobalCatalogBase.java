/*
 * Keeps a persistent copy of a storage-object catalog in a SQL database, using four tables:
 * datastore refs, storage objects, per-object key/value metadata and per-object snapshot backing
 * IDs. The static factory picks a dialect subclass from the configured DB type. Subclasses supply
 * the upsert and some delete statements, table DDL and paging clauses; this base class builds the
 * shared SELECT and DELETE SQL and the JDBC flow. Most operations take a fresh non-autocommit
 * connection from getDbConn and commit it themselves. checkAndInitTables prepares the schema
 * before use, and object queries join the three object tables, with populateVStorageObjectResults
 * folding each object's group of rows back into one result.
 */
package com.vmware.vslm.globalcache;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.vmware.vim.binding.impl.vim.KeyValueImpl;
import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.impl.vslm.vso.VStorageObjectQueryResultImpl;
import com.vmware.vim.binding.impl.vslm.vso.VStorageObjectResultImpl;
import com.vmware.vim.binding.impl.vslm.vso.VStorageObjectSnapshotResultImpl;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQueryResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQuerySpec;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQuerySpec.QueryFieldEnum;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQuerySpec.QueryOperatorEnum;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectSnapshotResult;
import com.vmware.vim.common.vdb.VdbConfig;
import com.vmware.vim.common.vdb.VdbConnectionPoolFactory;
import com.vmware.vim.common.vdb.VdbException;
import com.vmware.vslm.globalcache.h2.H2PersistentGlobalCatalog;
import com.vmware.vslm.globalcache.mssql.MssqlPersistentGlobalCatalog;
import com.vmware.vslm.globalcache.oracle.OraclePersistentGlobalCatalog;
import com.vmware.vslm.globalcache.postgresql.PostgresqlPersistentGlobalCatalog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of an FCD global catalog that uses a SQL database to implement a persistent cache
 */

public abstract class SQLPersistentGlobalCatalogBase implements PersistentGlobalCatalog {
   /**
    * Logger category comes from getClass(), so messages are logged under the concrete dialect
    * subclass, not this base class.
    */
   protected final Log logger = LogFactory.getLog(getClass());
   
   /*
    * Fields for storage object table
    */
   public static final String STORAGE_OBJECT_TABLE_NAME = "VPX_STORAGE_OBJECT_INFO";
   /**
    * Column names of the storage object table. clauseForQuerySpec, populateQueryHeader and
    * populateVStorageObjectResults refer to columns by these names, so they must match the DDL
    * each subclass returns from getStorageObjectTableCreateSQL.
    */
   public static final String STORAGE_OBJECT_TABLE_ID_FIELD = "ID";
   public static final String STORAGE_OBJECT_TABLE_NAME_FIELD = "NAME";
   public static final String STORAGE_OBJECT_TABLE_CAPACITY_FIELD = "CAPACITY";
   public static final String STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD = "DATASTORE_URL";
   public static final String STORAGE_OBJECT_TABLE_CREATE_TIME_FIELD = "CREATE_TIME";
   /**
    * listDatastores takes the per-datastore maximum of this column as the datastore's last vclock;
    * updateVStorageObject writes it from FCD.getVclockUpdate().
    */
   public static final String STORAGE_OBJECT_TABLE_V_CLOCK_FIELD = "V_CLOCK";
   /**
    * May be NULL; populateVStorageObjectResults sets a backing object ID on a result only when
    * this column is non-NULL.
    */
   public static final String STORAGE_OBJECT_TABLE_BACKING_OBJECT_ID_FIELD = "BACKING_OBJECT_ID";
   
   /*
    * Fields for FCD datastore table
    */
   public static final String FCD_DATASTORE_TABLE_NAME = "VPX_FCD_DATASTORE_INFO";
   /**
    * Stored as VARCHAR(50) by the base DDL and parsed back to an int in listDatastores. It is the
    * primary key, so each ref ID appears once, while several IDs may share one STORAGE_URL.
    */
   public static final String FCD_DATASTORE_TABLE_ID_FIELD = "ID";
   public static final String FCD_DATASTORE_TABLE_STORAGE_URL_FIELD = "STORAGE_URL";
   
   
   /*
    * Fields for storage object key/value metadata
    */
   
   public static final String STORAGE_OBJECT_MD_TABLE_NAME = "VPX_STORAGE_OBJECT_MD";
   /**
    * Primary key of the metadata table is (ID, KEY), so an object holds at most one value per key.
    */
   public static final String STORAGE_OBJECT_MD_TABLE_ID_FIELD = "ID";
   /**
    * KEY and VALUE are selected unqualified in populateQueryHeader, which works only while no
    * other joined table has columns with these names.
    */
   public static final String STORAGE_OBJECT_MD_TABLE_KEY_FIELD = "KEY";
   public static final String STORAGE_OBJECT_MD_TABLE_VALUE_FIELD = "VALUE";
   
   /*
    * Fields for FCD Snapshots table
    */
   public static final String FCD_SNAPSHOT_TABLE_NAME = "VPX_FCD_SNAPSHOT_INFO";
   /**
    * Holds the ID of the owning storage object; the table's primary key is (ID,
    * SNAPSHOT_BACKING_OBJECT_ID).
    */
   public static final String FCD_SNAPSHOT_TABLE_ID_FIELD = "ID";
   /**
    * Named differently from the object table's BACKING_OBJECT_ID so both columns can be selected
    * unqualified from the same join.
    */
   public static final String FCD_SNAPSHOT_TABLE_BACKING_OBJECT_ID_FIELD = "SNAPSHOT_BACKING_OBJECT_ID";
   
   /**
    * Escape character for SQL
    * 
    */
   public static final char SQL_ESCAPE_CHAR = '=';
   
   /**
    * Wildcard for SQL
    * 
    */
   public static final char SQL_WILDCARD_CHAR = '%';
   
   
   /**
    * Single wildcard for SQL
    * 
    */
   public static final char SQL_SINGLE_WILDCARD_CHAR = '_';
   
   /**
    * Range start char for SQL
    */
   public static final char SQL_RANGE_START_CHAR = '[';
   
   /**
    * Range end char for SQL
    */
   public static final char SQL_RANGE_END_CHAR = ']';
   
   /**
    * Characters which need to be escaped for SQL
    */
   private static final char[] CHARS_TO_ESCAPE = {
         SQL_ESCAPE_CHAR,
         SQL_WILDCARD_CHAR,
         SQL_SINGLE_WILDCARD_CHAR,
         SQL_RANGE_START_CHAR,
         SQL_RANGE_END_CHAR
   };
   
   /**
    * Chunk size for queries containing multiple OIDs
    */
   private static final int QUERY_CHUNK_SIZE = 100;
   
   /**
    * Data source for creating DB connections
    */
   private DataSource dataSource;
   
   /**
    * Init persistent global catalog DB or fail trying
    * @param vdbConfig
    * @throws VdbException
    */
   public static SQLPersistentGlobalCatalogBase initPersistentGlobalCatalogBase(VdbConfig vdbConfig) throws VdbException {
	   // The pool is built from the config before the type is examined; each branch below then
	   // decides whether the new catalog receives it.
	   DataSource connectionPool = VdbConnectionPoolFactory.createDataSource(vdbConfig);
	   // The type match ignores case, so "H2" and "h2" both select the H2 catalog. getDbType()
	   // must return a non-null value, or this call throws NullPointerException.
	   if (vdbConfig.getDbType().equalsIgnoreCase("h2")) {
		   try {
			   // Looks up the H2 class by name and invokes its (DataSource) constructor
			   // reflectively. Any reflective failure is rethrown as InternalError, with the
			   // original exception as its cause.
			   return (SQLPersistentGlobalCatalogBase) Class.forName(
					   H2PersistentGlobalCatalog.class.getName()).getConstructor(DataSource.class).newInstance(connectionPool);
		   } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				 | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			   throw new InternalError("Could not create " + H2PersistentGlobalCatalog.class.getSimpleName() + " ", e);
		   }
	   } else if (vdbConfig.getDbType().equalsIgnoreCase("postgresql")) {
		   return new PostgresqlPersistentGlobalCatalog(connectionPool);
	   } else if (vdbConfig.getDbType().equalsIgnoreCase("mssql")) {
		   // The URL is lower-cased first, so a match on "IntegratedSecurity=true" is also found.
		   // Such an mssql configuration gets an H2 catalog built from a fixed name string, not
		   // from the pool.
		   if (vdbConfig.getDbUrl().toLowerCase().contains("integratedsecurity=true")) {
			   return new H2PersistentGlobalCatalog("globalcatalogh2");
		   } else {
			   return new MssqlPersistentGlobalCatalog(connectionPool);
		   }
	   } else if (vdbConfig.getDbType().equalsIgnoreCase("oracle")) {
		   return new OraclePersistentGlobalCatalog(connectionPool);
	   }
	   // Reached for every type not matched above, e.g. "mysql", and also after none of the four
	   // branches returned.
	   throw new IllegalArgumentException("Unrecognized DB type " + vdbConfig.getDbType());
   }
   
   /**
    * Returns the query field enum for a given string representation
    */
   protected VStorageObjectQuerySpec.QueryFieldEnum queryFieldEnumForString(String queryFieldString) {
      // Linear scan with an exact, case-sensitive name match. For example "capacity" matches, but
      // "Capacity" or a null field string matches nothing and ends in IllegalArgumentException.
      for (VStorageObjectQuerySpec.QueryFieldEnum checkEnum : VStorageObjectQuerySpec.QueryFieldEnum.values()) {
         if (checkEnum.name().equals(queryFieldString)) {
            return checkEnum;
         }
      }
      throw new IllegalArgumentException("Unrecognized query field " + queryFieldString);
   }
   
   /**
    * Returns the query operator enum for a given string representation
    */
   protected QueryOperatorEnum queryOperatorEnumForString(String queryOperatorString) 
   {
      // Same exact-name scan as queryFieldEnumForString, but over the operator enum; an unmatched
      // or null string throws IllegalArgumentException.
      for (QueryOperatorEnum checkEnum: QueryOperatorEnum.values()) {
         if (checkEnum.name().equals(queryOperatorString)) {
            return checkEnum;
         }
      }
      throw new IllegalArgumentException("Unrecognized query operator " + queryOperatorString);
   }
   
   /**
    * Return the SQL clause corresponding to a query spec
    * @param querySpec
    * @return
    */
   protected String clauseForQuerySpec(VStorageObjectQuerySpec querySpec) {
      // Note that any clause must include a single "?" which denotes the
      // prepared statement value
      String clause = "";
      // Set to true if this query can support some kind of 'contains' matching term.
      boolean containsOK = false;
      // The field chooses the qualified column on the left of the comparison. backingObjectId is
      // rejected here, so no query built by this method filters on that field.
      switch (queryFieldEnumForString(querySpec.getQueryField())) {
         case backingObjectId :
            throw new UnsupportedOperationException("Query field backingObjectId is not supported");
         case capacity:
            clause += STORAGE_OBJECT_TABLE_NAME + "." + STORAGE_OBJECT_TABLE_CAPACITY_FIELD;
            break;
         case createTime:
            clause += STORAGE_OBJECT_TABLE_NAME + "." + STORAGE_OBJECT_TABLE_CREATE_TIME_FIELD;
            break;
         case datastoreMoId:
            clause += STORAGE_OBJECT_TABLE_NAME + "." + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD;
            break;
         case id:
            clause += STORAGE_OBJECT_TABLE_NAME + "." + STORAGE_OBJECT_TABLE_ID_FIELD;
            break;
         case name:
            clause += STORAGE_OBJECT_TABLE_NAME + "." + STORAGE_OBJECT_TABLE_NAME_FIELD;
            // containsOK is set only for name, metadataKey and metadataValue, the text columns
            // where LIKE patterns make sense.
            containsOK = true;
            break;
         case metadataKey:
            // Metadata columns come from overridable methods, so a subclass can change how the key
            // and value columns are referenced.
            clause += getMetaDataKeyClause();
            containsOK = true;
            break;
         case metadataValue:
            clause += getMetaDataValueClause();
            containsOK = true;
            break;
         default:
            throw new IllegalArgumentException("Unknown query field type " + querySpec.getQueryField());
      }
      // Separates the column from the operator that the next switch appends.
      clause += " ";
      QueryOperatorEnum queryOperatorEnum = queryOperatorEnumForString(querySpec.getQueryOperator());
      switch (queryOperatorEnum) {
         case contains :
         case startsWith :
         case endsWith :
            // contains, startsWith and endsWith all become LIKE. The placement of the % wildcards
            // is decided later, at bind time, in setValueInStatementForSpec; on a non-text field
            // these operators throw.
            if (containsOK) {
               clause += "LIKE";
            } else {
               throw new IllegalArgumentException("Cannot use contains " + queryOperatorEnum + " with " + querySpec.getQueryField());
            }
            break;
         case equals :
            clause += "=";
            break;
         case greaterThan :
            clause += ">";
            break;
         case greaterThanOrEqual :
            clause += ">=";
            break;
         case lessThan :
            clause += "<";
            break;
         case lessThanOrEqual :
            clause += "<=";
            break;
         case notEquals :
            clause += "!=";
            break;
         default:
            break;
      }
      // Every clause ends with exactly one placeholder. listVStorageObjectsForSpecWithPrivilege
      // relies on this when it binds parameter i+1 to the i-th spec.
      clause += " ?";
      if (queryOperatorEnum == QueryOperatorEnum.contains 
            || queryOperatorEnum == QueryOperatorEnum.startsWith
            || queryOperatorEnum == QueryOperatorEnum.endsWith) {
         // The ESCAPE clause lets '=' in the bound pattern mark the next character as literal,
         // matching what escapeWildCards inserts. Example: name contains gives
         // "VPX_STORAGE_OBJECT_INFO.NAME LIKE ? ESCAPE '='".
         clause += " ESCAPE '" + SQL_ESCAPE_CHAR + "'";
      }
      return clause;
   }
   
   /**
    * Return a DB connection
    * @return
    * @throws SQLException
    */
   protected Connection getDbConn() throws SQLException {
      // Every call takes a new connection from the pool; the caller owns it and must close it.
      Connection returnConnection = dataSource.getConnection();
      // With autocommit off, a method's statements form one transaction that ends at its own
      // commit(). Each writing method below therefore calls commit explicitly.
      returnConnection.setAutoCommit(false);
      return returnConnection;
   }
   
   /**
    * Set the data source for creating DB connections
    * @param dataSource
    */
   protected void setDataSource(DataSource dataSource) {
	  // Subclasses set this during construction; until then dataSource is null and getDbConn
	  // throws NullPointerException.
	  this.dataSource = dataSource;
   }
   
   /**
    * Return the data source for creating DB connections
    * @return
    */
   protected DataSource getDataSource() {
      return dataSource;
   }
   
   /*
    * SQL statement preparation methods
    */
   protected PreparedStatement getMaxVClockForDatastoresStmt(Connection dbConn) throws SQLException {
      // Returns one row per datastore URL with its highest V_CLOCK, aliased under the
      // dialect-specific label from getMaxVClockFieldName so listDatastores can read it by that
      // name.
      return dbConn.prepareStatement("select " + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD + ", max(" + STORAGE_OBJECT_TABLE_V_CLOCK_FIELD + ") as " + getMaxVClockFieldName() + " from "
            + STORAGE_OBJECT_TABLE_NAME + " group by " + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD);
   }
   
   /**
    * Returns every ref row; listDatastores reads the ID and STORAGE_URL columns by name.
    */
   protected PreparedStatement getListDatastoresStmt(Connection dbConn) throws SQLException {
      return dbConn.prepareStatement("select * from " + FCD_DATASTORE_TABLE_NAME);
   }
   
   /**
    * Dialect-specific insert-or-update of one datastore ref; addDatastore binds parameter 1 as the
    * int ref ID and parameter 2 as the URL.
    */
   protected abstract PreparedStatement getUpdateDatastoresStmt(Connection dbConn) throws SQLException;
   
   /**
    * Deletes all refs that carry the bound storage URL; removeDatastore binds it.
    */
   protected PreparedStatement getRemoveDatastoreStmt(Connection dbConn)  throws SQLException {
      return dbConn.prepareStatement("delete from " + FCD_DATASTORE_TABLE_NAME 
            + " where " + FCD_DATASTORE_TABLE_STORAGE_URL_FIELD + "=?");
   }
   
   /**
    * Deletes a single ref by its ID; removeDatastoreRef binds the ID as text because the base DDL
    * declares the column VARCHAR.
    */
   protected PreparedStatement getRemoveDatastoreRefStmt(Connection dbConn)  throws SQLException {
	      return dbConn.prepareStatement("delete from " + FCD_DATASTORE_TABLE_NAME 
	            + " where " + FCD_DATASTORE_TABLE_ID_FIELD + "=?");
	   }
   
   /**
    * The subquery finds the IDs of objects on the bound datastore. It must run before
    * getRemoveEntriesForDatastoreStmt deletes those objects, or it finds no IDs and the metadata
    * rows remain.
    */
   protected PreparedStatement getRemoveMDEntriesForDatastoreStmt(Connection dbConn) throws SQLException {
	      return dbConn.prepareStatement("delete from " + STORAGE_OBJECT_MD_TABLE_NAME + " where " + STORAGE_OBJECT_MD_TABLE_ID_FIELD + " in ( select " +
	    		  STORAGE_OBJECT_TABLE_ID_FIELD + " from " + STORAGE_OBJECT_TABLE_NAME + " where " + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD +
	              " = ?)");
   }
   
   /**
    * Deletes the object rows themselves; callers run it after the metadata and snapshot deletes,
    * which locate their rows through these objects.
    */
   protected PreparedStatement getRemoveEntriesForDatastoreStmt(Connection dbConn)  throws SQLException {
      return dbConn.prepareStatement("delete from " + STORAGE_OBJECT_TABLE_NAME
            + " where " + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD + " = ?"); 
   }
   
   /**
    * Like the metadata delete, this subquery locates snapshots through the object table, so it too
    * must run before the objects are removed.
    */
   protected PreparedStatement getRemoveFCDSnapshotEntriesForDatastoreStmt(Connection dbConn) throws SQLException {
	      return dbConn.prepareStatement("delete from " + FCD_SNAPSHOT_TABLE_NAME + " where " + FCD_SNAPSHOT_TABLE_ID_FIELD + " in ( select " +
	    		  STORAGE_OBJECT_TABLE_ID_FIELD + " from " + STORAGE_OBJECT_TABLE_NAME + " where " + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD +
	              " = ?)");
	}
   
   /**
    * updateVStorageObject binds seven parameters in order: object ID, name, capacity, datastore
    * URL, create time, vclock and backing object ID.
    */
   protected abstract PreparedStatement getUpdateStorageObjectStmt(Connection dbConn) throws SQLException;
   
   /**
    * updateVStorageObject binds (object ID, key, value) once per metadata entry.
    */
   protected abstract PreparedStatement getUpdateStorageObjectMDStmt(Connection dbConn) throws SQLException;
   
   /**
    * updateVStorageObject binds (object ID, snapshot backing object ID) once per snapshot.
    */
   protected abstract PreparedStatement getUpdateFCDSnapshotInfoStmt(Connection dbConn) throws SQLException;
   
   /**
    * Selects the full object row whose ID equals the bound value.
    */
   protected PreparedStatement getRetrieveStorageObjectStmt(Connection dbConn) throws SQLException {
      return dbConn.prepareStatement("select * from " + STORAGE_OBJECT_TABLE_NAME + " where " + STORAGE_OBJECT_TABLE_ID_FIELD + "=?");
   }
   
   /**
    * removeVStorageObject binds the datastore ID's string form as parameter 1 and the object ID as
    * parameter 2.
    */
   protected abstract PreparedStatement getRemoveStorageObjectStmt(Connection dbConn) throws SQLException;
   
   /**
    * Both updateVStorageObject and removeVStorageObject bind only the object ID, removing all of
    * its metadata rows.
    */
   protected abstract PreparedStatement getRemoveStorageObjectMDStmt(Connection dbConn) throws SQLException;
   
   /**
    * Binds only the object ID and removes every snapshot row of that object.
    */
   protected abstract PreparedStatement getRemoveFCDSnapshotInfoStmt(Connection dbConn) throws SQLException;
   
   /**
    * Selects ID, datastore URL and vclock of every object. listVStorageObjectMappings passes the
    * executed result set to MappingIterator.
    */
   protected PreparedStatement getListMappingsStmt(Connection dbConn) throws SQLException {
      return dbConn.prepareStatement("select " + STORAGE_OBJECT_TABLE_ID_FIELD 
            + ", " + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD 
            + ", " + STORAGE_OBJECT_TABLE_V_CLOCK_FIELD
            + " from " + STORAGE_OBJECT_TABLE_NAME);
   }
   
   /**
    * Check the existence of the required tables, and if they're not present, create them
    * @throws IOException if anything goes wrong
    */
   protected void checkAndInitTables() throws IOException {
      // Table creation runs on a connection with autoCommit enabled
		try {
			// getDbConn turns autocommit off; switching it back on makes each CREATE statement
			// commit as it runs, with no final commit call needed.
			Connection dbConn = getDbConn(); 
			dbConn.setAutoCommit(true);
			try {
         // The consistency check is run only when both probed tables exist; failing either check
         // leads to a full drop and rebuild.
         boolean needsTableCreate = shouldCreateTables();
         // tablesAreConsistent also returns false on any SQL error, so an error during the check
         // triggers a rebuild too.
         if (!needsTableCreate && !tablesAreConsistent()) {
            logger.error("FCD Global Catalog tables are not sane, dropping tables and rebuilding");
            needsTableCreate = true;
         }
         if (needsTableCreate) {
            // Existing tables are either not present or insane - create or recreate them
            // Ignore failed table drops (e.g. because the table does not exist)
            try {
               // dropTables uses its own connection and only logs failed drops. An SQLException it
               // does throw, such as failing to connect, becomes the IOException below and no
               // table is created.
               dropTables();
               try (Statement tableCreateStmt = dbConn.createStatement()) {
			          // Creates the object table first, then its two indexes, which need the table
			          // to exist, then the datastore, metadata and snapshot tables. A failure
			          // stops the remaining creates; tables already created stay, since autocommit
			          // is on.
			          tableCreateStmt.execute(getStorageObjectTableCreateSQL());
                   tableCreateStmt.execute(getStorageObjectNameIndexCreateSQL());
                   tableCreateStmt.execute(getStorageObjectDatastoreIdIndexCreateSQL());
				   tableCreateStmt.execute(getFcdDataStoreTableCreateSQL());
				   tableCreateStmt.execute(getStorageObjectMdTableCreateSQL());
                   tableCreateStmt.execute(getFcdSnapshotTableCreateSQL());
               }
            } catch (SQLException e) {
               throw new IOException("Got SQLException creating tables", e); 
            }
         } 
			} finally {
			   // Closed in finally, so the connection goes back to the pool even when creation
			   // throws.
			   dbConn.close();
			}
		} catch (SQLException e) {
			// Covers failures of getDbConn, setAutoCommit and close; the IOException thrown by the
			// inner catch passes through unchanged.
			throw new IOException("Got SQLException creating prepared statments", e);
		} 

   }
   
   /**
    * Return true if and only if the DB tables should be created
    * @return
    */
   protected boolean shouldCreateTables() {
      logger.debug("Checking if FCD global catalog tables need to be created");
      // The probe queries run only for their side effect. If either table is missing, executeQuery
      // throws and the catch below reports that creation is needed.
      try (Connection dbConn = getDbConn()) {
         try (Statement checkForTablesStmt = dbConn.createStatement()) {
            try (ResultSet ignoreStorageObjectSet = checkForTablesStmt.executeQuery(getCheckForStorageObjectTableSQL())) {
                //no-op
            }
            // Reuses the object-table probe with the table name replaced, so a subclass override
            // of getCheckForStorageObjectTableSQL also applies here, e.g. "select * from
            // VPX_FCD_SNAPSHOT_INFO limit 1". The metadata and datastore tables are not probed.
            try (ResultSet ignoreFcdSnapshotSet = checkForTablesStmt.executeQuery(getCheckForStorageObjectTableSQL().replace(STORAGE_OBJECT_TABLE_NAME, FCD_SNAPSHOT_TABLE_NAME))) {
                //no-op
            }
         }
      } catch (SQLException e) {
         logger.error("FCD Global Catalog tables need to be created or rebuilt. Dropping any existing tables and rebuilding");
         // Any SQLException counts as needing creation, including a failure to get a connection at
         // all.
         return true;
      }
      logger.debug("FCD global catalog tables don't need to be created.");
      return false;
   }
   
   /**
    * Perform a simple sanity check on the tables. 
    * If we find something that looks like the tables weren't purged properly, return false
    * @return
    */
   protected boolean tablesAreConsistent() {
      logger.debug("Checking FCD global catalog table consistency");
      try (Connection dbConn = getDbConn()) {
         // Finds objects whose DATASTORE_URL has no matching STORAGE_URL in the datastore table.
         try (PreparedStatement objectsWithBadDatastoreIDStmt = dbConn.prepareStatement("select * from " + STORAGE_OBJECT_TABLE_NAME
               + " where " + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD + " not in (select " + FCD_DATASTORE_TABLE_STORAGE_URL_FIELD 
               + " from " + FCD_DATASTORE_TABLE_NAME
               + ")");
             ResultSet objectsWithBadDatastoreIDResults = objectsWithBadDatastoreIDStmt.executeQuery()) {
            // Finds snapshot rows whose owning ID has no row in the object table.
            try (PreparedStatement objectsWithBadFcdIDStmt = dbConn.prepareStatement("select * from " + FCD_SNAPSHOT_TABLE_NAME
                  + " where " + FCD_SNAPSHOT_TABLE_ID_FIELD + " not in (select " + STORAGE_OBJECT_TABLE_ID_FIELD
                  + " from " + STORAGE_OBJECT_TABLE_NAME
                  + ")");
                ResultSet objectsWithBadFcdIDResults = objectsWithBadFcdIDStmt.executeQuery()) {
               // Both queries have already been executed; a single row from either one is enough
               // to declare the tables inconsistent.
               if (objectsWithBadDatastoreIDResults.next()) {
                  logger.error("Found storage objects with datastore URLs not present in datastore table - tables are not consistent");
                  return false;
               }
               if (objectsWithBadFcdIDResults.next()) {
                  logger.error("Found snapshots of FCDs which are not present in " + STORAGE_OBJECT_TABLE_NAME + " table - tables are not consistent");
                  return false;
               }
            }
         }
      } catch (SQLException e) {
         // Any SQL error, such as a missing datastore or metadata table, reports the tables as
         // inconsistent, so checkAndInitTables rebuilds them.
         logger.error("Caught SQL exception checking FCD global catalog sanity - tables are not consistent", e);
         return false;
      }
      logger.debug("FCD global catalog table consistency OK");
      return true;
   }
   
   /**
    * Drop any existing tables they exist
    * @throws SQLException
    */
   protected void dropTables() throws SQLException {
      // Uses a connection separate from the one checkAndInitTables holds; autocommit stays off
      // here, so each drop is committed explicitly.
      try (Connection dbConn = getDbConn()) {
         try (Statement dropStmt = dbConn.createStatement()) {
            try {
               // Each drop is its own transaction, committed on success and rolled back on
               // failure, so one failed drop (e.g. a missing table) does not leave the connection
               // mid-transaction for the next drop.
               dropStmt.execute("DROP TABLE " + FCD_DATASTORE_TABLE_NAME);
               dbConn.commit();
            } catch (SQLException e) {
               dbConn.rollback();
               // A failed drop is only logged. The method throws only if opening the connection or
               // statement, or a commit or rollback, fails.
               logger.error("Was not able to drop " + FCD_DATASTORE_TABLE_NAME);
            }
            
            try {
               dropStmt.execute("DROP TABLE " + STORAGE_OBJECT_TABLE_NAME);
               dbConn.commit();
            } catch (SQLException e) {
               dbConn.rollback();
               logger.error("Was not able to drop " + STORAGE_OBJECT_TABLE_NAME);
            }
            
            try {
               dropStmt.execute("DROP TABLE " + STORAGE_OBJECT_MD_TABLE_NAME);
               dbConn.commit();
            } catch (SQLException e) {
               dbConn.rollback();
               logger.error("Was not able to drop " + STORAGE_OBJECT_MD_TABLE_NAME);
            }

            try {
               dropStmt.execute("DROP TABLE " + FCD_SNAPSHOT_TABLE_NAME);
               dbConn.commit();
            } catch (SQLException e) {
               dbConn.rollback();
               logger.error("Was not able to drop " + FCD_SNAPSHOT_TABLE_NAME);
            }
         }
      }
   }
   
   /**
    * Return the SQL string to create the storage object table
    * @return
    */
   protected abstract String getStorageObjectTableCreateSQL();

   /**
    * @return Iterator<FCDDatastore> over all datastores
    * @throws IOException if anything goes wrong
    */
   @Override
   public synchronized Iterator<FCDDatastore> listDatastores() throws IOException {
      // Works in three steps: read the maximum vclock per URL, read all ref rows, then group the
      // refs by URL into FCDDatastore objects.
      try (Connection dbConn = getDbConn()) {
         // Retrieve the highest vClock used with any particular datastore
         try (ResultSet maxVClockResults = getMaxVClockForDatastoresStmt(dbConn).executeQuery()) {
            // Keyed by URLs that appear in the object table; a datastore with no objects has no
            // entry here.
            HashMap<String, Long> maxVClocksMap = new HashMap<String, Long>();
            try {
               // Turn the results into a map from datastoreURL to maxVClock
               while (maxVClockResults.next()) {
                  String datastoreURL = maxVClockResults.getString(STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD);
                  // getLong returns 0 for SQL NULL.
                  long maxVClock = maxVClockResults.getLong(getMaxVClockFieldName());
                  maxVClocksMap.put(datastoreURL, maxVClock);
               }
            } finally {
               // Closed explicitly as well as by try-with-resources; JDBC defines close on an
               // already closed ResultSet as a no-op.
               maxVClockResults.close();
            }

            // Now retrieve the listed datastores and turn them into map from store URL to a set of ids
            try (ResultSet listResults = getListDatastoresStmt(dbConn).executeQuery()) {
               // HashMultimap keeps a set per key, so a duplicate (URL, ID) pair is stored once;
               // neither key nor value order is defined.
               Multimap<String, Integer> multimap = HashMultimap.create();
               try {
                  while (listResults.next()) {
                     // The id can be stored as text but we can get back the int value
                     int id = Integer.parseInt(listResults.getString(FCD_DATASTORE_TABLE_ID_FIELD));
                     String storageURL = listResults.getString(FCD_DATASTORE_TABLE_STORAGE_URL_FIELD);
                     multimap.put(storageURL, id);
                  }
               } finally {
                  listResults.close();
               }

               // Return list of datastores (generated from the multimap)
               // Retrieve the list of unique store URLs
               ArrayList<FCDDatastore> datastoresList = new ArrayList<>();
               // Builds one FCDDatastore per distinct URL, in HashMultimap key-set order, so
               // callers get no particular ordering.
               for (String datastoreURL : multimap.keySet()) {
                  // For each datastore add datastore refs from the multimap
                  List<FCDDatastoreRef> datastoreRefs = new ArrayList<>();
                  Collection<Integer> datastoreIds = multimap.get(datastoreURL);
                  for (int datastoreId : datastoreIds) {
                     FCDDatastoreRef datastoreRef = new FCDDatastoreRef(datastoreId, datastoreURL);
                     datastoreRefs.add(datastoreRef);
                  }
                  // Create the ID
                  FCDDatastoreID datastoreID = new FCDDatastoreID(datastoreURL);
                  // Get the last vclock from the retrieved map of max vclocks
                  Long lastVClock = maxVClocksMap.get(datastoreURL);
                  // A URL with refs but no objects gets vclock 0. Example: URL A with refs 3 and 7
                  // and objects at V_CLOCK 5 and 9 yields (A, {3, 7}, 9); URL B with ref 4 and no
                  // objects yields (B, {4}, 0).
                  if (lastVClock == null) {
                     lastVClock = 0L;
                  }
                  FCDDatastore fcdDatastore = new FCDDatastore(datastoreID, datastoreRefs, lastVClock);
                  datastoresList.add(fcdDatastore);
               }

               // The whole list is built before the connection closes, so the returned iterator
               // does not touch the database.
               return datastoresList.iterator();
            }
         }
      } catch (SQLException e) {
         throw new IOException("SQLException while retrieving datastores", e);
      }
   }
   
   /**
    * Return the field name to use for returing the max vclock field for the list method
    * @return
    */
   protected abstract String getMaxVClockFieldName();
   
   /**
    * Add a datastore to the catalog. If the datastore is already present, just rewrite it
    * @param datastore to add or update
    * @throws IOException if anything goes wrong
    */
   @Override
   public synchronized void addDatastore(FCDDatastore datastore) throws IOException {
      // The null check comes before the read lock is taken, so a null argument never acquires the
      // lock.
      if (datastore == null) {
         throw new IllegalArgumentException("datastore cannot be null");
      }
      // Holds the datastore's read lock while its ID and refs are read; the outer finally releases
      // it on both success and failure.
      datastore.lockForReading();
      try (Connection dbConn = getDbConn()) {
         // Update all the datastore refs
         try (PreparedStatement updateDatastoresStmt = getUpdateDatastoresStmt(dbConn)) {
            String datastoreURL = datastore.getID().getDatastoreURL();
            for (FCDDatastoreRef fcdDatastoreRef : datastore.getFCDDatastoreRefs()) {
               // Executes once per ref, all inside one transaction committed below. If a later ref
               // fails, the commit is never reached.
               updateDatastoresStmt.setInt(1, fcdDatastoreRef.getDatastoreId());
               updateDatastoresStmt.setString(2, datastoreURL);
               updateDatastoresStmt.execute();
            }
            dbConn.commit();
         } finally {
            // Closed explicitly as well as by try-with-resources; JDBC defines close on a closed
            // connection as a no-op.
            dbConn.close();
         }
      } catch (SQLException e) {
         throw new IOException("SQLException while updating datastore" + datastore.getID(), e);
      } finally {
         datastore.unlockForReading();
      }
   }
   
   /**
    * Wraps the single ref in a one-element FCDDatastore with vclock 0. addDatastore writes only
    * ref IDs and URLs, so that 0 is never stored. This method is not synchronized, but
    * addDatastore is.
    */
   @Override
   public void addDatastoreRef(FCDDatastoreID datastoreToUpdate, FCDDatastoreRef datastoreRef) throws IOException {
      // Each flavour's addDatastore binds its own update statement, so the one ref goes through it.
      addDatastore(new FCDDatastore(datastoreToUpdate, new ArrayList<>(List.of(datastoreRef)), 0));
   } 

   
   /**
    * Remove a datastore from the catalog. 
    * 
    * @param datastoreToRemove to remove - must already have been initialized
    * @throws IOException if anything goes wrong
    */
   @Override
   public synchronized void removeDatastore(FCDDatastoreID datastoreToRemove) throws IOException {
      // The ID's string form is bound as the URL in every statement below.
      if (datastoreToRemove == null) {
         throw new IllegalArgumentException("datastoreToRemove cannot be null");
      }
      try (Connection dbConn = getDbConn()) {
         try {
            // Order matters: the datastore's refs go first, then metadata and snapshot rows found
            // through its objects, and the object rows last. All four run in one transaction.
            PreparedStatement removeDatastoreStmt = getRemoveDatastoreStmt(dbConn);
            removeDatastoreStmt.setString(1, datastoreToRemove.toString());
            removeDatastoreStmt.execute();
           
            PreparedStatement removeMDEntriesForDatastoreStmt = getRemoveMDEntriesForDatastoreStmt(dbConn);
            removeMDEntriesForDatastoreStmt.setString(1, datastoreToRemove.toString());
            removeMDEntriesForDatastoreStmt.execute();

            PreparedStatement removeFCDSnapshotEntriesForDatastoreStmt = getRemoveFCDSnapshotEntriesForDatastoreStmt(dbConn);
            removeFCDSnapshotEntriesForDatastoreStmt.setString(1, datastoreToRemove.toString());
            removeFCDSnapshotEntriesForDatastoreStmt.execute();
            
            PreparedStatement removeEntriesForDatastoreStmt = getRemoveEntriesForDatastoreStmt(dbConn);
            removeEntriesForDatastoreStmt.setString(1, datastoreToRemove.toString());
            removeEntriesForDatastoreStmt.execute();
            
            // One commit covers all four deletes, so the datastore and its objects are removed
            // together.
            dbConn.commit();
         } finally {
            dbConn.close();
         }
      } catch (SQLException e) {
         throw new IOException("SQLException while removing datastore" + datastoreToRemove, e);
      } 
   }

   /**
    * Not synchronized. Only the ref's ID reaches SQL; datastoreToUpdate is null-checked but not
    * otherwise used.
    */
   @Override
   public void removeDatastoreRef(FCDDatastoreID datastoreToUpdate, FCDDatastoreRef datastoreRef) throws IOException {
      if (datastoreToUpdate == null || datastoreRef == null) {
         throw new IllegalArgumentException("datastoreToRemove cannot be null");
      }
      try (Connection dbConn = getDbConn()) {
         try {
            PreparedStatement removeDatastoreRefStmt = getRemoveDatastoreRefStmt(dbConn);
            // Converted to text to match the VARCHAR ID column, e.g. ref 42 is bound as "42".
            String datastoreId = Integer.toString(datastoreRef.getDatastoreId());
            removeDatastoreRefStmt.setString(1, datastoreId);
            removeDatastoreRefStmt.execute();
            dbConn.commit();
         } finally {
            dbConn.close();
         }
      } catch (SQLException e) {
         throw new IOException("SQLException while removing datastore" + datastoreRef, e);
      }
   }
   
   /**
    * Runs the same object-side deletes as removeDatastore, in the same order, but leaves the
    * datastore's ref rows in place. Not synchronized.
    */
   @Override
   public void removeEntriesForDatastore(FCDDatastoreID datastoreID) throws IOException {
      if (datastoreID == null) {
         throw new IllegalArgumentException("datastoreID cannot be null");
      }
      try (Connection dbConn = getDbConn()) {
         try {
            PreparedStatement removeMDEntriesForDatastoreStmt = getRemoveMDEntriesForDatastoreStmt(dbConn);
            removeMDEntriesForDatastoreStmt.setString(1, datastoreID.toString());
            removeMDEntriesForDatastoreStmt.execute();
            
            PreparedStatement removeFCDSnapshotEntriesForDatastoreStmt = getRemoveFCDSnapshotEntriesForDatastoreStmt(dbConn);
            removeFCDSnapshotEntriesForDatastoreStmt.setString(1, datastoreID.toString());
            removeFCDSnapshotEntriesForDatastoreStmt.execute();

            PreparedStatement removeEntriesForDatastoreStmt = getRemoveEntriesForDatastoreStmt(dbConn);
            removeEntriesForDatastoreStmt.setString(1, datastoreID.toString());
            removeEntriesForDatastoreStmt.execute();
            
            dbConn.commit();
         } finally {
            dbConn.close();
         }
      } catch (SQLException e) {
         throw new IOException("SQLException while removing datastore" + datastoreID, e);
      } 
   }
   
   /**
    * Update or add an FCD in the global catalog. 
    * 
    * @param datastoreID of the datastore being updated
    * @param fcdToUpdate FCD to store - must already be initialized
    * @throws IOException if anything goes wrong
    */
   @Override
   public synchronized void updateVStorageObject(FCDDatastoreID datastoreID, FCD fcdToUpdate) throws IOException {
      // datastoreID is not checked here; a null value throws NullPointerException when its URL is
      // bound below.
      if (fcdToUpdate == null) {
         throw new IllegalArgumentException("fcdToUpdate cannot be null");
      } 
      try (	Connection dbConn = getDbConn()) {
         PreparedStatement updateStorageObjectStmt = null;
         PreparedStatement updateStorageObjectMDStmt = null;
         PreparedStatement deleteMetadataStmt = null;
         PreparedStatement updateFCDSnapshotInfoStmt = null;
         PreparedStatement deleteFCDSnapshotInfoStmt = null;
         // Steps: upsert the object row, replace its metadata (delete all, then insert), replace
         // its snapshot rows the same way, then commit once. Keys or snapshots the FCD no longer
         // carries therefore disappear from the tables.
         String fcdId = fcdToUpdate.getID().toString();
         try {
        	 // Update storage object
            updateStorageObjectStmt = getUpdateStorageObjectStmt(dbConn);
            updateStorageObjectStmt.setString(1, fcdId);
            updateStorageObjectStmt.setString(2, fcdToUpdate.getName());
            updateStorageObjectStmt.setLong(3, fcdToUpdate.getCapacity());
            updateStorageObjectStmt.setString(4, datastoreID.getDatastoreURL());
            // getCreateTime() must be a non-null Calendar; only its instant in milliseconds is
            // stored.
            updateStorageObjectStmt.setTimestamp(5, new Timestamp(fcdToUpdate.getCreateTime().getTimeInMillis()));
            updateStorageObjectStmt.setLong(6, fcdToUpdate.getVclockUpdate());
            updateStorageObjectStmt.setString(7, fcdToUpdate.getBackingObjectId());
            updateStorageObjectStmt.execute();
            
            // Deleting first clears keys the FCD has dropped before the current set is written.
            deleteMetadataStmt = getRemoveStorageObjectMDStmt(dbConn);
            deleteMetadataStmt.setString(1, fcdId);
            deleteMetadataStmt.execute();
            
            updateStorageObjectMDStmt = getUpdateStorageObjectMDStmt(dbConn);
            // With null metadata the object ends with no metadata rows, since the old rows were
            // already deleted.
            if (fcdToUpdate.getMetadata() != null) {
               // Update storage object metadata, updating or inserting as necessary
               for (KeyValue curMDKeyValue : fcdToUpdate.getMetadata()) {
                  updateStorageObjectMDStmt.setString(1, fcdId);
                  updateStorageObjectMDStmt.setString(2, curMDKeyValue.getKey());
                  updateStorageObjectMDStmt.setString(3, curMDKeyValue.getValue());
                  updateStorageObjectMDStmt.execute();
               }
            }
            
            // Delete snapshot info from the FCD snapshot info table
            deleteFCDSnapshotInfoStmt = getRemoveFCDSnapshotInfoStmt(dbConn);
            deleteFCDSnapshotInfoStmt.setString(1, fcdId);
            deleteFCDSnapshotInfoStmt.execute();
            
            updateFCDSnapshotInfoStmt = getUpdateFCDSnapshotInfoStmt(dbConn);
            VStorageObjectSnapshotResult[] snapshotInfos = fcdToUpdate.getSnapshotInfos();
            // With null snapshot info the object ends with no snapshot rows.
            if (snapshotInfos != null) {
             // Update storage object fcd snapshot info, updating or inserting as necessary
               for (VStorageObjectSnapshotResult snapshotInfo : snapshotInfos) {
                  updateFCDSnapshotInfoStmt.setString(1, fcdId);
                  // Each snapshot's getBackingObjectId() must be non-null; only its ID string is
                  // stored.
                  updateFCDSnapshotInfoStmt.setString(2, snapshotInfo.getBackingObjectId().getId());
                  updateFCDSnapshotInfoStmt.execute();
               }
            }
            
            dbConn.commit();
         } catch (SQLException e) {
            // Rolls back every step, so a partial update is not committed. The IOException thrown
            // here passes the outer catch, which handles only SQLException.
            dbConn.rollback();
            throw new IOException("SQLException while updating vStorageObject", e);
         } finally {
            // Each statement is null-checked because a failure can happen before the later
            // statements are prepared.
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
            if(updateFCDSnapshotInfoStmt != null) {
               updateFCDSnapshotInfoStmt.close();
            }
         }
      } catch (SQLException e) {
         // Reached when opening or closing the connection, a rollback or a statement close fails.
         throw new IOException("SQLException while updating FCD" + fcdToUpdate.getID(), e);
      } 
   }
   
   /**
    * Return a VStorageObjectQueryResult with the IDs of the VStorageObjects which match the given querySpec
    * @param querySpec to match (AND'ed together) 
    * @param privilegedMoIdToURLMap map from datastore MoId to URL for the datastores whose objects may be returned
    * @param maxResults maximum results to return
    * @return VStorageObjectQueryResult with the matching VStorageObjects
    * @throws IOException if anything goes wrong
    */
   @Override
   public synchronized VStorageObjectQueryResult listVStorageObjectsForSpecWithPrivilege(VStorageObjectQuerySpec[] querySpec, 
 		 Map<String, String> privilegedMoIdToURLMap, int maxResults) throws IOException {
      // privilegedMoIdToURLMap must be non-null. Its URLs become the set used to filter results
      // after the query runs.
      Set<String> privilegedDatastoreURLs = new HashSet<>(privilegedMoIdToURLMap.values());
      // A null spec array is treated as empty: the inner query then has no WHERE clause and
      // returns the first object IDs in ID order.
      if (querySpec == null) {
         querySpec = new VStorageObjectQuerySpec[0];
      }
      
      // Build the prepared statement
      StringBuilder preparedStatementSQLBuilder = populateQueryHeader();
      
      // The outer query selects from the three-table join, giving one row per combination of
      // object, metadata row and snapshot row.
      preparedStatementSQLBuilder = populateTableJoinStatement(preparedStatementSQLBuilder);
      
    // Now find all the rows with matching IDs
     List<ID> filteredIdList = new ArrayList<>();
     List<VStorageObjectResult> filteredResultList = new ArrayList<>();
      
      
      /*
       * The sub-query selecting the matching IDs has the non-metadata clauses first, followed by the
       * metadata clauses. The query specs are kept in two lists so that the prepared statement values
       * can be set in the same order.
       */
      
      List<VStorageObjectQuerySpec> regularQueries = new ArrayList<>();
      List<VStorageObjectQuerySpec> mdQueries = new ArrayList<>();
      // The outer query is limited to IDs chosen by a subquery, so paging in the subquery counts
      // distinct objects rather than joined rows.
      preparedStatementSQLBuilder.append(" where ");
      preparedStatementSQLBuilder.append(STORAGE_OBJECT_TABLE_NAME).append(".").append(STORAGE_OBJECT_TABLE_ID_FIELD);
      preparedStatementSQLBuilder.append(" in ( ");
      
      // The default header is "select distinct "; maxResults is passed so a subclass can put its
      // row limit in the header instead.
      preparedStatementSQLBuilder = populateClauseQueryHeader(preparedStatementSQLBuilder, maxResults);
      
      preparedStatementSQLBuilder.append(STORAGE_OBJECT_TABLE_NAME).append(".").append(STORAGE_OBJECT_TABLE_ID_FIELD);
      
      // The subquery uses the same join, so metadata clauses can refer to the metadata columns.
      preparedStatementSQLBuilder = populateTableJoinStatement(preparedStatementSQLBuilder);
      
      if (querySpec.length > 0) {
         preparedStatementSQLBuilder.append(" where ");
         boolean firstQuery = true;
         for (int curQuerySpecNum = 0; curQuerySpecNum < querySpec.length; curQuerySpecNum++) {
            VStorageObjectQuerySpec curQuerySpec = querySpec[curQuerySpecNum];
            QueryFieldEnum queryField = queryFieldEnumForString(curQuerySpec.getQueryField());
            // Metadata specs are held back and appended after all regular clauses.
            if (queryField == QueryFieldEnum.metadataKey || queryField == QueryFieldEnum.metadataValue)
            {
               mdQueries.add(curQuerySpec);
            }
            else
            {
               // All clauses are ANDed. Metadata clauses are tested against the same joined row,
               // so metadataKey equals "a" together with metadataValue equals "x" finds objects
               // whose key "a" has value "x".
               if (!firstQuery) {
                  preparedStatementSQLBuilder.append(" and ");
               }
               preparedStatementSQLBuilder.append(clauseForQuerySpec(curQuerySpec));
               firstQuery = false;
               regularQueries.add(curQuerySpec);
            }
         }
         if (mdQueries.size() > 0) 
         {
            // Adds "and" only when a regular clause already exists. Example: [metadataKey contains
            // "env", capacity greaterThan "100"] yields "CAPACITY > ? and
            // VPX_STORAGE_OBJECT_MD.KEY LIKE ? ESCAPE '='", binding 100 and "%env%".
            if (!firstQuery) {
               preparedStatementSQLBuilder.append(" and ");
            }
            firstQuery = false;
            boolean firstMDQuery = true;
            for (VStorageObjectQuerySpec curQuerySpec : mdQueries)
            {
               if (!firstMDQuery) {
                  preparedStatementSQLBuilder.append(" and ");
               }
               preparedStatementSQLBuilder.append(clauseForQuerySpec(curQuerySpec));
               firstMDQuery = false;
            }
         }
      }
      // The default footer orders by ID and limits to maxResults+1 rows, e.g. "limit 11" for 10;
      // the extra row shows whether more results exist.
      preparedStatementSQLBuilder = populateClauseQueryFooter(preparedStatementSQLBuilder, maxResults);
      // Order the outer results by ID
      preparedStatementSQLBuilder.append(" ) order by ").append(STORAGE_OBJECT_TABLE_NAME).append(".").append(STORAGE_OBJECT_TABLE_ID_FIELD);
      String preparedStatementSQL = preparedStatementSQLBuilder.toString();
      // This connection is used only for reading and is never committed.
      try (Connection dbConn = getDbConn()) {
         // Prepare statement
         PreparedStatement preparedStatement = null;
         try {
            preparedStatement = dbConn.prepareStatement(preparedStatementSQL);
         } catch (SQLException e) {
            throw new IOException("SQLException while preparing statement '" + preparedStatementSQL + "'", e);
         }
         try {
            // The spec list is built only when debug logging is enabled, so its string work is
            // skipped otherwise.
            if (logger.isDebugEnabled()) {
               StringBuilder querySpecList = new StringBuilder("listVStorageObjectsForSpec (" + querySpec.length + " specs) maxResults = " + maxResults + ":");
               for (VStorageObjectQuerySpec curQuerySpec : querySpec) {
                  querySpecList.append(curQuerySpec.toString());
               }
               logger.debug(querySpecList);
            }
            /*
             * Set the values in the prepared statement. The regular query specs must come first.
             */
            regularQueries.addAll(mdQueries);
            // Each spec is bound at its list position plus one, which matches the order of the
            // placeholders in the SQL.
            for (int curQuerySpecNum = 0; curQuerySpecNum < regularQueries.size(); curQuerySpecNum++) {
               // The field index starts at 1, not 0
               int preparedStatementValueNum = curQuerySpecNum + 1;
               VStorageObjectQuerySpec curQuerySpec = regularQueries.get(curQuerySpecNum);
               try {
                  // datastoreMoId values are translated to URLs through the privileged map here,
                  // at bind time.
                  setValueInStatementForSpec(curQuerySpec, preparedStatement, privilegedMoIdToURLMap, preparedStatementValueNum);
               } catch (SQLException e) {
                  throw new IOException ("SQLException while setting value " + preparedStatementValueNum + " in statement '" 
                        + preparedStatementSQL, e);
               }
            }
            logger.debug("listVStorageObjectsForSpec SQL = " + preparedStatementSQL);
            // Execute the statement and iterate over the results
            try {
            	List<VStorageObjectResult> resultList = new ArrayList<>();
                ResultSet queryResults = null;
                try {
                  queryResults = preparedStatement.executeQuery();
                  // Rows arrive grouped and ordered by ID because of the outer ORDER BY, which
                  // populateVStorageObjectResults requires.
                  resultList = populateVStorageObjectResults(queryResults);
                } finally {
                   if (queryResults != null) {
                      queryResults.close();
                   }  
                }

               // Create the result set from the up to maxResults + 1 results
               // retrieved from the database
			     Iterator<VStorageObjectResult> resultIterator = resultList.iterator();
                 // Accepts objects on privileged URLs until maxResults are taken. Example: with
                 // maxResults 2 and objects on URLs A, B, A where only A is privileged, the first
                 // and third objects are returned.
                 while (filteredIdList.size() < maxResults && resultIterator.hasNext()) {
                	VStorageObjectResult result = resultIterator.next();
                    if (privilegedDatastoreURLs == null || privilegedDatastoreURLs.contains(result.getDatastoreUrl())) {
                      filteredIdList.add(result.getId());
                      filteredResultList.add(result);
                    }
                 }
               // True only when every fetched object was examined. For example, 11 privileged
               // objects with maxResults 10 leave the 11th unread, so the result reports false.
               boolean returningAllResults = !resultIterator.hasNext();
               logger.info("listVStorageObjectsForSpec returning " + filteredIdList.size() 
            		   + " results, returningAllResults = " + returningAllResults);
               VStorageObjectResult[] vStorageObjectResults = new VStorageObjectResult[filteredIdList.size()];
               filteredResultList.toArray(vStorageObjectResults);
               // The ID array and the result array are parallel and in the same order.
               return new VStorageObjectQueryResultImpl(returningAllResults, 
            				   filteredIdList.toArray(new ID[filteredIdList.size()]), vStorageObjectResults);
            } catch (SQLException e) {
               throw new IOException("SQLException while executing prepared statement " 
                     + preparedStatement.toString(), e);
            }
         } finally {
            // The statement is closed here; the result set was already closed in the inner
            // finally.
            if (preparedStatement != null) {
               preparedStatement.close();
            }
         }
      } catch (SQLException e) {
         throw new IOException("SQLException when opening or closing db connection", e);
      }
   }

   @Override
   public VStorageObjectResult[] retrieveVStorageObjects(ID[] ids) throws IOException {
      // ids must be non-null. The returned array lines up one-to-one with ids, including
      // duplicates and missing IDs. Not synchronized.
      VStorageObjectResult[] returnResult = new VStorageObjectResult[ids.length];
      
      List<VStorageObjectResult> results = new ArrayList<>();
      // Queries at most 100 IDs per statement to bound the number of placeholders. Example: 250
      // IDs run as [0,100), [100,200) and [200,250).
      for (int i = 0; i < ids.length; i += QUERY_CHUNK_SIZE) {
			List<VStorageObjectResult> res = null;
			try {
				res = retrieveVStorageObjects(ids, i, Math.min(ids.length, i + QUERY_CHUNK_SIZE));
			} catch (SQLException e) {
				logger.error(" Failed to execute the query between index start: " 
						+ i + " and end: " + Math.min(ids.length, i + QUERY_CHUNK_SIZE));
				throw new IOException("SQLException while executing query ", e);
			} 
			// A failing chunk throws before this line, so one bad chunk aborts the whole call.
			results.addAll(res);
		}
      
      // Keyed by ID string; if an ID is returned more than once, the merge function keeps the
      // first result.
      Map<String, VStorageObjectResult> resultMap = results.stream().collect(Collectors
    		  .toMap(x -> x.getId().getId(), vStorageObjectResult -> vStorageObjectResult, (first, again) -> first));
		for (int i = 0; i < ids.length; i++) {
			// A missing ID gets a result with a NotFound fault, capacity -1 and null fields. It is
			// stored in the map, so a repeated missing ID reuses the same result.
			if (!resultMap.containsKey(ids[i].getId())) {
				NotFound fault = new NotFound();
				fault.setMessage("The vStorageObject " + ids[i] + " was not found");
				
				VStorageObjectResult res = new VStorageObjectResultImpl(ids[i], null, -1L, null, 
						null, null, null, null, fault);
				
				resultMap.put(ids[i].getId(), res);
			}
		  returnResult[i] = resultMap.get(ids[i].getId());
		}

      return returnResult;
   }

   /**
    * Handles ids[start, end) with end exclusive; callers always pass a non-empty range.
    */
   private List<VStorageObjectResult> retrieveVStorageObjects(ID[] ids, int start, int end) throws IOException, SQLException
   {
      PreparedStatement prepStmt = null;
      String queryString = null;
		ResultSet resultSet = null;
		List<VStorageObjectResult> vStorageObjectResults = null;

      // Builds exactly one placeholder per ID in the chunk.
      queryString = buildRetrieveVStorageObjectsQuery(end - start);
      try (Connection dbConn = getDbConn()) {
      try {
    	  prepStmt = dbConn.prepareStatement(queryString);
    	  setValueInRetrieveVStorageObjectsQuery(prepStmt, ids, start, end);
			try {
				// This IOException, like the one below, is not caught by the outer catch, which
				// handles only SQLException, so it reaches the caller unchanged.
				resultSet = prepStmt.executeQuery();
			} catch (SQLException e) {
				 throw new IOException("SQLException while executing the prepared statement "
						 + prepStmt.toString(), e);
			}

			try {
				vStorageObjectResults = populateVStorageObjectResults(resultSet); 
			} catch (SQLException e) {
				throw new IOException("SQLException while converting the result set", e);
			}
		} finally {
			if (prepStmt != null) {
				prepStmt.close();
			} 
			if(resultSet != null) {
				resultSet.close();
			}
		}
      } catch (SQLException e) {
		 // Logs the SQL text before rethrowing, for any failure to connect, prepare, bind or
		 // close.
		 logger.error("Query String :" + queryString);
		 throw new IOException("SQLException when building the prepared statement", e);
		}
      return vStorageObjectResults;
   }
   
   /**
    * Example: size 3 gives "... where VPX_STORAGE_OBJECT_INFO.ID IN (?,?,?) ORDER BY
    * VPX_STORAGE_OBJECT_INFO.ID". The ORDER BY keeps each ID's rows adjacent for
    * populateVStorageObjectResults.
    */
   private String buildRetrieveVStorageObjectsQuery(int size) {
		StringBuilder query = populateQueryHeader();
		query = populateTableJoinStatement(query);
		query.append(" where ").append(STORAGE_OBJECT_TABLE_NAME).append(".")
				.append(STORAGE_OBJECT_TABLE_ID_FIELD).append(" IN (");
		
		// Writes size-1 "?," pieces, then a closing "?)", so size 1 gives "(?)".
		for (int i = 0; i < size - 1; i++) {
			query.append("?,");
		}
		query.append("?)");
		query = populateQueryFooter(query);
		return query.toString();
	}

  private void setValueInRetrieveVStorageObjectsQuery(PreparedStatement statement, ID[] ids, int start, int end) 
			throws SQLException {
		// JDBC parameter indexes start at 1 while the array index starts at start. Example: start
		// 100, end 103 binds ids[100..102] to parameters 1..3.
		int idx = 1;
		for (int i = start; i < end; i++) {
			statement.setString(idx++, ids[i].getId());
		}
	}
   
   /**
    * Only ID is table-qualified, because ID exists in all three joined tables. The other eight
    * column names are unique across the join and are selected unqualified; V_CLOCK is not
    * selected.
    */
   protected StringBuilder populateQueryHeader() {
	   StringBuilder queryHeader = new StringBuilder("select ");
		queryHeader.append(STORAGE_OBJECT_TABLE_NAME).append(".").append(STORAGE_OBJECT_TABLE_ID_FIELD);
		queryHeader.append(",");
		queryHeader.append(STORAGE_OBJECT_TABLE_NAME_FIELD).append(",");
		queryHeader.append(STORAGE_OBJECT_TABLE_CAPACITY_FIELD).append(",");
		queryHeader.append(STORAGE_OBJECT_TABLE_CREATE_TIME_FIELD).append(",");
		queryHeader.append(STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD).append(",");
		queryHeader.append(STORAGE_OBJECT_MD_TABLE_KEY_FIELD).append(",");
		queryHeader.append(STORAGE_OBJECT_MD_TABLE_VALUE_FIELD).append(",");
		queryHeader.append(STORAGE_OBJECT_TABLE_BACKING_OBJECT_ID_FIELD).append(",");
		queryHeader.append(FCD_SNAPSHOT_TABLE_BACKING_OBJECT_ID_FIELD);
		return queryHeader;
   }
   
   /**
    * maxResults is unused by default and is passed only for subclass overrides.
    */
   protected StringBuilder populateClauseQueryHeader(StringBuilder query, int maxResults) {
	   return query.append("select distinct ");
   }
   
   protected StringBuilder populateClauseQueryFooter(StringBuilder query, int maxResults) {
	   // Uses LIMIT syntax; subclasses whose dialect pages differently override this method.
	   return query.append(" order by " + STORAGE_OBJECT_TABLE_NAME + "." + STORAGE_OBJECT_TABLE_ID_FIELD + " limit " + (maxResults+1));
   }
   
   /**
    * The LEFT JOINs keep objects that have no metadata or snapshots, with NULL in those columns.
    * An object with m metadata rows and s snapshots yields max(m,1)×max(s,1) rows, e.g. 2 keys and
    * 3 snapshots give 6 rows.
    */
   private StringBuilder populateTableJoinStatement(StringBuilder query) {
	   query.append(" from ");
      query.append("(").append(STORAGE_OBJECT_TABLE_NAME)
      .append(" LEFT JOIN ")
      .append(STORAGE_OBJECT_MD_TABLE_NAME);
      query.append(" ON ").append(STORAGE_OBJECT_TABLE_NAME).append(".")
         .append(STORAGE_OBJECT_TABLE_ID_FIELD).append("=").append(STORAGE_OBJECT_MD_TABLE_NAME).append(".")
         .append(STORAGE_OBJECT_MD_TABLE_ID_FIELD);
      query.append(" LEFT JOIN ").append(FCD_SNAPSHOT_TABLE_NAME);
      query.append(" ON ").append(STORAGE_OBJECT_TABLE_NAME).append(".")
      .append(STORAGE_OBJECT_TABLE_ID_FIELD).append("=").append(FCD_SNAPSHOT_TABLE_NAME).append(".")
      .append(FCD_SNAPSHOT_TABLE_ID_FIELD);
      query.append(")");
      return query;
   }
   
   /**
    * Used by the retrieve-by-ID path; the listing query appends its outer ORDER BY inline instead.
    */
   private StringBuilder populateQueryFooter(StringBuilder query) {
	   query.append(" ORDER BY ");
	   query.append(STORAGE_OBJECT_TABLE_NAME).append(".").append(STORAGE_OBJECT_TABLE_ID_FIELD);
	   return query;
   }

   /**
    * Walks rows grouped by ID. The first row of a group creates the result; every row adds its
    * metadata and snapshot columns to maps keyed by ID, which drop repeats of the join's cross
    * product. The group's collections are attached to its result when the next group starts or the
    * rows run out.
    */
   private List<VStorageObjectResult> populateVStorageObjectResults(ResultSet queryResults) throws SQLException {
		// Holds the ID of the group being built; its initial value marks that no group has started
		// yet.
		String prevId = "";
		List<VStorageObjectResult> results = new ArrayList<>(); 
		Map<String, Map<String, String>> fcdMetadataMap = new HashMap<String, Map<String, String>>();
		Map<String, Set<String>> snapshotInfoMap = new HashMap<String, Set<String>>();
		while (queryResults.next()) {
			String currId = queryResults.getString(STORAGE_OBJECT_TABLE_ID_FIELD);
			// A changed ID starts a new group; this is correct only if all rows for one ID are
			// adjacent.
			if (!prevId.equals(currId)) {
				// Skips the flush before the first group, since there is no previous result yet.
				if (!prevId.equals("")) {
					populateMetadata(results, fcdMetadataMap, prevId);
					populateSnapshotInfo(results, snapshotInfoMap, prevId);
				}
				
				prevId = currId;
				
				String name = queryResults.getString(STORAGE_OBJECT_TABLE_NAME_FIELD);
				long capacity = queryResults.getLong(STORAGE_OBJECT_TABLE_CAPACITY_FIELD);
				// createTime must be non-NULL; a NULL column gives null here and getTime() then
				// throws NullPointerException.
				Timestamp createTime = queryResults.getTimestamp(STORAGE_OBJECT_TABLE_CREATE_TIME_FIELD);
				// Calendar.getInstance() uses the default time zone and locale; only the instant
				// is copied into it.
				Calendar calendar = Calendar.getInstance();
			    calendar.setTimeInMillis(createTime.getTime());
				String dsUrl = queryResults.getString(STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD);
				String key = queryResults.getString(STORAGE_OBJECT_MD_TABLE_KEY_FIELD);
				String value = queryResults.getString(STORAGE_OBJECT_MD_TABLE_VALUE_FIELD);
				String backingObjectId = queryResults.getString(
										STORAGE_OBJECT_TABLE_BACKING_OBJECT_ID_FIELD);
				String snapshotBackingObjectId = queryResults.getString(
						FCD_SNAPSHOT_TABLE_BACKING_OBJECT_ID_FIELD);
				
				   // The group's first row may already carry a metadata entry and a snapshot, so
				   // it is recorded like the rows that follow.
				   addNewMetadataMapping(fcdMetadataMap, key, value, currId);
				   addNewSnapshotInfoMapping(snapshotInfoMap, snapshotBackingObjectId, currId);
                   final VStorageObjectResult res = new VStorageObjectResultImpl(new IDImpl(currId), name, capacity, 
                		   calendar, dsUrl, null, null, null, null);
                  // Sets a backing object ID only when the column is non-NULL.
                  if (backingObjectId != null) {
                		   res.setBackingObjectId(new IDImpl(backingObjectId));
                	   }
				results.add(res);
			} else {
				String key = queryResults.getString(STORAGE_OBJECT_MD_TABLE_KEY_FIELD);
				String value = queryResults.getString(STORAGE_OBJECT_MD_TABLE_VALUE_FIELD);
				addNewMetadataMapping(fcdMetadataMap, key, value, currId);
				String snapshotBackingObjectId = queryResults.getString(
						FCD_SNAPSHOT_TABLE_BACKING_OBJECT_ID_FIELD);
				addNewSnapshotInfoMapping(snapshotInfoMap, snapshotBackingObjectId, currId);
			}
		}
		
		// Flushes the last group. With no rows, the maps are empty and both calls do nothing.
		populateMetadata(results, fcdMetadataMap, prevId);
		populateSnapshotInfo(results, snapshotInfoMap, prevId);
		return results;
   }
   
   /**
    * Attaches to the last element of results, which is the result for fcdId because it is called
    * before the next result is appended or after the final row. An object with no metadata keeps
    * null metadata; the key order comes from a HashMap and is unspecified.
    */
   private void populateMetadata(List<VStorageObjectResult> results, 
		   Map<String, Map<String, String>> fcdMetadataMap, String fcdId) {
	   if (fcdMetadataMap.containsKey(fcdId)) {
		 final  VStorageObjectResult prevResult = results.get(results.size() - 1);
		 final  Map<String, String> keyValueMap = fcdMetadataMap.get(fcdId);
		   if (keyValueMap != null) {
			   int i = 0;
			   final KeyValue[] keyValues = new KeyValue[keyValueMap.size()];
			   for (Map.Entry<String, String> keyValue : keyValueMap.entrySet()) {
				   keyValues[i++] = new KeyValueImpl(keyValue.getKey(), keyValue.getValue());
			   }
			prevResult.setMetadata(keyValues);
			   // Removing the entry keeps the map limited to the group currently being built.
			   fcdMetadataMap.remove(fcdId);
		   }  
	   }
   }
   
   /**
    * Same pattern as populateMetadata. The set has already collapsed snapshot IDs repeated by the
    * join, and the order of the resulting array is unspecified.
    */
   private void populateSnapshotInfo(List<VStorageObjectResult> results, Map<String, Set<String>> snapshotInfoMap,
			String fcdId) {
		if (snapshotInfoMap.containsKey(fcdId)) {
			 final VStorageObjectResult prevResult = results.get(results.size() - 1);
			 final Set<String> snapshotInfoSet = snapshotInfoMap.get(fcdId);
			if (snapshotInfoSet != null) {
				int i = 0;
				final VStorageObjectSnapshotResult[] snapshotInfos 
												= new VStorageObjectSnapshotResult[snapshotInfoSet.size()];
				for (String snapshotInfo : snapshotInfoSet) {
					snapshotInfos[i++] = new VStorageObjectSnapshotResultImpl(new IDImpl(snapshotInfo));
				}
				prevResult.setSnapshotInfo(snapshotInfos);
			    snapshotInfoMap.remove(fcdId);
			 }
		 }
	   }
   
   /**
    * A null key means the LEFT JOIN found no metadata row, so nothing is recorded. A repeated key
    * overwrites itself with the same value.
    */
   private void addNewMetadataMapping(Map<String, Map<String, String>> fcdMetadataMap, 
		   String key, String value, String fcdId) {
	   if (key == null) {
		   return;
	   }
	   if (fcdMetadataMap.containsKey(fcdId)) {
		   fcdMetadataMap.get(fcdId).put(key, value);
	   } else {
		   Map<String, String> keyValueMap = new HashMap<>();
		   keyValueMap.put(key, value);
		   fcdMetadataMap.put(fcdId, keyValueMap);
	   }
   }
   
   /**
    * A null ID means the LEFT JOIN found no snapshot row; the set stores each snapshot ID once
    * however many rows repeat it.
    */
   private void addNewSnapshotInfoMapping(Map<String, Set<String>> snapshotInfoMap, 
		   String snapshotBackingObjectId, String fcdId) {
	   if (snapshotBackingObjectId == null) {
		   return;
	   }
	   if (snapshotInfoMap.containsKey(fcdId)) {
		   snapshotInfoMap.get(fcdId).add(snapshotBackingObjectId);
	   } else {
		   Set<String> snapshotInfoSet = new HashSet<>();
		   snapshotInfoSet.add(snapshotBackingObjectId);
		   snapshotInfoMap.put(fcdId, snapshotInfoSet);
	   }
   }

   
   /**
    * Set the value in the prepared statement for a given query spec at a given field
    * @param querySpec to set the value for - the single element of the query value should be 
    * a valid instance of type indicated by the query field 
    * @param preparedStatement on which to set the value
    * @param moIdToURLMap map from datastore MoId to datastore URL
    * @param fieldNum which field to set
    * @throws SQLException if anything goes wrong
    */
   protected void setValueInStatementForSpec(VStorageObjectQuerySpec querySpec, PreparedStatement preparedStatement, 
		   Map<String, String> moIdToURLMap, int fieldNum) throws SQLException {
      // Exactly one value per spec is accepted; null or multiple values throw
      // IllegalArgumentException.
      String[] queryValues = querySpec.getQueryValue();
      if ((queryValues == null) || (queryValues.length != 1)) {
         throw new IllegalArgumentException("Bad query values");
      }
      String firstQueryValue = queryValues[0];
      switch (queryFieldEnumForString(querySpec.getQueryField())) {
         case backingObjectId :
            preparedStatement.setString(fieldNum, firstQueryValue);
            break;
         case capacity :
            // A non-numeric capacity throws NumberFormatException.
            preparedStatement.setLong(fieldNum, Long.parseLong(firstQueryValue));
            break;
         case createTime :
        	// The value is read as milliseconds since the epoch, written as a decimal string.
        	preparedStatement.setTimestamp(fieldNum, new Timestamp(Long.parseLong(firstQueryValue))); 
            break;
         case datastoreMoId :
            // Look up the datastore URL for the given MoId; unknown MoIds match no URL
            preparedStatement.setString(fieldNum, moIdToURLMap.getOrDefault(firstQueryValue, ""));
            break;
         case id :
            preparedStatement.setString(fieldNum, firstQueryValue);
            break;
         case metadataKey:
         case metadataValue:
         case name:
            // Escape wildcards and add them as needed for LIKE matching
            String queryValue = firstQueryValue;
            QueryOperatorEnum queryOperatorEnum = queryOperatorEnumForString(querySpec.getQueryOperator());
            switch (queryOperatorEnum)
            {
               // Example: contains "a_b" is escaped to "a=_b" and bound as "%a=_b%".
               case contains:
                  queryValue = escapeWildCards(queryValue);
                  queryValue = SQL_WILDCARD_CHAR + queryValue + SQL_WILDCARD_CHAR;
                  break;
               case startsWith:
                  queryValue = escapeWildCards(queryValue);
                  queryValue = queryValue + SQL_WILDCARD_CHAR;
                  break;
               case endsWith:
                  queryValue = escapeWildCards(queryValue);
                  queryValue = SQL_WILDCARD_CHAR + queryValue;
                  break;
               // Non-LIKE operators such as equals bind the raw value without escaping, since no
               // wildcards apply.
               default:
                  break;
            }
            preparedStatement.setString(fieldNum, queryValue);
            break;
         // Any other field binds nothing at this index.
         default:
            break;
      }
   }
   
   /**
    * Return a string with the necessary characters escaped
    * @param stringToEscape to escape
    * @return stringToEscape having been escaped
    */
   private String escapeWildCards(String stringToEscape)
   {
      // Puts '=' before each special character, including '=' itself. Example: "50%_x" becomes
      // "50=%=_x", and "a=b" becomes "a==b".
      StringBuilder escapedStringBuilder = new StringBuilder();
      for (int curPos = 0; curPos < stringToEscape.length(); curPos++)
      {
         char checkChar = stringToEscape.charAt(curPos);
         for (char charToEscape: CHARS_TO_ESCAPE) 
            {
            if (checkChar == charToEscape) 
            {
               escapedStringBuilder.append(SQL_ESCAPE_CHAR);
            }
         }
         escapedStringBuilder.append(checkChar);
      }
      return escapedStringBuilder.toString();
   }

   /**
    * Remove the FCD associated with a given ID. Not an error if the ID isn't there
    * @param datastore the datastore containing the ID
    * @param fcdID to remove the FCD for
    * @throws IOException if anything goes wrong
    */
   @Override
   public synchronized void removeVStorageObject(FCDDatastore datastore, FCDID fcdID) throws IOException {
      // datastore and fcdID must be non-null. The three deletes share one transaction and are
      // rolled back together if any fails.
      try (Connection dbConn = getDbConn()) {
         try {
            PreparedStatement removeStorageObjectStmt = getRemoveStorageObjectStmt(dbConn);
            removeStorageObjectStmt.setString(1, datastore.getID().toString());
            removeStorageObjectStmt.setString(2, fcdID.toString());
            removeStorageObjectStmt.execute();
            
            PreparedStatement removeStorageObjectMetadataStmt = getRemoveStorageObjectMDStmt(dbConn);
            removeStorageObjectMetadataStmt.setString(1, fcdID.toString());
            removeStorageObjectMetadataStmt.execute();

            PreparedStatement removeFCDSnapshotInfoStmt = getRemoveFCDSnapshotInfoStmt(dbConn);
            removeFCDSnapshotInfoStmt.setString(1, fcdID.toString());
            removeFCDSnapshotInfoStmt.execute();
            
            dbConn.commit();
         } catch (SQLException e) {
            dbConn.rollback();
            throw new IOException("SQLException while retrieving " 
                  + fcdID + " for datastore " + datastore.getStorageURL(), e);
         } finally {
            // Closed explicitly as well as by try-with-resources; closing twice is a no-op under
            // JDBC.
            dbConn.close();
         }
      } catch (SQLException e) {
         throw new IOException("SQLException when opening or closing db connection", e);
      } 
   }

   /**
    * Return an iterator over ID to mapping pairs in the global catalog. 
    * Calling next() returns the next ID, mapping pair in the catalog. 
    * 
    * @param datastores is a map from datastore ID to FCDDatastores, used for building FCDMappingInfo
    * @return iterator over the FCDs in the GlobalCatalog
    * @throws IOException if anything goes wrong, a SQL error included
    */
   @Override
   public synchronized Iterator<Pair<FCDID, FCDMappingInfo>> listVStorageObjectMappings(Map<FCDDatastoreID, FCDDatastore> datastores) 
		   throws IOException {
      // On success this method does not close the connection or the result set; both are handed to
      // MappingIterator along with the datastores map.
      Connection dbConn = null;
      try {
		dbConn = getDbConn();
         // Create the statements and list the results
         PreparedStatement listMappingsStmt = getListMappingsStmt(dbConn);
         ResultSet listMappingsResultSet = listMappingsStmt.executeQuery();

         return new MappingIterator(dbConn, listMappingsResultSet, datastores);
      } catch (SQLException e) {
    	  // A SQL error releases the connection and is reported to the caller.
    	  try {
    	     // The connection is still null when getDbConn itself failed.
    	     if (dbConn != null) {
    	        dbConn.close();
    	     }
    	  } catch (SQLException closeEx) {
    	     // A close failure is attached as suppressed, so the original SQL error stays the
    	     // reported cause.
    	     e.addSuppressed(closeEx);
    	  }
    	  throw new IOException("SQLException while listing the vStorageObject mappings", e);
      } 
   }
   
   /**
    * Return the key clause to use in SQL to search on metadata keys
    * @return
    */
   protected String getMetaDataKeyClause() {
    	  // Qualified with the metadata table name because ID exists in every joined table;
    	  // subclasses may override the form.
    	  return STORAGE_OBJECT_MD_TABLE_NAME + "." + STORAGE_OBJECT_MD_TABLE_KEY_FIELD;
      }
   
   /**
    * Return the key clause to use in SQL to search on metadata values
    * @return
    */
   protected String getMetaDataValueClause() {
    	  return STORAGE_OBJECT_MD_TABLE_NAME + "." + STORAGE_OBJECT_MD_TABLE_VALUE_FIELD;
      }
   
   /**
    * Return the SQL string for checking if the storage object table exists
    * @return
    */
   protected String getCheckForStorageObjectTableSQL() {
      // LIMIT 1 keeps the existence probe cheap; dialects without LIMIT override this.
      return "select * from " + STORAGE_OBJECT_TABLE_NAME + " limit 1";
   }
   
   /**
    * Return the SQL string for creating the index on the storage object table's name field
    * @return
    */
   protected String getStorageObjectNameIndexCreateSQL() {
      // Creates an unnamed index; subclasses override this where their dialect needs a different
      // form.
      return "create index on " + STORAGE_OBJECT_TABLE_NAME + " (" + STORAGE_OBJECT_TABLE_NAME_FIELD + ")";
   }
   
   /**
    * Return the SQL string for creating the index on the storage object table's datastore ID field
    * @return
    */
   protected String getStorageObjectDatastoreIdIndexCreateSQL() {
      return "create index on " + STORAGE_OBJECT_TABLE_NAME + " (" + STORAGE_OBJECT_TABLE_DATASTORE_URL_FIELD + ")";
   }
   
   /**
    * Return the SQL string for creating the FCD datastore table
    * @return
    */
   protected String getFcdDataStoreTableCreateSQL() {
      // ID is the primary key; STORAGE_URL is not unique, so several refs may share one URL.
      return "CREATE TABLE " + FCD_DATASTORE_TABLE_NAME + " (" 
            + FCD_DATASTORE_TABLE_ID_FIELD + " VARCHAR(50), "
            + FCD_DATASTORE_TABLE_STORAGE_URL_FIELD + " VARCHAR(255), "
            + "constraint pk_vpx_fcd_datastore_info primary key(" + FCD_DATASTORE_TABLE_ID_FIELD + ")" +
            ")";
   }
   
   /**
    * Return the SQL string for creating the storage object metadata table 
    * @return
    */
   protected String getStorageObjectMdTableCreateSQL() {
      // The composite key (ID, KEY) allows one value per key per object; keys hold up to 256
      // characters and values up to 4096.
      return "CREATE TABLE " + STORAGE_OBJECT_MD_TABLE_NAME + " (" 
            + STORAGE_OBJECT_MD_TABLE_ID_FIELD + " VARCHAR(50),"
            + STORAGE_OBJECT_MD_TABLE_KEY_FIELD + " VARCHAR(256),"
            + STORAGE_OBJECT_MD_TABLE_VALUE_FIELD + " VARCHAR(4096), "
            + "constraint pk_vpx_md primary key(" + STORAGE_OBJECT_MD_TABLE_ID_FIELD + "," 
            	+ STORAGE_OBJECT_MD_TABLE_KEY_FIELD + ")" +
            ")";
   }
   
   /**
    * Return the SQL string for creating the FCD snapshot info table 
    * @return
    */
   protected String getFcdSnapshotTableCreateSQL()
   {
      // The composite key (ID, SNAPSHOT_BACKING_OBJECT_ID) stores each snapshot of an object once.
      return "CREATE TABLE " + FCD_SNAPSHOT_TABLE_NAME + " (" 
            + FCD_SNAPSHOT_TABLE_ID_FIELD + " VARCHAR(50), "
            + FCD_SNAPSHOT_TABLE_BACKING_OBJECT_ID_FIELD + " VARCHAR(60), "
            + "constraint pk_vpx_fcd_snapshot primary key(" + FCD_SNAPSHOT_TABLE_ID_FIELD + "," 
            	+ FCD_SNAPSHOT_TABLE_BACKING_OBJECT_ID_FIELD + ")" +
            ")";
   }

    /**
     * Each dialect subclass defines how it releases its own resources.
     */
    public abstract void close() throws SQLException;
}
