/*
 * Static helpers that build an FCDDatastoreRef with its URL read from the server, fetch the
 * current session key, check an ID's format before wrapping it in FCDID, and load an optional list
 * of datastore URLs to block from a classpath file. The methods do not depend on each other and
 * share only the logger and constants.
 */
package com.vmware.vslm.util;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vslm.fault.VslmFault;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vslm.globalcache.FCDDatastoreRef;
import com.vmware.vslm.globalcache.FCDID;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility for FCD.
 */
public class VslmUtil {

   private static final Log logger = LogFactory.getLog(VslmUtil.class);
   /**
    * Length of a UUID in its hyphenated text form, 8-4-4-4-12 characters.
    */
   private static final int FCD_UUID_LENGTH = 36;
   private static final String BLOCKING_DATASTORES_FILE = "blockingDatastores.txt";
   /**
    * A blocking-file line must start with this prefix and end with a slash to be kept.
    */
   private static final String DATASTORE_PREFIX = "ds:///vmfs/volumes/";

   public static FCDDatastoreRef getFCDDatastoreRef(VpxdClientManager adminConnVpxdClientManager,
         ManagedObjectReference dsMor) throws VpxdException {
      // The stub uses the admin connection passed in, and getInfo().getUrl() is read through it to
      // pair the moref with its URL.
      Datastore datastore = adminConnVpxdClientManager.createVmomiStub(Datastore.class, dsMor);
      return new FCDDatastoreRef(dsMor, datastore.getInfo().getUrl());
   }

   /*
    * Returns the key of the current session.
    * This session key is required to perform the authorizationManager API calls.
    */
   public static String getCurrentSessionKey(VpxdClientManager clientManager)
         throws VpxdException, VslmFault {
      SessionManager sessionManager = clientManager.getServiceContentHelper().getSessionManager();
      // A missing SessionManager and a missing current session are reported as different faults:
      // VslmFault here, NotAuthenticated below.
      if (sessionManager == null) {
         throw new VslmFault("Failed to retrieve SessionManager");
      }

      UserSession currentSession = sessionManager.getCurrentSession();
      if (currentSession == null) {
         throw new NotAuthenticated();
      }

      return currentSession.getKey();
   }

   /**
    * Returns handy FCDID object after validating FCD id for format.
    *
    * @param id as given in api 
    * @return FCDID ready to be consumed
    * @throws InvalidArgument if id is invalid
    */
   public static FCDID validateFCD(ID id) throws InvalidArgument {
      FCDID fcdid = null;
      boolean invalidUuid = false;
      /* id validation */
      try {
         // FCDID is built before the length check, so a constructor failure and a wrong length
         // both end in the same InvalidArgument. For example, a 32-character id without hyphens
         // fails the 36-character check even if FCDID accepts it.
         fcdid = new FCDID(id);
         if (id.getId().length() != FCD_UUID_LENGTH) {
            invalidUuid = true;
         }
      } catch (Exception ex) {
         logger.error("Exception when obtaining IVD ID: ", ex);
         invalidUuid = true;
      }
      if (invalidUuid) {
         logger.error("The requested ID: " + id.getId() + " is of invalid format");
         String msg = "InvalidArgument: " + id.getId() + " is incorrectly formatted.";
         InvalidArgument fault = new InvalidArgument(id.getId());
         fault.setMessage(msg);
         throw fault;
      }
      return fcdid;
   }

   /**
    * Gets the list of datastore URLs to be blocked
    */
   public static List<String> getBlockingDsURLs() {
      List<String> blockingDsURLs = new ArrayList<>();
      try {
         // The file is looked up through the system class loader; when it is absent, an empty list
         // is returned without error.
         URL blockingDatastoresFileUrl = ClassLoader.getSystemResource(BLOCKING_DATASTORES_FILE);
         if (blockingDatastoresFileUrl == null) {
            logger.info("Block datastores file does not exist.");
            return blockingDsURLs;
         }
         Path path = Paths.get(blockingDatastoresFileUrl.toURI());

         try (Stream<String> lines = Files.lines(path)) {
            blockingDsURLs = lines.map(String::trim)
                  .filter(line -> line.startsWith(DATASTORE_PREFIX) && line.endsWith("/"))
                  .collect(Collectors.toList());
         } catch (Exception e) {
            // On a read failure blockingDsURLs keeps its empty list, since it is reassigned only
            // when collect completes.
            logger.error("Error while parsing block datastore urls ", e);
         }
      } catch (Exception e) {
         // Catches failures before reading, such as converting the resource URL to a path.
         logger.error("Error while getting block datastore urls ", e);
      }
      logger.info("Number of datastores to be blocked " + blockingDsURLs.size());
      return blockingDsURLs;
   }

}
