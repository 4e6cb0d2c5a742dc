/*
 * Refreshes the company list of every common DB on one DB server instance, named by the task's
 * DBServerInstanceID property. It then marks the task Successful, or records the error on the task
 * when any step throws.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CommonDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.CommonDB;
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

public class RefreshCompanyList extends TaskOperation {
	private final Logger logger = LoggerFactory.getLogger(RefreshCompanyList.class);

	private CommonDBOperationHelper commonHelper = WebContext.getBeanFactory().getBean(CommonDBOperationHelper.class);

	@Override
	public void execute() {
		logger.info("execute RefreshCompanyList task.");
		
		EntityManager em = this.getTaskEntityManager();

		Task task = em.find(Task.class, getTaskId());
		try {
			Date startTime = new Date();
			task.setStartTime(startTime);

			TaskProperty tp = TaskUtil.findTaskProperty(task, "DBServerInstanceID");
			// A missing property fails with 8104. A non-numeric value throws NumberFormatException
			// from parseInt, which the catch below also records.
			if (tp == null) {
				logger.error("No DBServerInstanceID property");
				throw new ODataServiceException(8104);
			}

			int dbServerInstanceID = Integer.parseInt(tp.getValue());
			DBServerInstance dbServer = getBOEntityManager().find(DBServerInstance.class, dbServerInstanceID);
			if (dbServer == null) {
				throw new ODataServiceException(8105,
						new Object[]{dbServerInstanceID});
			}

			List<CommonDB> dbs = dbServer.getCommonDBs();

			// A false result from refreshCompanyList triggers exactly one more attempt. The
			// outcome of that attempt does not change the task status.
			for (CommonDB db : dbs) {
				if (!commonHelper.refreshCompanyList(db)) {
					commonHelper.refreshCompanyList(db);
				}
			}

			// The task is reached as Successful only if no refresh call threw.
			beginTaskTransaction();

			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");

			commitTaskTransaction();
			
			logger.info("execute RefreshCompanyList task successful.");
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Throwable e) {
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			logger.error(LogUtils.getCurMethod()
					+ "execute RefreshCompanyList task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}
}
