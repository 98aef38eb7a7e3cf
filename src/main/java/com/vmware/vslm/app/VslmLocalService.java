/*
 * Boots the service as one process-wide instance: main creates it with no parent Spring context,
 * starts the HTTP server, starts the periodic datastore sync, registers a shutdown hook that stops
 * the server, then blocks on the server. Construction reads the vslm.config system property, sets
 * the server GUID from a property file, builds the Spring context and wires the periodic sync
 * manager from two of its beans. run must come before join, because join uses the server that run
 * fetches.
 */
package com.vmware.vslm.app;

import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.UUIDFactory;
import com.vmware.vim.vmomi.server.http.Server;
import com.vmware.vslm.catalog.sync.CatalogSyncManager;
import com.vmware.vslm.catalog.sync.DatastorePeriodicSyncManager;
import com.vmware.vslm.globalcache.GlobalCatalogCache;
import com.vmware.vslm.util.Properties;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Vslm's Local service. It is responsible for initializing and starting up the
 * vslm service.
 */
public class VslmLocalService {
   private static Logger logger = SPSLoggerFactory.getLogger(VslmLocalService.class);

   protected String xmlFileName;
   protected Server httpServer;
   private ApplicationContext beanFactory;
   /**
    * Holds the single instance; volatile so getInstance on any thread sees the value assigned by
    * initInstance.
    */
   private static volatile VslmLocalService service = null;
   private DatastorePeriodicSyncManager datastorePeriodicSyncManager ;

   public static void main(String[] args) throws Exception {
      VslmLocalService vslm = initInstance(null);
      vslm.run();
      vslm.startBackgroundThreads();
      // Registered only after the server and background jobs are started; the hook stops only the
      // HTTP server.
      Runtime.getRuntime().addShutdownHook(new Thread(vslm::stop));
      vslm.join();
   }

   private VslmLocalService(ApplicationContext commonAppCtx) throws Exception {
      initialize(commonAppCtx);
   }

   /**
    * Initializes the Vslm Service, after start it should be ready for
    * handling request.
    *
    * @param commonAppCtx
    *           - bean factory already initialized at app level
    * @throws Exception
    */
   protected void initialize(ApplicationContext commonAppCtx) throws Exception {
      // Load up the spring configuration
      xmlFileName = System.getProperty("vslm.config");
      // Fails before any GUID or Spring work is done, so a missing property leaves nothing
      // half-built.
      if (xmlFileName == null) {
         throw new Exception("Missing value of vslm.config system property");
      }
      if (logger.isInfoEnabled()) {
         logger.info(String.format("Using Spring configuration file: '%1$s'", xmlFileName));
      }


      // set vslm guid
      new UUIDFactory.PropertyFileBased(Properties.PROPERTY_FILE_NAME, Properties.SERVER_GUID,
         Properties.SERVER_GUID_DEFAULT, null);

      // commonAppCtx becomes the parent context and may be null, as main passes.
      beanFactory = CommonSpringService.createSpringAppContext(xmlFileName, commonAppCtx);

      // The config file must define beans named catalogSyncManager and globalCatalogCache; the
      // manager is only built here and is started later by startBackgroundThreads.
      datastorePeriodicSyncManager =
            new DatastorePeriodicSyncManager((CatalogSyncManager) beanFactory.getBean("catalogSyncManager"),
                  (GlobalCatalogCache) beanFactory.getBean("globalCatalogCache"));

   }

   public static VslmLocalService initInstance(ApplicationContext commonAppCtx) throws Exception {
      // A second call throws instead of replacing the instance; if the constructor throws, service
      // stays null and initInstance can be tried again.
      if (service != null) {
         throw new IllegalStateException("VslmLocalService already initialised");
      }

      service = new VslmLocalService(commonAppCtx);
      return service;
   }

   public static VslmLocalService getInstance() {
      if (service == null) {
         throw new IllegalStateException("VslmLocalService not initialised");
      }

      return service;
   }

   public void run() throws Exception {
      // httpServer stays null until this runs; stop checks for null, join does not.
      httpServer = (Server) beanFactory.getBean("httpServer");
      httpServer.start();
   }

   /**
    * start background jobs
    */
   public void startBackgroundThreads() {
      datastorePeriodicSyncManager.start();
      logger.info("Starting background jobs in VSLM");
   }

   public void stop() {
      try {
         if (httpServer != null) {
            httpServer.stop();
         }
      } catch (Exception e) {
         logger.error("Failed to stop http server", e);
      }
   }

   public void join() throws Exception {
      httpServer.join();
   }
}
