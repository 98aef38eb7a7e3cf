/*
 * Runs the service end to end over HTTP. start builds the Spring context with its own in-memory
 * database and a free port, starts the httpServer bean and records the base URL; stop shuts both
 * down and restores the system properties. Every request goes through call, which POSTs the
 * arguments as a JSON array to base/moId/method. ok and fault require status 200 or 500, and task
 * and done poll a returned VslmTask ref through getInfo until it reaches success or error. All
 * tests share one server and one catalog, so each test uses its own disk-name prefix to keep name
 * queries from matching another test's disks.
 */
package com.vmware.vslm.mo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.binding.vim.vslm.BaseConfigInfo;
import com.vmware.vim.binding.vim.vslm.CreateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManagerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.vmomi.server.http.Server;
import com.vmware.vim.vpxd.VpxdServer;
import com.vmware.vslm.mo.vso.VStorageObjectManagerImpl;

/**
 * Every API call of VStorageObjectManager and StorageLifecycleManager over HTTP, against the
 * Spring context built from conf/vslm-config.xml as the program builds it (H2 in memory, any free
 * port) and the stand-in managing server of stubs/inventory.json. Each test makes its own disks.
 */
class VslmApiTest {
   /**
    * Managed object ids, sent as the first path segment of each request.
    */
   private static final String VSO = "VStorageObjectManager";
   private static final String SLM = "StorageLifecycleManager";
   private static final String ADMIN = null; // no header: the admin connection
   /**
    * The tests show that each URL is the datastoreUrl the catalog reports for the datastore-N with
    * the same digits: createSpec(…, 11, …) lists URL11, and ds(13) gives URL13.
    */
   private static final String URL11 = "ds:///vmfs/volumes/5f3b1a2c-0b9e41d2-a1c3-0050569a0001/";
   private static final String URL12 = "ds:///vmfs/volumes/vsan:52c8d4c3b1f0a9e7-8d1e4b2f3a6c5d90/";
   private static final String URL13 = "ds:///vmfs/volumes/6a2c9e14-3f7d5b80/";
   private static final String URL21 = "ds:///vmfs/volumes/5f3b1a2c-7c4e22a1-b5d6-0050569a0002/";
   private static final String URL22 = "ds:///vmfs/volumes/4d1e7a90-12ab34cd-ef56-0050569a0003/";
   /**
    * No datastore has this URL, so every call that takes it fails with NotFound.
    */
   private static final String UNKNOWN_URL = "ds:///vmfs/volumes/no-such-volume/";
   /**
    * queryChangedDiskAreas reports offsets and lengths in bytes, while capacities are set in MB.
    */
   private static final long MB = 1024L * 1024L;

   private static final ObjectMapper JSON = new ObjectMapper();
   private static final HttpClient HTTP = HttpClient.newHttpClient();
   /**
    * Holds each overridden property's value from before the first override (null if it was unset),
    * so stop can put it back.
    */
   private static final Map<String, String> savedProperties = new LinkedHashMap<>();
   /**
    * These three fields are set once in start and shared by every test and helper.
    */
   private static ConfigurableApplicationContext context;
   private static Server server;
   private static String base;

   /**
    * Holds the HTTP status and the parsed body. Error replies are parsed too, so fault and message
    * fields can be read from them.
    */
   record Reply(int status, JsonNode body) {
   }

