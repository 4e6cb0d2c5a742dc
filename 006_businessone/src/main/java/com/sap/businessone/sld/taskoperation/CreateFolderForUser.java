/*
 * Creates the directory named by the task's UsersStorage property and grants the account in
 * SystemUsername access to it through FolderPermissionManager. The integer returned by
 * addAccessPermission decides the outcome. Zero marks the task Successful at 100 percent, and any
 * other value marks it Failed with that number as its error code. Anything thrown, Errors
 * included, is recorded through TaskUtil.logError. undo reads the same properties, deletes the
 * path and only logs any exception.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateFolderForUser extends TaskOperation {
    private final static Logger logger = LoggerFactory.getLogger(CreateFolderForUser.class);

    @Override
    public void execute() {
        logger.info("execute CreateFolderForUser task.");
        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        // The start time is stamped on the loaded task before any property is read.
        task.setStartTime(new Date());

        // This holds the permission call's return value, and 0 is the value treated as success
        // below.
        int result = 0;

        try {
            TaskProperty tp = null;
            tp = TaskUtil.findTaskProperty(task, "UsersStorage");
            // A missing UsersStorage is only logged. The path stays the empty string and execution
            // carries on with it.
            String path = "";
            if (tp == null) {
                logger.error("No UsersStorage");
            } else {
                path = tp.getValue();
            }

            tp = null;
            tp = TaskUtil.findTaskProperty(task, "SystemUsername");
            // A missing SystemUsername is likewise only logged, leaving user as the empty string.
            String user = "";
            if (tp == null) {
                logger.error("No SystemUsername property");
            } else {
                user = tp.getValue();
            }

            File file = new File(path);
            // Creates the folder if it does not exist.
            if (!file.exists()) { //如果文件夹不存在
                // mkdirs also creates any missing parent directories.
                file.mkdirs(); //创建文件夹
            }


            // 设置文件夹权限
            FolderPermissionManager mgr = new FolderPermissionManager();
            // Before the permission is applied, the manager is flagged as part of a composite task
            // and given the id of the task's creator.
            mgr.setIsCompositeTask(true);
            mgr.setUserId(task.getCreatedBy().getId());
            // The access mask and flag literals are passed through unchanged. The returned value
            // is kept as result and chooses the branch below.
            result = mgr.addAccessPermission(path, 0x101F01FFL, 3L, user, false);

            // On a nonzero result, that number becomes the error code; for example, a return of 5
            // is stored as "5". The fixed description is both saved on the task and sent as the
            // event message.
            if (result != 0) {
                beginTaskTransaction();
                task.setEndTime(new Date());
                task.setStatus("Failed");
                task.setErrorCode(String.valueOf(result));
                task.setResultDescription("Creating folder for user failed");
                commitTaskTransaction();
                logger.info("execute create folder for user task failed." );
               
                EventLogger.logEventDetail(
                        EventLogger.Level.Error,
                        getEventId(),
                        task.getDescription(),
                        task.getResultDescription(),
                        null);
            } else {
                // On success the error code is written as "0" explicitly, together with the end
                // time, 100 percent and Successful.
                beginTaskTransaction();
                task.setErrorCode("0");
                task.setEndTime(new Date());
                task.setProgressPercentage(100);
                task.setStatus("Successful");
                commitTaskTransaction();
                logger.info("execute create Folder for user task successful.");
                
                EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
                        task.getDescription(), null, null);
            }
        } catch (Throwable ex) {
            // Because Throwable is caught, errors as well as exceptions are recorded on the task
            // instead of escaping execute.
            beginTaskTransaction();
            String message = TaskUtil.logError(ex, task);
            commitTaskTransaction();
            logger.error(
                    LogUtils.getCurMethod()
                            + "executing CreateFolderForUser task failed::",
                    ex);
            EventLogger.logEventDetail(
                    EventLogger.Level.Error,
                    getEventId(),
                    task.getDescription(),
                    message,
                    null);
        }
    }

    /**
     * Undo resolves the same UsersStorage path and deletes it. File.delete removes a file or an
     * empty directory and reports failure through a boolean that is not checked here.
     */
    @Override
    public void undo() {
        logger.info("undo create Folder for user task.");
        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        task.setStartTime(new Date());

        try {
            TaskProperty tp = null;
            // A missing UsersStorage leaves the path empty, and deletion is still attempted on it.
            tp = TaskUtil.findTaskProperty(task, "UsersStorage");
            String path = "";
            if (tp == null) {
                logger.error("No UsersStorage");
            } else {
                path = tp.getValue();
            }

            tp = null;
            tp = TaskUtil.findTaskProperty(task, "SystemUsername");
            String user = "";
            if (tp == null) {
                logger.error("No SystemUsername property");
            } else {
                user = tp.getValue();
            }

            File file = new File(path);
            // Any exception from this block is only logged and does not change the task.
            file.delete();
        } catch (Exception ex) {
            logger.error(
                    LogUtils.getCurMethod()
                            + "undoing CreateFolderForUser task failed::",
                    ex);
        }
    }
}
