package com.vmware.vslm.util;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vslm.fault.VslmFault;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

public class PrivilegeChecker {
   /**
    * Both privilege filters read only index 0 of each entity's availability array, which matches
    * this single entry; adding a privilege here means revisiting those filters.
    */
   private static final String[] DATASTORE_PRIVILEGES = { "Datastore.FileManagement" };

   /**
    * Stripped by length only, so every moref value that reaches the result map must begin with
    * this prefix; a shorter value makes substring throw.
    */
   private static final String DATASTORE_MOREF_PREFIX = "datastore-";

   /**
    * Several refs of one datastore share a URL, so the set collapses them; a URL is returned if
    * any one of its refs is granted.
    */
   public static Set<String> getDatastoreURLsWithPrivilege(FCDDatastore[] datastores, String sessionKey,
         AuthorizationManager authorizationManager) throws VslmFault {

      Map<String, String> datastoreMap = getPrivilegedMoIdToURLMap(datastores, sessionKey,
            authorizationManager);

      return new HashSet<>(datastoreMap.values());
   }

   /*
    * Returns a random datastore moref from the privileged datastore.
    * User can have privilege for one of the FCDDatastoreRef.
    * To iterate through a fcdDatastore, we must register each FCDDatastoreRef to the hasPrivilegeOnEntities API.
    *
    */
   public static ManagedObjectReference getRandomDsMorefWithPrivilege(FCDDatastore fcdDatastore, String sessionKey,
         AuthorizationManager authorizationManager) {

      List<FCDDatastoreRef> fcdDatastoreRefs = fcdDatastore.getFCDDatastoreRefs();
      ManagedObjectReference[] datastoreRefs = fcdDatastoreRefs.stream().map(FCDDatastoreRef::getMoRef)
            .toArray(ManagedObjectReference[]::new);

      AuthorizationManager.EntityPrivilege[] entityPrivileges =
            authorizationManager.hasPrivilegeOnEntities(datastoreRefs, sessionKey, DATASTORE_PRIVILEGES);

      // Only granted refs remain; the result keeps the entities returned by the privilege query,
      // not the input order.
      List<ManagedObjectReference> privilegedDatastores = Arrays.stream(entityPrivileges)
            .filter(entity -> entity.getPrivAvailability()[0].isIsGranted())
            .map(AuthorizationManager.EntityPrivilege::getEntity).collect(Collectors.toList());

      // Null when no ref is granted, so callers must check; this also avoids nextInt(0).
      if (privilegedDatastores.isEmpty()) {
         return null;
      }

      Random random = new Random();

      return privilegedDatastores.get(random.nextInt(privilegedDatastores.size()));
   }

   public static Map<String, String> getPrivilegedMoIdToURLMap(FCDDatastore[] datastores, String sessionKey,
         AuthorizationManager authorizationManager) throws VslmFault {
      Map<String, String> datastoreMap = new HashMap<>();
      List<ManagedObjectReference> morList = new ArrayList<>();

      /*
       * Involves one-to-many mapping between FCDDatastoreID and its refs
       * KEY=morefId; VAL=datastore URL
       * Needed for map object to datastore url
       */
      for (FCDDatastore datastore : datastores) {
         String dsURL = datastore.getID().getDatastoreURL();
         for (FCDDatastoreRef fcdDatastoreRef : datastore.getFCDDatastoreRefs()) {
            morList.add(fcdDatastoreRef.getMoRef());
            // If the same moref value appears under two datastores, the later URL wins.
            datastoreMap.put(fcdDatastoreRef.getMoRefValue(), dsURL);
         }
      }

      // Empty input, or datastores with no refs, fail here instead of sending an empty privilege
      // query.
      if (morList.isEmpty()) {
         throw new VslmFault("Failed to populate valid morefs for privilege check");
      }

      ManagedObjectReference[] managedObjectReferences = morList.toArray(
            new ManagedObjectReference[morList.size()]);

      AuthorizationManager.EntityPrivilege[] entityPrivileges =
            authorizationManager.hasPrivilegeOnEntities(managedObjectReferences, sessionKey, DATASTORE_PRIVILEGES);

      // Moref values come from the returned entities, so the map keys below are matched by value,
      // not by reference.
      List<String> filteredDatastoresMoRefValues = Arrays.stream(entityPrivileges)
            .filter(entity -> entity.getPrivAvailability()[0].isIsGranted())
            .map(AuthorizationManager.EntityPrivilege::getEntity)
            .map(ManagedObjectReference::getValue).collect(Collectors.toList());

      /*
       * Drop every moref on which the user does not have the privilege.
       */
      datastoreMap.entrySet().removeIf(entry -> !filteredDatastoresMoRefValues.contains(entry.getKey()));

      /*
       * Now return a map with entries having datastore moid and its corresponding URL.
       * The moref value has the form "datastore-XX"; the key is the XX part after the prefix.
       */

      return datastoreMap.entrySet().stream()
            .collect(Collectors.toMap(
                  entry -> entry.getKey().substring(DATASTORE_MOREF_PREFIX.length()),
                  entry -> entry.getValue()));
   }
}
