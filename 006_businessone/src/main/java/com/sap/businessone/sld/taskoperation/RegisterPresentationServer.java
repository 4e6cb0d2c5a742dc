/*
 * Attaches a presentation server to a service unit. `execute` reads the server and unit IDs from
 * the task properties. Under a shared lock, it checks that the server has no hosting unit and is
 * online and running, then stores the unit as its hosting unit and marks the task successful. Any
 * error is written onto the task through `TaskUtil.logError` and raised as an error event. `undo`
 * clears the hosting unit again.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.PresentationServer;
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

public class RegisterPresentationServer extends TaskOperation {

	private static final Logger logger = LoggerFactory.getLogger(RegisterPresentationServer.class);
	
	@Override
	public void execute() {
		logger.info("execute RegisterPresentationServer task.");
		
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();
		
		Task task = em.find(Task.class, getTaskId());
		// Set before the try block, so the start time is on the task even when a property lookup
		// or check fails.
		task.setStartTime(new Date());
		
		try {
			TaskProperty tp = TaskUtil.findTaskProperty(task, "PresentationServerID");
			// A non-numeric property value makes `Integer.valueOf` throw, and the catch block then
			// records it as a task failure.
			PresentationServer ps = boem.find(PresentationServer.class, Integer.valueOf(tp.getValue()));
			
			tp = TaskUtil.findTaskProperty(task, "ServiceUnitID");
			SUnit su = boem.find(SUnit.class, Integer.valueOf(tp.getValue()));
			
			// Holding `PresentationServer.LOCK` makes the check and the assignment one step for
			// all code that locks the same object. Two tasks therefore cannot both see an empty
			// hosting unit and both assign one.
			synchronized (PresentationServer.LOCK) {		
				// Reloads the server from the database so the checks below see the current hosting
				// unit and status, not a cached copy.
				boem.refresh(ps);
				// The checks run in order: not yet hosted, status "Online", then lifecycle
				// "Running". The status comparisons ignore case, and the first check that fails
				// throws with the server name.
				if (ps.getHostingUnit() != null)
					throw new ODataServiceException(3211, ps.getName());
				
				if (!"Online".equalsIgnoreCase(ps.getStatus()))
					throw new ODataServiceException(1114, ps.getName());
					
				if (!"Running".equalsIgnoreCase(ps.getLifeCycleStatus()))
					throw new ODataServiceException(1115, ps.getName());
			
				// The business-object transaction is committed inside the lock, so the new hosting
				// unit is stored before another thread can run the checks.
				beginBOTransaction();
				ps.setHostingUnit(su);
				boem.merge(ps);
				commitBOTransaction();
			}
				
			// The task update runs in its own transaction after the business-object commit. If it
			// fails, the catch records an error while the assignment stays in place.
			beginTaskTransaction();
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			commitTaskTransaction();
			
			logger.info("execute RegisterPresentationServer task successful.");
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Throwable e) {
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			logger.error(LogUtils.getCurMethod() + "execute RegisterPresentationServer task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
		
	}

	@Override
	public void undo() {
		logger.info("undo RegisterPresentationServer task.");
		
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();
		
		Task task = em.find(Task.class, getTaskId());
		em.refresh(task);
		
		TaskProperty tp = TaskUtil.findTaskProperty(task, "PresentationServerID");
		PresentationServer ps = boem.find(PresentationServer.class, Integer.valueOf(tp.getValue()));
		boem.refresh(ps);
			
		beginBOTransaction();
		ps.setHostingUnit(null);
		boem.merge(ps);
		commitBOTransaction();
		
	}

}
