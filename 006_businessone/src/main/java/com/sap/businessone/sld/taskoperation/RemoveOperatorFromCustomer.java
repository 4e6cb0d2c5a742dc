/*
 * Removes an operator user from a customer. `execute` validates in order: the "UserID" property,
 * that the user exists, that the user is an operator, the "CustomerID" property, and that the
 * customer exists. Each failed check logs and throws its own `ODataServiceException`, which the
 * catch block records on the task. It then calls `UserManager.removeUserFromCustomer` inside a
 * business-object transaction and marks the task "Successful" or "Failed" from the returned
 * boolean. `undo` repeats the same lookups but returns quietly on any miss before restoring the
 * assignment.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserManager;

import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveOperatorFromCustomer extends TaskOperation {

	private static final Logger logger = LoggerFactory.getLogger(RemoveOperatorFromCustomer.class);
	/**
	 * Resolved from the bean factory when the operation object is constructed. A `UserManager`
	 * bean must therefore be registered before any instance is created.
	 */
	private UserManager userMgr = WebContext.getBeanFactory().getBean(UserManager.class);
	
	@Override
	public void execute() {
		logger.info("execute RemoveOperatorFromCustomer task.");
		
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		
		try {
			TaskProperty tp = TaskUtil.findTaskProperty(task, "UserID");
			if (tp == null) {
				logger.error("No UserID property");
				throw new ODataServiceException(8200);
			}
			
			User user = getBOEntityManager().find(User.class, Integer.valueOf(tp.getValue()));
			if (user == null) {
				logger.error("User " + tp.getValue() + " does not exist.");
				throw new ODataServiceException(4000);
			}
			
			// The operator check uses the user's ID against the business-object store. A
			// non-operator stops the task with its ID in the error.
			if (!userMgr.isOperator(user.getId(), getBOEntityManager())) {
				logger.error("User " + user.getId() + " is not an operator.");
				throw new ODataServiceException(4102, user.getId());
			}	
				
			tp = TaskUtil.findTaskProperty(task, "CustomerID");
			if (tp == null) {
				logger.error("No CustomerID property");
				throw new ODataServiceException(8203);
			}
			
			Customer customer = getBOEntityManager().find(Customer.class, Integer.valueOf(tp.getValue()));
			if (customer == null) {
				logger.error("Customer " + tp.getValue() + " does not exist.");
				throw new ODataServiceException(4100, tp.getValue());
			}	
			
			boolean success = false;
			
			beginBOTransaction();
			// The task is passed along with the user and customer. The returned boolean, not an
			// exception, decides which branch below runs.
			success = userMgr.removeUserFromCustomer(user, customer, getBOEntityManager(), task, getBOEntityManager());
			commitBOTransaction();

			// A false result is recorded as "Failed" with a fixed result description, but no error
			// code or progress is set. The event is logged at Error level with that description,
			// and the catch block is not involved.
			if (!success) {
				beginTaskTransaction();
				task.setEndTime(new Date());
				task.setStatus("Failed");
				task.setResultDescription("Operator removal from customer failed");
				commitTaskTransaction();
				logger.info("execute RemoveOperatorFromCustomer task failed.");
				EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), task.getResultDescription(), null);
			} else {
				// On success the error code becomes "0", progress is set to 100 and the status to
				// "Successful".
				beginTaskTransaction();
				task.setErrorCode("0");
				task.setEndTime(new Date());
				task.setProgressPercentage(100);
				task.setStatus("Successful");
				commitTaskTransaction();
				logger.info("execute RemoveOperatorFromCustomer task successful.");
				EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
			}

		} catch (Throwable e) {
			// The task loaded before the try block is reused, so its start time is kept alongside
			// the error details.
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			logger.error(LogUtils.getCurMethod() + "execute RemoveOperatorFromCustomer task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
		
	}

	@Override
	public void undo() {
		logger.info("undo RemoveOperatorFromCustomer task.");
		
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();
		
		Task task = em.find(Task.class, getTaskId());
		// Refreshed so the task properties read below reflect what is stored, not a stale cached
		// copy.
		em.refresh(task);
		
		TaskProperty tp = TaskUtil.findTaskProperty(task, "UserID");
		if (tp == null) {
			return;
		}
		
		User user = boem.find(User.class, Integer.valueOf(tp.getValue()));
		if (user == null) {
			return;
		}
		
		// Restores the assignment only if the user is still an operator. If the role has changed
		// since, undo does nothing.
		if (!userMgr.isOperator(user.getId(), boem)) {
			return;
		}	
			
		tp = TaskUtil.findTaskProperty(task, "CustomerID");
		if (tp == null) {
			return;
		}
		
		Customer customer = boem.find(Customer.class, Integer.valueOf(tp.getValue()));
		if (customer == null) {
			return;
		}		
		
		// restore the operator's assignment to the customer
		userMgr.syncUserOfCustomer(user, customer, boem, task);					
		
	}

}
