// Stand-in for the VMODL base fault type; every binding fault extends it and is unchecked.
package com.vmware.vim.binding.vmodl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * In JSON a fault is written as {"fault": simple class name, "message": ..., fault fields...},
 * the same shape the HTTP server uses for an error answer, so a fault held in a data object
 * (a task's error, a per-disk result's error) reads back as the same fault class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME, include = JsonTypeInfo.As.PROPERTY,
      property = "fault", defaultImpl = MethodFault.class)
@JsonSubTypes({
      @JsonSubTypes.Type(MethodFault.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vmodl.fault.InvalidArgument.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vmodl.fault.NotImplemented.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vmodl.fault.NotSupported.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vim.fault.FileFault.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vim.fault.InaccessibleDatastore.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vim.fault.InvalidDatastore.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vim.fault.InvalidState.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vim.fault.NoPermission.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vim.fault.NotAuthenticated.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vim.fault.NotFound.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vslm.fault.SyncFault.class),
      @JsonSubTypes.Type(com.vmware.vim.binding.vslm.fault.VslmFault.class)
})
@JsonIgnoreProperties(value = {"stackTrace", "localizedMessage", "suppressed", "cause"},
      ignoreUnknown = true)
public class MethodFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private String message;

   public MethodFault() {
      super();
   }

   public MethodFault(String message) {
      super(message);
      this.message = message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message != null ? message : super.getMessage();
   }
}
