/*
 * Runs a task that loads the CompanyDB named by the task's CompanyDBID property and passes it to
 * CompanyDBOperationHelper.setMailerUsingCompanyLevelSignature. A true result marks the task
 * successful at 100 percent progress; a false result marks it Failed. Any Throwable, including
 * those from the checks for the property and the company, goes through TaskUtil.logError. Each of
 * the three outcomes commits a task transaction and writes an event log entry.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task sets the mailer of a company database to use the company-level
 * signature.
 */
public class SetMailerUsingCompanyLevelSignature extends TaskOperation {

    private final Logger logger = LoggerFactory
            .getLogger(SetMailerUsingCompanyLevelSignature.class);

    private CompanyDBOperationHelper companyhelper = WebContext
            .getBeanFactory().getBean(CompanyDBOperationHelper.class);

    @Override
    public void execute() {
        logger.info("execute SetMailerUsingCompanyLevelSignature task.");

        EntityManager em = this.getTaskEntityManager();
        Task task = em.find(Task.class, this.getTaskId());

        try {
            Date startTime = new Date();
            task.setStartTime(startTime);

            TaskProperty tp = TaskUtil.findTaskProperty(task, "CompanyDBID");

            // A missing property throws 8122 into the catch block below, so it is recorded like
            // any other failure.
            if (tp == null) {
                logger.error("No CompanyDBID property");
                throw new ODataServiceException(
                        8122);
            }

            // A non-numeric value throws NumberFormatException, which is also caught and recorded.
            int companyDBID = Integer.parseInt(tp.getValue());

            CompanyDB companyDB = getBOEntityManager().find(CompanyDB.class,
                    companyDBID);

            // An ID with no matching company throws 2002 before the helper is called.
            if (companyDB == null) {
                throw new ODataServiceException(
                        2002);
            }

            boolean result = companyhelper
                    .setMailerUsingCompanyLevelSignature(companyDB);

            if (result) {
                beginTaskTransaction();

                task.setErrorCode("0");
                task.setEndTime(new Date());
                task.setProgressPercentage(100);
                task.setStatus("Successful");

                commitTaskTransaction();
                logger.info("execute SetMailerUsingCompanyLevelSignature task successful.");

                EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
            } else {
                // This path sets the status and the description but leaves the error code and
                // progress unchanged; the description "Failed" is also the message sent to the
                // event log.
                beginTaskTransaction();

                task.setEndTime(new Date());
                task.setStatus("Failed");
                task.setResultDescription("Failed");

                commitTaskTransaction();
                logger.info("execute SetMailerUsingCompanyLevelSignature task failed.");

                EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), task.getResultDescription(), null);
            }
        } catch (Throwable e) {
            // The error is recorded on the task in its own transaction and is not rethrown, so the
            // caller sees a normal return.
            beginTaskTransaction();
            String message = TaskUtil.logError(e, task);
            commitTaskTransaction();

            logger.error(
                    LogUtils.getCurMethod()
                            + "executing SetMailerUsingCompanyLevelSignature task failed::",
                    e);

            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
        }
    }

}
