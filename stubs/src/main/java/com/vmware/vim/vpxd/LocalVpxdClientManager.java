// Part of the stand-in for the managing server (vpxd): a client connection acting for one user.
package com.vmware.vim.vpxd;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vslm.CatalogChangeSpec;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.vcenter.CatalogSyncManager;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdServiceContentHelper;

/**
 * A connection to a {@link VpxdServer} acting for one user: the managed objects it hands out
 * read the server's state at each call. A stub for an unknown ref raises ManagedObjectNotFound.
 */
public class LocalVpxdClientManager implements VpxdClientManager {
   private final VpxdServer server;
   private final String userName;

   public LocalVpxdClientManager(VpxdServer server, String userName) {
      this.server = server;
      this.userName = userName;
   }

   @Override
   public VpxdServiceContentHelper getServiceContentHelper() {
      return new ContentHelper();
   }

   @Override
   public <T> T createVmomiStub(Class<T> type, ManagedObjectReference ref) throws VpxdException {
      Object stub;
      if (type == Folder.class) {
         stub = new FolderStub(server.known(ref, "Folder"));
      } else if (type == Datacenter.class) {
         stub = new DatacenterStub(server.known(ref, "Datacenter"));
      } else if (type == Datastore.class) {
         stub = new DatastoreStub(server.known(ref, "Datastore"));
      } else if (type == Task.class) {
         stub = new TaskStub(server.known(ref, "Task"));
      } else if (type == VirtualMachine.class) {
         stub = new VirtualMachineStub(server.known(ref, "VirtualMachine"));
      } else {
         throw new VpxdException("The stand-in managing server has no " + type.getName());
      }
      return type.cast(stub);
   }

   @Override
   public String toString() {
      return "LocalVpxdClientManager[" + userName + "]";
   }

   private class ContentHelper implements VpxdServiceContentHelper {
      @Override
      public SessionManager getSessionManager() {
         return new SessionManagerStub();
      }

      @Override
      public AuthorizationManager getAuthorizationManager() {
         return new AuthorizationManagerStub();
      }

      @Override
      public VStorageObjectManager getVStorageObjectManager() {
         return new LocalVStorageObjectManager(server, userName);
      }

      @Override
      public ManagedObjectReference getRootFolder() {
         return server.rootFolder();
      }

      @Override
      public CatalogSyncManager getCatalogSyncManager() {
         return new CatalogSyncManagerStub();
      }
   }

   private abstract static class Stub implements ManagedObject {
      final ManagedObjectReference ref;

      Stub(ManagedObjectReference ref) {
         this.ref = ref;
      }

      @Override
      public ManagedObjectReference _getRef() {
         return ref;
      }

      @Override
      public String toString() {
         return getClass().getSimpleName() + "[" + ref + "]";
      }
   }

   private class FolderStub extends Stub implements Folder {
      FolderStub(ManagedObjectReference ref) {
         super(ref);
      }

      @Override
      public ManagedObjectReference[] getChildEntity() {
         return server.childEntities(ref);
      }
   }

   private class DatacenterStub extends Stub implements Datacenter {
      DatacenterStub(ManagedObjectReference ref) {
         super(ref);
      }

      @Override
      public ManagedObjectReference[] getDatastore() {
         return server.datastoresOf(ref);
      }
   }

   private class DatastoreStub extends Stub implements Datastore {
      DatastoreStub(ManagedObjectReference ref) {
         super(ref);
      }

      @Override
      public Info getInfo() {
         // Only the name and url of the datastore info are filled in this stub, unlike vSphere,
         // where the info also carries free space, maximum file size and other fields.
         VpxdServer.Ds ds = server.ds(ref);
         Info info = new Info();
         info.setName(ds.name);
         info.setUrl(ds.url);
         return info;
      }
   }

   private class TaskStub extends Stub implements Task {
      TaskStub(ManagedObjectReference ref) {
         super(ref);
      }

      @Override
      public TaskInfo getInfo() {
         return server.taskInfo(ref);
      }
   }

   private class VirtualMachineStub extends Stub implements VirtualMachine {
      VirtualMachineStub(ManagedObjectReference ref) {
         super(ref);
      }

      @Override
      public ManagedObjectReference attachDisk(ID diskId, ManagedObjectReference datastore, Integer controllerKey,
            Integer unitNumber) {
         // The controllerKey and unitNumber arguments are ignored in this stub, unlike vSphere,
         // where they choose the controller and unit number the attached disk gets.
         return new LocalVStorageObjectManager(server, userName).attachDisk(ref, diskId, datastore);
      }
   }

   private class SessionManagerStub extends Stub implements SessionManager {
      SessionManagerStub() {
         super(VpxdServer.ref("SessionManager", "SessionManager"));
      }

      /** Null for a user the inventory does not know. */
      @Override
      public UserSession getCurrentSession() {
         return server.currentSession(userName);
      }
   }

   private class AuthorizationManagerStub extends Stub implements AuthorizationManager {
      AuthorizationManagerStub() {
         super(VpxdServer.ref("AuthorizationManager", "AuthorizationManager"));
      }

      @Override
      public EntityPrivilege[] hasPrivilegeOnEntities(ManagedObjectReference[] entities, String sessionKey,
            String[] privIds) {
         return server.hasPrivilegeOnEntities(entities, sessionKey, privIds);
      }
   }

   private class CatalogSyncManagerStub extends Stub implements CatalogSyncManager {
      CatalogSyncManagerStub() {
         super(VpxdServer.ref("VslmCatalogSyncManager", "CatalogSyncManager"));
      }

      @Override
      public ManagedObjectReference queryCatalogChange(CatalogChangeSpec spec) {
         return server.queryCatalogChange(userName, spec);
      }

      @Override
      public boolean supportedByHost(ManagedObjectReference datastore) {
         return server.supportedByHost(datastore);
      }
   }
}
