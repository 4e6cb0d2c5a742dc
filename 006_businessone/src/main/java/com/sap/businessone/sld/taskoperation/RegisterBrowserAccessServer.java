/*
 * Assigns a browser access server to a service unit, with both named by task properties, and
 * records the result on the task. execute checks and updates the server while holding
 * B1WebServer.LOCK. undo clears the assignment without any checks.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.SUnit;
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

public class RegisterBrowserAccessServer extends TaskOperation {

	private static final Logger logger = LoggerFactory
			.getLogger(RegisterBrowserAccessServer.class);

	@Override
	public void execute() {

		logger.info("execute RegisterBrowserAccessServer task.");

		EntityManager em = this.getTaskEntityManager();
		EntityManager boem = this.getBOEntityManager();

		Task task = em.find(Task.class,
				Integer.valueOf(this.getTaskId()));
		task.setStartTime(new Date());

		try {
			TaskProperty tp = TaskUtil.findTaskProperty(task,
					"BrowserAccessServerID");
			B1WebServer bas = boem.find(B1WebServer.class,
					Integer.valueOf(tp.getValue()));

			tp = TaskUtil.findTaskProperty(task, "ServiceUnitID");
			SUnit su = boem
					.find(SUnit.class, Integer.valueOf(tp.getValue()));

			// Holding B1WebServer.LOCK, the server is refreshed and checked, then assigned in one
			// step. Two tasks synchronizing on the same lock cannot both see it as unassigned.
			synchronized (B1WebServer.LOCK) {
				boem.refresh(bas);
				// A server that already has a hosting unit is rejected with 3216 rather than being
				// moved.
				if (bas.getHostingUnit() != null) {
					throw new ODataServiceException(
							3216, new Object[]{bas.getName()});
				}

				if (!"Online".equalsIgnoreCase(bas.getStatus())) {
					throw new ODataServiceException(
							1128, new Object[]{bas.getName()});
				}

				if (!"Running".equalsIgnoreCase(bas.getLifeCycleStatus())) {
					throw new ODataServiceException(
							1122, new Object[]{bas.getName()});
				}

				beginBOTransaction();
				bas.setHostingUnit(su);
				// A null URL is stored as an empty string when the server is merged.
				if (bas.getUrl() == null) {
					bas.setUrl("");
				}
				boem.merge(bas);
				commitBOTransaction();
			}

			// The task is marked Successful only after the BO transaction has committed.
			beginTaskTransaction();

			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");

			commitTaskTransaction();

			logger.info("execute RegisterBrowserAccessServer task successful.");
			EventLogger.logEventDetail(EventLogger.Level.Info, this.getEventId(), task.getDescription(), null, null);
		} catch (Throwable e) {
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			logger.error(LogUtils.getCurMethod()
					+ "execute RegisterBrowserAccessServer task failed::",
					e);
			EventLogger.logEventDetail(EventLogger.Level.Error, this.getEventId(),
					task.getDescription(), message, null);
		}
	}

	@Override
	public void undo() {
		logger.info("undo RegisterBrowserAccessServer task.");

		EntityManager em = this.getTaskEntityManager();
		EntityManager boem = this.getBOEntityManager();

		Task task = em.find(Task.class,
				Integer.valueOf(this.getTaskId()));
		// The task is refreshed so the BrowserAccessServerID property is read from current data.
		em.refresh(task);

		TaskProperty tp = TaskUtil.findTaskProperty(task,
				"BrowserAccessServerID");
		B1WebServer bas = boem.find(B1WebServer.class,
				Integer.valueOf(tp.getValue()));

		// undo does not check the server's status and does not update the task; any exception
		// reaches the caller.
		boem.refresh(bas);
		this.beginBOTransaction();

		bas.setHostingUnit(null);
		boem.merge(bas);

		this.commitBOTransaction();

	}
}
