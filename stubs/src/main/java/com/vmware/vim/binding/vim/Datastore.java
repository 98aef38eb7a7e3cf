// Stand-in for the managing server's Datastore managed object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Datastore extends ManagedObject {

   /**
    * Real datastore info also carries free space and size limits, absent here.
    */
   Info getInfo();

   /** Summary info of a datastore: its URL and name. */
   public static class Info {

      private String url;
      private String name;

      public Info() {
      }

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      @Override
      public String toString() {
         return "Info{" + "url=" + url + ", " + "name=" + name + "}";
      }
   }
}
