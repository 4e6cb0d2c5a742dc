/*
 * Task operation that gives the operating-system user bound to a user a login on a company
 * database and on the common database of that company's hosting unit, and can remove those logins
 * again. execute reads the CompanyDBID and UserID task properties. It resolves the company, its
 * first tenant and the user's first OS binding through the business EntityManager, calls
 * UserManager, and records the outcome on the task in a separate task transaction. undo repeats
 * the same lookups and stops quietly at the first missing piece. It then removes the logins but
 * keeps the common one while another company on that server still needs it.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserManager;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDatabaseLogin extends TaskOperation {
    private static final Logger logger = LoggerFactory.getLogger(AddDatabaseLogin.class);
    /**
     * Fetched from the web context bean factory when the operation object is created.
     */
    private UserManager userMgr = WebContext.getBeanFactory().getBean(UserManager.class);

    @Override
    public void execute() {
        logger.info("execute AddDatabaseLogin task.");

        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        // The task is managed, so this start time is written by whichever task commit comes next,
        // on success, failure or error.
        task.setStartTime(new Date());
        try {
            // get company database
            TaskProperty tp = TaskUtil.findTaskProperty(task, "CompanyDBID");
            if (tp == null) {
                logger.error("No CompanyDBID property");
                throw new ODataServiceException(8122);
            }
            // A non-numeric value throws NumberFormatException, which the Throwable handler
            // records on the task like any other error.
            int companyDBId = Integer.parseInt(tp.getValue());
            CompanyDB company = getBOEntityManager().find(CompanyDB.class, companyDBId);
            if (company == null) {
                logger.error("CompanyDB " + companyDBId + " does not exist.");
                throw new ODataServiceException(2002);
            }

            // get company common database
            List<Tenant> tenants = getBOEntityManager().createQuery(
                    "select tenant from Tenant tenant where tenant.companyDB.id = :id", Tenant.class)
                    .setParameter("id", companyDBId).getResultList();
            if (tenants == null || tenants.isEmpty()) {
                logger.error("Tenant with CompanyDB " + companyDBId + " does not exist.");
                throw new ODataServiceException(8201, companyDBId);
            }
            // When several tenants refer to the company, only the first one found is used.
            Tenant tenant = tenants.get(0);

            // get user
            tp = TaskUtil.findTaskProperty(task, "UserID");
            if (tp == null) {
                logger.error("No UserID property");
                throw new ODataServiceException(8200);
            }
            List<OSUserBinding> osusers = getBOEntityManager().createQuery(
                    "select osuser from OSUserBinding osuser where osuser.user.id = :id", OSUserBinding.class)
                    .setParameter("id", Integer.valueOf(tp.getValue())).getResultList();
            if (osusers == null || osusers.isEmpty()) {
                logger.error("OS User of user id " + tp.getValue() + " does not exist.");
                throw new ODataServiceException(8202, tp.getValue());
            }
            // When the user has several OS bindings, only the first one found is used.
            OSUserBinding osuser = osusers.get(0);

            DBServerInstance dbserver = company.getDbSvrInstance();
            // Because of &&, the common database login is tried only after the company login
            // succeeded. If the second call returns false, the first login stays in place and the
            // task is still marked Failed.
            boolean success = userMgr.addDBLogin(osuser.getOsUser(), dbserver, company.getName())
                    && userMgr.addDBLogin(osuser.getOsUser(), dbserver, tenant.getHostingUnit().getCommonDB().getName());
            // A false result from UserManager is recorded as status Failed with a fixed
            // description, with no exception thrown and no error code set.
            if(!success){
            	beginTaskTransaction();
                task.setEndTime(new Date());
                task.setStatus("Failed");
                task.setResultDescription("Fail to add user login account to database");
                commitTaskTransaction();
                logger.info("execute AddDatabaseLogin task failed.");
                EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), task.getResultDescription(), null);
            }else{
            	beginTaskTransaction();
            	// Error code 0 is set only on success; the failed branch leaves the error code as
            	// it was.
            	task.setErrorCode("0");
                task.setEndTime(new Date());
                task.setProgressPercentage(100);
                task.setStatus("Successful");
                commitTaskTransaction();
                logger.info("execute AddDatabaseLogin task successful.");
                EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
            }
        } catch (Throwable e) {
        	beginTaskTransaction();
        	String message = TaskUtil.logError(e, task);
            commitTaskTransaction();
            logger.error(LogUtils.getCurMethod() + "executing AddDatabaseLogin task failed::", e);
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
        } 
    }

    @Override
    public void undo() {
        logger.info("undo AddDatabaseLogin task.");

        EntityManager em = getTaskEntityManager();
        EntityManager boem = getBOEntityManager();
        Task task = em.find(Task.class, getTaskId());
        // Refresh rereads the task state from the database instead of using what this
        // EntityManager may hold.
        em.refresh(task);
        try {
            // get company database
            TaskProperty tp = TaskUtil.findTaskProperty(task, "CompanyDBID");
            // Each missing property or entity ends undo without removing anything, whereas execute
            // fails the task in the same case.
            if (tp == null) {
                return;
            }
            int companyDBId = Integer.parseInt(tp.getValue());
            CompanyDB company = boem.find(CompanyDB.class, companyDBId);
            if (company == null) {
                return;
            }

            // get company common database
            List<Tenant> tenants = boem.createQuery(
                    "select tenant from Tenant tenant where tenant.companyDB.id = :id", Tenant.class)
                    .setParameter("id", companyDBId).getResultList();
            if (tenants == null || tenants.isEmpty()) {
                return;
            }
            Tenant tenant = tenants.get(0);

            // get user
            tp = TaskUtil.findTaskProperty(task, "UserID");
            if (tp == null) {
                return;
            }
            List<OSUserBinding> osusers = boem.createQuery(
                    "select osuser from OSUserBinding osuser where osuser.user.id = :id", OSUserBinding.class)
                    .setParameter("id", Integer.valueOf(tp.getValue())).getResultList();
            if (osusers == null || osusers.isEmpty()) {
                return;
            }
            OSUserBinding osuser = osusers.get(0);

            // the common database login stays while the user still works with another company on the same server
            boolean needRemoveCommon = true;/*by default this is true*/
            // An operator keeps the common login whatever company bindings the user has.
            if(userMgr.isOperator(Integer.valueOf(tp.getValue()), boem)){
        		needRemoveCommon = false;
        	} else {
        		List<B1UserBinding> b1userbings = osuser.getUser().getB1UserBindings();
        		if(CollectionUtils.isNotEmpty(b1userbings)){
	        		for(B1UserBinding b1user : b1userbings){
	        			// Example: a user bound to companies 5 and 7, both on server instance 1.
	        			// Undoing for company 5 finds company 7 on the same server and keeps the
	        			// common login; if 7 were on another server, the common login would be
	        			// removed.
	        			if(b1user.getCompanydb().getId().intValue() != companyDBId
	        					&& b1user.getCompanydb().getDbSvrInstance().getId().intValue() == company.getDbSvrInstance().getId().intValue()){
	        				needRemoveCommon = false;
        					break;
        				}
        			}	
        		}
        	}
        	
            DBServerInstance dbserver = company.getDbSvrInstance();
            // The company login is removed in every case that gets this far, and the results of
            // removeDBLogin are not checked.
            userMgr.removeDBLogin(osuser.getOsUser(), dbserver, company.getName());
           	if(needRemoveCommon){
           		userMgr.removeDBLogin(osuser.getOsUser(), dbserver, tenant.getHostingUnit().getCommonDB().getName());
           	}
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "undoing AddDatabaseLogin task failed::", e);
        } 
    }
}
