// Stand-in for the managing server's VMODL vclock data object (a point in a datastore catalog's journal).
package com.vmware.vim.binding.vim.vslm;

public class VClockInfo {

   private long vClockTime;

   public VClockInfo() {
   }

   public long getVClockTime() {
      return vClockTime;
   }

   public void setVClockTime(long vClockTime) {
      this.vClockTime = vClockTime;
   }

   @Override
   public String toString() {
      return "VClockInfo{" + "vClockTime=" + vClockTime + "}";
   }
}
