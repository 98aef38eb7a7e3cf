/*
 * Serves two StorageLifecycleManager calls, syncDatastore and queryDatastoreInfo, reporting every
 * outcome through the passed Future rather than a return value or a thrown exception. Each call
 * first picks a VpxdClientManager: the shared admin one when the Future carries no user
 * Activation, otherwise one built from that activation. syncDatastore looks the URL up in the
 * GlobalCatalogCache, checks the session's privilege on it and then asks the cache to sync;
 * queryDatastoreInfo instead walks every datacenter known to vpxd. The cache, admin manager and
 * factory are injected through setters and must be set before these calls.
 */
package com.vmware.vslm.mo;

import com.vmware.vim.binding.impl.vslm.QueryDatastoreInfoResultImpl;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vslm.QueryDatastoreInfoResult;
import com.vmware.vim.binding.vslm.StorageLifecycleManager;
import com.vmware.vim.binding.vslm.fault.VslmFault;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManagerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vslm.globalcache.FCDDatastore;
import com.vmware.vslm.globalcache.FCDDatastoreID;
import com.vmware.vslm.globalcache.GlobalCatalogCache;
import com.vmware.vslm.util.ManagedObjectUtil;
import com.vmware.vslm.util.PrivilegeChecker;
import com.vmware.vslm.util.VslmUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Implementation class for StorageLifecycleManager MO
 */

public class StorageLifecycleManagerImpl implements StorageLifecycleManager {

    private final static Logger logger = SPSLoggerFactory.getLogger(StorageLifecycleManagerImpl.class);

    /**
     * Built once from the WSDL name of the StorageLifecycleManager type and the fixed value
     * "StorageLifecycleManager"; _getRef hands back this same instance.
     */
    private final ManagedObjectReference _moRef = new ManagedObjectReference(VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(StorageLifecycleManager.class).getWsdlName(), "StorageLifecycleManager");
    private GlobalCatalogCache globalCatalogCache;
    private VpxdClientManager adminConnVpxdClientManager;
    private VpxdClientManagerFactory vpxdClientManagerFactory;

    public VpxdClientManagerFactory getVpxdClientManagerFactory() {
        return vpxdClientManagerFactory;
    }

    public void setVpxdClientManagerFactory(VpxdClientManagerFactory vpxdClientManagerFactory) {
        this.vpxdClientManagerFactory = vpxdClientManagerFactory;
    }

    private AuthorizationManager getAuthorizationManager(VpxdClientManager clientManager) throws VpxdException {
        return clientManager.getServiceContentHelper().getAuthorizationManager();
    }

    private SessionManager getSessionManager(VpxdClientManager clientManager) throws VpxdException {
        return clientManager.getServiceContentHelper().getSessionManager();
    }

    /**
     * Obtains the VpxdClientManager instance to perform vpxd specific operation from user or admin context.
     *
     * @param future
     * @return VpxdClientManager object
     * @throws VpxdException
     */
    private VpxdClientManager getVpxdClientManager(final Future future) throws VpxdException {
        // Only a ServerFuture exposes an Activation; any other Future, or a ServerFuture without
        // one, yields null and falls through to the admin connection.
        final Activation userActivation = ((future instanceof ServerFuture)
                ? ((ServerFuture) future).getActivation() : null);
        if (userActivation == null) { // connection via admin
            return this.adminConnVpxdClientManager;
        } else { // connection via user
            // A manager is built from the caller's activation for each call instead of reusing the
            // shared admin one.
            return vpxdClientManagerFactory.createFromUserActivation(userActivation);
        }
    }

    @Override
    public ManagedObjectReference _getRef() {
        return this._moRef;
    }

