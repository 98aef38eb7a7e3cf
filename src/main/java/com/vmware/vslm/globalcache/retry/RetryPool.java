package com.vmware.vslm.globalcache.retry;

import com.vmware.vslm.globalcache.FCDID;
import com.vmware.vslm.globalcache.FCDUpdateInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class maintains the map of updates that need to be retried
 * for different Retryable FCDs.
 *
 */
public class RetryPool {
    /**
     * Keyed by FCD id, so at most one pending update is held per FCD. ConcurrentHashMap rejects
     * null keys and values.
     */
    private final Map<FCDID, FCDUpdateInfo> retryInfoMap =
            new ConcurrentHashMap<FCDID, FCDUpdateInfo>();
    private int maxRetries;
    private Log logger = LogFactory.getLog(getClass());

    public RetryPool(RetryPolicy retryPolicy) {
        // Read once here; later changes to the policy are not seen by this pool.
        maxRetries = retryPolicy.getNumOfRetries();
    }

    /**
     * Adds the passed in retry update into the retry pool
     *
     * @param retryUpdateInfo
     */
    public void add(FCDUpdateInfo retryUpdateInfo) {
        logger.debug("Attempting to add FCD: " + retryUpdateInfo
                + " into pool.");
        // This lookup only feeds the log message; the put below replaces any earlier update for
        // the same id either way.
        if (retryInfoMap.get(retryUpdateInfo.getId()) != null) {
            logger.debug("Replacing FCD : "
                    + retryInfoMap.get(retryUpdateInfo.getId())
                    + "from retry pool.");
        }
        retryInfoMap.put(retryUpdateInfo.getId(), retryUpdateInfo);
        logger.debug("Added FCD : " + retryUpdateInfo.toString()
                + " to retry pool");
    }

    /**
     * Remove an FCDUpdateInfo that has the same id as the passed-in removeUpdate
     *
     * @param removeUpdate
     */
    public void remove(FCDUpdateInfo removeUpdate) {
        // Matches on id only; whatever update is stored for that id is dropped, whatever its
        // content.
        FCDUpdateInfo existingRetryUpdate = retryInfoMap.remove(removeUpdate.getId());
        if (existingRetryUpdate != null) {
            logger.debug("Removed FCD Update: " + existingRetryUpdate
                    + "from retry pool due to success on FCD Update: "
                    + removeUpdate);
        }
    }

    /**
     * Remove the FCDUpdateInfo from the retry pool by just passing the
     * fcdid.
     *
     * @param fcdid
     */
    public void remove(FCDID fcdid) {
        logger.debug("Attempting to remove FCD: " + fcdid
                + " from pool.");
        // Removing an absent id is a no-op, and the message below is logged in either case.
        retryInfoMap.remove(fcdid);
        logger.debug("Removed FCD: " + fcdid
                + " from retry pool.");
    }

    /**
     * Returns the FCDUpdateInfo that is contained in the retry map
     * for the specified fcdid
     *
     * @param fcdid
     * @return FCDUpdateInfo
     */
    public FCDUpdateInfo search(FCDID fcdid) {
        logger.debug("Searching for FCD: " + fcdid
                + " in retry pool.");
        FCDUpdateInfo retryUpdateInfo = retryInfoMap.get(fcdid);
        if (retryUpdateInfo != null) {
            logger.debug("FCD: " + retryUpdateInfo.getId()
                    + " with vClock: " + retryUpdateInfo.getVClock()
                    + " FOUND in retry pool.");
        } else {
            logger.debug("FCD: " + fcdid + " NOT FOUND in retry pool.");
        }
        return retryUpdateInfo;
    }

    /**
     * Clears the retryInfoMap
     */
    public void clearPool() {
        retryInfoMap.clear();
        logger.debug("Retry pool successfully cleared.");
    }

    /**
     * Returns the size of the retry pool
     *
     * @return size of retryInfoMap
     */
    public int size() {
        return retryInfoMap.size();
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}
