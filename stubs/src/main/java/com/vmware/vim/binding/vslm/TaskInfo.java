// Stand-in for the storage lifecycle service's VMODL TaskInfo data object (info of a vslm task).
package com.vmware.vim.binding.vslm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import java.util.Calendar;

public class TaskInfo {

   private String key;
   private ManagedObjectReference task;
   private String description;
   private String name;
   private String descriptionId;
   private ManagedObjectReference entity;
   private String entityName;
   private ManagedObjectReference[] locked;
   private State state;
   private boolean cancelled;
   private boolean cancelable;
   private MethodFault error;
   private Object result;
   private Integer progress;
   private TaskReason reason;
   private Calendar queueTime;
   private Calendar startTime;
   private Calendar completeTime;
   private int eventChainId;
   private String changeTag;
   private String parentTaskKey;
   private String rootTaskKey;
   private String activationId;

   public TaskInfo() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public ManagedObjectReference getTask() {
      return task;
   }

   public void setTask(ManagedObjectReference task) {
      this.task = task;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescriptionId() {
      return descriptionId;
   }

   public void setDescriptionId(String descriptionId) {
      this.descriptionId = descriptionId;
   }

   public ManagedObjectReference getEntity() {
      return entity;
   }

   public void setEntity(ManagedObjectReference entity) {
      this.entity = entity;
   }

   public String getEntityName() {
      return entityName;
   }

   public void setEntityName(String entityName) {
      this.entityName = entityName;
   }

   public ManagedObjectReference[] getLocked() {
      return locked;
   }

   public void setLocked(ManagedObjectReference[] locked) {
      this.locked = locked;
   }

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }

   public boolean isCancelled() {
      return cancelled;
   }

   public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }

   public boolean isCancelable() {
      return cancelable;
   }

   public void setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
   }

   public MethodFault getError() {
      return error;
   }

   public void setError(MethodFault error) {
      this.error = error;
   }

   public Object getResult() {
      return result;
   }

   public void setResult(Object result) {
      this.result = result;
   }

   public Integer getProgress() {
      return progress;
   }

   public void setProgress(Integer progress) {
      this.progress = progress;
   }

   public TaskReason getReason() {
      return reason;
   }

   public void setReason(TaskReason reason) {
      this.reason = reason;
   }

   public Calendar getQueueTime() {
      return queueTime;
   }

   public void setQueueTime(Calendar queueTime) {
      this.queueTime = queueTime;
   }

   public Calendar getStartTime() {
      return startTime;
   }

   public void setStartTime(Calendar startTime) {
      this.startTime = startTime;
   }

   public Calendar getCompleteTime() {
      return completeTime;
   }

   public void setCompleteTime(Calendar completeTime) {
      this.completeTime = completeTime;
   }

   public int getEventChainId() {
      return eventChainId;
   }

   public void setEventChainId(int eventChainId) {
      this.eventChainId = eventChainId;
   }

   public String getChangeTag() {
      return changeTag;
   }

   public void setChangeTag(String changeTag) {
      this.changeTag = changeTag;
   }

   public String getParentTaskKey() {
      return parentTaskKey;
   }

   public void setParentTaskKey(String parentTaskKey) {
      this.parentTaskKey = parentTaskKey;
   }

   public String getRootTaskKey() {
      return rootTaskKey;
   }

   public void setRootTaskKey(String rootTaskKey) {
      this.rootTaskKey = rootTaskKey;
   }

   public String getActivationId() {
      return activationId;
   }

   public void setActivationId(String activationId) {
      this.activationId = activationId;
   }

   @Override
   public String toString() {
      return "TaskInfo{" + "key=" + key + ", " + "task=" + task + ", " + "description=" + description + ", " + "name=" + name + ", " + "descriptionId=" + descriptionId + ", " + "entity=" + entity + ", " + "entityName=" + entityName + ", " + "locked=" + java.util.Arrays.toString(locked) + ", " + "state=" + state + ", " + "cancelled=" + cancelled + ", " + "cancelable=" + cancelable + ", " + "error=" + error + ", " + "result=" + result + ", " + "progress=" + progress + ", " + "reason=" + reason + ", " + "queueTime=" + (queueTime == null ? null : queueTime.toInstant()) + ", " + "startTime=" + (startTime == null ? null : startTime.toInstant()) + ", " + "completeTime=" + (completeTime == null ? null : completeTime.toInstant()) + ", " + "eventChainId=" + eventChainId + ", " + "changeTag=" + changeTag + ", " + "parentTaskKey=" + parentTaskKey + ", " + "rootTaskKey=" + rootTaskKey + ", " + "activationId=" + activationId + "}";
   }

   /** Life-cycle state of a task. */
   public enum State {
      queued, running, success, error
   }
}
