// Stand-in for the managing server's implementation class of the KeyValue data object.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.KeyValue;

public class KeyValueImpl extends KeyValue {

   public KeyValueImpl(String key, String value) {
      setKey(key);
      setValue(value);
   }
}
