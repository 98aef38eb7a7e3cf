// Stand-in for the storage lifecycle service's implementation class of the vslm TaskInfo data object.
package com.vmware.vim.binding.impl.vslm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vslm.TaskInfo;
import com.vmware.vim.binding.vslm.TaskReason;
import java.util.Calendar;

public class TaskInfoImpl extends TaskInfo {

   public TaskInfoImpl(String key,
         ManagedObjectReference task,
         String description,
         String name,
         String descriptionId,
         ManagedObjectReference entity,
         String entityName,
         ManagedObjectReference[] locked,
         TaskInfo.State state,
         boolean cancelled,
         boolean cancelable,
         MethodFault error,
         Object result,
         Integer progress,
         TaskReason reason,
         Calendar queueTime,
         Calendar startTime,
         Calendar completeTime,
         int eventChainId,
         String changeTag,
         String parentTaskKey,
         String rootTaskKey,
         String activationId) {
      setKey(key);
      setTask(task);
      setDescription(description);
      setName(name);
      setDescriptionId(descriptionId);
      setEntity(entity);
      setEntityName(entityName);
      setLocked(locked);
      setState(state);
      setCancelled(cancelled);
      setCancelable(cancelable);
      setError(error);
      setResult(result);
      setProgress(progress);
      setReason(reason);
      setQueueTime(queueTime);
      setStartTime(startTime);
      setCompleteTime(completeTime);
      setEventChainId(eventChainId);
      setChangeTag(changeTag);
      setParentTaskKey(parentTaskKey);
      setRootTaskKey(rootTaskKey);
      setActivationId(activationId);
   }
}
