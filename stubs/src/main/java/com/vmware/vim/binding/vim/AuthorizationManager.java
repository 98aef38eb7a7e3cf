// Stand-in for the managing server's AuthorizationManager managed object (privilege checks).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Only hasPrivilegeOnEntities is declared here; the real AuthorizationManager also manages roles,
 * permissions and privilege lists.
 */
public interface AuthorizationManager extends ManagedObject {

   EntityPrivilege[] hasPrivilegeOnEntities(ManagedObjectReference[] entities, String sessionKey, String[] privIds);

   /** Which of the asked privileges a session holds on one entity. */
   public static class EntityPrivilege {

      private ManagedObjectReference entity;
      private PrivilegeAvailability[] privAvailability;

      public EntityPrivilege() {
      }

      public ManagedObjectReference getEntity() {
         return entity;
      }

      public void setEntity(ManagedObjectReference entity) {
         this.entity = entity;
      }

      public PrivilegeAvailability[] getPrivAvailability() {
         return privAvailability;
      }

      public void setPrivAvailability(PrivilegeAvailability[] privAvailability) {
         this.privAvailability = privAvailability;
      }

      @Override
      public String toString() {
         return "EntityPrivilege{" + "entity=" + entity + ", " + "privAvailability=" + java.util.Arrays.toString(privAvailability) + "}";
      }
   }

   /** Whether one privilege is granted. */
   public static class PrivilegeAvailability {

      private String privId;
      private boolean isGranted;

      public PrivilegeAvailability() {
      }

      public String getPrivId() {
         return privId;
      }

      public void setPrivId(String privId) {
         this.privId = privId;
      }

      public boolean isIsGranted() {
         return isGranted;
      }

      public void setIsGranted(boolean isGranted) {
         this.isGranted = isGranted;
      }

      @Override
      public String toString() {
         return "PrivilegeAvailability{" + "privId=" + privId + ", " + "isGranted=" + isGranted + "}";
      }
   }
}
