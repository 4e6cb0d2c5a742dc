/*
 * Base for runnable tasks bound by id to a persisted Task entity. Instances come either from a
 * named provider (newInstance) or from rebuilding the entity tree from the database
 * (createInstance). The rebuild yields leaves for entities without children and composites
 * otherwise. run dispatches to execute or undo mode, turns any exception into a Failed status with
 * result info, and always closes the JPA session. When a task ends, handleTaskCompleted clears its
 * queue id. If the outcome counts as a failure, it applies the fail mode: it cancels untouched
 * subtasks, rolls back a root, or pauses the queue.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExecutorTask implements java.lang.Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorTask.class);

    /**
     * Id of the persisted task; the entity is fetched through TaskUtil on each access instead of
     * being held here.
     */
    protected Integer taskId;
    protected int eventId;

    /**
     * Set before run. execute reads it, and so does the Suspend fail mode, which pauses it.
     */
    protected TaskQueue taskQueue = null;
    /**
     * When true, run skips the completed check and the start-time stamp and calls execute
     * directly.
     */
    protected boolean undo = false;

    //providers factory
    public static ExecutorTask newInstance(String providerName, Map<String, String> taskProperties, Integer userId) {
        ExecutorTaskProvider provider = ExecutorTaskProviderFactory.getProvider(providerName);
        if (provider == null) {
            throw new IllegalArgumentException("No ExecutorTask provider registered with name: " + providerName);
        }
        return provider.newExecutorTask(taskProperties, userId);
    }

    /**
     * Recurses through the task tree, querying children ordered by id. For a parent with subtasks
     * 7 and 5, the composite holds 5 then 7. Every node receives the same event id and undo flag,
     * and each child entity is persisted again through addExecutorTask.
     */
    public static ExecutorTask createInstance(Task t, int eventId, boolean undo) {
        EntityManager em = JPASession.currentEntityManager();
        List<Task> subTasks = em
                .createQuery("SELECT t FROM Task t WHERE t.parentTask=:parentTask ORDER BY t.id", Task.class)
                .setParameter("parentTask", t).getResultList();

        ExecutorTask executorTask = null;
        if (subTasks.isEmpty()) {
            executorTask = new LeafExecutorTask(t.getId(), undo);
        } else {
            executorTask = new CompositeExecutorTask(t.getId());
            for (Task subTask : subTasks) {
                ((CompositeExecutorTask) executorTask)
                        .addExecutorTask(ExecutorTask.createInstance(subTask, eventId, undo));
            }
        }
        executorTask.setEventId(eventId);
        return executorTask;
    }

    /**
     * Entry point for a worker thread. On any exception it records result code "302" with the
     * exception, sets Failed and runs completion handling. The finally block closes the session in
     * every case.
     */
    public void run() {
        try {
            if (!undo){
                runForExecute();
            }else {
                runForUndo();
            }
        } catch (Exception e){
            logger.info("ExecutorTask[{}] run error:", taskId);
            logger.error(LogUtils.getCurMethod() +"task run failed::", e);
            TaskUtil.setTaskResultInfo(taskId, "302", e);
            TaskUtil.changeTaskStatus(taskId, "Failed");
            handleTaskCompleted();
        }finally {
            JPASession.closeSession();
        }
    }

    public abstract void execute();

    public TaskQueue getTaskQueue() {

        return taskQueue;
    }

    public void setTaskQueue(TaskQueue taskQueue) {

        this.taskQueue = taskQueue;
    }

    public void setTaskId(Integer id) {

        this.taskId = id;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public Task getTaskEntity(){
        return TaskUtil.getTask(taskId);
    }

    /**
     * A missing entity is only logged; the result comes solely from isTaskCompleted.
     */
    protected boolean executionCompleted(){
        Task task = TaskUtil.getTask(this.taskId);
        boolean completed =  TaskUtil.isTaskCompleted(this.taskId);
        if (task == null){
            logger.warn("executionComplete: Task [{}] does not exist. treat it as completed", this.taskId);
        }else if (completed){
            logger.info("executionComplete: Task [{} {}] completed with {} status.", task.getId(), task.getTaskType(), task.getStatus());
        }
        return completed;
    }

    /**
     * Exceptions raised here are logged and swallowed, so completion handling never rethrows into
     * run.
     */
    protected void handleTaskCompleted(){
        try {
            Task task = getTaskEntity();
            if(task == null){
                logger.error("handleTaskCompleted: task {} not found", this.taskId);
                return;
            }
            logger.info("handleTaskComopleted: Task [{} {}] completed with {} status", task.getId(), task.getTaskType(), task.getStatus());
            detachTaskFromTaskQueue();
            logger.info("task " + task.getId() + " QueueId is set to " + task.getQueueID());

            // A root counts as succeeded only in Committing, and any other task only when TaskUtil
            // reports success. LeafExecutorTask and completeSelf move a successful root to
            // Committing before this check.
            boolean isRootTask = TaskUtil.isRootTask(this.taskId);
            if ((isRootTask && !TaskUtil.isTaskInStatus(this.taskId, "Committing")) ||
                    (!isRootTask && !TaskUtil.isTaskSucceed(this.taskId))) {
                handleTaskFailed(task);
            }
        }catch(Exception e){
            logger.error(LogUtils.getCurMethod() +"handleTaskComopleted::", e);
        }
    }

    /**
     * Sets queue id 0 inside its own begin/commit on the current entity manager, so no transaction
     * may already be active on it.
     */
    protected void detachTaskFromTaskQueue(){
        Task task = getTaskEntity();
        if(task != null) {
            EntityManager em = JPASession.currentEntityManager();
            em.getTransaction().begin();
            task.setQueueID(0);
            em.getTransaction().commit();
        }
    }

    /**
     * A root cancels its untouched subtasks and moves to Rollback. FailAll cancels untouched
     * subtasks of both this task and its parent and copies the error to the parent. Continue and
     * Suspend cancel only this task's subtasks and copy the error, and Suspend also pauses the
     * queue. Any other fail mode does nothing.
     */
    private void handleTaskFailed(Task task) {
        logger.info("handleTaskComopleted: Task [{} {}] failed with failMode {}", task.getId(), task.getTaskType(), task.getFailMode());
        if (TaskUtil.isRootTask(task.getId())) {
            // the task failed
            cancelUnOperatedSubTasks(task.getId());
            TaskUtil.changeTaskStatus(this.taskId, "Rollback");
        } else if (TaskUtil.isTaskOnFailMode(task.getId(), "FailAll")) {
            cancelUnOperatedSubTasks(task.getId());
            cancelUnOperatedSubTasks(task.getParentTask().getId());
            TaskUtil.setTaskResultInfo(task.getParentTask().getId(), task.getErrorCode(), task.getResultDescription());
        } else if (TaskUtil.isTaskOnFailMode(task.getId(), "Continue")) {
            cancelUnOperatedSubTasks(task.getId());
            TaskUtil.setTaskResultInfo(task.getParentTask().getId(), task.getErrorCode(), task.getResultDescription());
        } else if (TaskUtil.isTaskOnFailMode(task.getId(), "Suspend")) {
            cancelUnOperatedSubTasks(task.getId());
            TaskUtil.setTaskResultInfo(task.getParentTask().getId(), task.getErrorCode(), task.getResultDescription());
            try {
                getTaskQueue().pause();
            }catch (Exception e){
                // NullPointerException when the queue has been deleted already.
                logger.error(LogUtils.getCurMethod() +"pause task queue in handleTaskFailed():", e);
            }
        }
    }

    /**
     * Cancels each whole subtree under the subtasks that TaskUtil reports as not yet operated.
     */
    private void cancelUnOperatedSubTasks(Integer taskId) {
        List<Task> subTasks = TaskUtil.findUnOperatedSubTasks(taskId);
        for (Task t : subTasks) {
            TaskUtil.changeTaskTreeStatus(t.getId(), "Cancelled", true);
        }
    }

    private void runForUndo() {
        logger.info("run task {} for undo",this.taskId);
        execute();
    }

    /**
     * A task that is already complete is skipped but still detached from the queue; otherwise its
     * start time is stamped before execute.
     */
    private void runForExecute() {
        logger.info("run task {}",this.taskId);
        if(executionCompleted()){
            logger.info("Skip task {}",this.taskId);
            detachTaskFromTaskQueue();
        }else {
            recordTaskStartTime();
            execute();
        }

    }

    /**
     * Only the first start time is kept. A composite runs through here again on its second pass
     * and keeps its original timestamp.
     */
    private void recordTaskStartTime(){
        Task task = getTaskEntity();
        if(task != null) {
            EntityManager em = JPASession.currentEntityManager();
            em.getTransaction().begin();
            if(task.getStartTime()==null) {
                task.setStartTime(new Date());
            }
            em.getTransaction().commit();
        }
    }
}
