// Stand-in for the managing server's VMODL base config info of a disk; here only the outer type of the backing data objects.
package com.vmware.vim.binding.vim.vslm;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class BaseConfigInfo {

   public BaseConfigInfo() {
   }

   /** Where a disk is stored. In JSON a FileBackingInfo is told apart by its own fields. */
   @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = BackingInfo.class)
   @JsonSubTypes({@JsonSubTypes.Type(BackingInfo.class), @JsonSubTypes.Type(FileBackingInfo.class)})
   public static class BackingInfo {

      private ManagedObjectReference datastore;

      public BackingInfo() {
      }

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public void setDatastore(ManagedObjectReference datastore) {
         this.datastore = datastore;
      }

      @Override
      public String toString() {
         return "BackingInfo{" + "datastore=" + datastore + "}";
      }
   }

   /** A file-based backing; parent is the backing the disk (snapshot chain) grew from. */
   public static class FileBackingInfo extends BackingInfo {

      private String filePath;
      private String backingObjectId;
      private FileBackingInfo parent;

      public FileBackingInfo() {
      }

      public String getFilePath() {
         return filePath;
      }

      public void setFilePath(String filePath) {
         this.filePath = filePath;
      }

      public String getBackingObjectId() {
         return backingObjectId;
      }

      public void setBackingObjectId(String backingObjectId) {
         this.backingObjectId = backingObjectId;
      }

      public FileBackingInfo getParent() {
         return parent;
      }

      public void setParent(FileBackingInfo parent) {
         this.parent = parent;
      }

      @Override
      public String toString() {
         return "FileBackingInfo{" + "datastore=" + getDatastore() + ", " + "filePath=" + filePath + ", " + "backingObjectId=" + backingObjectId + ", " + "parent=" + parent + "}";
      }
   }

   /** Where a disk is to be placed (create, clone, relocate): datastore and optional path. */
   public static class BackingSpec {

      private ManagedObjectReference datastore;
      private String path;

      public BackingSpec() {
      }

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public void setDatastore(ManagedObjectReference datastore) {
         this.datastore = datastore;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      @Override
      public String toString() {
         return "BackingSpec{" + "datastore=" + datastore + ", " + "path=" + path + "}";
      }
   }
}
