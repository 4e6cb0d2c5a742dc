/*
 * Deletes every user of one company database except names on a protected list, then marks the task
 * finished. execute reads the company database id from the task, loads its users through
 * CompanyDBOperationHelper and builds the ignore list from the helper's blockedUsers plus the
 * task's comma-separated SBOUsers value. Each remaining user is passed to deleteUser. Any failure,
 * including a bad number, is caught and written to the task and the event log instead of being
 * thrown.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeactivateAllSBOUsers extends TaskOperation {

    /**
     * Taken from the bean factory when the operation is constructed, so the factory must be ready
     * before this class is instantiated.
     */
    private CompanyDBOperationHelper companyhelper = WebContext.getBeanFactory().getBean(CompanyDBOperationHelper.class);
    private final static Logger logger = LoggerFactory.getLogger(DeactivateAllSBOUsers.class);

    @Override
    public void execute() {
        logger.info("execute DeactivateAllSBOUsers task.");
        EntityManager em = super.getTaskEntityManager();
        Task task = em.find(Task.class, super.getTaskId());
        task.setStartTime(new Date());
        try {
        	TaskProperty tp = TaskUtil.findTaskProperty(task, "CompanyDBID");
            if (tp == null) {
                logger.error("No CompanyDBID property");
                throw new ODataServiceException(8122);
            }
            // A non-numeric CompanyDBID raises NumberFormatException, which the Throwable handler
            // below records as a task error.
            Integer companyDBId = Integer.parseInt(tp.getValue());
            CompanyDB companyDB = getBOEntityManager().find(CompanyDB.class, companyDBId);
            if (companyDB == null) {
                logger.error("CompanyDB " + companyDBId + " does not exist.");
                throw new ODataServiceException(2002);
            }
            String[] ignoreUsers;
            List<B1UserBinding> b1users = companyhelper.loadCompanyUsers(companyDB);
            // users in companyhelper.blockedUsers and in the task's SBOUsers list are not deleted
            TaskProperty usersProperty = TaskUtil.findTaskProperty(task, "SBOUsers");
            // The list is split on commas without trimming, so "alice, bob" gives " bob", which
            // will not match a user named "bob".
            if(!(usersProperty.getValue().equals("")))
            {
                String[] addedUsers = usersProperty.getValue().split(",");
                // Example: blockedUsers {"manager"} plus SBOUsers "alice,bob" gives the ignore
                // list manager, alice, bob.
                ignoreUsers = (String[])ArrayUtils.addAll(companyhelper.blockedUsers, addedUsers);
            }
            else{
            	ignoreUsers = companyhelper.blockedUsers;
            }
            // Reset for every user, so a match on one user never protects the next one.
            Boolean deleteUser = true;
            for(B1UserBinding b1user : b1users){
            	deleteUser = true;
            	for(String blockedUser : ignoreUsers){
            		// The comparison ignores case, so user "Alice" is kept when "alice" is on the
            		// list.
            		if(b1user.getB1UserName().equalsIgnoreCase(blockedUser))
            		{
            			deleteUser = false;
            		}
            	}
            	if(deleteUser){
            		companyhelper.deleteUser(companyDB, b1user);
            	}
            }
            // Completion fields are written only after every deletion call has returned; a failure
            // part way leaves earlier deletions in place and takes the catch path.
            super.beginTaskTransaction();
            task.setEndTime(new Date());
            task.setProgressPercentage(100);
            task.setStatus("Successful");
            super.commitTaskTransaction();
            logger.info("execute DeactivateAllSBOUsers task successful.");
            EventLogger.logEventDetail(EventLogger.Level.Info, super.getEventId(), task.getDescription(), null, null);
        } catch (Throwable e) {
            // The error is recorded in its own task transaction so the failure state is persisted
            // even though the work did not finish.
            super.beginTaskTransaction();
            String message = TaskUtil.logError(e, task);
            super.commitTaskTransaction();
            logger.error(LogUtils.getCurMethod() + "executing DeactivateAllSBOUsers task failed::", e);
            EventLogger.logEventDetail(EventLogger.Level.Error, super.getEventId(), task.getDescription(), message, null);
        }
    }
}