    public void syncDatastore(String datastoreUrl, boolean fullSync, Future<Void> future) {
        try {
            final VpxdClientManager vpxdClientManager = getVpxdClientManager(future);
            // The admin manager is null until setAdminConnVpxdClientManager runs, so this check
            // turns that case into a VslmFault delivered through the future.
            if (vpxdClientManager == null) {
                throw new VslmFault("Failed to obtain VpxdClientManager");
            }

            AuthorizationManager authorizationManager = getAuthorizationManager(vpxdClientManager);
            if (authorizationManager == null) {
                throw new VslmFault("Failed to obtain AuthorizationManager");
            }

            // Session key of whichever connection was chosen above, so the privilege check judges
            // the caller or the admin session accordingly.
            final String sessionKey = VslmUtil.getCurrentSessionKey(vpxdClientManager);
            FCDDatastore datastore = globalCatalogCache.getDatastore(new FCDDatastoreID(datastoreUrl));
            // Wrapped in a one-element array because the privilege checker takes an array; it may
            // hold null here but is not used before the null check below.
            FCDDatastore[] datastores = {datastore};

            if (datastore == null) {
                logger.debug("The datastore URL" + datastoreUrl + "is unrecognized, no sync performed");
                throw new NotFound();
            }
            Set<String> datastoresWithPrivilege = getDatastoreURLsWithPrivilege(datastores, sessionKey,
                    authorizationManager);
            // With a single datastore passed in, an empty set means the session lacks the
            // privilege on exactly that datastore.
            if (datastoresWithPrivilege.isEmpty()) {
                throw new NoPermission();
            }

            // Runs only after the datastore was found and the privilege check passed; fullSync is
            // passed through unchanged.
            globalCatalogCache.syncDatastore(datastore.getID(), fullSync);
            future.set();

        } catch (Exception e) {
            logger.error("Error during syncDatastore, datastore info: " +
                    datastoreUrl, e);
            future.setException(e);
        }
    }

    public void queryDatastoreInfo(String datastoreUrl, Future<QueryDatastoreInfoResult[]> future) {
        logger.debug("Calling StorageLifecycleManager queryDatastoreInfo");
        List<QueryDatastoreInfoResult> results = new ArrayList<QueryDatastoreInfoResult>();
        try {
            // Same admin-or-user choice as getVpxdClientManager, but with no null check, so an
            // unset admin manager ends in the generic catch below.
            final Activation userActivation = ((future instanceof ServerFuture)
                    ? ((ServerFuture) future).getActivation() : null);
            VpxdClientManager vpxdClientManager;
            if (userActivation == null) { // connection via admin
                vpxdClientManager = adminConnVpxdClientManager;
            } else { // connection via user
                vpxdClientManager = vpxdClientManagerFactory.createFromUserActivation(userActivation);
            }
            List<Datacenter> datacenters = ManagedObjectUtil.getAllDatacenters(vpxdClientManager, vpxdClientManager
                    .getServiceContentHelper().getRootFolder());
            // Each datacenter adds at most one result because of the break; a URL shared by
            // datastores in two datacenters gives two results, one per datacenter.
            for (Datacenter datacenter : datacenters) {
                ManagedObjectReference[] datastoreMorefs = datacenter.getDatastore();
                for (ManagedObjectReference datastoreMoref : datastoreMorefs) {
                    final Datastore datastore = vpxdClientManager.createVmomiStub(Datastore.class,
                            datastoreMoref);
                    // Exact, case-sensitive string comparison against each datastore's info,
                    // fetched through its stub one datastore at a time.
                    if (datastore.getInfo().getUrl().equals(datastoreUrl)) {
                        QueryDatastoreInfoResult result = new QueryDatastoreInfoResultImpl();
                        result.setDatacenter(datacenter._getRef());
                        result.setDatastore(datastore._getRef());
                        results.add(result);
                        break;
                    }
                }
            }
            // No match in any datacenter is reported as NotFound rather than as an empty array.
            if (results.isEmpty()) {
                throw new NotFound();
            }
            future.set(results.toArray(new QueryDatastoreInfoResult[results.size()]));
        } catch (NotFound e) {
            logger.error("Specified dsURL not found during queryDatastoreInfo", e);
            future.setException(e);
        } catch (Exception e) {
            logger.error("Error during queryDatastoreInfo", e);
            future.setException(e);
        }
    }

    public GlobalCatalogCache getGlobalCatalogCache() {
        return globalCatalogCache;
    }

    public void setGlobalCatalogCache(GlobalCatalogCache globalCatalogCache) {
        this.globalCatalogCache = globalCatalogCache;
    }

    public VpxdClientManager getAdminConnVpxdClientManager() {
        return adminConnVpxdClientManager;
    }

    public void setAdminConnVpxdClientManager(VpxdClientManager adminConnVpxdClientManager) {
        this.adminConnVpxdClientManager = adminConnVpxdClientManager;
    }

    /**
     * Returns the URLs of the given datastores on which the session holds the privilege, as
     * decided by PrivilegeChecker.
     */
    private Set<String> getDatastoreURLsWithPrivilege(FCDDatastore[] datastores,
            String sessionKey, AuthorizationManager authorizationManager) throws VslmFault {
        return PrivilegeChecker.getDatastoreURLsWithPrivilege(datastores, sessionKey,
                authorizationManager);
    }

}
