// Stand-in for the managing server's fault for a caller lacking a privilege on an object.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Real NoPermission derives from SecurityError, not directly from MethodFault as here.
 */
public class NoPermission extends MethodFault {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference object;
   private String privilegeId;

   public NoPermission() {
      super();
   }

   public NoPermission(ManagedObjectReference object, String privilegeId) {
      super();
      this.object = object;
      this.privilegeId = privilegeId;
   }

   public ManagedObjectReference getObject() {
      return object;
   }

   public void setObject(ManagedObjectReference object) {
      this.object = object;
   }

   public String getPrivilegeId() {
      return privilegeId;
   }

   public void setPrivilegeId(String privilegeId) {
      this.privilegeId = privilegeId;
   }
}
