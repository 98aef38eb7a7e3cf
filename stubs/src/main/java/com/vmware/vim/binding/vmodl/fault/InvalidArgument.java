// Stand-in for the VMODL fault raised when an argument (named by invalidProperty) is not valid.
package com.vmware.vim.binding.vmodl.fault;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidArgument extends MethodFault {

   private static final long serialVersionUID = 1L;

   private String invalidProperty;

   public InvalidArgument() {
      super();
   }

   /** The argument is the name (or value) of the invalid property, not the message. */
   @JsonCreator(mode = JsonCreator.Mode.DISABLED)
   public InvalidArgument(String invalidProperty) {
      super();
      this.invalidProperty = invalidProperty;
   }

   public String getInvalidProperty() {
      return invalidProperty;
   }

   public void setInvalidProperty(String invalidProperty) {
      this.invalidProperty = invalidProperty;
   }
}
