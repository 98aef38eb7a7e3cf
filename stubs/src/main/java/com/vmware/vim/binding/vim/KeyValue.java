// Stand-in for the managing server's VMODL key/value data object (a disk metadata entry).
package com.vmware.vim.binding.vim;

public class KeyValue {

   private String key;
   private String value;

   public KeyValue() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return "KeyValue{" + "key=" + key + ", " + "value=" + value + "}";
   }
}
