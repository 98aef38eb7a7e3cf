// Stand-in for the framework's Spring bootstrap: builds a file-system XML application context.
package com.vmware.vim.storage.common.app;

import java.io.File;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class CommonSpringService {
   private CommonSpringService() {
   }

   /**
    * Loads the bean definitions in the given XML file (a file-system path, absolute or relative to
    * the working directory) into a new, refreshed context under the given parent; the parent may
    * be null.
    */
   public static ApplicationContext createSpringAppContext(String xmlFileName,
         ApplicationContext parent) {
      return new FileSystemXmlApplicationContext(new String[] { new File(xmlFileName).toURI().toString() }, parent);
   }
}
