// Stand-in for the framework's properties reader: reads a properties file from the class path.
package com.vmware.vim.storage.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Properties;

public class PropertiesWrapper {
   private final Properties props;

   /**
    * Reads the named file from the class path (the thread's context class loader first, then the
    * system class loader). A missing file leaves the wrapper empty; an unreadable one throws
    * UncheckedIOException.
    */
   public PropertiesWrapper(String fileName) {
      props = read(findResource(fileName));
   }

   /** The file's URL on the class path, or null when neither class loader has it. */
   static URL findResource(String fileName) {
      ClassLoader context = Thread.currentThread().getContextClassLoader();
      URL url = context != null ? context.getResource(fileName) : null;
      return url != null ? url : ClassLoader.getSystemResource(fileName);
   }

   /** The properties at the URL; empty for a null URL, UncheckedIOException when unreadable. */
   static Properties read(URL url) {
      Properties props = new Properties();
      if (url != null) {
         try (InputStream in = url.openStream()) {
            props.load(in);
         } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + url, e);
         }
      }
      return props;
   }

   /** The value with surrounding blanks removed, or null when the key is missing. */
   public String getProperty(String key) {
      String value = props.getProperty(key);
      return value != null ? value.trim() : null;
   }

   public String getProperty(String key, String defaultValue) {
      String value = getProperty(key);
      return value != null ? value : defaultValue;
   }

   /** The value as a decimal int; the default when missing or not a number. */
   public int getIntProperty(String key, int defaultValue) {
      String value = getProperty(key);
      if (value == null) {
         return defaultValue;
      }
      try {
         return Integer.parseInt(value);
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }

   /**
    * The value as a duration. Accepted: an ISO-8601 duration as java.time.Duration parses it
    * (e.g. PT5M, PT30S, P1D), or a plain whole number taken as seconds (e.g. 300). The default
    * when missing, empty or in neither form.
    */
   public Duration getDurationProperty(String key, Duration defaultValue) {
      String value = getProperty(key);
      if (value == null || value.isEmpty()) {
         return defaultValue;
      }
      try {
         return Duration.ofSeconds(Long.parseLong(value));
      } catch (NumberFormatException notSeconds) {
         try {
            return Duration.parse(value);
         } catch (DateTimeParseException notIso) {
            return defaultValue;
         }
      }
   }
}
