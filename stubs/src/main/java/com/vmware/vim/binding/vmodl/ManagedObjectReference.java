// Stand-in for the VMODL managed object reference (type and id of a server-side object).
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;
import java.util.Objects;

public class ManagedObjectReference implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Only type and value are held here, whereas the library's reference also carries a server
    * GUID, which this stub has no field for.
    */
   private String type;
   private String value;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this.type = type;
      this.value = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference other = (ManagedObjectReference) o;
      return Objects.equals(type, other.type) && Objects.equals(value, other.value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }

   @Override
   public String toString() {
      return type + ":" + value;
   }
}
