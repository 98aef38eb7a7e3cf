// Stand-in for the managing server's VMODL encryption spec of a disk (type only here).
package com.vmware.vim.binding.vim.encryption;

public class CryptoSpec {

   public CryptoSpec() {
   }
}
