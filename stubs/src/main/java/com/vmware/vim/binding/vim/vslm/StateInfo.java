// Stand-in for the managing server's VMODL state of a disk (whether it is still tentative).
package com.vmware.vim.binding.vim.vslm;

public class StateInfo {

   private boolean tentative;

   public StateInfo() {
   }

   public boolean isTentative() {
      return tentative;
   }

   public void setTentative(boolean tentative) {
      this.tentative = tentative;
   }

   @Override
   public String toString() {
      return "StateInfo{" + "tentative=" + tentative + "}";
   }
}
