/*
 * Marks a duplicate-tenant task finished without doing any work in execute, and does its real work
 * in undo. Undo deletes the BO tenant named by the task's TenantID property. Both methods load the
 * task through the task entity manager, and only undo touches the BO side.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * op for undoing duplicate tenant
 */
public class DuplicateTenantUndoOperation extends TaskOperation {

    private static final Logger logger = LoggerFactory.getLogger(DuplicateTenantUndoOperation.class);

    public DuplicateTenantUndoOperation() {
        super();
    }

    @Override
    public void execute() {
        logger.info("execute DuplicateTenantUndo task.");

        EntityManager em = this.getTaskEntityManager();

        Task task = em.find(Task.class, this.getTaskId());
        task.setStartTime(new Date());

        // Execute needs no task properties; it sets error code "0", end time, 100% and Successful
        // in one task transaction.
        this.beginTaskTransaction();
        task.setErrorCode("0");
        task.setEndTime(new Date());
        task.setProgressPercentage(100);
        task.setStatus("Successful");
        this.commitTaskTransaction();

        logger.info("execute undo duplicate tenant task. task successful.");
        EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
                task.getDescription(), null, null);
    }

    @Override
    public void undo() {
        logger.info("undo duplicate tenant task.");
        EntityManager em = this.getTaskEntityManager();
        Task task = em.find(Task.class, this.getTaskId());

        try {
            // delete tenant in BO table
            TaskProperty tp = TaskUtil.findTaskProperty(task, "TenantID");
            // A missing TenantID property, or an id with no matching tenant, means there is
            // nothing to remove, and undo returns quietly.
            if (null != tp) {
                // A non-numeric TenantID makes Integer.valueOf throw. Like a failed delete, that
                // exception is only logged, and the task row is not updated.
                Tenant tenant = getBOEntityManager().find(Tenant.class, Integer.valueOf(tp.getValue()));
                if (null != tenant) {
                    // The removal runs in its own BO transaction, so the tenant is deleted once
                    // that commit succeeds.
                    beginBOTransaction();
                    getBOEntityManager().remove(tenant);
                    commitBOTransaction();
                }
            }
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "execute DuplicateTenantUndo task failed::", e);
        }
    }
}
