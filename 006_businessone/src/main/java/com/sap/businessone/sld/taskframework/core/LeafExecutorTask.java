/*
 * Runs a single childless task by looking up its TaskOperation and either executing or undoing it.
 * Execution completes asynchronously: after op.execute returns, the thread waits on this object
 * and rechecks the stored status until the task completes or two hours pass. Undo calls the
 * operation's undo directly and does not wait.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.LogUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LeafExecutorTask extends ExecutorTask{
    private static final Logger LOGGER = LoggerFactory.getLogger(LeafExecutorTask.class);

    public LeafExecutorTask(Integer id,boolean undo){
        super.setTaskId(id);
        this.undo = undo;
    }
    /**
     * The undo flag stays at its inherited default of false.
     */
    public LeafExecutorTask(Integer id){
        super.setTaskId(id);
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    @Override
    public void execute() {
        LOGGER.info("execute task {}",super.getTaskId());
        // Registers this executor in the running map under its task id.
        TaskManager.INSTANCE.getRunningExecutorTasks().put(super.getTaskId(),this);

        Task task = super.getTaskEntity();
        TaskOperation op = TaskUtil.getTaskOperation(task);
        op.setTaskId(super.getTaskId());
        // The event id comes from the queue rather than from the field that createInstance sets.
        op.setEventId(super.getTaskQueue().getEventId());
        op.setBOEntityManager(super.getTaskQueue().getBoEntityManager());

        if(undo){
            LOGGER.info("undo task {}",super.getTaskId());
            op.undo();
            op.release();
            TaskUtil.setTaskProgressPercentage(super.getTaskId(), 0);
            // Only a task still Pending moves to Cancelled; any other status is left as it is.
            if(TaskUtil.isTaskInStatus(super.getTaskId(), "Pending")) {
                TaskUtil.changeTaskStatus(super.getTaskId(), "Cancelled");
            }
        }else {
            TaskUtil.changeTaskStatus(super.getTaskId(), "Processing");
            op.execute();
            op.release();
            waitTaskExecutionComplete();
        }
    }

    /**
     * Holds this executor's monitor, so a notify on the same object ends a wait early; otherwise
     * each wait lasts 600000 ms. After the twelfth wait, minutesWaiting reaches 120 and the method
     * throws without a final recheck. An interrupt also throws ODataServiceException(302), and run
     * turns both cases into Failed.
     */
    private void waitTaskExecutionComplete(){

        synchronized (this){
            // wait 2 hours for task execute.
            Integer minutesWaiting = 0;
            while (!executionCompleted()){
                try{
                    LOGGER.info("wait task [{} {}] operation complete", super.getTaskId(), super.getTaskEntity().getTaskType());
                    wait(600000);   //10 minutes
                    minutesWaiting += 10;
                    if(minutesWaiting >= 2*60){
                        LOGGER.error("Task [{}] time out.", super.getTaskId() );
                        throw new ODataServiceException(302);
                    }
                }catch (InterruptedException e){
                    LOGGER.error(LogUtils.getCurMethod() +"creating logout request failed::", e);
                    throw new ODataServiceException(302);
                }

            }
            // A successful root moves to Committing, because handleTaskCompleted counts a root in
            // any other status as failed.
            if (TaskUtil.isRootTask(super.getTaskId()) && TaskUtil.isTaskInStatus(super.getTaskId(), "Successful")) {
                TaskUtil.changeTaskStatus(super.getTaskId(), "Committing");
            }
            handleTaskCompleted();
        }
    }

}
