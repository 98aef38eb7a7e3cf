/*
 * Runs each behaviour of the SQL catalog once for every name that dbs() returns. catalog(db) makes
 * a fresh database and an initialised catalog, put writes FCDs through updateVStorageObject, and
 * the helpers read results back through listing, retrieval and query specs, with ALL as the
 * privilege map. reopen opens a second catalog over the same database to test a restart. For the
 * Oracle flavour it wraps the data source so that any SQL with LIMIT fails, which keeps that
 * catalog to SQL Oracle accepts. Every catalog the factory makes is recorded in opened, and its
 * pool is closed after each test.
 */
package com.vmware.vslm.globalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.vim.binding.impl.vim.KeyValueImpl;
import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.impl.vslm.vso.VStorageObjectSnapshotResultImpl;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQueryResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectQuerySpec;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;
import com.vmware.vim.binding.vslm.vso.VStorageObjectSnapshotResult;
import com.vmware.vim.common.vdb.VdbConfig;
import com.vmware.vslm.globalcache.h2.H2PersistentGlobalCatalog;
import com.vmware.vslm.globalcache.mssql.MssqlPersistentGlobalCatalog;
import com.vmware.vslm.globalcache.oracle.OraclePersistentGlobalCatalog;
import com.vmware.vslm.globalcache.postgresql.PostgresqlPersistentGlobalCatalog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The SQL catalog on H2, on Oracle-mode H2 (the Oracle flavour's stand-in) and on PostgreSQL
 * (skipped unless VSLM_PG_URL is set).
 */
class SQLPersistentGlobalCatalogTest {
   /**
    * Numbers the in-memory databases so that each test gets a fresh one; it is static, so the
    * count runs across all tests and flavours.
    */
   private static final AtomicInteger DB_SEQ = new AtomicInteger();
   /**
    * U1 and U2 act both as datastore ids and as the url inside each FCDDatastoreRef.
    */
   private static final String U1 = "ds:///vmfs/volumes/u1/";
   private static final String U2 = "ds:///vmfs/volumes/u2/";
   /**
    * Privilege map from datastore id to URL; it covers both datastores, so no object is hidden by
    * privilege unless a test passes a narrower map.
    */
   private static final Map<String, String> ALL = Map.of("datastore-1", U1, "datastore-2", U2);
   /**
    * fcd sets the create time to T0 plus the capacity in seconds, so a capacity of 10 gives T0 +
    * 10_000 ms.
    */
   private static final long T0 = 1_600_000_000_000L; // whole seconds: Oracle DATE drops millis
   /**
    * Tables counted by rows() to check that metadata and snapshot rows go away together with their
    * object.
    */
   private static final String MD = "VPX_STORAGE_OBJECT_MD";
   private static final String SNAP = "VPX_FCD_SNAPSHOT_INFO";

   /**
    * Each catalog made by the factory in this test, recorded so that closePools can close its
    * pool.
    */
   private final List<SQLPersistentGlobalCatalogBase> opened = new ArrayList<>();
   /**
    * The current test's database settings, set by catalog and reused by reopen so that a second
    * catalog reaches the same database.
    */
   private VdbConfig config;

   /**
    * A method carrying this annotation runs once for each name from dbs(), and that name is both
    * its argument and its display name; RUNTIME retention lets JUnit find the meta-annotations.
    */
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.METHOD)
   @ParameterizedTest(name = "{0}")
   @MethodSource("dbs")
   @interface EachDb {
   }

   static Stream<String> dbs() {
      return Stream.of("h2", "oracle", "postgresql");
   }

   @AfterEach
   void closePools() throws SQLException {
      // opened holds only the catalogs the factory returned, never the Oracle wrapper whose data
      // source is a proxy, so the BasicDataSource cast applies to the pools the factory created.
      for (SQLPersistentGlobalCatalogBase c : opened) {
         ((BasicDataSource) c.getDataSource()).close();
      }
   }

   @EachDb
   void datastoresKeepTheirRefsAndTheMaxVClockOfTheirObjects(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      c.addDatastore(datastore(U1, 1, 2));
      c.addDatastore(datastore(U2, 3));
      // Object a has vclock 9 and b has 5, so U1's last object vclock is their maximum, 9; U2
      // holds no object and reports 0.
      put(c, U1, fcd("a", "a", 1, 9, null), fcd("b", "b", 1, 5, null));
      assertEquals(Map.of(U1, Set.of(1, 2), U2, Set.of(3)), refs(c));
      assertEquals(9, listed(c).get(U1).getLastObjectVClock());
      assertEquals(9, listed(c).get(U1).getLastSyncVClock());
      assertEquals(0, listed(c).get(U2).getLastObjectVClock());

      // re-adding ref 2 under U2 moves it rather than duplicating it
      c.addDatastore(datastore(U2, 2, 3));
      // Adding ref 4 and removing ref 3 leaves U1 with {1} and U2 with {2, 4}.
      c.addDatastoreRef(new FCDDatastoreID(U2), new FCDDatastoreRef(4, U2));
      c.removeDatastoreRef(new FCDDatastoreID(U2), new FCDDatastoreRef(3, U2));
      assertEquals(Map.of(U1, Set.of(1), U2, Set.of(2, 4)), refs(c));
   }

   @EachDb
   void updateReplacesMetadataAndSnapshots(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      put(c, U1, fcd("a", "first", 10, 1, Map.of("k1", "v1", "k2", "v2"), "s1", "s2"));
      // Capacity 10 gives a create time of T0 + 10_000, checked below.
      VStorageObjectResult r = retrieve(c, "a")[0];
      assertEquals(Map.of("k1", "v1", "k2", "v2"), metadata(r));
      assertEquals(Set.of("s1", "s2"), snapshots(r));
      assertEquals("bk-a", r.getBackingObjectId().getId());
      assertEquals(T0 + 10_000, r.getCreateTime().getTimeInMillis());

      // The second write replaces the whole row rather than merging it: the name, capacity and
      // datastore change, key k2 goes away, and only snapshot s2 remains.
      put(c, U2, fcd("a", "second", 20, 2, Map.of("k1", "v9"), "s2"));
      r = retrieve(c, "a")[0];
      assertEquals(List.of("second", 20L, U2), List.of(r.getName(), r.getCapacityInMB(), r.getDatastoreUrl()));
      assertEquals(Map.of("k1", "v9"), metadata(r));
      assertEquals(Set.of("s2"), snapshots(r));

      put(c, U2, fcd("a", "third", 20, 3, null));
      r = retrieve(c, "a")[0];
      assertNull(r.getMetadata());
      // Writing no metadata and no snapshots reads back as null arrays, not as empty ones.
      assertNull(r.getSnapshotInfo());
   }

   @EachDb
   void eachOperatorFamilyFilters(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      put(c, U1, fcd("a", "alpha", 10, 1, null), fcd("b", "beta", 20, 1, null));
      put(c, U2, fcd("c", "gamma", 30, 1, null));

      // Results come back sorted by id, which is why every expected list is in id order.
      assertEquals(List.of("b"), ids(c, spec("name", "equals", "beta")));
      assertEquals(List.of("a", "c"), ids(c, spec("name", "notEquals", "beta")));
      assertEquals(List.of("c"), ids(c, spec("id", "equals", "c")));
      assertEquals(List.of("b", "c"), ids(c, spec("capacity", "greaterThan", "10")));
      assertEquals(List.of("b", "c"), ids(c, spec("capacity", "greaterThanOrEqual", "20")));
      assertEquals(List.of("a"), ids(c, spec("capacity", "lessThan", "20")));
      assertEquals(List.of("a", "b"), ids(c, spec("capacity", "lessThanOrEqual", "20")));
      // The create time is compared with a millisecond string: b sits at exactly T0 + 20_000 and
      // fails greaterThan, while c at T0 + 30_000 passes.
      assertEquals(List.of("c"), ids(c, spec("createTime", "greaterThan", Long.toString(T0 + 20_000))));
      // datastoreMoId is looked up through the privilege map: datastore-2 maps to U2, where c
      // lives, and an id missing from the map matches nothing.
      assertEquals(List.of("c"), ids(c, spec("datastoreMoId", "equals", "datastore-2")));
      assertEquals(List.of(), ids(c, spec("datastoreMoId", "equals", "datastore-9")));
      assertEquals(List.of("b"), ids(c, spec("name", "contains", "et")));
      assertEquals(List.of("c"), ids(c, spec("name", "startsWith", "g")));
      // Specs are combined with AND: alpha, beta and gamma all end in a, and capacity not 20 then
      // removes beta.
      assertEquals(List.of("a", "c"), ids(c, spec("name", "endsWith", "a"), spec("capacity", "notEquals", "20")));
      assertEquals(List.of("a"), ids(c, spec("name", "endsWith", "ha")));

      // A text operator on a numeric field, an unknown operator and a spec with no field are all
      // rejected, while backingObjectId is recognised but not supported.
      assertThrows(IllegalArgumentException.class, () -> ids(c, spec("capacity", "contains", "1")));
      assertThrows(IllegalArgumentException.class, () -> ids(c, spec("name", "matches", "a")));
      assertThrows(IllegalArgumentException.class, () -> ids(c, new VStorageObjectQuerySpec()));
      assertThrows(UnsupportedOperationException.class, () -> ids(c, spec("backingObjectId", "equals", "bk-a")));
   }

   @EachDb
   void likeOperatorsMatchWildcardsLiterally(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      put(c, U1, fcd("a", "50%off", 1, 1, null), fcd("b", "500ff", 1, 1, null), fcd("c", "a_c", 1, 1, null),
            fcd("d", "abc", 1, 1, null), fcd("e", "k=v", 1, 1, null), fcd("f", "kv", 1, 1, null),
            fcd("g", "[x]", 1, 1, null));
      // If % were a wildcard, 50% would also match 500ff.
      assertEquals(List.of("a"), ids(c, spec("name", "contains", "50%")));
      // If _ were a wildcard, a_ would also match abc.
      assertEquals(List.of("c"), ids(c, spec("name", "startsWith", "a_")));
      assertEquals(List.of("c"), ids(c, spec("name", "endsWith", "_c")));
      // Only k=v matches, so the = in the value is matched as a plain character.
      assertEquals(List.of("e"), ids(c, spec("name", "contains", "=v")));
      // Brackets are matched literally, not as a character class.
      assertEquals(List.of("g"), ids(c, spec("name", "contains", "[x]")));
   }

   @EachDb
   void metadataSpecsMatchOneEntryAndReturnAllEntries(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      put(c, U1, fcd("a", "alpha", 1, 1, Map.of("owner", "alice", "tier", "gold")),
            fcd("b", "beta", 1, 1, Map.of("owner", "bob")), fcd("c", "gamma", 1, 1, null));

      // Matching one entry still returns all of the object's entries, not just the matched pair.
      VStorageObjectQueryResult tier = c.listVStorageObjectsForSpecWithPrivilege(
            new VStorageObjectQuerySpec[] {spec("metadataKey", "equals", "tier")}, ALL, 10);
      assertEquals(List.of("a"), ids(tier));
      assertEquals(Map.of("owner", "alice", "tier", "gold"), metadata(tier.getQueryResults()[0]));
      assertEquals(List.of("b"), ids(c, spec("metadataValue", "startsWith", "b")));
      assertEquals(List.of("a"), ids(c, spec("metadataKey", "contains", "ie")));
      // A key spec and a value spec together must match within one entry.
      assertEquals(List.of("b"), ids(c, spec("metadataKey", "equals", "owner"), spec("metadataValue", "endsWith", "ob")));
      // Object a has a tier entry and a separate entry holding that value, but no single entry
      // pairs them, so nothing matches.
      assertEquals(List.of(), ids(c, spec("metadataKey", "equals", "tier"), spec("metadataValue", "equals", "alice")));
      // metadata specs are bound after the others, whatever their order in the array
      assertEquals(List.of("b"), ids(c, spec("metadataValue", "equals", "bob"), spec("name", "equals", "beta")));
   }

   @EachDb
   void maxResultsCutsAtTheLowestIdsAndFlagsTheCut(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      // a spans four joined rows: the limit must count objects, not rows
      put(c, U1, fcd("c", "c", 1, 1, null), fcd("a", "a", 1, 1, Map.of("k1", "1", "k2", "2"), "s1", "s2"),
            fcd("b", "b", 1, 1, null));
      // a has 2 metadata entries times 2 snapshots, four joined rows, yet a limit of 2 still
      // returns the two lowest ids, a and b, and reports the cut.
      VStorageObjectQueryResult cut = c.listVStorageObjectsForSpecWithPrivilege(null, ALL, 2);
      assertEquals(List.of("a", "b"), ids(cut));
      assertFalse(cut.isAllRecordsReturned());
      // A limit equal to the number of objects returns them all and sets the flag to true.
      VStorageObjectQueryResult all = c.listVStorageObjectsForSpecWithPrivilege(null, ALL, 3);
      assertEquals(List.of("a", "b", "c"), ids(all));
      assertTrue(all.isAllRecordsReturned());
   }

   @EachDb
   void onlyObjectsOnPrivilegedDatastoresAreListed(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      put(c, U1, fcd("a", "x", 1, 1, null), fcd("c", "x", 1, 1, null));
      put(c, U2, fcd("b", "x", 1, 1, null));
      VStorageObjectQuerySpec[] byName = {spec("name", "equals", "x")};
      // Only datastore-1 is privileged, so b on U2 is hidden, and the result carries U1 as each
      // object's datastore URL.
      VStorageObjectQueryResult r = c.listVStorageObjectsForSpecWithPrivilege(byName, Map.of("datastore-1", U1), 10);
      assertEquals(List.of("a", "c"), ids(r));
      assertEquals(List.of(U1, U1), Arrays.stream(r.getQueryResults()).map(VStorageObjectResult::getDatastoreUrl).toList());
      assertEquals(List.of(), ids(c.listVStorageObjectsForSpecWithPrivilege(byName, Map.of(), 10)));
   }

   @EachDb
   void retrieveKeepsTheCallersOrderAcrossChunksAndReportsMissingIds(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      put(c, U1, fcd("a", "alpha", 5, 1, null), fcd("z", "zeta", 7, 1, null));
      VStorageObjectResult[] r = retrieve(c, "z", "missing", "a");
      assertEquals(List.of("z", "missing", "a"), Arrays.stream(r).map(x -> x.getId().getId()).toList());
      assertEquals(List.of("zeta", "alpha"), List.of(r[0].getName(), r[2].getName()));
      assertNull(r[0].getError());
      assertInstanceOf(NotFound.class, r[1].getError());
      // A missing id keeps its place in the result with a NotFound error and a capacity of -1.
      assertEquals(-1, r[1].getCapacityInMB());

      // 101 ids: two chunks, found objects on both sides of the cut
      String[] many = IntStream.range(0, 101).mapToObj(i -> "m" + i).toArray(String[]::new);
      // The two found ids go at the last two places of 101, so the ids around the cut must still
      // map back to the right positions.
      many[99] = "a";
      many[100] = "z";
      r = retrieve(c, many);
      assertEquals(101, r.length);
      assertEquals(List.of("alpha", "zeta"), List.of(r[99].getName(), r[100].getName()));
      assertEquals(99, Arrays.stream(r).filter(x -> x.getError() instanceof NotFound).count());
      // An empty id array gives an empty result.
      assertEquals(0, retrieve(c).length);
   }

   @EachDb
   void removeCallsDropObjectsWithTheirMetadataAndSnapshots(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      c.addDatastore(datastore(U1, 1));
      c.addDatastore(datastore(U2, 2));
      put(c, U1, fcd("a", "a", 1, 4, Map.of("k", "v"), "s1"), fcd("b", "b", 1, 1, Map.of("k", "v"), "s2"));
      put(c, U2, fcd("c", "c", 1, 1, Map.of("k", "v"), "s3"));

      // Three metadata and three snapshot rows exist before the removal; removing a leaves two of
      // each.
      c.removeVStorageObject(listed(c).get(U1), new FCDID("a"));
      assertInstanceOf(NotFound.class, retrieve(c, "a")[0].getError());
      assertEquals(List.of(2, 2), List.of(rows(c, MD), rows(c, SNAP)));
      // Removing an id the catalog never held does not throw.
      c.removeVStorageObject(listed(c).get(U1), new FCDID("never-there"));

      // Drops the objects on U1 with their rows but keeps the datastore and its refs, and U1's
      // last object vclock goes back from 4 to 0.
      c.removeEntriesForDatastore(new FCDDatastoreID(U1));
      assertEquals(List.of("c"), ids(c));
      assertEquals(List.of(1, 1), List.of(rows(c, MD), rows(c, SNAP)));
      assertEquals(Map.of(U1, Set.of(1), U2, Set.of(2)), refs(c));
      assertEquals(0, listed(c).get(U1).getLastObjectVClock());

      // Removing U2 drops its refs, its object c and c's metadata and snapshot rows.
      c.removeDatastore(new FCDDatastoreID(U2));
      assertEquals(Map.of(U1, Set.of(1)), refs(c));
      assertEquals(List.of(), ids(c));
      assertEquals(List.of(0, 0), List.of(rows(c, MD), rows(c, SNAP)));
   }

   @EachDb
   void mappingsPairEachObjectWithItsDatastoreAndVClock(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      FCDDatastore d1 = datastore(U1, 1);
      FCDDatastore d2 = datastore(U2, 2);
      put(c, U1, fcd("a", "a", 1, 7, null));
      // a lives on U1, but only d2 is passed in, so next() throws IllegalStateException; every
      // mapped object's datastore must be in the map.
      Iterator<Pair<FCDID, FCDMappingInfo>> unknown = c.listVStorageObjectMappings(Map.of(d2.getID(), d2));
      assertThrows(IllegalStateException.class, unknown::next);

      put(c, U2, fcd("b", "b", 1, 8, null));
      Map<String, Pair<FCDDatastore, Long>> seen = new HashMap<>();
      c.listVStorageObjectMappings(Map.of(d1.getID(), d1, d2.getID(), d2)).forEachRemaining(p ->
            seen.put(p.getKey().toString(), Pair.of(p.getValue().getDatastore(), p.getValue().getFcdVClock())));
      assertEquals(Map.of("a", Pair.of(d1, 7L), "b", Pair.of(d2, 8L)), seen);

      // With the tables gone, listVStorageObjectMappings fails with IOException when it is called,
      // not on the first next().
      c.dropTables();
      assertThrows(IOException.class, () -> c.listVStorageObjectMappings(Map.of()));
   }

   @EachDb
   void restartKeepsRowsAndRebuildsInconsistentTables(String db) throws Exception {
      SQLPersistentGlobalCatalogBase c = catalog(db);
      c.addDatastore(datastore(U1, 1, 2));
      put(c, U1, fcd("a", "alpha", 1, 6, Map.of("k", "v"), "s1"));

      // A second catalog over the same database must read back the refs, the vclock and the full
      // object after init.
      SQLPersistentGlobalCatalogBase again = reopen();
      again.init();
      assertEquals(Map.of(U1, Set.of(1, 2)), refs(again));
      assertEquals(6, listed(again).get(U1).getLastObjectVClock());
      VStorageObjectResult r = retrieve(again, "a")[0];
      assertEquals(List.of("alpha", Map.of("k", "v"), Set.of("s1")), List.of(r.getName(), metadata(r), snapshots(r)));

      // an object on a datastore the catalog does not know makes the next start rebuild
      put(again, U2, fcd("b", "b", 1, 1, null));
      // The restart finds b on unknown U2 and rebuilds; because both catalogs share one database,
      // again then sees no datastores and no objects.
      reopen().init();
      assertEquals(Map.of(), refs(again));
      assertEquals(List.of(), ids(again));
   }

   @Test
   void dbTypePicksTheFlavour() throws Exception {
      assertInstanceOf(H2PersistentGlobalCatalog.class, byType("h2", "jdbc:h2:mem:pick"));
      // Type matching ignores case, as "PostgreSQL" shows.
      assertInstanceOf(PostgresqlPersistentGlobalCatalog.class, byType("PostgreSQL", "jdbc:postgresql://127.0.0.1/x"));
      assertInstanceOf(OraclePersistentGlobalCatalog.class, byType("oracle", "jdbc:h2:mem:pick;MODE=Oracle"));
      // With the same mssql type, a URL using integrated security gives the H2 flavour and a URL
      // with a user gives the MSSQL one.
      assertInstanceOf(H2PersistentGlobalCatalog.class, byType("mssql", "jdbc:sqlserver://h;IntegratedSecurity=true"));
      assertInstanceOf(MssqlPersistentGlobalCatalog.class, byType("mssql", "jdbc:sqlserver://h;user=u"));
      assertThrows(IllegalArgumentException.class, () -> byType("db2", "jdbc:h2:mem:pick"));
   }

   // ---- catalogs

   private SQLPersistentGlobalCatalogBase catalog(String db) throws Exception {
      // Builds a fresh database for each call: a new H2 in-memory name from DB_SEQ, the same name
      // in Oracle mode, or the PostgreSQL database from the environment, then returns the catalog
      // after init.
      config = new VdbConfig();
      config.setDbType(db);
      int n = DB_SEQ.incrementAndGet();
      switch (db) {
         // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive once its connections close,
         // which reopen needs in order to see the same data.
         case "h2" -> config.setDbUrl("jdbc:h2:mem:catalog" + n + ";DB_CLOSE_DELAY=-1");
         case "oracle" -> config.setDbUrl("jdbc:h2:mem:catalog" + n + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
         default -> {
            // assumeTrue aborts the run as skipped, not failed, when no PostgreSQL URL is set.
            assumeTrue(System.getenv("VSLM_PG_URL") != null, "VSLM_PG_URL is not set: PostgreSQL case skipped");
            config.setDbUrl(System.getenv("VSLM_PG_URL"));
            config.setUsername(System.getenv("VSLM_PG_USER"));
            config.setPassword(System.getenv("VSLM_PG_PASSWORD"));
         }
      }
      SQLPersistentGlobalCatalogBase c = reopen();
      if (db.equals("postgresql")) {
         c.dropTables(); // the database outlives the test
      }
      // init runs after any drop, so every test starts from tables this catalog set up.
      c.init();
      return c;
   }

   /**
    * A second catalog over the same database. Oracle's own catalog goes through connections that
    * refuse LIMIT, as Oracle does and H2's Oracle mode does not.
    */
   private SQLPersistentGlobalCatalogBase reopen() throws Exception {
      // The factory chooses the flavour from config, and the result is recorded so that its pool
      // is closed after the test.
      SQLPersistentGlobalCatalogBase c = SQLPersistentGlobalCatalogBase.initPersistentGlobalCatalogBase(config);
      opened.add(c);
      return c instanceof OraclePersistentGlobalCatalog ? new OraclePersistentGlobalCatalog(refusingLimit(DataSource.class, c.getDataSource())) : c;
   }

   /** Wraps a data source, its connections and statements: SQL with LIMIT fails, as on Oracle. */
   private static <T> T refusingLimit(Class<T> type, Object target) {
      // Each proxy implements only the given interface and forwards every call to target.
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
         // Checks the first argument of any call whose argument is a String, lower-cased, so LIMIT
         // in any case is refused at prepareStatement, executeQuery or execute.
         if (args != null && args[0] instanceof String sql && sql.toLowerCase().contains(" limit ")) {
            throw new SQLException("ORA-00933: SQL command not properly ended: " + sql);
         }
         try {
            Object result = m.invoke(target, args);
            Class<?> r = m.getReturnType();
            // Returned Connection and Statement objects are wrapped again, so statements made from
            // a wrapped connection refuse too; a PreparedStatement result is not Statement itself
            // and passes unwrapped, but its SQL was already checked at prepareStatement.
            return r == Connection.class || r == Statement.class ? refusingLimit(r, result) : result;
         } catch (InvocationTargetException e) {
            // Rethrows the cause so callers see the original SQLException rather than the
            // reflection wrapper.
            throw e.getCause();
         }
      }));
   }

   /**
    * Builds a config with only the type and URL and returns the factory's choice, without calling
    * init.
    */
   private static SQLPersistentGlobalCatalogBase byType(String type, String url) throws Exception {
      VdbConfig c = new VdbConfig();
      c.setDbType(type);
      c.setDbUrl(url);
      return SQLPersistentGlobalCatalogBase.initPersistentGlobalCatalogBase(c);
   }

   /**
    * The table name is joined into the SQL from the MD and SNAP constants only.
    */
   private static int rows(SQLPersistentGlobalCatalogBase c, String table) throws SQLException {
      try (Connection conn = c.getDbConn(); ResultSet r = conn.createStatement().executeQuery("select count(*) from " + table)) {
         r.next();
         return r.getInt(1);
      }
   }

   // ---- data

   private static FCDDatastore datastore(String url, int... refs) {
      // Every ref is given the same url as the datastore id.
      List<FCDDatastoreRef> list = new ArrayList<>();
      Arrays.stream(refs).forEach(id -> list.add(new FCDDatastoreRef(id, url)));
      return new FCDDatastore(new FCDDatastoreID(url), list, 0);
   }

   /**
    * The create time is T0 plus capacity seconds, so create-time order follows capacity order; the
    * backing id is "bk-" plus the id, null md gives a null metadata array, and no snaps gives an
    * empty snapshot array.
    */
   private static FCD fcd(String id, String name, long capacity, long vclock, Map<String, String> md, String... snaps) {
      Calendar created = Calendar.getInstance();
      created.setTimeInMillis(T0 + capacity * 1000);
      KeyValue[] kv = md == null ? null
            : md.entrySet().stream().map(e -> new KeyValueImpl(e.getKey(), e.getValue())).toArray(KeyValue[]::new);
      VStorageObjectSnapshotResult[] s = Arrays.stream(snaps)
            .map(x -> new VStorageObjectSnapshotResultImpl(new IDImpl(x))).toArray(VStorageObjectSnapshotResult[]::new);
      return new FCD(new FCDID(id), name, capacity, false, vclock, created, kv, "bk-" + id, s);
   }

   /**
    * Writes each FCD in order under the given datastore URL, so a later FCD with the same id
    * replaces an earlier one.
    */
   private static void put(SQLPersistentGlobalCatalogBase c, String url, FCD... fcds) throws Exception {
      for (FCD f : fcds) {
         c.updateVStorageObject(new FCDDatastoreID(url), f);
      }
   }

   /**
    * Makes a spec with a single query value.
    */
   private static VStorageObjectQuerySpec spec(String field, String op, String value) {
      VStorageObjectQuerySpec s = new VStorageObjectQuerySpec();
      s.setQueryField(field);
      s.setQueryOperator(op);
      s.setQueryValue(new String[] {value});
      return s;
   }

   // ---- reading back

   private static List<String> ids(SQLPersistentGlobalCatalogBase c, VStorageObjectQuerySpec... specs) throws Exception {
      // Lists with the full privilege map and a limit of 100, above any object count used here.
      return ids(c.listVStorageObjectsForSpecWithPrivilege(specs, ALL, 100));
   }

   private static List<String> ids(VStorageObjectQueryResult r) {
      return Arrays.stream(r.getId()).map(ID::getId).toList();
   }

   /**
    * Keeps the caller's order; with no ids it sends an empty array.
    */
   private static VStorageObjectResult[] retrieve(SQLPersistentGlobalCatalogBase c, String... ids) throws Exception {
      return c.retrieveVStorageObjects(Arrays.stream(ids).map(IDImpl::new).toArray(ID[]::new));
   }

   private static Map<String, String> metadata(VStorageObjectResult r) {
      // Fails on null metadata or on a duplicate key.
      return Arrays.stream(r.getMetadata()).collect(Collectors.toMap(KeyValue::getKey, KeyValue::getValue));
   }

   private static Set<String> snapshots(VStorageObjectResult r) {
      return Arrays.stream(r.getSnapshotInfo()).map(s -> s.getBackingObjectId().getId()).collect(Collectors.toSet());
   }

   /**
    * Keyed by storage URL, which is the URL each datastore was added under.
    */
   private static Map<String, FCDDatastore> listed(SQLPersistentGlobalCatalogBase c) throws Exception {
      Map<String, FCDDatastore> m = new HashMap<>();
      c.listDatastores().forEachRemaining(d -> m.put(d.getStorageURL(), d));
      return m;
   }

   private static Map<String, Set<Integer>> refs(SQLPersistentGlobalCatalogBase c) throws Exception {
      Map<String, Set<Integer>> m = new HashMap<>();
      // Reduces each datastore to its set of datastore ids, so ref order does not matter.
      listed(c).forEach((url, d) -> m.put(url,
            d.getFCDDatastoreRefs().stream().map(FCDDatastoreRef::getDatastoreId).collect(Collectors.toSet())));
      return m;
   }
}
