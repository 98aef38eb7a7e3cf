// Stand-in for the managing server's VMODL VStorageObject data object (a first class disk and its config).
package com.vmware.vim.binding.vim.vslm;

import java.util.Calendar;

public class VStorageObject {

   private ConfigInfo config;

   public VStorageObject() {
   }

   public ConfigInfo getConfig() {
      return config;
   }

   public void setConfig(ConfigInfo config) {
      this.config = config;
   }

   @Override
   public String toString() {
      return "VStorageObject{" + "config=" + config + "}";
   }

   /** Identity, size and backing of a disk. */
   public static class ConfigInfo {

      /**
       * ConfigInfo here keeps only these five fields, while the public vSphere API's config of a
       * disk has more, such as keepAfterDeleteVm and the iofilter list.
       */
      private ID id;
      private String name;
      private long capacityInMB;
      private Calendar createTime;
      private BaseConfigInfo.BackingInfo backing;

      public ConfigInfo() {
      }

      public ID getId() {
         return id;
      }

      public void setId(ID id) {
         this.id = id;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public long getCapacityInMB() {
         return capacityInMB;
      }

      public void setCapacityInMB(long capacityInMB) {
         this.capacityInMB = capacityInMB;
      }

      public Calendar getCreateTime() {
         return createTime;
      }

      public void setCreateTime(Calendar createTime) {
         this.createTime = createTime;
      }

      public BaseConfigInfo.BackingInfo getBacking() {
         return backing;
      }

      public void setBacking(BaseConfigInfo.BackingInfo backing) {
         this.backing = backing;
      }

      @Override
      public String toString() {
         return "ConfigInfo{" + "id=" + id + ", " + "name=" + name + ", " + "capacityInMB=" + capacityInMB + ", " + "createTime=" + (createTime == null ? null : createTime.toInstant()) + ", " + "backing=" + backing + "}";
      }
   }
}
