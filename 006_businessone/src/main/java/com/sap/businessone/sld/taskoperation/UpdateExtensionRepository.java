/*
 * Moves the extension repository to a new shared-folder root given in the task. execute marks the
 * repository manager as UPDATING and checks that the new root exists and is readable and writable.
 * It then loads the repository entity and rejects a new root equal to the current one. When the
 * old root exists, each non-built-in extension's folder and the Incoming folder are copied to the
 * new root. After that, the changed extension paths are merged in one BO transaction. Finally it
 * creates the Repository folder and stores the new path and the task's success in one task
 * transaction. Every failure is recorded on the task, and the manager status is reset in the
 * finally block.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.businesslogic.ExtensionRepositoryManager;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionRepository;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateExtensionRepository extends TaskOperation {
    private static final Logger logger = LoggerFactory.getLogger(UpdateExtensionRepository.class);
    /**
     * The two task property names and the two subfolder names that are created under each
     * repository root.
     */
    private static final String TASK_PROPERTY_NEWPATH = "NewPath";
    private static final String TASK_PROPERTY_REPOSITORYID = "ExtensionRepositoryId";
    private static final String INCOMING_FOLDER_NAME = "Incoming";
    private static final String REPOSITORY_FOLDER_NAME = "Repository";
    public void execute(){
        EntityManager em = getTaskEntityManager();
        Task task =   em.find(Task.class, getTaskId());
        java.util.Date startTime=new java.util.Date();
        task.setStartTime(startTime);
        logger.info("Executeing: " + task.getTaskType());

        // Lets the finally block reset the status to NORMAL only when switching to UPDATING
        // returned normally.
        boolean isStatusChangeSuccessfull = false;
        try {
            ExtensionRepositoryManager.getInstance().setSatus(ExtensionRepositoryManager.StatusType.UPDATING);
            isStatusChangeSuccessfull = true;
            task.setStatus("Processing");
            
            //localhost/test
            String newRootPath = getNewRootPath(task);
            
            SharedFolderDestination newRootDest = new SharedFolderDestination();
            newRootDest.setURI(newRootPath);
            SharedFolderHandler newRootHandler = null;
            boolean exist = false;
            // An IOException here is only printed, which leaves exist false so that the check
            // below rejects the path.
            try {
                newRootHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(newRootDest);
                newRootHandler.open();
                exist = newRootHandler.exists();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            if(newRootPath == null || !exist) {
               throw new ODataServiceException(9110);
            }
            
            // Both read and write access are required, because extension folders are copied into
            // the new root and Incoming and Repository are created there.
            if(!newRootHandler.canRead() || !newRootHandler.canWrite()) {
                throw new ODataServiceException(537, new Object[]{newRootPath.toString()});
            }
            // A non-numeric id throws NumberFormatException, which the outer catch records on the
            // task.
            Integer id = getExtRepositoryId(task);
            ExtensionRepository repository = em.find(ExtensionRepository.class, id);
            if(repository == null){
                throw new ODataServiceException(499, new Object[]{"ExtensionRepository", id});
            }

            //localhost/test
            String oldRootPath = repository.getPath();
            // A null old path means there is no previous location, so nothing is moved and only
            // the new folders and path are set.
            if(oldRootPath != null && FileUtil.isFilePathSame(newRootPath, oldRootPath)) {
                throw new ODataServiceException(9104);
            }
            else {
                //localhost/test/Incoming
                String newIncoming = newRootPath + "/" + INCOMING_FOLDER_NAME;
                
                SharedFolderDestination newIncomingDest = new SharedFolderDestination();
                newIncomingDest.setURI(newIncoming);
                SharedFolderHandler newIncomingHandler = null;
                try {
                    newIncomingHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(newIncomingDest);
                    newIncomingHandler.open();
                    newIncomingHandler.mkdirs();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                EntityManager boem = getBOEntityManager();
                
                //1. if non-builtin extension exists, move them
                if(oldRootPath != null) {
                    //localhost/Installation
                    boolean oldRootExist = false;
                    SharedFolderDestination oldRootDest = new SharedFolderDestination();
                    oldRootDest.setURI(oldRootPath);
                    SharedFolderHandler oldRootHandler = null;
                    try {
                        oldRootHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(oldRootDest);
                        oldRootHandler.open();
                        oldRootExist = oldRootHandler.exists();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The moves run only when the old root is reachable; otherwise the repository
                    // is simply pointed at the new root.
                    if(oldRootExist) {
                        int count = 0;
                        // Only non-built-in extensions are moved; built-in ones keep their stored
                        // paths.
                        List<Extension> extList = boem.createQuery("select e from Extension e where e.isBuiltIn=false", Extension.class).getResultList();    
                        //1.1 move old path's extension folder to new path's extension folder
                        for(Extension ext : extList) {
                            //localhost/Installation/ADDO/1.0
                            String oldFilePath = getExtensionPath(oldRootPath, ext.getPath());
                            //localhost/test/ADDO/1.0
                            String newFilePath = oldFilePath.replace(oldRootPath, newRootPath);
                            try{
                                SharedFolderDestination oldFileDest = new SharedFolderDestination();
                                oldFileDest.setURI(oldFilePath);
                                SharedFolderHandler oldFileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(oldFileDest);
                                oldFileHandler.open();
                                SharedFolderDestination newFileDest = new SharedFolderDestination();
                                newFileDest.setURI(newFilePath);
                                SharedFolderHandler newFileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(newFileDest);
                                newFileHandler.open();
                                // Each folder is copied through the handlers' reachable paths. Any
                                // exception aborts the task with 9016 before the extension paths
                                // are merged.
                                FileUtil.copyDirectory(oldFileHandler.getReachablePathBySLDOS(), newFileHandler.getReachablePathBySLDOS());
                                newFileHandler.close();
                                oldFileHandler.close();
                            }
                            catch(Exception e){
                                logger.error(LogUtils.getCurMethod() + "Copy extension folder '" + oldFilePath + "' to folder '" +
                                        newFilePath + "' failed::", e);
                                throw new ODataServiceException(9016);
                            }
                            //update extension.path column
                            ext.setPath(newFilePath);
                           
                            count++;
                            // The extension copies advance progress from 0 to 60 with integer
                            // division; for example, with 3 extensions it shows 20, 40 and 60. An
                            // empty list skips the loop, so there is no division by zero.
                            task.setProgressPercentage(count * 60 / extList.size());
                        }
    
                        
                        //1.2 move the old path's Incoming folder to new path's Incoming folder
                        String oldIncoming = oldRootPath + "/" + INCOMING_FOLDER_NAME;                
                        SharedFolderDestination oldIncomingDest = new SharedFolderDestination();
                        oldIncomingDest.setURI(oldIncoming);
                        SharedFolderHandler oldIncomingHandler = null;
                        try {
                            oldIncomingHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(oldIncomingDest);
                            oldIncomingHandler.open();
                            // mkdirs makes sure the old Incoming folder exists so that it can
                            // serve as the copy source.
                            oldIncomingHandler.mkdirs();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Copies from the old Incoming folder into the new one, which was
                            // created before the extension copies.
                            FileUtil.copyDirectory(oldIncomingHandler.getReachablePathBySLDOS(), newIncomingHandler.getReachablePathBySLDOS());
                        }     
                        catch(Exception e){
                            logger.error(LogUtils.getCurMethod() + "Copy 'Incoming' folder failed from: " + 
                                            (oldIncoming == null ? "" : oldIncoming) + "; to: " + 
                                            (newIncoming == null ? "" : newIncoming) + "::", e);
                            throw new ODataServiceException(9016);
                        }
                        
                        //save extension.path column
                        beginBOTransaction();
                        // The new paths are saved only after every copy has succeeded, in a single
                        // BO transaction.
                        for(Extension ext : extList) {
                            boem.merge(ext);
                        }
                        commitBOTransaction();
                        
                        oldIncomingHandler.close();
                        newIncomingHandler.close();
                        oldRootHandler.close();
                    }
                }
                
                //2. if builtin extension exists, do nothing, keep them at orignal route 
                
                //3.create a new 'Repository' folder
                String repositoryFolder = newRootPath + "/" + REPOSITORY_FOLDER_NAME;
                // The Repository folder is created under the new root whether or not anything was
                // moved.
                SharedFolderDestination repositoryFolderDest = new SharedFolderDestination();
                repositoryFolderDest.setURI(repositoryFolder);
                SharedFolderHandler repositoryFolderHandler = null;
                try {
                    repositoryFolderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(repositoryFolderDest);
                    repositoryFolderHandler.open();
                    repositoryFolderHandler.mkdirs();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                	repositoryFolderHandler.close();
                }
                
                // The repository's new path and the task's success fields are written together in
                // one task transaction.
                beginTaskTransaction();
                repository.setPath(newRootPath);
                updateTaskToSuccess(task);
                commitTaskTransaction();
                                
                logger.info("Finished: " + task.getTaskType());
                newRootHandler.close();
            }
        }
        catch (Throwable e) {
            // Any failure, including the ODataServiceException codes thrown above, is stored on
            // the task and sent to the event log; it is not rethrown.
            beginTaskTransaction();
            String message = TaskUtil.logError(e, task);
            commitTaskTransaction();
            logger.error(LogUtils.getCurMethod() + "executing UpdateExtensionRepository task failed::", e);
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
        }
        finally
        {
            // Runs on success and on failure, so the manager leaves UPDATING once the task ends.
            if(isStatusChangeSuccessfull)
                ExtensionRepositoryManager.getInstance().setSatus(ExtensionRepositoryManager.StatusType.NORMAL);
        }
    }
    
    /**
     * Stored paths that already start with the repository root are used as they are; others are
     * treated as relative and joined to it. For example, root "//h/a" with "ADDO/1.0" is combined
     * into a path under "//h/a".
     */
    private String getExtensionPath(String repositoryPath, String path){
        if(path.startsWith(repositoryPath)){
            return path;
        }
        else
        {
            return FileUtil.combinePath(repositoryPath, path);
        }

    }
    private String getNewRootPath(Task task){
        TaskProperty prop = TaskUtil.findTaskProperty(task, TASK_PROPERTY_NEWPATH);
        // Returns the raw NewPath value; execute treats a null value as a missing folder.
        return prop.getValue();
    }

    private Integer getExtRepositoryId(Task task){
        TaskProperty prop = TaskUtil.findTaskProperty(task, TASK_PROPERTY_REPOSITORYID);
        return Integer.parseInt(prop.getValue());
    }

    /**
     * Sets the success fields without opening a transaction, so the caller must wrap it in one, as
     * execute does.
     */
    private void updateTaskToSuccess(Task task){
        task.setErrorCode("0");
        task.setEndTime(new java.util.Date());
        task.setProgressPercentage(100);
        task.setStatus("Successful");
    }
}
