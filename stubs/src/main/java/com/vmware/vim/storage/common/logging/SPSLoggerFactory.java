// Stand-in for the framework's logger factory: hands on to slf4j.
package com.vmware.vim.storage.common.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPSLoggerFactory {
   private SPSLoggerFactory() {
   }

   public static Logger getLogger(Class<?> type) {
      return LoggerFactory.getLogger(type);
   }
}
