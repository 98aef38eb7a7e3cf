// Stand-in for the framework's GUID factory: keeps a generated server GUID in a properties file.
package com.vmware.vim.storage.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class UUIDFactory {
   private UUIDFactory() {
   }

   /**
    * A UUID kept under a key of a class-path properties file. When the key is missing or still
    * holds the placeholder, a random UUID is generated and, if the file is a plain file on disk,
    * written in place of the key's lines (or appended), every other line kept as it was.
    */
   public static class PropertyFileBased {

      /**
       * @param unused
       *           ignored
       */
      public PropertyFileBased(String propertyFile, String key, String defaultValue,
            Object unused) {
         URL url = PropertiesWrapper.findResource(propertyFile);
         String current = PropertiesWrapper.read(url).getProperty(key);
         if (current != null && !current.trim().isEmpty()
               && !current.trim().equals(defaultValue)) {
            return;
         }
         if (url != null && "file".equals(url.getProtocol())) {
            writeKey(url, key, UUID.randomUUID().toString());
         }
      }

      /** Replaces the key's lines (or appends one) in the file; properties files are ISO-8859-1. */
      private static void writeKey(URL url, String key, String value) {
         try {
            Path file = Paths.get(url.toURI());
            if (!Files.isRegularFile(file)) {
               return;
            }
            Pattern keyLine = Pattern.compile("^\\s*" + Pattern.quote(key) + "(\\s*[=:]|\\s+|$).*");
            List<String> lines = new ArrayList<>();
            boolean replaced = false;
            for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
               if (keyLine.matcher(line).matches()) {
                  lines.add(key + "=" + value);
                  replaced = true;
               } else {
                  lines.add(line);
               }
            }
            if (!replaced) {
               lines.add(key + "=" + value);
            }
            Files.write(file, lines, StandardCharsets.ISO_8859_1);
         } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + url, e);
         } catch (URISyntaxException | IllegalArgumentException e) {
            // not a plain file path: keep the UUID in memory only
         }
      }
   }
}
