// Stand-in for the framework's VMODL type registry: names a type by its simple class name.
package com.vmware.vim.vmomi.core.types;

public class VmodlTypeMap {
   private static final VmodlTypeMap INSTANCE = new VmodlTypeMap();

   /** Describes one VMODL type; only its wire name is kept. */
   public static class VmodlType {
      private final String wsdlName;

      public VmodlType(String wsdlName) {
         this.wsdlName = wsdlName;
      }

      public String getWsdlName() {
         return wsdlName;
      }
   }

   /** Hands out the one type map. */
   public static class Factory {
      public static VmodlTypeMap getTypeMap() {
         return INSTANCE;
      }
   }

   public VmodlType getVmodlType(Class<?> type) {
      return new VmodlType(type.getSimpleName());
   }
}
