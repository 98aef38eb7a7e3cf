/*
 * Builds one GlobalCatalogCache wired to a TaskManager, a CatalogSyncManager, a RemoteHostImpl and
 * a RemoteHostLocator. All of them reach a single VpxdServer loaded from an inventory JSON, and
 * the cache sits over a fresh in-memory H2 catalog. The constructor first points the admin
 * connections at the server, then links sync manager, remote host and locator, then opens the
 * catalog, and builds and initialises the cache last, so init sees everything wired. Helpers
 * create disks and run tasks over the admin connection, read catalog rows, poll conditions, write
 * a blocking file and write inventories without one datastore. close shuts the cache before the
 * catalog.
 */
package com.vmware.vslm.globalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.vslm.BaseConfigInfo;
import com.vmware.vim.binding.vim.vslm.CreateSpec;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.VStorageObject;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vslm.vso.VStorageObjectResult;
import com.vmware.vim.common.vdb.VdbConfig;
import com.vmware.vim.vpxd.VpxdServer;
import com.vmware.vslm.catalog.sync.CatalogSyncManager;
import com.vmware.vslm.task.TaskManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The sync classes joined as conf/vslm-config.xml joins them, over a stand-in managing server and
 * an in-memory H2 catalog of its own. {@link #events} records the main cache's listener calls
 * ("+url" added, "-url" removed), from init on.
 */
public final class CatalogCacheFixture implements AutoCloseable {
   /**
    * A path relative to the working directory; inventoryWithout reads the same file to build its
    * variants.
    */
   public static final String INVENTORY = "stubs/inventory.json";

   public final TaskManager taskManager = new TaskManager();
   public final CatalogSyncManager syncManager = new CatalogSyncManager();
   public final RemoteHostImpl remoteHost = new RemoteHostImpl();
   public final RemoteHostLocator locator = new RemoteHostLocator();
   public final SQLPersistentGlobalCatalogBase catalog;
   /**
    * Synchronized so the cache's listener can append from whatever thread calls it while a test
    * reads or clears the list.
    */
   public final List<String> events = Collections.synchronizedList(new ArrayList<>());
   public final GlobalCatalogCache cache;
   /**
    * Not final because use() swaps it; url, vsom and run always go through the current server.
    */
   public VpxdServer server;

   public CatalogCacheFixture() throws Exception {
      this(new VpxdServer(INVENTORY));
   }

   public CatalogCacheFixture(VpxdServer server) throws Exception {
      use(server);
      syncManager.setTaskManager(taskManager);
      remoteHost.setCatalogSyncManager(syncManager);
      locator.setRemoteHost(remoteHost);
      VdbConfig config = new VdbConfig();
      config.setDbType("h2");
      // A random name gives every fixture its own database. DB_CLOSE_DELAY=-1 keeps the in-memory
      // content alive when connections close, so later connections see the same data.
      config.setDbUrl("jdbc:h2:mem:cachefixture-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
      catalog = SQLPersistentGlobalCatalogBase.initPersistentGlobalCatalogBase(config);
      // Built last because newCache calls init, and the events list must already exist to record
      // init's additions.
      cache = newCache(catalog, events);
   }

   /** Points every connection of the service at another managing server. */
   public void use(VpxdServer newServer) {
      server = newServer;
      // The task manager, sync manager and remote host each hold their own admin connection, so
      // all three are switched together; a test that replaces just one (such as syncManager)
      // affects only that path.
      taskManager.setAdminConnVpxdClientManager(newServer.adminClientManager());
      syncManager.setAdminConnVpxdClientManager(newServer.adminClientManager());
      remoteHost.setAdminConnVpxdClientManager(newServer.adminClientManager());
   }

   /**
    * This fixture's catalog, with every call of the named method running the hook first; a hook
    * that throws fails the call, as the database would.
    */
   public PersistentGlobalCatalog catalogWith(String method, Callable<Object> hook) {
      // The hook runs before the real method; if it throws, the exception propagates and the
      // catalog is never called. InvocationTargetException is unwrapped so callers see the
      // catalog's own exception instead of the reflection wrapper.
      return (PersistentGlobalCatalog) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { PersistentGlobalCatalog.class }, (proxy, m, args) -> {
               if (m.getName().equals(method)) {
                  hook.call();
               }
               try {
                  return m.invoke(catalog, args);
               } catch (InvocationTargetException e) {
                  throw e.getCause();
               }
            });
   }

   /** A further cache over the given catalog (a restart), initialised, telling the given list. */
   public GlobalCatalogCache newCache(PersistentGlobalCatalog over, List<String> log) throws Exception {
      // The listener is registered before init, so the datastores that init adds are already
      // logged.
      GlobalCatalogCache c = new GlobalCatalogCache(over, locator, syncManager, 1000, 2, new DatastoreUpdatePolicy());
      c.addDatastoreAddRemoveListener(new DatastoreAddRemoveListener() {
         @Override
         public void datastoreAdded(FCDDatastoreID id) {
            log.add("+" + id);
         }

         @Override
         public void datastoreRemoved(FCDDatastoreID id) {
            log.add("-" + id);
         }
      });
      c.init();
      return c;
   }

   public static ManagedObjectReference ds(String ref) {
      return new ManagedObjectReference("Datastore", ref);
   }

   public String url(String dsRef) throws Exception {
      // Reads the URL from the server's Datastore info on every call, so after use() it reflects
      // the new server.
      return server.adminClientManager().createVmomiStub(Datastore.class, ds(dsRef)).getInfo().getUrl();
   }

   public FCDDatastoreID id(String dsRef) throws Exception {
      return new FCDDatastoreID(url(dsRef));
   }

   /** The admin's disk manager: changes made through it are behind the service's back. */
   public VStorageObjectManager vsom() throws Exception {
      return server.adminClientManager().getServiceContentHelper().getVStorageObjectManager();
   }

   /** The result of a finished managing-server task, which must have succeeded. */
   public Object run(ManagedObjectReference task) throws Exception {
      TaskInfo info = server.adminClientManager().createVmomiStub(Task.class, task).getInfo();
      // The message is a supplier, so the task error is read only when the state is not success.
      assertEquals(TaskInfo.State.success, info.getState(), () -> "task failed: " + info.getError());
      return info.getResult();
   }

   public String createDisk(String dsRef, String name) throws Exception {
      BaseConfigInfo.BackingSpec backing = new BaseConfigInfo.BackingSpec();
      backing.setDatastore(ds(dsRef));
      CreateSpec spec = new CreateSpec();
      spec.setName(name);
      spec.setCapacityInMB(100);
      spec.setBackingSpec(backing);
      // The task result is the created VStorageObject; its config id string is returned for use in
      // mappings and later deletes.
      return ((VStorageObject) run(vsom().createDisk(spec))).getConfig().getId().getId();
   }

   /** The catalog's row for a disk (its error is NotFound when there is none). */
   public VStorageObjectResult row(String fcdId) throws Exception {
      // Asks for a single id and takes the only entry; a disk with no row still gives an entry,
      // carrying the error.
      return catalog.retrieveVStorageObjects(new ID[] { new IDImpl(fcdId) })[0];
   }

   /** Polls until the condition holds, failing after ten seconds. */
   public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      // The condition is checked before any sleep, so one that already holds returns at once.
      // Otherwise it polls every 20 ms, and fail throws once the 10 s deadline has passed.
      long deadline = System.currentTimeMillis() + 10_000;
      while (!condition.call()) {
         if (System.currentTimeMillis() > deadline) {
            fail("Timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   /** Runs body with a blockingDatastores.txt of these lines on the system class path. */
   public static <T> T withBlockingFile(Callable<T> body, String... lines) throws Exception {
      // The file goes into the directory this class was loaded from, which is on the class path.
      // Any existing file there is overwritten, and it is deleted in finally even when body
      // throws.
      Path dir = Paths.get(CatalogCacheFixture.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      Path file = dir.resolve("blockingDatastores.txt");
      Files.write(file, List.of(lines));
      try {
         return body.call();
      } finally {
         Files.delete(file);
      }
   }

   /** A copy of the inventory in which no datacenter lists the given datastore. */
   public static String inventoryWithout(Path dir, String dsRef) throws Exception {
      ObjectMapper mapper = new ObjectMapper();
      ObjectNode inventory = (ObjectNode) mapper.readTree(Paths.get(INVENTORY).toFile());
      inventory.get("datacenters").forEach(dc -> {
         ArrayNode refs = (ArrayNode) dc.get("datastores");
         // Walks backwards so removing index i does not shift entries still to be checked; every
         // occurrence of the ref is removed.
         for (int i = refs.size() - 1; i >= 0; i--) {
            if (refs.get(i).asText().equals(dsRef)) {
               refs.remove(i);
            }
         }
      });
      // The file name carries the ref, so variants for different refs in one directory do not
      // overwrite each other.
      Path file = dir.resolve("inventory-without-" + dsRef + ".json");
      mapper.writeValue(file.toFile(), inventory);
      return file.toString();
   }

   @Override
   public void close() throws Exception {
      // The cache goes first because it may still write to the catalog while closing.
      cache.close();
      catalog.close();
   }
}
