/*
 * Collects datacenter stubs by walking the inventory tree below a root folder, and picks one
 * datastore reference at random from a list. Both methods are stateless and share only the logger
 * and the type-name constants.
 */
package com.vmware.vslm.util;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vslm.globalcache.FCDDatastoreRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;

public class ManagedObjectUtil {

   private static final Logger logger = SPSLoggerFactory.getLogger(ManagedObjectUtil.class);
   public static final String DATACENTER_MOR_TYPE = "Datacenter";
   public static final String FOLDER_MOR_TYPE = "Folder";

   /**
    * Depth-first walk: each Datacenter child becomes a stub, and each Folder child is searched by
    * a recursive call whose results are appended in place. The list therefore follows child order,
    * and one Folder stub is created per folder visited.
    */
   public static List<Datacenter> getAllDatacenters(VpxdClientManager vpxdClientManager,
         ManagedObjectReference root) throws VpxdException {
      List<Datacenter> datacenters = new ArrayList<>();
      Folder datacenterFolder = vpxdClientManager.createVmomiStub(Folder.class, root);
      ManagedObjectReference[] childEntities = datacenterFolder.getChildEntity();
      for (ManagedObjectReference mor : childEntities) {
         if (mor.getType().equalsIgnoreCase(DATACENTER_MOR_TYPE)) {
            datacenters.add(vpxdClientManager.createVmomiStub(Datacenter.class, mor));
         } else if (mor.getType().equalsIgnoreCase(FOLDER_MOR_TYPE)) {
            datacenters.addAll(getAllDatacenters(vpxdClientManager, mor));
         } else {
            // Other child types are skipped and only logged at debug level.
            logger.debug("Unrecognized ManagedObject Type :" + mor.getType());
         }
      }
      return datacenters;
   }


   public static ManagedObjectReference getRandomDsMoref(List<FCDDatastoreRef> datastoreRefs) {
      Random random = new Random();
      // Random.nextInt(0) throws, so the list must not be empty; with three refs the index is 0, 1
      // or 2.
      FCDDatastoreRef fcdDatastoreRef = datastoreRefs.get(random.nextInt(datastoreRefs.size()));
      return fcdDatastoreRef.getMoRef();
   }

}
