/*
 * Runs a task that has children by handing its child executors to the task queue. The children are
 * either queued ahead of this task or started all at once and awaited. execute works in two
 * passes. The first pass marks the task Processing, registers it as running, puts itself back at
 * the head of the queue, dispatches the children and writes a persisted marker property. When the
 * queue runs it again, the second pass finds and removes that marker, then derives its final
 * status from the children's outcomes. The marker on the task entity is the only state that links
 * the two passes.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeExecutorTask extends ExecutorTask {
    private final Logger logger = LoggerFactory.getLogger(CompositeExecutorTask.class);
    /**
     * Name of the task property that marks the first pass as done. markedAsExecuted writes it, and
     * isExecuted reads and removes it.
     */
    private static final String Executed = "Executed_z9hG4bK";

    /**
     * Child executors, kept in the order they were added; createInstance adds them by ascending
     * task id.
     */
    private ArrayList<ExecutorTask> executorTasks = new ArrayList<>();

    public CompositeExecutorTask(Integer id) {
        super.setTaskId(id);
    }

    /**
     * Also persists the child's task entity with its parent set to this task. This needs an entity
     * manager in the current JPA session, and no transaction is begun here.
     */
    public void addExecutorTask(ExecutorTask childTask) {
        EntityManager em = JPASession.currentEntityManager();
        executorTasks.add(childTask);

        Task childEntity = childTask.getTaskEntity();
        childEntity.setParentTask(getTaskEntity());

        em.persist(childEntity);
    }

    public ArrayList<ExecutorTask> getSubExecutorTasks() {
        return executorTasks;
    }

    @Override
    public void execute() {
        logger.info("execute task {}",super.getTaskId());

        // isExecuted deletes the marker as it reads it, so each pass sees the flag at most once.
        boolean executed = isExecuted();
        if(executed){
            completeSelf();
            handleTaskCompleted();
        }else{
            //execute child executorTasks
            Task taskEntity = TaskUtil.getTask(super.getTaskId());
            if(logger.isDebugEnabled()){
                logger.debug("Set task [{} {}] as Processing, add it into task queue again", super.getTaskId(), taskEntity.getTaskType());
            }
            TaskUtil.changeTaskStatus(super.getTaskId(), "Processing");

            TaskManager.INSTANCE.getRunningExecutorTasks().put(super.getTaskId(), this);

            // This task is re-queued at the head before any children are pushed in front of it. In
            // the sequential case every child therefore runs before this task runs again to
            // complete.
            super.getTaskQueue().addExecutorTaskFirst(this);

            boolean concurrency = TaskUtil.isConcurrentSubTasks(super.getTaskId());
            if (concurrency) {
                runSubTasksConcurrently();
            } else {
                scheduleSubTasksToTaskQueue();
            }
            // The marker is written after dispatch, so the next time the queue runs this task it
            // takes the completion branch.
            markedAsExecuted();
        }
    }

    //add all the sub tasks in a reverse order
    private void scheduleSubTasksToTaskQueue(){
        int i=executorTasks.size();
        while(--i>=0){
            ExecutorTask t = executorTasks.get(i);
            super.getTaskQueue().addExecutorTaskFirst(t);
        }
    }

    /**
     * Starts every child at once through executeNow, then blocks on each future in turn.
     * Interrupts and child exceptions are only logged, so waiting continues for the rest, and
     * outcomes are read later from stored task statuses.
     */
    private void runSubTasksConcurrently() {
        ArrayDeque<Future<?>> futureTasks = new ArrayDeque<Future<?>>();
        int i=executorTasks.size();
        while(--i>=0){
            ExecutorTask t = executorTasks.get(i);
            //Do not add the t to the head of task queue. run it directly
            Future<?> f = super.getTaskQueue().executeNow(t);
            futureTasks.offer(f);
        }

        while (!futureTasks.isEmpty()) {
            try {
                Future<?> t = futureTasks.poll();
                t.get();
            } catch (InterruptedException e) {
                logger.error(LogUtils.getCurMethod() +"getting task interrupted::", e);
            } catch (ExecutionException e) {
                logger.error(LogUtils.getCurMethod() +"task execute failed::",e);
            }
        }
        logger.info("Concurrent sub tasks complete");
    }

    /**
     * Rewrites the stored progress with its own current value and drops this task from the running
     * map. It then sets the status from the children. All without error gives Committing for a
     * root and Successful otherwise. All with error gives Failed, all cancelled gives Cancelled,
     * and any mix falls through to Failed.
     */
    private void completeSelf(){
        Task taskEntity = TaskUtil.getTask(super.getTaskId());
        logger.info("completeSelf [{} {}] ", super.getTaskId(), taskEntity.getTaskType());

        Integer p = TaskUtil.getTaskProgressPercentage(super.getTaskId());
        TaskUtil.setTaskProgressPercentage(super.getTaskId(), p);

        TaskManager.INSTANCE.getRunningExecutorTasks().remove(super.getTaskId());

        if(TaskUtil.allSubTasksCompletedWithoutError(super.getTaskId())){
            if(TaskUtil.isRootTask(getTaskId())){
                TaskUtil.changeTaskStatus(super.getTaskId(), "Committing");
            }else{
                TaskUtil.changeTaskStatus(super.getTaskId(), "Successful");
            }
        }else if (TaskUtil.allSubTasksCompletedWithError(super.getTaskId())){
            TaskUtil.changeTaskStatus(super.getTaskId(), "Failed");
        }else if (TaskUtil.allSubTasksCompletedWithCancelled(super.getTaskId())){
            TaskUtil.changeTaskStatus(super.getTaskId(), "Cancelled");
        }else{
            TaskUtil.changeTaskStatus(super.getTaskId(), "Failed");
        }
    }

    /**
     * Returns true only when the marker property exists, and removes that property as a side
     * effect.
     */
    private boolean isExecuted() {
        boolean executed = false;
        TaskProperty property = TaskUtil.findTaskProperty(TaskUtil.getTask(super.getTaskId()), Executed);
        if (property != null) {
            executed = true;
            TaskUtil.removeTaskProperty(property);
        }
        return executed;
    }

    private void markedAsExecuted() {
        TaskUtil.addTaskProperty(super.getTaskId().intValue(), Executed, null);
    }
}
