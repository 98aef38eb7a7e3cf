// Stand-in for the managing server's implementation class of the VClockInfo data object.
package com.vmware.vim.binding.impl.vim.vslm;

import com.vmware.vim.binding.vim.vslm.VClockInfo;

public class VClockInfoImpl extends VClockInfo {

   public VClockInfoImpl(long vClockTime) {
      setVClockTime(vClockTime);
   }
}
