/*
 * Builds a one-line folder command from a task's stored properties, submits it through
 * CommandService and records the outcome on the task. execute reloads the task and calls
 * getCommand, which writes "FileExecutor cmd:action <action>" and then adds arguments for the
 * action: root and subfolders for CreateFolders, root for DeleteFolders, and oldfolder and
 * newfolder for CopyFolders. A missing property raises ODataServiceException, which execute turns
 * into a Failed task in its own task transaction before returning. Otherwise the string returned
 * by insertCommand becomes the result description, and only the exact value "success" marks the
 * task Successful.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderExecutorOperation extends TaskOperation {
    private static final Logger logger = LoggerFactory
            .getLogger(FolderExecutorOperation.class);
    
    /**
     * Looked up from the bean factory when each instance is constructed, so WebContext must
     * already be set up by then.
     */
    private CommandService cmdService = WebContext.getBeanFactory().getBean(CommandService.class);
    
    /**
     * Fills the caller's buffer instead of returning a string; if it throws partway, execute drops
     * whatever was already appended. Example: action "DeleteFolders" with root "R" gives
     * "FileExecutor cmd:action DeleteFolders root R".
     */
    protected void getCommand(StringBuffer command) throws ODataServiceException {
        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        
        // The action property is required, and its absence is reported with code 8205 rather than
        // the 8200 used for the other properties.
        TaskProperty tp = TaskUtil.findTaskProperty(task, "action");
        if (tp == null) {
            logger.error("No action property when execute folder task");
            throw new ODataServiceException(8205);
        }
        String action = tp.getValue();
        // The action is appended before branching, so an action matching none of the three names
        // gets no extra arguments. The names are matched ignoring case, but the value is appended
        // with its original case.
        command.append("FileExecutor cmd:action " + action);
        
        if(action.equalsIgnoreCase("CreateFolders")) {
            // folder root
            tp = TaskUtil.findTaskProperty(task, "root");
            if (tp == null) {
                logger.error("No user property when execute folder task");
                throw new ODataServiceException(8200);
            }
            String rootUri = tp.getValue();
            
            // sub folder
            tp = TaskUtil.findTaskProperty(task, "subfolders");
            if (tp == null) {
                logger.error("No command property when execute folder task");
                throw new ODataServiceException(8200);
            }
            String subfolders = tp.getValue();
            command.append(" root " + rootUri + " subfolders "
                    + subfolders);
        }
        else if(action.equalsIgnoreCase("DeleteFolders")) {
         // folder root
            tp = TaskUtil.findTaskProperty(task, "root");
            if (tp == null) {
                logger.error("No user property when execute folder task");
                throw new ODataServiceException(8200);
            }
            String rootUri = tp.getValue();
            command.append(" root " + rootUri);
        }
        else if(action.equalsIgnoreCase("CopyFolders")){
            // old folder path
            tp = TaskUtil.findTaskProperty(task, "oldfolder");
            if (tp == null) {
                logger.error("No user property when execute folder task");
                throw new ODataServiceException(8200);
            }
            String oldfolder = tp.getValue();
            
            tp = TaskUtil.findTaskProperty(task, "newfolder");
            if (tp == null) {
                logger.error("No user property when execute folder task");
                throw new ODataServiceException(8200);
            }
            String newfolder = tp.getValue();
            command.append(" oldfolder " + oldfolder + " newfolder " + newfolder);
                    
        }
    }
    
    @Override
    public void execute() {
        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        
        // Reloads the task from the database so the properties and fields read below are current
        // rather than a cached copy.
        em.refresh(task);
        
        StringBuffer sb = new StringBuffer();
        try {
            getCommand(sb);
        } catch(ODataServiceException e){
            // The failure path sets start and end time to the same moment, because no command was
            // sent.
            beginTaskTransaction();
            task.setErrorCode(String.valueOf(e.getErrorCode()));
            task.setResultDescription(e.getLocalizedMessage());
            task.setStartTime(new Date());
            task.setEndTime(new Date());
            task.setStatus("Failed");
            commitTaskTransaction();
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),task.getDescription(),e.getLocalizedMessage(),null);
            logger.error(LogUtils.getCurMethod() +"executing folder executor task failed::",e);
            return;
        }
        String command = sb.toString();
        
        Command cmd = new Command(task, command);
        // set properties map
        Map<String, String> stationProperty = new HashMap<String, String>();
        stationProperty.put("Task", Integer.toString(task.getId()));
        String result = "";
        try {
            // Any exception is only logged, so result stays "" and the task below ends up Failed
            // with an empty description.
            result = cmdService.insertCommand(stationProperty, cmd);
        } catch(Exception  e) {
            logger.error(LogUtils.getCurMethod() + "executing task failed::",e);
        }
        
        beginTaskTransaction();
        task.setResultDescription(result);
        // Only the end time is set on this path; the start time is left as it was.
        task.setEndTime(new java.util.Date());
        if (!"success".equals(result)) {
            task.setStatus("Failed");
        } else {
            task.setStatus("Successful");
        }
        commitTaskTransaction();
    }
}
