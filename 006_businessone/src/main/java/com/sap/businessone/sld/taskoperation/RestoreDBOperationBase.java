/*
 * Abstract base for the restore tasks that supplies their undo step, while subclasses provide
 * execute. undo reloads the task and acts only when its DropIfFailed property is true. It then
 * reads the server instance ID and the database name from the task and drops that database on the
 * instance inside a BO transaction.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RestoreDBOperationBase extends TaskOperation {

    private final static Logger logger = LoggerFactory.getLogger(RestoreDBOperationBase.class);
    
    private final DBMgrService dbMgrService = WebContext
            .getBeanFactory().getBean(DBMgrService.class);
    
    @Override
    public void undo() {
        EntityManager em = this.getTaskEntityManager();
        EntityManager boem = this.getBOEntityManager();
        Task task = em.find(Task.class, this.getTaskId());
        // Refresh reloads the task from the store, so property values changed after it was cached
        // are the ones read below.
        em.refresh(task);

        logger.info("undo " + task.getTaskType() + " task.");

        TaskProperty tp = TaskUtil.findTaskProperty(task, "DropIfFailed");

        // Boolean.valueOf is true only for "true" in any case; a missing property or any other
        // value leaves undo doing nothing.
        if (tp != null && Boolean.valueOf(tp.getValue())) {

            String dbServerInstanceID = null;
            String dbName = null;

            TaskProperty tpDbInst = TaskUtil.findTaskProperty(task,
                    "DBServerInstanceID");

            if (tpDbInst != null) {
                dbServerInstanceID = tpDbInst.getValue();
            }

            // Without an instance ID, nothing is dropped; an ID with no matching instance throws
            // 801 out of undo, since nothing here catches it.
            if (dbServerInstanceID != null) {
                DBServerInstance dbInstance = boem
                        .find(DBServerInstance.class,
                                Integer.valueOf(dbServerInstanceID));

                if (dbInstance == null) {
                    throw new ODataServiceException(
                            801, new Object[]{dbServerInstanceID});
                }

                TaskProperty tpDbName = TaskUtil.findTaskProperty(task,
                        "DBName");

                if (tpDbName != null) {
                    dbName = tpDbName.getValue();
                }

                // A null or empty name skips the drop, so nothing is deleted without a target.
                if (dbName != null && !dbName.isEmpty()) {
                    beginBOTransaction();
                    dbMgrService.deleteDatabase(dbInstance, dbName);
                    commitBOTransaction();
                }
            }
        }

    }
}
