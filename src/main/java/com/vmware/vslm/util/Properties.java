/*
 * Gives one shared, lazily built handle on vslm.properties, with key-name constants and getters
 * that pass straight through to a PropertiesWrapper.
 */
package com.vmware.vslm.util;

import com.vmware.vim.storage.common.util.PropertiesWrapper;

import java.time.Duration;

/**
 * Provide access to the vslm.properties
 */
public class Properties {
   public static final String PROPERTY_FILE_NAME = "vslm.properties";

   /**
    * Keys for entries in the file, meant to be passed to the getters below.
    */
   public static final String SERVER_GUID = "vslm.serverGuid";
   public static final String SERVER_GUID_DEFAULT = "##VSLM_SERVER_GUID##";

   public static final String MAX_COMPLETED_TASKS_TO_RETAIN = "vslm.maxCompletedTasksToRetain";

   public static final String COMPLETED_TASK_RETENTION_IN_MINS = "vslm.completedTaskRetentionInMins";

   public static final String PERIODIC_SYNC_THREADS = "vslm.periodicSyncThreads";

   public static final String DISABLE_PERIODIC_SYNC = "vslm.disablePeriodicSync";

   public static final String PERIODIC_SYNC_INTERVAL_SECS = "vslm.periodicSyncIntervalSecs";

   public static final String SYNC_DATASTORE_TIMEOUT_MINS = "vslm.syncDatastoreTimeoutMins";

   private PropertiesWrapper props;

   /**
    * The JVM initializes this holder once, on the first getInstance call, so the wrapper is built
    * only then and every caller shares that one instance.
    */
   private static class SingletonHolder {
      private static final Properties instance = new Properties();
   }

   public static Properties getInstance() {
      return SingletonHolder.instance;
   }

   /**
    * Private so that getInstance is the only way to obtain the object.
    */
   private Properties() {
      props = new PropertiesWrapper(PROPERTY_FILE_NAME);
   }

   public String getProperty(String key) {
      return props.getProperty(key);
   }

   public String getProperty(String key, String defaultValue) {
      return props.getProperty(key, defaultValue);
   }

   /**
    * Parsing and the fallback to defaultValue are left to the wrapper.
    */
   public int getIntProperty(String key, int defaultValue) {
      return props.getIntProperty(key, defaultValue);
   }

   public Duration getDurationProperty(String key, Duration defaultValue) {
      return props.getDurationProperty(key, defaultValue);
   }
}
