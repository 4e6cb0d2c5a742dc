/*
 * Takes a tenant offline for maintenance, and can reverse that. execute checks that the tenant is
 * Online and Running. It then marks the tenant Maintenance and Moving, and switches the tenant's
 * company database to single-user mode through DBMgrService. The Task is stored through the task
 * entity manager and its transactions, and the Tenant through the business entity manager and its
 * own transactions. undo sets Online and Running again and returns the database to multi-user
 * mode.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.model.CompanyDB;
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

public class SetTenantOffline extends TaskOperation {

	private static final Logger logger = LoggerFactory.getLogger(SetTenantOffline.class);
	private DBMgrService dbMgr = WebContext.getBeanFactory().getBean(DBMgrService.class);

	@Override
	public void execute() {
		logger.info("execute SetTenantOffline task.");
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();

		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());

		try {
			TaskProperty tp = TaskUtil.findTaskProperty(task, "TenantID");
			if (tp == null) {
				logger.error("No TenantID property");
				throw new ODataServiceException(8120);
			}

			// A TenantID that is not numeric throws NumberFormatException here, which the catch
			// below records on the task.
			Tenant tenant = boem.find(Tenant.class, Integer.valueOf(tp.getValue()));
			if (tenant == null) {
				logger.error("Tenant " + tp.getValue() + " does not exist.");
				throw new ODataServiceException(8121, new Object[] { tp.getValue() });
			}

			// The refresh rereads the tenant from the database, so the checks see its latest
			// committed status rather than a cached copy. Checking and updating inside one block
			// on Tenant.LOCK stops two threads that use this lock from both passing the check.
			synchronized (Tenant.LOCK) {
				boem.refresh(tenant);
				// The tenant must be both Online and Running. Either mismatch ends the task with
				// its own error code before anything is changed.
				if (!"Online".equalsIgnoreCase(tenant.getStatus())) {
					throw new ODataServiceException(3006, new Object[] { tenant.getId() });
				}

				if (!"Running".equalsIgnoreCase(tenant.getLifeCycleStatus())) {
					throw new ODataServiceException(3022, new Object[] { tenant.getId() });
				}

				beginBOTransaction();
				tenant.setStatus("Maintenance");
				tenant.setLifeCycleStatus("Moving");
				boem.merge(tenant);
				commitBOTransaction();
			}

			// The single-user switch runs after the tenant status has been committed. If it
			// throws, the tenant stays in Maintenance/Moving while the task is recorded as failed.
			CompanyDB db = tenant.getCompanyDB();
			dbMgr.setSingleUser(db.getDbSvrInstance(), db.getName());

			beginTaskTransaction();
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			commitTaskTransaction();

			logger.info("execute SetTenantOffline task successful.");
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Throwable e) {
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			logger.error(LogUtils.getCurMethod() + "executing SetTenantOffline task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}

	@Override
	public void undo() {
		logger.info("undo SetTenantOffline task.");
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();
		Task task = em.find(Task.class, getTaskId());
		// The task is reread from the database before its properties are read.
		em.refresh(task);

		TaskProperty tp = TaskUtil.findTaskProperty(task, "TenantID");
		if (tp == null) {
			return;
		}
		Tenant tenant = boem.find(Tenant.class, Integer.valueOf(tp.getValue()));
		if (tenant == null) {
			return;
		}
		// undo sets Online/Running whatever the current status is, and it checks neither status
		// beforehand.
		boem.refresh(tenant);
		beginBOTransaction();
		tenant.setStatus("Online");
		tenant.setLifeCycleStatus("Running");
		boem.merge(tenant);
		commitBOTransaction();
		CompanyDB db = tenant.getCompanyDB();
		// undo has no try block, so exceptions from the lookups, the transaction or DBMgrService
		// propagate to its caller.
		dbMgr.setMultiUser(db.getDbSvrInstance(), db.getName());
	}
}
