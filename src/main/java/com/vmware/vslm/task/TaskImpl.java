package com.vmware.vslm.task;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vslm.TaskInfo;

/**
 * A vslm task: the task an API client gets back from an asynchronous call and polls for its
 * info. It stands for one managing-server (vpxd) task, whose reference it keeps, but it has its
 * own reference, of type {@value #VSLM_TASK_TYPE}, whose value is the vpxd task's value with the
 * prefix {@value #VSLM_TASK_PREFIX}. Its info is null until the vpxd task has finished and its
 * final info has been copied here.
 */
public class TaskImpl implements ManagedObject {
   public static final String VSLM_TASK_TYPE = "VslmTask";
   public static final String VSLM_TASK_PREFIX = "vslm-";

   private final ManagedObjectReference moRef;
   private final ManagedObjectReference taskMor;
   private volatile TaskInfo info;

   /**
    * @param taskMor reference of the vpxd task
    * @param vpxdTask the vpxd task; it is polled through the admin connection by TaskManager
    */
   public TaskImpl(ManagedObjectReference taskMor, Task vpxdTask) {
      this.taskMor = taskMor;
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
    * @return the task info, or null while it has not been set
    */
   public TaskInfo getInfo() {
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
