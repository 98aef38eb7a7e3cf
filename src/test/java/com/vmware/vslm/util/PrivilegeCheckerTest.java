/*
 * Checks that PrivilegeChecker limits datastores to what each session's user may use, through
 * three calls: a set of URLs, a map from the number after "datastore-" to URL, and a random pick
 * among one datastore's references. One fixture, closed by try-with-resources, gives the cache,
 * the server and one admin AuthorizationManager that answers for every session key. Users are
 * reached through VslmUtil.getCurrentSessionKey on their own client manager.
 */
package com.vmware.vslm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vslm.globalcache.CatalogCacheFixture;
import com.vmware.vslm.globalcache.FCDDatastore;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Datastore privileges of alice (some), administrator (all) and bob (none), as the API asks them. */
class PrivilegeCheckerTest {

   @Test
   void urlsMoIdsAndRandomRefFollowTheUsersPrivileges() throws Exception {
      try (CatalogCacheFixture f = new CatalogCacheFixture()) {
         FCDDatastore[] all = f.cache.getAllDatastores();
         // datastore-13 and datastore-23 share the nfs URL (see the admin map), so this one entry
         // stands for two references the random pick can choose from.
         FCDDatastore shared = f.cache.getDatastore(f.id("datastore-13"));
         AuthorizationManager auth = f.server.adminClientManager().getServiceContentHelper().getAuthorizationManager();
         String east = f.url("datastore-11"), vsan = f.url("datastore-12"), nfs = f.url("datastore-13");
         String west = f.url("datastore-21"), legacy = f.url("datastore-22");

         String alice = VslmUtil.getCurrentSessionKey(f.server.clientManager("alice"));
         assertEquals(Set.of(east, vsan, nfs), PrivilegeChecker.getDatastoreURLsWithPrivilege(all, alice, auth));
         assertEquals(Map.of("11", east, "12", vsan, "13", nfs),
               PrivilegeChecker.getPrivilegedMoIdToURLMap(all, alice, auth));
         for (int i = 0; i < 20; i++) { // alice holds datastore-13, not datastore-23
            assertEquals("datastore-13", PrivilegeChecker.getRandomDsMorefWithPrivilege(shared, alice, auth).getValue());
         }

         String admin = VslmUtil.getCurrentSessionKey(f.server.adminClientManager());
         assertEquals(Set.of(east, vsan, nfs, west, legacy),
               PrivilegeChecker.getDatastoreURLsWithPrivilege(all, admin, auth));
         // Six keys but five URLs: 23 repeats nfs, so the URL set above has five members while the
         // map keeps both references.
         assertEquals(Map.of("11", east, "12", vsan, "13", nfs, "21", west, "22", legacy, "23", nfs),
               PrivilegeChecker.getPrivilegedMoIdToURLMap(all, admin, auth));
         Set<String> picked = new HashSet<>();
         // If each draw were an even split, 64 draws all landing on one reference would have odds
         // of 2 to the -63.
         for (int i = 0; i < 64; i++) {
            picked.add(PrivilegeChecker.getRandomDsMorefWithPrivilege(shared, admin, auth).getValue());
         }
         assertEquals(Set.of("datastore-13", "datastore-23"), picked);

         String bob = VslmUtil.getCurrentSessionKey(f.server.clientManager("bob"));
         assertEquals(Set.of(), PrivilegeChecker.getDatastoreURLsWithPrivilege(all, bob, auth));
         assertEquals(Map.of(), PrivilegeChecker.getPrivilegedMoIdToURLMap(all, bob, auth));
         // With no privileged reference, the pick gives null.
         assertNull(PrivilegeChecker.getRandomDsMorefWithPrivilege(shared, bob, auth));
      }
   }
}
