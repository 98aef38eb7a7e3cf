/*
 * Adapts a managing-server task into the vslm task that a client polls. It derives its own
 * reference from the watched task's reference. It answers info queries from the stored final info
 * once that is set, and otherwise from a live read of the watched task. The final info arrives
 * from outside through setTaskInfo.
 */
package com.vmware.vslm.task;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vslm.TaskInfo;
import com.vmware.vslm.util.TypeConverter;

/**
 * A vslm task: the task an API client gets back from an asynchronous call and polls for its
 * info. It stands for one managing-server (vpxd) task, whose reference it keeps, but it has its
 * own reference, of type {@value #VSLM_TASK_TYPE}, whose value is the vpxd task's value with the
 * prefix {@value #VSLM_TASK_PREFIX}. Until the final info is set, once the vpxd task and the
 * catalog sync after it have finished, its info is built from the vpxd task's current info.
 */
public class TaskImpl implements ManagedObject {
   public static final String VSLM_TASK_TYPE = "VslmTask";
   public static final String VSLM_TASK_PREFIX = "vslm-";

   private final ManagedObjectReference moRef;
   private final ManagedObjectReference taskMor;
   private final Task vpxdTask;
   /**
    * Volatile, so a final info set on one thread is returned by getInfo on any other; null until
    * it is set.
    */
   private volatile TaskInfo info;

   /**
    * @param taskMor reference of the vpxd task
    * @param vpxdTask the vpxd task, read for the info until the final info is set; TaskManager
    *           polls it through the admin connection
    */
   public TaskImpl(ManagedObjectReference taskMor, Task vpxdTask) {
      this.taskMor = taskMor;
      this.vpxdTask = vpxdTask;
      // For example, a watched task whose value is task-42 gets the reference value vslm-task-42,
      // which also serves as the info key and as the TaskManager's registry key.
      this.moRef = new ManagedObjectReference(VSLM_TASK_TYPE, VSLM_TASK_PREFIX + taskMor.getValue());
   }

   /**
    * @return this vslm task's own reference
    */
   @Override
   public ManagedObjectReference _getRef() {
      return moRef;
   }

   /**
    * Package-private: the vmomi server serves every public method of a registered object, and
    * clients need only the info.
    *
    * @return reference of the vpxd task this vslm task stands for
    */
   ManagedObjectReference getTaskMor() {
      return taskMor;
   }

   /**
    * @return the final task info once it is set; before that, the vpxd task's current info under
    *         this task's key and reference, in state queued while the vpxd task is queued and
    *         running otherwise
    */
   public TaskInfo getInfo() {
      // Read once, so the null check and the return see the same info.
      TaskInfo finalInfo = info;
      if (finalInfo != null) {
         return finalInfo;
      }
      // Until the final info is set, every call queries the watched task again and builds a new
      // TaskInfo; nothing is cached.
      com.vmware.vim.binding.vim.TaskInfo vpxdInfo = vpxdTask.getInfo();
      TaskInfo current = new TaskInfo();
      current.setKey(moRef.getValue());
      current.setTask(moRef);
      current.setName(vpxdInfo.getName());
      current.setDescriptionId(vpxdInfo.getDescriptionId());
      current.setEntity(vpxdInfo.getEntity());
      current.setEntityName(vpxdInfo.getEntityName());
      // Only queued passes through unchanged; running, success, error and a null state all show as
      // running, so a finished vpxd task still reads running until the final info is set after the
      // catalog sync.
      current.setState(TypeConverter.vslmTaskInfoStateConverter.apply(vpxdInfo.getState()) == TaskInfo.State.queued
            ? TaskInfo.State.queued : TaskInfo.State.running);
      // Result and error are not copied here, so a client sees them only in the final info.
      current.setReason(TypeConverter.vslmTaskReasonConverter.apply(vpxdInfo.getReason()));
      current.setQueueTime(vpxdInfo.getQueueTime());
      current.setStartTime(vpxdInfo.getStartTime());
      current.setCompleteTime(vpxdInfo.getCompleteTime());
      return current;
   }

   /**
    * @return the final task info, or null while it has not been set
    */
   TaskInfo getFinalInfo() {
      return info;
   }

   public void setTaskInfo(TaskInfo info) {
      this.info = info;
   }

   @Override
   public String toString() {
      TaskInfo currentInfo = info;
      return "TaskImpl [ref=" + moRef + ", vpxdTask=" + taskMor + ", state="
            + (currentInfo == null ? null : currentInfo.getState()) + "]";
   }
}