   @BeforeAll
   static void start() throws Exception {
      // The random UUID gives each run its own in-memory H2 database, and DB_CLOSE_DELAY=-1 keeps
      // it alive while no connection is open.
      setProperty("vslm.db.url", "jdbc:h2:mem:vslm-api-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
      // Port 0 makes the server bind to any free port; the real port is read back from
      // server.getPort() after start.
      setProperty("vslm.http.port", "0");
      // Both properties are set before the context is created, so the beans it builds see them.
      context = (ConfigurableApplicationContext) CommonSpringService
            .createSpringAppContext("conf/vslm-config.xml", null);
      server = context.getBean("httpServer", Server.class);
      server.start();
      // The URL is built only after start, because the bound port is known only then.
      base = "http://127.0.0.1:" + server.getPort() + "/vslm/";
   }

   @AfterAll
   static void stop() {
      // The finally block restores the properties even if stopping the server or closing the
      // context throws. The null checks cover a start that failed partway.
      try {
         if (server != null) {
            server.stop();
         }
         if (context != null) {
            context.close();
         }
      } finally {
         savedProperties.forEach((k, v) -> {
            // A null saved value means the property did not exist before, so it is cleared rather
            // than set.
            if (v == null) {
               System.clearProperty(k);
            } else {
               System.setProperty(k, v);
            }
         });
      }
   }

   // ---- VStorageObjectManager: disks ----

   @Test
   void createDiskTaskSucceedsAndDiskIsListed() throws Exception {
      // createDisk answers at once with a task ref, not a disk; done waits for the task and
      // returns its info, whose result holds the new disk's config.
      JsonNode ref = ok("alice", VSO, "createDisk", createSpec("api-create", 11, 100));
      JsonNode info = done(ref);
      assertEquals("createDisk", info.path("name").asText());
      String id = info.path("result").path("config").path("id").path("id").asText();
      JsonNode listed = byName("api-create");
      assertEquals(1, listed.size());
      assertEquals(id, listed.get(0).path("id").path("id").asText());
      assertEquals(100, listed.get(0).path("capacityInMB").asLong());
      assertEquals(URL11, listed.get(0).path("datastoreUrl").asText());
      // datastore-22 has no catalog: its host does not support disks
      assertEquals("NotSupported", fault(ADMIN, VSO, "createDisk", createSpec("api-nocat", 22, 10)));
   }

   @Test
   void registerDiskAddsItToTheCatalog() throws Exception {
      // The arguments are a datastore path and a name; the path resolves to datastore-13, whose
      // URL the catalog entry then reports.
      JsonNode vso = ok(ADMIN, VSO, "registerDisk", "[nfs-shared] imports/api-reg.vmdk", "api-registered");
      assertEquals("api-registered", vso.path("config").path("name").asText());
      assertEquals("datastore-13", vso.path("config").path("backing").path("datastore").path("value").asText());
      JsonNode entry = retrieve(ADMIN, vso.path("config").path("id").path("id").asText());
      assertEquals("api-registered", entry.path("name").asText());
      assertEquals(URL13, entry.path("datastoreUrl").asText());
      // Registering the same file a second time is refused with FileFault, even under a different
      // name.
      assertEquals("FileFault", fault(ADMIN, VSO, "registerDisk", "[nfs-shared] imports/api-reg.vmdk", "again"));
   }

   @Test
   void cloneVStorageObjectMakesANewDiskOnTheTarget() throws Exception {
      // The 300 MB source lives on datastore-11; the clone goes to datastore-13 with a new id and
      // keeps the capacity.
      String source = newDisk("api-clone-src", 11, 300);
      Map<String, Object> spec = Map.of("name", "api-clone", "backingSpec", Map.of("datastore", ds(13)));
      JsonNode info = done(ok(ADMIN, VSO, "cloneVStorageObject", id(source), spec));
      String clone = info.path("result").path("config").path("id").path("id").asText();
      assertNotEquals(source, clone);
      JsonNode entry = retrieve(ADMIN, clone);
      assertEquals("api-clone", entry.path("name").asText());
      assertEquals(300, entry.path("capacityInMB").asLong());
      assertEquals(URL13, entry.path("datastoreUrl").asText());
   }

   @Test
   void createDiskFromSnapshotTakesTheSnapshotsCapacity() throws Exception {
      String disk = newDisk("api-fromsnap-src", 11, 200);
      // The snapshot is taken at 200 MB, and the disk is then extended to 400 MB. The disk made
      // from the snapshot must report 200, not 400. The three trailing nulls fill the call's
      // remaining arguments.
      String snap = done(ok(ADMIN, VSO, "createSnapshot", id(disk), "base")).path("result").path("id").asText();
      done(ok(ADMIN, VSO, "extendDisk", id(disk), 400));
      JsonNode info = done(ok(ADMIN, VSO, "createDiskFromSnapshot", id(disk), id(snap), "api-fromsnap",
            null, null, null));
      JsonNode entry = retrieve(ADMIN, info.path("result").path("config").path("id").path("id").asText());
      assertEquals("api-fromsnap", entry.path("name").asText());
      assertEquals(200, entry.path("capacityInMB").asLong());
      assertEquals(URL11, entry.path("datastoreUrl").asText());
   }

   @Test
   void deleteVStorageObjectRemovesTheDisk() throws Exception {
      String disk = newDisk("api-delete", 11, 10);
      assertEquals("deleteVStorageObject", done(ok(ADMIN, VSO, "deleteVStorageObject", id(disk))).path("name").asText());
      // After deletion the catalog lookup reports NotFound inside the entry's error field, while
      // the direct retrieveVStorageObject call fails the whole request with a NotFound fault.
      assertEquals("NotFound", retrieve(ADMIN, disk).path("error").path("fault").asText());
      assertEquals(0, byName("api-delete").size());
      assertEquals("NotFound", fault(ADMIN, VSO, "retrieveVStorageObject", id(disk)));
   }

   @Test
   void renameVStorageObjectRenamesInTheCatalog() throws Exception {
      String disk = newDisk("api-old-name", 11, 10);
      // A void call answers 200 with a JSON null body. An empty new name is refused with
      // InvalidArgument.
      assertTrue(ok(ADMIN, VSO, "renameVStorageObject", id(disk), "api-new-name").isNull());
      assertEquals(0, byName("api-old-name").size());
      assertEquals(disk, byName("api-new-name").get(0).path("id").path("id").asText());
      assertEquals("InvalidArgument", fault(ADMIN, VSO, "renameVStorageObject", id(disk), ""));
   }

   @Test
   void extendDiskAndInflateDisk() throws Exception {
      String disk = newDisk("api-extend", 11, 100);
      done(ok(ADMIN, VSO, "extendDisk", id(disk), 250));
      assertEquals(250, retrieve(ADMIN, disk).path("capacityInMB").asLong());
      // Shrinking from 250 to 50 MB is not refused at call time: the call returns a task, and the
      // task ends in state error with InvalidArgument. An unknown id for inflateDisk fails the
      // request itself.
      JsonNode shrink = task(ok(ADMIN, VSO, "extendDisk", id(disk), 50));
      assertEquals("error", shrink.path("state").asText());
      assertEquals("InvalidArgument", shrink.path("error").path("fault").asText());

      JsonNode inflate = done(ok(ADMIN, VSO, "inflateDisk", id(disk)));
      assertEquals("vslm.vcenter.VStorageObjectManager.inflateDisk", inflate.path("descriptionId").asText());
      // The task's entity is the disk's datastore, not the disk.
      assertEquals("datastore-11", inflate.path("entity").path("value").asText());
      assertEquals("NotFound", fault(ADMIN, VSO, "inflateDisk", id(UUID.randomUUID().toString())));
   }

   @Test
   void relocateVStorageObjectMovesTheDisk() throws Exception {
      String disk = newDisk("api-relocate", 11, 10);
      // The disk moves from datastore-11 to datastore-12. Afterwards the catalog and
      // retrieveVStorageObject must both report the new datastore.
      done(ok(ADMIN, VSO, "relocateVStorageObject", id(disk), Map.of("backingSpec", Map.of("datastore", ds(12)))));
      JsonNode entry = retrieve(ADMIN, disk);
      assertEquals(URL12, entry.path("datastoreUrl").asText());
      assertTrue(entry.path("backingObjectId").hasNonNull("id"), "a vsan disk has a backing object id");
      assertEquals("datastore-12", ok(ADMIN, VSO, "retrieveVStorageObject", id(disk))
            .path("config").path("backing").path("datastore").path("value").asText());
   }

   @Test
   void snapshotsRevertDetailsAndChangedAreas() throws Exception {
      String disk = newDisk("api-snap", 11, 100);
      String s1 = done(ok(ADMIN, VSO, "createSnapshot", id(disk), "first")).path("result").path("id").asText();
      JsonNode snaps = ok(ADMIN, VSO, "retrieveSnapshotInfo", id(disk)).path("snapshots");
      assertEquals(1, snaps.size());
      assertEquals(s1, snaps.get(0).path("id").path("id").asText());
      assertEquals("first", snaps.get(0).path("description").asText());

      JsonNode details = ok(ADMIN, VSO, "retrieveSnapshotDetails", id(disk), id(s1));
      // The first snapshot's file sits next to the disk under fcd/ and carries the -000001 suffix.
      assertEquals("[vmfs-east-01] fcd/" + disk + "-000001.vmdk", details.path("path").asText());
      String changeId = details.path("changedBlockTrackingId").asText();
      done(ok(ADMIN, VSO, "extendDisk", id(disk), 300));
      // The change id comes from the snapshot taken at 100 MB, and the disk is then extended to
      // 300 MB. Queried from offset 0, with null as the second argument, the reply must give
      // length 300 MB and one changed area that starts at 100 MB and is 200 MB long, which is
      // exactly the extended part.
      JsonNode changes = ok(ADMIN, VSO, "queryChangedDiskAreas", id(disk), null, 0, changeId);
      assertEquals(300 * MB, changes.path("length").asLong());
      assertEquals(100 * MB, changes.path("changedArea").get(0).path("start").asLong());
      assertEquals(200 * MB, changes.path("changedArea").get(0).path("length").asLong());

      done(ok(ADMIN, VSO, "createSnapshot", id(disk), "second"));
      assertEquals(2, ok(ADMIN, VSO, "retrieveSnapshotInfo", id(disk)).path("snapshots").size());
      // Reverting to the first snapshot restores its 100 MB capacity and drops the later "second"
      // snapshot. That leaves one snapshot, and deleting it leaves none.
      done(ok(ADMIN, VSO, "revertVStorageObject", id(disk), id(s1)));
      assertEquals(100, retrieve(ADMIN, disk).path("capacityInMB").asLong());
      assertEquals(1, ok(ADMIN, VSO, "retrieveSnapshotInfo", id(disk)).path("snapshots").size());
      done(ok(ADMIN, VSO, "deleteSnapshot", id(disk), id(s1)));
      assertEquals(0, ok(ADMIN, VSO, "retrieveSnapshotInfo", id(disk)).path("snapshots").size());
      assertEquals("NotFound", fault(ADMIN, VSO, "retrieveSnapshotDetails", id(disk), id(s1)));
   }

   @Test
   void retrieveVStorageObjectAndState() throws Exception {
      String disk = newDisk("api-retrieve", 11, 64);
      JsonNode config = ok("alice", VSO, "retrieveVStorageObject", id(disk)).path("config");
      assertEquals("api-retrieve", config.path("name").asText());
      assertEquals(64, config.path("capacityInMB").asLong());
      assertEquals("[vmfs-east-01] fcd/" + disk + ".vmdk", config.path("backing").path("filePath").asText());
      // With default true, a missing tentative field fails the check instead of passing.
      assertEquals(false, ok(ADMIN, VSO, "retrieveVStorageObjectState", id(disk)).path("tentative").asBoolean(true));
      assertEquals("NotFound", fault(ADMIN, VSO, "retrieveVStorageObjectState", id(UUID.randomUUID().toString())));
      // A malformed id gives InvalidArgument, while a well-formed unknown id gives NotFound.
      assertEquals("InvalidArgument", fault(ADMIN, VSO, "retrieveVStorageObject", id("not-an-id")));
   }

   @Test
   void retrieveVStorageObjectsGivesOneEntryPerId() throws Exception {
      String visible = newDisk("api-many-11", 11, 10);
      String hidden = newDisk("api-many-21", 21, 20); // alice has no privilege on datastore-21
      String unknown = UUID.randomUUID().toString();
      // The reply holds one entry per requested id, in request order, with each failure reported
      // inside its own entry rather than failing the call. The NoPermission entry has a null name
      // and capacity -1. The admin lookup afterwards shows the disk exists and was only hidden
      // from this user.
      JsonNode results = ok("alice", VSO, "retrieveVStorageObjects",
            List.of(id(visible), id("not-an-id"), id(hidden), id(unknown)));
      assertEquals(4, results.size());
      assertEquals("api-many-11", results.get(0).path("name").asText());
      assertTrue(results.get(0).path("error").isNull());
      assertEquals("InvalidArgument", results.get(1).path("error").path("fault").asText());
      assertEquals("not-an-id", results.get(1).path("id").path("id").asText());
      assertEquals("NoPermission", results.get(2).path("error").path("fault").asText());
      assertTrue(results.get(2).path("name").isNull());
      assertEquals(-1, results.get(2).path("capacityInMB").asLong());
      assertEquals("NotFound", results.get(3).path("error").path("fault").asText());
      assertEquals("api-many-21", retrieve(ADMIN, hidden).path("name").asText());
   }

   @Test
   void listVStorageObjectsForSpecFiltersByPrivilegeAndRefusesNegativeMax() throws Exception {
      newDisk("api-list-11", 11, 10);
      newDisk("api-list-21", 21, 10);
      // The two elements are the list of query conditions and the maximum result count. The prefix
      // matches both disks, and each user sees only the ones on datastores they hold privileges
      // on.
      Object[] query = { List.of(Map.of("queryField", "name", "queryOperator", "startsWith",
            "queryValue", List.of("api-list-"))), 100 };
      assertEquals(Set.of("api-list-11", "api-list-21"), names(ok(ADMIN, VSO, "listVStorageObjectsForSpec", query)));
      assertEquals(Set.of("api-list-11"), names(ok("alice", VSO, "listVStorageObjectsForSpec", query)));
      assertEquals(Set.of(), names(ok("bob", VSO, "listVStorageObjectsForSpec", query)));
      // call is used directly so the message can be checked. A negative maximum is refused with
      // status 500 and InvalidArgument.
      Reply refused = call(ADMIN, VSO, "listVStorageObjectsForSpec", List.of(), -1);
      assertEquals(500, refused.status());
      assertEquals("InvalidArgument", refused.body().path("fault").asText());
      assertTrue(refused.body().path("message").asText().contains("-1 is a negative value"));
   }

   @Test
   void attachDiskShowsInAssociations() throws Exception {
      String disk = newDisk("api-attach", 11, 10);
      // The arguments are the VM reference and two nulls for the remaining parameters. The task's
      // entity is the VM.
      JsonNode info = done(ok(ADMIN, VSO, "attachDisk", id(disk), mor("VirtualMachine", "vm-1"), null, null));
      assertEquals("vm-1", info.path("entity").path("value").asText());
      // Associations come back one per id. The malformed "bad" id gets a fault inside its entry
      // instead of failing the request.
      JsonNode assoc = ok(ADMIN, VSO, "retrieveVStorageObjectAssociations", List.of(id(disk), id("bad")));
      assertEquals(2, assoc.size());
      JsonNode vmDisk = assoc.get(0).path("vmDiskAssociation");
      assertEquals(1, vmDisk.size());
      assertEquals("vm-1", vmDisk.get(0).path("vmId").asText());
      assertTrue(vmDisk.get(0).path("diskKey").asInt() >= 2000);
      assertEquals("InvalidArgument", assoc.get(1).path("fault").path("fault").asText());
      // A second attach to the same VM is accepted as a task, and that task fails with
      // InvalidState.
      JsonNode again = task(ok(ADMIN, VSO, "attachDisk", id(disk), mor("VirtualMachine", "vm-1"), null, null));
      assertEquals("InvalidState", again.path("error").path("fault").asText());
   }

   @Test
   void tagCalls() throws Exception {
      String disk = newDisk("api-tag-11", 11, 10);
      String other = newDisk("api-tag-21", 21, 10);
      // Both disks get the same tag, so the per-user listing by tag can be compared with the
      // admin's. Detaching twice shows the second detach fails with NotFound.
      assertTrue(ok(ADMIN, VSO, "attachTagToVStorageObject", id(disk), "api-cat", "api-tag").isNull());
      ok(ADMIN, VSO, "attachTagToVStorageObject", id(other), "api-cat", "api-tag");
      JsonNode tags = ok("alice", VSO, "listTagsAttachedToVStorageObject", id(disk));
      assertEquals(1, tags.size());
      assertEquals("api-cat", tags.get(0).path("parentCategoryName").asText());
      assertEquals("api-tag", tags.get(0).path("tagName").asText());
      assertEquals("NoPermission", fault("alice", VSO, "listTagsAttachedToVStorageObject", id(other)));
      assertEquals(Set.of(disk, other), ids(ok(ADMIN, VSO, "listVStorageObjectsAttachedToTag", "api-cat", "api-tag")));
      assertEquals(Set.of(disk), ids(ok("alice", VSO, "listVStorageObjectsAttachedToTag", "api-cat", "api-tag")));
      ok(ADMIN, VSO, "detachTagFromVStorageObject", id(disk), "api-cat", "api-tag");
      assertEquals(0, ok(ADMIN, VSO, "listTagsAttachedToVStorageObject", id(disk)).size());
      assertEquals("NotFound", fault(ADMIN, VSO, "detachTagFromVStorageObject", id(disk), "api-cat", "api-tag"));
   }

   @Test
   void metadataCalls() throws Exception {
      String disk = newDisk("api-meta", 11, 10);
      // Three pairs are added and nothing is deleted (null). The "app." prefix must then select
      // two of them. Deleting app.owner leaves app.tier and env, which is the count the catalog
      // must show.
      done(ok(ADMIN, VSO, "updateVStorageObjectMetadata", id(disk),
            List.of(kv("app.owner", "alice"), kv("app.tier", "gold"), kv("env", "test")), null));
      JsonNode prefixed = ok(ADMIN, VSO, "retrieveVStorageObjectMetadata", id(disk), null, "app.");
      assertEquals(2, prefixed.size());
      done(ok(ADMIN, VSO, "updateVStorageObjectMetadata", id(disk), null, List.of("app.owner")));
      assertEquals("gold", ok(ADMIN, VSO, "retrieveVStorageObjectMetadataValue", id(disk), null, "app.tier").asText());
      assertEquals("NotFound", fault(ADMIN, VSO, "retrieveVStorageObjectMetadataValue", id(disk), null, "app.owner"));
      assertEquals(2, retrieve(ADMIN, disk).path("metadata").size(), "the catalog was synced");
   }

   @Test
   void policyCalls() throws Exception {
      String disk = newDisk("api-policy", 11, 10);
      // lastSyncVClock is read before and after the update, so a rise shows the policy change
      // reached the catalog.
      long before = syncStatus(URL11).path("lastSyncVClock").asLong();
      JsonNode info = done(ok(ADMIN, VSO, "updateVStorageObjectPolicy", id(disk), List.of(Map.of("profileId", "gold"))));
      assertEquals("updateVStorageObjectPolicy", info.path("name").asText());
      assertTrue(syncStatus(URL11).path("lastSyncVClock").asLong() > before, "the change was synced");

      done(ok(ADMIN, VSO, "updateVStorageInfrastructureObjectPolicy",
            Map.of("datastore", ds(13), "profile", List.of(Map.of("profileId", "silver")))));
      JsonNode policies = ok(ADMIN, VSO, "retrieveVStorageInfrastructureObjectPolicy", ds(13));
      assertEquals(1, policies.size());
      assertEquals("silver", policies.get(0).path("profileId").asText());
      assertEquals("datastore-13", policies.get(0).path("datastore").path("value").asText());

      // a user connection the managing server refuses fails the call with that fault
      VStorageObjectManagerImpl vsom = context.getBean("vStorageObjectManager", VStorageObjectManagerImpl.class);
      VpxdClientManagerFactory factory = vsom.getVpxdClientManagerFactory();
      vsom.setVpxdClientManagerFactory(activation -> {
         throw new VpxdException("session expired");
      });
      try {
         assertEquals("VpxdException", fault("alice", VSO, "updateVStorageInfrastructureObjectPolicy",
               Map.of("datastore", ds(13))));
      } finally {
         vsom.setVpxdClientManagerFactory(factory);
      }
   }

   @Test
   void controlFlagCalls() throws Exception {
      String disk = newDisk("api-flags", 11, 10);
      List<String> flags = List.of("enableChangedBlockTracking");
      // Both flag calls are void and answer null. An unknown id fails with NotFound, and a
      // malformed id with InvalidArgument.
      assertTrue(ok(ADMIN, VSO, "setVStorageObjectControlFlags", id(disk), flags).isNull());
      assertTrue(ok(ADMIN, VSO, "clearVStorageObjectControlFlags", id(disk), flags).isNull());
      String unknown = UUID.randomUUID().toString();
      assertEquals("NotFound", fault(ADMIN, VSO, "setVStorageObjectControlFlags", id(unknown), flags));
      assertEquals("InvalidArgument", fault(ADMIN, VSO, "clearVStorageObjectControlFlags", id("x"), flags));
   }

   @Test
   void reconcileCalls() throws Exception {
      JsonNode info = done(ok(ADMIN, VSO, "reconcileDatastoreInventory", ds(11)));
      assertEquals("reconcileDatastoreInventory", info.path("name").asText());
      assertEquals("datastore-11", info.path("entity").path("value").asText());
      // For an unknown datastore, reconcileDatastoreInventory still returns a task, which ends
      // with NotFound. scheduleReconcileDatastoreInventory fails the request at once with
      // ManagedObjectNotFound.
      JsonNode failed = task(ok(ADMIN, VSO, "reconcileDatastoreInventory", ds(99)));
      assertEquals("NotFound", failed.path("error").path("fault").asText());
      assertTrue(ok(ADMIN, VSO, "scheduleReconcileDatastoreInventory", ds(11)).isNull());
      assertEquals("ManagedObjectNotFound", fault(ADMIN, VSO, "scheduleReconcileDatastoreInventory", ds(99)));
   }

   @Test
   void globalCatalogSyncStatus() throws Exception {
      // Each user sees status only for datastores they hold privileges on. The admin check uses
      // containsAll because the admin may see more URLs than those listed.
      assertEquals(Set.of(URL11, URL12, URL13), urls(ok("alice", VSO, "queryGlobalCatalogSyncStatus")));
      assertEquals(Set.of(), urls(ok("bob", VSO, "queryGlobalCatalogSyncStatus")));
      assertTrue(urls(ok(ADMIN, VSO, "queryGlobalCatalogSyncStatus")).containsAll(Set.of(URL11, URL21, URL22)));

      String disk = newDisk("api-status", 11, 10);
      JsonNode status = ok("alice", VSO, "queryGlobalCatalogSyncStatusForDatastore", URL11);
      assertEquals(URL11, status.path("datastoreURL").asText());
      // Right after a disk is created on datastore-11, the last synced vclock must equal the last
      // object vclock and be positive.
      assertEquals(status.path("lastSyncVClock").asLong(), status.path("lastObjectVClock").asLong());
      assertTrue(status.path("lastSyncVClock").asLong() > 0, "synced after creating " + disk);
      assertEquals(-1, syncStatus(URL22).path("lastObjectVClock").asLong(), "datastore-22 has no catalog");
      assertEquals("NoPermission", fault("bob", VSO, "queryGlobalCatalogSyncStatusForDatastore", URL11));
      assertEquals("NotFound", fault(ADMIN, VSO, "queryGlobalCatalogSyncStatusForDatastore", UNKNOWN_URL));
   }

   // ---- StorageLifecycleManager ----

   @Test
   void syncDatastoreBringsInADiskMadeBehindTheServicesBack() throws Exception {
      CreateSpec spec = new CreateSpec();
      spec.setName("api-behind-back");
      spec.setCapacityInMB(42);
      BaseConfigInfo.BackingSpec backing = new BaseConfigInfo.BackingSpec();
      backing.setDatastore(new ManagedObjectReference("Datastore", "datastore-13"));
      spec.setBackingSpec(backing);
      // The disk is made through the admin client of the vpxdServer bean, not through this
      // service, so the catalog does not list it until syncDatastore runs.
      context.getBean("vpxdServer", VpxdServer.class).adminClientManager().getServiceContentHelper()
            .getVStorageObjectManager().createDisk(spec);
      assertEquals(0, byName("api-behind-back").size());

      assertEquals("NoPermission", fault("bob", SLM, "syncDatastore", URL13, false));
      assertTrue(ok("alice", SLM, "syncDatastore", URL13, false).isNull());
      JsonNode listed = byName("api-behind-back");
      assertEquals(1, listed.size());
      assertEquals(URL13, listed.get(0).path("datastoreUrl").asText());
      assertEquals(42, listed.get(0).path("capacityInMB").asLong());
      assertEquals("NotFound", fault(ADMIN, SLM, "syncDatastore", UNKNOWN_URL, true));
   }

   @Test
   void queryDatastoreInfoFindsEachDatacenterHoldingTheUrl() throws Exception {
      // URL13 is held by two datacenters, and the reply lists one entry for each, datacenter-1
      // first.
      JsonNode results = ok(ADMIN, SLM, "queryDatastoreInfo", URL13);
      assertEquals(2, results.size());
      assertEquals("datacenter-1", results.get(0).path("datacenter").path("value").asText());
      assertEquals("datastore-13", results.get(0).path("datastore").path("value").asText());
      assertEquals("datacenter-2", results.get(1).path("datacenter").path("value").asText());
      assertEquals("datastore-23", results.get(1).path("datastore").path("value").asText());
      assertEquals("NotFound", fault(ADMIN, SLM, "queryDatastoreInfo", UNKNOWN_URL));
   }

   // ---- vslm tasks ----

   @Test
   void vslmTaskIsPolledByItsRef() throws Exception {
      JsonNode ref = ok("alice", VSO, "createDisk", createSpec("api-task", 12, 10));
      assertEquals("VslmTask", ref.path("type").asText());
      assertTrue(ref.path("value").asText().startsWith("vslm-task-"), ref.toString());
      // getInfo is called with the task's own id as the managed object. The task may already be
      // finished, so any of queued, running or success is accepted.
      JsonNode first = ok(ADMIN, ref.path("value").asText(), "getInfo");
      assertEquals(ref.path("value").asText(), first.path("key").asText(), first.toString());
      assertTrue(List.of("queued", "running", "success").contains(first.path("state").asText()), first.toString());
      JsonNode info = done(ref);
      assertEquals(ref.path("value").asText(), info.path("key").asText());
      // The info must point back to the same ref and record the calling user and the target
      // datastore.
      assertEquals(ref, info.path("task"));
      assertEquals("alice", info.path("reason").path("userName").asText());
      assertEquals("datastore-12", info.path("entity").path("value").asText());
      // An unknown task id answers 404 instead of the 500 that failed calls give.
      Reply unknown = call(ADMIN, "vslm-task-999999", "getInfo");
      assertEquals(404, unknown.status());
      assertEquals("ManagedObjectNotFound", unknown.body().path("fault").asText());
   }

   // ---- helpers ----

   private static void setProperty(String key, String value) {
      // putIfAbsent keeps the value from before the first override, so setting the same key twice
      // cannot lose the original.
      savedProperties.putIfAbsent(key, System.getProperty(key));
      System.setProperty(key, value);
   }

   /** POSTs the arguments as a JSON array to /vslm/{moId}/{method}, acting for the user (null: admin). */
   static Reply call(String user, String moId, String method, Object... args) throws Exception {
      // Arrays.asList turns the varargs into a JSON array, with each null argument sent as JSON
      // null. The 30-second timeout bounds every request.
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + moId + "/" + method))
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Arrays.asList(args))));
      if (user != null) {
         request.header(Server.USER_HEADER, user);
      }
      HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
      // The body is parsed as JSON whatever the status, because fault replies carry fault and
      // message fields.
      return new Reply(response.statusCode(), JSON.readTree(response.body()));
   }

   /**
    * Requires status 200 and returns the parsed body; the failure message includes the body so the
    * fault shows up.
    */
   static JsonNode ok(String user, String moId, String method, Object... args) throws Exception {
      Reply reply = call(user, moId, method, args);
      assertEquals(200, reply.status(), method + " answered " + reply.body());
      return reply.body();
   }

   /** The fault name of a call that must fail. */
   static String fault(String user, String moId, String method, Object... args) throws Exception {
      // Failed calls answer 500, and the fault name is read from the body's fault field.
      Reply reply = call(user, moId, method, args);
      assertEquals(500, reply.status(), method + " answered " + reply.body());
      return reply.body().path("fault").asText();
   }

   /** Polls the vslm task until its info holds a final state (bounded). */
   static JsonNode task(JsonNode ref) throws Exception {
      assertEquals("VslmTask", ref.path("type").asText(), ref.toString());
      // The deadline uses nanoTime so clock changes cannot stretch or cut the wait. The task is
      // polled every 50 ms, and only success and error end the loop.
      long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
      while (System.nanoTime() < deadline) {
         JsonNode info = ok(ADMIN, ref.path("value").asText(), "getInfo");
         String state = info.path("state").asText();
         if (state.equals("success") || state.equals("error")) {
            return info;
         }
         Thread.sleep(50);
      }
      // fail always throws; its generic return type only lets it stand as the return value.
      return fail("task " + ref + " did not finish in time");
   }

   /**
    * Like task, but the final state must also be success; otherwise the info is shown in the
    * failure.
    */
   static JsonNode done(JsonNode ref) throws Exception {
      JsonNode info = task(ref);
      assertEquals("success", info.path("state").asText(), info.toString());
      return info;
   }

   /** Creates a disk as admin and waits for its task; returns its id. */
   static String newDisk(String name, int datastore, long capacityInMB) throws Exception {
      JsonNode info = done(ok(ADMIN, VSO, "createDisk", createSpec(name, datastore, capacityInMB)));
      String id = info.path("result").path("config").path("id").path("id").asText();
      // 36 is the length of a UUID in its usual text form, so this checks that a real id came
      // back.
      assertEquals(36, id.length(), info.toString());
      return id;
   }

   /** The catalog entry retrieveVStorageObjects gives for one id. */
   static JsonNode retrieve(String user, String id) throws Exception {
      // Wraps a single id in the list form the call takes, and unwraps the single entry it
      // returns.
      JsonNode results = ok(user, VSO, "retrieveVStorageObjects", List.of(id(id)));
      assertEquals(1, results.size());
      return results.get(0);
   }

   /** The query results of listVStorageObjectsForSpec for a name (admin). */
   static JsonNode byName(String name) throws Exception {
      // Queries for an exact name with a limit of 100, as the admin so privileges filter nothing.
      JsonNode result = ok(ADMIN, VSO, "listVStorageObjectsForSpec", List.of(Map.of("queryField", "name",
            "queryOperator", "equals", "queryValue", List.of(name))), 100);
      // The reply's id and queryResults arrays must have the same length.
      assertEquals(result.path("id").size(), result.path("queryResults").size());
      return result.path("queryResults");
   }

   static JsonNode syncStatus(String url) throws Exception {
      return ok(ADMIN, VSO, "queryGlobalCatalogSyncStatusForDatastore", url);
   }

   static Set<String> names(JsonNode listResult) {
      return collect(listResult.path("queryResults"), "name");
   }

   static Set<String> urls(JsonNode statuses) {
      return collect(statuses, "datastoreURL");
   }

   static Set<String> ids(JsonNode idArray) {
      return collect(idArray, "id");
   }

   /**
    * Builds a set so comparisons ignore order, but fails if a value repeats, so a set comparison
    * cannot hide a duplicate entry.
    */
   private static Set<String> collect(JsonNode array, String field) {
      assertTrue(array.isArray(), String.valueOf(array));
      List<String> values = new ArrayList<>();
      array.forEach(n -> values.add(n.path(field).asText()));
      Set<String> set = new HashSet<>(values);
      assertEquals(values.size(), set.size(), "repeated " + field + " in " + array);
      return set;
   }

   /**
    * Builds a createDisk spec as the JSON maps call sends. The datastore number is turned into a
    * datastore-N reference.
    */
   static Map<String, Object> createSpec(String name, int datastore, long capacityInMB) {
      return Map.of("name", name, "capacityInMB", capacityInMB, "backingSpec", Map.of("datastore", ds(datastore)));
   }

   static Map<String, String> id(String id) {
      return Map.of("id", id);
   }

   static Map<String, String> ds(int n) {
      return mor("Datastore", "datastore-" + n);
   }

   /**
    * Managed object references travel as a type and a value, e.g. ds(11) gives type Datastore,
    * value datastore-11.
    */
   static Map<String, String> mor(String type, String value) {
      return Map.of("type", type, "value", value);
   }

   static Map<String, String> kv(String key, String value) {
      return Map.of("key", key, "value", value);
   }
}
