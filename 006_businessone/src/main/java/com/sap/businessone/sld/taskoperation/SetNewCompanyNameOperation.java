/*
 * Writes a company name and a creation date into an existing company database. The company
 * database and its server are named by task properties. execute loads the Task through the task
 * entity manager and resolves the server instance through the business entity manager. It then
 * builds an in-memory CompanyDB descriptor and passes it to CompanyDBOperationHelper. The outcome
 * goes back onto the Task inside a task transaction, and an event log entry is written on both the
 * success and the failure path.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetNewCompanyNameOperation extends TaskOperation {

	private final Logger logger = LoggerFactory.getLogger(SetNewCompanyNameOperation.class);

	/**
	 * The helper bean is taken from the web context bean factory when the operation is
	 * constructed, so that factory must already be available at that point.
	 */
	private CompanyDBOperationHelper companyhelper = WebContext.getBeanFactory().getBean(CompanyDBOperationHelper.class);

	@Override
	public void execute() {
		EntityManager em = getTaskEntityManager();

		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		logger.info("Executing: " + task.getTaskType());
		/*
		 * Get data from task properties
		 */
		List<TaskProperty> taskProperties = task.getTaskProperties();

		String companyName = null;
		String companyDBName = null;
		String dbServerInstanceID = null;

		// Names match ignoring case. A duplicate name overwrites the earlier value, and an absent
		// property leaves its variable null.
		for (TaskProperty tp : taskProperties) {
			if (tp.getName().equalsIgnoreCase("CompanyName")) {
				companyName = tp.getValue();
			} else if (tp.getName().equalsIgnoreCase("DBName")) {
				companyDBName = tp.getValue();
			} else if (tp.getName().equalsIgnoreCase("DBServerInstanceID")) {
				dbServerInstanceID = tp.getValue();
			}
		}

		try {
			// If DBServerInstanceID is absent or not numeric, Integer.valueOf throws before any
			// lookup, and the Throwable catch below records the failure on the task.
			DBServerInstance dbSvr = getBOEntityManager().find(DBServerInstance.class, Integer.valueOf(dbServerInstanceID));
			if (dbSvr == null) {
				throw new ODataServiceException(2002);
			}

			// The descriptor stays in memory only, because nothing here persists it. Name and
			// server instance are filled in first, because the version lookup receives this same
			// object.
			CompanyDB companyDB = new CompanyDB();
			companyDB.setName(companyDBName);
			companyDB.setDbSvrInstance(dbSvr);
			companyDB.setVersion(companyhelper.retrieveCompanyDBVersion(companyDB));
			companyhelper.setCompanyName(companyDB, companyName);
			companyhelper.setCreateDate(companyDB);

			// The start time set earlier on the task is saved by this same merge, together with
			// the end time and status.
			beginTaskTransaction();
			task.setEndTime(new Date());
			task.setStatus("Successful");
			em.merge(task);
			commitTaskTransaction();

			logger.info("Finished: " + task.getTaskType());
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Throwable e) {
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			logger.error(LogUtils.getCurMethod() + "executing SetNewCompanyName task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}
}
