package com.vmware.vslm.globalcache;

/**
 * Represents the FCD mapping information
 * stored in the global map table
 */
public class FCDMappingInfo {
    /**
     * Datastore on which FCD exists
     */
    private final FCDDatastore datastore;

    /**
     * VClock value in FCD
     */
    private final long fcdVClock;

    /**
     *
     * @param datastore Datastore on which the fcd exists
     * @param fcdVClock VClock value from the fcd information
     */
    public FCDMappingInfo(FCDDatastore datastore, long fcdVClock) {
        // Both values are stored as given; neither is checked here.
        this.datastore = datastore;
        this.fcdVClock = fcdVClock;
    }

    /**
     *
     * @return FCD datastore
     */
    public FCDDatastore getDatastore() {
        return datastore;
    }

    /**
     *
     * @return VClock value from the FCD information
     */
    public long getFcdVClock() {
        return fcdVClock;
    }
}
