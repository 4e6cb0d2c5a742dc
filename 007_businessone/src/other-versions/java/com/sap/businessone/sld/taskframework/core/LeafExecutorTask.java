/*
 * Runs one task's operation. execute registers the task as running, obtains its TaskOperation from
 * TaskUtil and hands it the id, event id and BO entity manager from the queue. In undo mode it
 * undoes and releases the operation, resets progress to 0 and cancels the task if still Pending;
 * otherwise it sets Processing, executes, releases, then blocks until the task is complete and
 * runs the completion path.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.constants.TaskStatus;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeafExecutorTask extends ExecutorTask {
	private final Logger logger = LoggerFactory.getLogger(LeafExecutorTask.class);
	
	// for undo
	public void setUndo(boolean undo) {
		this.undo = undo;
	}
	
    public LeafExecutorTask(Integer id) {
		this.taskId = id;
	}
    
    public LeafExecutorTask(Integer id, boolean undo) {
		this.taskId = id;
		this.undo = undo;
	}
	
	// run the task operation
    // wait task operation to complete and finish task
	@Override
	public void execute() {
		logger.info("execute task {}", taskId);
	
        // add a task info into the running task list
        TaskManager.INSTANCE.getRunningExecutorTasks().put(this.taskId, this);	

        Task task = getTaskEntity();
        TaskOperation op = TaskUtil.getTaskOperation(task);
        op.setTaskId(taskId);
        op.setEventId(getTaskQueue().getEventId());
        op.setBOEntityManager(getTaskQueue().getBoEntityManager());
        
        if (undo) {
        	logger.info("undo task {}", taskId);
        	op.undo();
        	op.release();
        	TaskUtil.setTaskProgressPercentage(taskId, 0);
        	if (TaskUtil.isTaskInStatus(taskId, TaskStatus.Pending)) {
            	TaskUtil.changeTaskStatus(taskId, TaskStatus.Cancelled);
            }
        }
        else {
            TaskUtil.changeTaskStatus(taskId, TaskStatus.Processing);
            op.execute();
            op.release();
            waitTaskExecutionComplete();
        }
	}
	
   /**
    * Waits on this object's monitor in 10-minute slices, rechecking completion after each; a
    * wake-up comes from a notify on this instance or the timeout. After 12 slices, up to 120
    * minutes, it throws ODataServiceException 302, which run turns into Failed.
    */
   private void waitTaskExecutionComplete(){
       synchronized(this){
    	   Integer times = 0;
           while (!executionCompleted()){
               try {
                   logger.info("wait task [{} {}] operation complete",taskId, getTaskEntity().getTaskType());
                   this.wait(600000); //10 min per wait
                   //Exit if it takes too long.
                   times++;
                   if (times >= 12){
                	   logger.error("Task [{}] time out.", taskId);
                	   throw new ODataServiceException(302, "task time out.");
                   }
               } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                    throw new ODataServiceException(302, e.getMessage());
               }
           }
           
           // A successful root becomes Committing here so handleTaskComopleted treats it as the
           // expected outcome.
           if(TaskUtil.isRootTask(taskId) && TaskUtil.isTaskInStatus(taskId, TaskStatus.Successful)){
    		    TaskUtil.changeTaskStatus(taskId, TaskStatus.Committing);
           }
    	   
           handleTaskComopleted();	
       }
   }
}
