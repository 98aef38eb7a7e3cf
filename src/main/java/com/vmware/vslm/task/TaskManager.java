/*
 * Two flows share one scheduler. For watching, monitorTaskForCompletion creates a stub for the
 * task, then a TaskPoller reads its info every 100 ms on the scheduler's two threads and hands the
 * final info to a cached pool, which completes the future. For serving,
 * registerAndMonitorTaskForCompletion adds the vslm task to the registry map and to the server
 * before watching starts, and records when its watched task finished. Every 10 seconds the sweep,
 * also running on the scheduler, marks tasks completed and drops them. The admin connection must
 * be set before any watch; the server is optional.
 */
package com.vmware.vslm.task;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.vmomi.server.http.Server;
import com.vmware.vslm.util.Properties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Watches managing-server (vpxd) tasks until they finish, and keeps the vslm tasks that API
 * clients poll.
 * <p>
 * A watched task is polled through the admin connection until its state is success or error; the
 * returned future then completes with that TaskInfo (an error state completes it normally, the
 * caller reads the state). A failure while polling completes the future exceptionally. Futures
 * are completed on their own threads, never on a polling thread, because the callers chain long
 * blocking work (datastore syncs that themselves wait for other watched tasks) on them.
 * <p>
 * A vslm task given to {@link #registerAndMonitorTaskForCompletion(TaskImpl)} is also registered
 * with the vmomi server under its own reference, so a client can poll its info. It counts as
 * completed once its final info is set (the sweep reads no info from the managing server), once
 * watching its vpxd task failed (no info will come then), or once its vpxd task has been finished
 * for longer than the longest time the info may take to arrive
 * (two datastore syncs, each bounded by {@value Properties#SYNC_DATASTORE_TIMEOUT_MINS}).
 * Completed tasks stay served for {@value Properties#COMPLETED_TASK_RETENTION_IN_MINS} minutes;
 * beyond {@value Properties#MAX_COMPLETED_TASKS_TO_RETAIN} completed tasks the oldest are dropped
 * first. Both limits are applied by a periodic sweep.
 */
public class TaskManager {
   private static final Logger logger = SPSLoggerFactory.getLogger(TaskManager.class);

   private static final int DEFAULT_MAX_COMPLETED_TASKS_TO_RETAIN = 1000;
   private static final int DEFAULT_COMPLETED_TASK_RETENTION_IN_MINS = 30;
   /**
    * Same default, and same replacement for a non-positive value, as VStorageObjectManagerImpl
    * uses for its datastore sync wait.
    */
   private static final int DEFAULT_SYNC_DATASTORE_TIMEOUT_MINS = 30;
   /**
    * Used when the configured sync wait is zero or negative: twelve hours, which gives an info
    * arrival limit of 24 hours.
    */
   private static final int MISCONFIGURED_SYNC_DATASTORE_TIMEOUT_MINS = 12 * 60;

   /**
    * The first poll waits a little, so that a task vpxd finishes at once does not complete its
    * future before the caller has attached its completion stages.
    */
   private static final long FIRST_POLL_DELAY_MILLIS = 50;
   /**
    * This is the gap between the end of one poll and the start of the next; a poll reschedules
    * only itself, so each task has at most one poll pending.
    */
   private static final long POLL_INTERVAL_MILLIS = 100;
   private static final long SWEEP_INTERVAL_SECS = 10;
   /**
    * The sweep shares these threads with every poller, so when both threads are busy with slow
    * info reads, other polls and the sweep wait.
    */
   private static final int POLL_THREADS = 2;

   private final ScheduledExecutorService scheduler;
   /**
    * An unbounded cached pool: completion stages chained on a future run on its thread and may
    * block for a long time, so they must not occupy a polling thread.
    */
   private final ExecutorService completionExecutor;
   private final int maxCompletedTasksToRetain;
   private final long completedTaskRetentionMillis;
   /**
    * How long after a watched task finishes its vslm task may wait for final info before the sweep
    * counts it as completed anyway.
    */
   private final long infoArrivalLimitMillis;

   /**
    * Registered vslm tasks by reference value, in registration order. Guarded by this.
    */
   private final Map<String, RegisteredTask> registeredTasks = new LinkedHashMap<>();

   /**
    * Set through setters that may run after construction on another thread; each use reads the
    * field once into a local.
    */
   private volatile VpxdClientManager adminConnVpxdClientManager;
   private volatile Server server;

   /**
    * Reads the retention limits from vslm.properties and starts the (daemon) polling and sweeping
    * threads.
    */
   public TaskManager() {
      Properties properties = Properties.getInstance();
      // Zero passes this check: a count limit of 0 drops every completed task at each sweep, and a
      // retention of 0 minutes drops a task in the same sweep that marks it completed.
      int maxCompleted = nonNegativeProperty(properties, Properties.MAX_COMPLETED_TASKS_TO_RETAIN,
            DEFAULT_MAX_COMPLETED_TASKS_TO_RETAIN);
      int retentionMins = nonNegativeProperty(properties, Properties.COMPLETED_TASK_RETENTION_IN_MINS,
            DEFAULT_COMPLETED_TASK_RETENTION_IN_MINS);
      int syncTimeoutMins = properties.getIntProperty(Properties.SYNC_DATASTORE_TIMEOUT_MINS,
            DEFAULT_SYNC_DATASTORE_TIMEOUT_MINS);
      // Unlike the two limits, a sync timeout of zero is replaced as well.
      if (syncTimeoutMins <= 0) {
         syncTimeoutMins = MISCONFIGURED_SYNC_DATASTORE_TIMEOUT_MINS;
      }
      this.maxCompletedTasksToRetain = maxCompleted;
      this.completedTaskRetentionMillis = TimeUnit.MINUTES.toMillis(retentionMins);
      // The limit is two sync waits. With the default 30 minutes it is 60 minutes, or 3,600,000
      // ms; with a non-positive setting it is 2 × 720 minutes, or 86,400,000 ms.
      this.infoArrivalLimitMillis = TimeUnit.MINUTES.toMillis(2L * syncTimeoutMins);

      // Daemon threads, so these pools never keep the JVM alive.
      scheduler = Executors.newScheduledThreadPool(POLL_THREADS, daemonThreads("vslm-task-poll-"));
      completionExecutor = Executors.newCachedThreadPool(daemonThreads("vslm-task-complete-"));
      // The first sweep runs after 10 seconds; with a fixed delay, a slow sweep pushes the next
      // one back.
      scheduler.scheduleWithFixedDelay(this::sweep, SWEEP_INTERVAL_SECS, SWEEP_INTERVAL_SECS,
            TimeUnit.SECONDS);
      logger.info("TaskManager started: maxCompletedTasksToRetain=" + maxCompletedTasksToRetain
            + ", completedTaskRetentionInMins=" + retentionMins);
   }

   /**
    * @return the property's value, or the default (with a warning) if the value is negative
    */
   private static int nonNegativeProperty(Properties properties, String key, int defaultValue) {
      int value = properties.getIntProperty(key, defaultValue);
      if (value < 0) {
         logger.warn("Invalid value " + value + " for " + key + ", using " + defaultValue);
         return defaultValue;
      }
      return value;
   }

   /**
    * @param adminConnVpxdClientManager the admin connection, through which tasks are polled
    */
   public void setAdminConnVpxdClientManager(VpxdClientManager adminConnVpxdClientManager) {
      this.adminConnVpxdClientManager = adminConnVpxdClientManager;
   }

   /**
    * @param server the vmomi server that serves registered vslm tasks; without one, tasks are
    *           watched but not served
    */
   public void setServer(Server server) {
      this.server = server;
   }

   /**
    * Watches a vpxd task until it finishes.
    *
    * @param taskMoRef reference of the vpxd task
    * @return a future completed with the task's final TaskInfo (state success or error), or
    *         exceptionally if the task could not be polled
    * @throws IllegalArgumentException if taskMoRef is null
    * @throws IllegalStateException if the admin connection is not set
    */
   public CompletableFuture<TaskInfo> monitorTaskForCompletion(ManagedObjectReference taskMoRef) {
      if (taskMoRef == null) {
         throw new IllegalArgumentException("The task reference must not be null");
      }
      VpxdClientManager clientManager = adminConnVpxdClientManager;
      if (clientManager == null) {
         throw new IllegalStateException("adminConnVpxdClientManager not set");
      }
      CompletableFuture<TaskInfo> future = new CompletableFuture<>();
      Task task;
      try {
         // A failure to create the stub completes the returned future exceptionally instead of
         // throwing; only a null reference or an unset connection throws.
         task = clientManager.createVmomiStub(Task.class, taskMoRef);
      } catch (Exception e) {
         logger.error("Failed to reach task " + taskMoRef, e);
         future.completeExceptionally(e);
         return future;
      }
      // The poller is scheduled rather than run, so the future cannot complete on this thread
      // before the caller attaches its stages.
      new TaskPoller(taskMoRef, task, future).schedule(FIRST_POLL_DELAY_MILLIS);
      return future;
   }

   /**
    * Registers a vslm task with the vmomi server, so that clients can poll its info by its
    * reference, and watches its vpxd task until it finishes.
    *
    * @param vslmTask the vslm task
    * @return a future completed with the vpxd task's final TaskInfo, as
    *         {@link #monitorTaskForCompletion(ManagedObjectReference)} returns it
    * @throws IllegalArgumentException if vslmTask is null
    * @throws IllegalStateException if the admin connection is not set
    */
   public CompletableFuture<TaskInfo> registerAndMonitorTaskForCompletion(TaskImpl vslmTask) {
      if (vslmTask == null) {
         throw new IllegalArgumentException("The vslm task must not be null");
      }
      // Registered before watching starts, so a client can poll the task as soon as this method
      // returns; if watching cannot start, the task is dropped again and the exception is
      // rethrown.
      RegisteredTask registered = register(vslmTask);
      CompletableFuture<TaskInfo> future;
      try {
         future = monitorTaskForCompletion(vslmTask.getTaskMor());
      } catch (RuntimeException e) {
         drop(registered);
         throw e;
      }
      // Runs on whichever thread completes the future. An exceptional completion marks the task
      // completed at once, while a normal completion only starts the info arrival clock.
      future.whenComplete((taskInfo, e) -> vpxdTaskFinished(registered, e != null));
      return future;
   }

   private synchronized RegisteredTask register(TaskImpl vslmTask) {
      RegisteredTask registered = new RegisteredTask(vslmTask);
      Server currentServer = server;
      if (currentServer != null) {
         // With no server, the task is still tracked and swept, just not served.
         currentServer.register(vslmTask);
      }
      // The LinkedHashMap keeps registration order, which the sweep walks and which breaks ties
      // for the count limit.
      registeredTasks.put(registered.key, registered);
      logger.debug("Registered " + vslmTask);
      return registered;
   }

   private synchronized void vpxdTaskFinished(RegisteredTask registered, boolean failed) {
      // Overwritten on every call; the future completes only once, so this runs once per
      // registration.
      registered.vpxdFinishedAt = System.currentTimeMillis();
      // VStorageObjectManagerImpl copies no info onto the vslm task when watching failed.
      if (failed && registered.completedAt < 0) {
         registered.completedAt = registered.vpxdFinishedAt;
      }
   }

   /**
    * Marks tasks completed, then drops completed tasks past the retention time and, oldest first,
    * past the maximum count.
    */
   private synchronized void sweep() {
      try {
         // One timestamp serves the whole pass, so all tasks marked in the same sweep share a
         // completedAt.
         long now = System.currentTimeMillis();
         List<RegisteredTask> retained = new ArrayList<>();
         Iterator<RegisteredTask> iterator = registeredTasks.values().iterator();
         while (iterator.hasNext()) {
            RegisteredTask registered = iterator.next();
            // A task is marked at most once; tasks that are already completed go straight to the
            // age check.
            if (registered.completedAt < 0) {
               // A final info with state success or error takes precedence over the arrival limit.
               if (isFinal(registered.task.getFinalInfo())) {
                  registered.completedAt = now;
               } else if (registered.vpxdFinishedAt >= 0
                     && now - registered.vpxdFinishedAt >= infoArrivalLimitMillis) {
                  logger.warn("Task " + registered.task + " got no final info since its vpxd task finished at "
                        + new Date(registered.vpxdFinishedAt) + "; counting it as completed");
                  // For example, with the default limit, a task whose watched task finished 60
                  // minutes ago and that still has no final info is marked here.
                  registered.completedAt = now;
               }
            }
            if (registered.completedAt >= 0) {
               // With 30 minutes of retention, a task completed at time t is removed by the first
               // sweep at or after t plus 1,800,000 ms, which can be up to one sweep interval
               // later.
               if (now - registered.completedAt >= completedTaskRetentionMillis) {
                  // Removed through the iterator, because removing from the map directly during
                  // the loop would throw ConcurrentModificationException.
                  iterator.remove();
                  unregister(registered);
               } else {
                  retained.add(registered);
               }
            }
         }
         // Only tasks still within retention are counted, and uncompleted tasks never are. For
         // example, 1,003 retained tasks with a limit of 1,000 give an excess of 3, so the three
         // earliest completedAt are dropped.
         int excess = retained.size() - maxCompletedTasksToRetain;
         if (excess > 0) {
            // A stable sort: tasks completed in the same sweep keep their registration order.
            retained.sort(Comparator.comparingLong(registered -> registered.completedAt));
            for (int i = 0; i < excess; i++) {
               // drop is also synchronized, but this thread already holds the lock, so it
               // reenters.
               drop(retained.get(i));
            }
         }
      } catch (Throwable t) {
         // A throw would end the periodic sweep.
         logger.error("Failed to sweep completed tasks", t);
      }
   }

   private synchronized void drop(RegisteredTask registered) {
      // The two-argument remove deletes only this exact entry, so a task that was already dropped
      // or removed by the sweep is not unregistered twice.
      if (registeredTasks.remove(registered.key, registered)) {
         unregister(registered);
      }
   }

   /**
    * Both callers hold the manager's lock when they call this. A server failure is logged and
    * swallowed, so the sweep carries on and the original exception in
    * registerAndMonitorTaskForCompletion is still rethrown.
    */
   private void unregister(RegisteredTask registered) {
      Server currentServer = server;
      try {
         if (currentServer != null) {
            currentServer.unregister(registered.task._getRef());
         }
         logger.debug("Dropped " + registered.task);
      } catch (RuntimeException e) {
         logger.error("Failed to unregister " + registered.task, e);
      }
   }

   /**
    * Reads the vslm state, while the poller reads the vpxd state; queued and running are not
    * final.
    */
   private static boolean isFinal(com.vmware.vim.binding.vslm.TaskInfo info) {
      if (info == null) {
         return false;
      }
      com.vmware.vim.binding.vslm.TaskInfo.State state = info.getState();
      return state == com.vmware.vim.binding.vslm.TaskInfo.State.success
            || state == com.vmware.vim.binding.vslm.TaskInfo.State.error;
   }

   private static ThreadFactory daemonThreads(String namePrefix) {
      AtomicInteger count = new AtomicInteger();
      // Each pool gets its own counter, so thread names are numbered 1, 2, 3 within each prefix.
      return runnable -> {
         Thread thread = new Thread(runnable, namePrefix + count.incrementAndGet());
         thread.setDaemon(true);
         return thread;
      };
   }

   /**
    * A vslm task served to clients, with the times (epoch millis, -1 for not yet) its vpxd task
    * finished and it counted as completed. Times are guarded by the TaskManager.
    */
   private static class RegisteredTask {
      final TaskImpl task;
      final String key;
      /**
       * Both start at -1, so the tests for >= 0 mean the event has happened.
       */
      long vpxdFinishedAt = -1;
      long completedAt = -1;

      RegisteredTask(TaskImpl task) {
         this.task = task;
         // The key is fixed when the entry is created, so map lookups never depend on later calls.
         this.key = task._getRef().getValue();
      }
   }

   /**
    * Polls one vpxd task, rescheduling itself until the task has finished.
    */
   private class TaskPoller implements Runnable {
      private final ManagedObjectReference taskMoRef;
      private final Task task;
      private final CompletableFuture<TaskInfo> future;

      TaskPoller(ManagedObjectReference taskMoRef, Task task, CompletableFuture<TaskInfo> future) {
         this.taskMoRef = taskMoRef;
         this.task = task;
         this.future = future;
      }

      @Override
      public void run() {
         // Someone else completed or cancelled the future: stop polling.
         if (future.isDone()) {
            return;
         }
         TaskInfo info;
         try {
            // Any Throwable, an Error included, ends the watch: the future fails and no further
            // poll is scheduled.
            info = task.getInfo();
         } catch (Throwable t) {
            logger.error("Failed to get the info of task " + taskMoRef, t);
            complete(() -> future.completeExceptionally(t));
            return;
         }
         // A null info is treated like an unfinished task and polled again.
         TaskInfo.State state = info == null ? null : info.getState();
         if (state == TaskInfo.State.success || state == TaskInfo.State.error) {
            logger.debug("Task " + taskMoRef + " finished in state " + state);
            // Completed through the completion pool, so stages the caller attached do not run on a
            // polling thread or block it.
            complete(() -> future.complete(info));
         } else {
            // There is no poll limit: a task that never reaches success or error is polled every
            // 100 ms without end.
            schedule(POLL_INTERVAL_MILLIS);
         }
      }

      void schedule(long delayMillis) {
         try {
            scheduler.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
         } catch (RejectedExecutionException e) {
            future.completeExceptionally(e);
         }
      }

      private void complete(Runnable completion) {
         try {
            completionExecutor.execute(completion);
         } catch (RejectedExecutionException e) {
            completion.run();
         }
      }
   }
}
