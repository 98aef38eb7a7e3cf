// Stand-in for the managing server's VMODL binding type ID (a disk id data object).
package com.vmware.vim.binding.vim.vslm;

import java.util.Objects;

public class ID implements java.io.Serializable {

   private static final long serialVersionUID = 1L;

   private String id;

   public ID() {
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      return o instanceof ID && Objects.equals(id, ((ID) o).id);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(id);
   }

   @Override
   public String toString() {
      return id;
   }
}
