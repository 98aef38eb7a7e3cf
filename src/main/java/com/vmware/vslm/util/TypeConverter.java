/*
 * Holds two stateless function constants that translate task state and task reason between the two
 * API bindings; the class cannot be instantiated.
 */
package com.vmware.vslm.util;

import java.util.function.Function;

/**
 * Converts managing-server (vim) task types to the storage lifecycle service's (vslm) own.
 * Each converter maps null to null.
 */
public class TypeConverter {

   /**
    * Task state, by constant name (queued, running, success, error).
    */
   public static final Function<com.vmware.vim.binding.vim.TaskInfo.State,
         com.vmware.vim.binding.vslm.TaskInfo.State> vslmTaskInfoStateConverter =
         state -> state == null ? null : com.vmware.vim.binding.vslm.TaskInfo.State.valueOf(state.name());

   /**
    * Task reason, field by field.
    */
   public static final Function<com.vmware.vim.binding.vim.TaskReason,
         com.vmware.vim.binding.vslm.TaskReason> vslmTaskReasonConverter = reason -> {
            if (reason == null) {
               return null;
            }
            // A new object is built on every call, so results are never shared between callers.
            com.vmware.vim.binding.vslm.TaskReason vslmReason = new com.vmware.vim.binding.vslm.TaskReason();
            // Only the user name is copied onto the new reason.
            vslmReason.setUserName(reason.getUserName());
            return vslmReason;
         };

   private TypeConverter() {
   }
}
