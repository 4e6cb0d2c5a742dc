/*
 * Runs a task that has child tasks in two passes through the task queue. The first call to execute
 * marks the task Processing, registers it in the TaskManager running map, and puts itself back at
 * the queue head. It then either queues its children ahead of itself or runs them all at once and
 * waits, and finally stores an Executed property on the task. The second call finds and removes
 * that property and settles the task's status from its children's outcomes.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.constants.TaskStatus;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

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
     * Property name used as the marker that the first pass has run; its presence on the stored
     * task, not a field, carries the state between the two calls.
     */
    private static final String Executed = "Executed_z9hG4bK"; 
	
    private ArrayList<ExecutorTask> executorTasks = new ArrayList<ExecutorTask>(); 
	
    public CompositeExecutorTask(Integer id) {
		this.taskId = id;
	}
	
	/**
	 * Needs a current JPA entity manager: links the child's task entity to this task's entity as
	 * its parent and persists it.
	 */
	public void addExecutorTask(ExecutorTask childTask) {
    	EntityManager em = JPASession.currentEntityManager();
		executorTasks.add(childTask);

		Task childEntity = childTask.getTaskEntity();
		childEntity.setParentTask(getTaskEntity());
		em.persist(childEntity);
    }
    
    public ArrayList<ExecutorTask> getSubExecutorTasks() {
    	return this.executorTasks;
    }

	@Override
	public void execute() {
		logger.info("execute task {}", taskId);
		
		// Second pass: the marker was present and isExecuted has already removed it, so the
		// children have been handled.
		if (isExecuted()) {
			completeSelf();
			handleTaskComopleted();
		}
		else {
	        Task taskEntity = TaskUtil.getTask(taskId);
	        if (logger.isDebugEnabled()) {
	        	logger.debug("Set task [{} {}] as Processing, add it into task queue again",
	        			taskId, taskEntity.getTaskType());
	        }
	        TaskUtil.changeTaskStatus(taskId, TaskStatus.Processing);
	        
	        // add a task info into the running task list
	        TaskManager.INSTANCE.getRunningExecutorTasks().put(this.taskId, this);
	        
			// Re-queued before the children so that, once they are placed in front of it, this
			// task comes back for its second pass after them.
			this.taskQueue.addExecutorTaskFirst(this);
			
			// sub tasks of composited task execute concurrently when the task is marked so
			boolean concurrency = TaskUtil.isConcurrentSubTasks(taskId);
			if (concurrency) {
				runSubTasksConcurrently();
			}
			else {
				scheduleSubTasksToTaskQueue();
			}
			markedAsExecuted();
		}
	}
	
	/**
	 * Walks children from last to first, each pushed with addExecutorTaskFirst; for children [A,
	 * B, C] pushed as C, B, A, a head insert yields A, B, C, then this task.
	 */
	private void scheduleSubTasksToTaskQueue() {
		int i = executorTasks.size();
		while (--i >= 0) {
			ExecutorTask t = executorTasks.get(i);
			this.taskQueue.addExecutorTaskFirst(t);
		}
	}
	
	 /**
	  * Starts every child through executeNow, then blocks on each future in turn; interruption or
	  * a child's exception is only logged and never rethrown, so the status is settled later from
	  * the stored child states.
	  */
	 private void runSubTasksConcurrently() {
		 	ArrayDeque<Future<?>> futureTasks = new ArrayDeque<Future<?>>();
		 	
		 	int i = executorTasks.size();
		 	while (--i >= 0) {
		 		ExecutorTask t = executorTasks.get(i);
		 		Future<?> f = this.taskQueue.executeNow(t);
		 		futureTasks.offer(f);
		 	}
		 	
		 	while (!futureTasks.isEmpty()) {
		 		try {
		 			Future<?> t = futureTasks.poll();
		 			t.get();
		 		} catch (InterruptedException e) {
		 			logger.error("execute():", e);
		 		} catch (ExecutionException e) {
		 			logger.error("execute():", e);
		 		}
		 	}
		 	logger.info("Concurrent sub tasks complete");
	}

	private void completeSelf() {
		Task taskEntity = TaskUtil.getTask(taskId);
		logger.info("completeSelf [{} {}] ", taskId, taskEntity.getTaskType());
		
		Integer p = TaskUtil.getTaskProgressPercentage(taskId);
		TaskUtil.setTaskProgressPercentage(taskId, p);
		
		 // remove the task info from the running task list
        TaskManager.INSTANCE.getRunningExecutorTasks().remove(this.taskId);
        
		if (TaskUtil.allSubTasksCompletedWithoutError(taskId)) {
			// A root task goes to Committing instead of Successful.
			if (TaskUtil.isRootTask(taskId)) {
				TaskUtil.changeTaskStatus(taskId, TaskStatus.Committing);
			}
			else {
				TaskUtil.changeTaskStatus(taskId, TaskStatus.Successful);
			}
		} else if (TaskUtil.allSubTasksCompletedWithError(taskId)){
			TaskUtil.changeTaskStatus(taskId, TaskStatus.Failed);
		} else if (TaskUtil.allSubTasksCompletedWithCancelled(taskId)){
			TaskUtil.changeTaskStatus(taskId, TaskStatus.Cancelled);
		}
		else {
			// Any outcome not matched by the three checks above, such as one success and one
			// cancellation, ends as Failed.
			TaskUtil.changeTaskStatus(taskId, TaskStatus.Failed);
		}
	}

	private boolean isExecuted() {
   	 	boolean executed = false;
   	 	TaskProperty prop = TaskUtil.findTaskProperty(TaskUtil.getTask(taskId), Executed);
   		if (prop != null) {
   			executed = true;
   			TaskUtil.removeTaskProperty(prop);
   		}
   		
   		return executed;
   }

   private void markedAsExecuted() {
   		TaskUtil.addTaskProperty(this.taskId.intValue(), Executed, null);
   }
}
