/*
 * Base for steps run by the task framework: subclasses implement execute and may override undo,
 * which does nothing by default. Task bookkeeping goes through the current JPASession.
 * Business-object work goes through an injected entity manager when one is set, otherwise through
 * a proxy built lazily from the root task's service request properties. With an injected manager
 * the BO begin and commit methods do nothing and leave transactions to its owner. release closes
 * only the proxy.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.jpa.EntityManagerProxy;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.util.Date;

import javax.persistence.EntityManager;

/**
 * TaskOperation Abstract Class, it's the parent class of all task operations
 **/
public abstract class TaskOperation {

	/**
	 * Defaults to 0 and must hold a real task id before the proxy is built, because building it
	 * loads this task.
	 */
	private int taskId = 0;

	private int eventId = 0;

	/**
	 * When set, isInBOTransaction reports true and the BO begin and commit calls are skipped.
	 */
	private EntityManager boEntityManager = null;

	private EntityManager boEntityManagerUnmanaged = null;

	public abstract void execute();

	/**
	 * Rollback the execution result, revert persistent data and clean temporal data
	 */
	public void undo() {
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public EntityManager getTaskEntityManager() {
		return JPASession.currentEntityManager();
	}

	public void setBOEntityManager(EntityManager em) {
		this.boEntityManager = em;
	}

	public EntityManager getBOEntityManager() {
		if (this.boEntityManager != null) {
			return this.boEntityManager;
		}
		return this.getEntityManagerUnmanaged();
	}

	public void beginTaskTransaction() {
		JPASession.beginTransaction();
	}

	public void commitTaskTransaction() {
		JPASession.commitTransaction();
	}

	public void rollTaskbackTransaction() {
		JPASession.rollbackTransaction();
	}

	/**
	 * Acts on the proxy's own transaction only when no manager was injected; commitBOTransaction
	 * follows the same rule.
	 */
	public void beginBOTransaction() {
		if (this.boEntityManager == null) {
			getEntityManagerUnmanaged().getTransaction().begin();
		}
	}

	public void commitBOTransaction() {
		if (this.boEntityManager == null) {
			getEntityManagerUnmanaged().getTransaction().commit();
		}
	}

	public boolean isInBOTransaction() {
		return this.boEntityManager != null;
	}

	/**
	 * Clears the cached proxy, so a later getBOEntityManager builds a new one.
	 */
	public void release() {
		releaseEntityManagerUnmanaged();
	}

	/**
	 * Built once and cached. The user id comes from this task's creator, while the three service
	 * request values come from the root task's properties, with "" passed for any property that is
	 * missing.
	 */
	private EntityManager getEntityManagerUnmanaged() {
		if (boEntityManagerUnmanaged == null) {
			Task task = TaskUtil.getTask(taskId);
			Task rootTask = TaskUtil.findRootTask(task);
			TaskProperty serviceRequestURIProp = TaskUtil.findTaskProperty(rootTask,
					"ServiceRequestURI");
			TaskProperty serviceRequestIDProp = TaskUtil.findTaskProperty(rootTask, "ServiceRequestID");
			TaskProperty serviceRequestOperationProp = TaskUtil.findTaskProperty(rootTask,
					"ServiceRequestType");

			boEntityManagerUnmanaged = EntityManagerProxy.newInstance(task.getCreatedBy().getId(),
					serviceRequestURIProp != null ? serviceRequestURIProp.getValue() : "",
					serviceRequestIDProp != null ? serviceRequestIDProp.getValue() : "",
					serviceRequestOperationProp != null ? serviceRequestOperationProp.getValue() : "");
		}
		return boEntityManagerUnmanaged;
	}

	private void releaseEntityManagerUnmanaged() {
		if (boEntityManagerUnmanaged != null) {
			boEntityManagerUnmanaged.close();
			boEntityManagerUnmanaged = null;
		}
	}

	/**
	 * Writes error code "0", the current end time, 100 percent and Successful in one task
	 * transaction.
	 */
	protected void finishTask(Task task) {
		beginTaskTransaction();
		task.setErrorCode("0");
		task.setEndTime(new Date());
		task.setProgressPercentage(100);
		task.setStatus("Successful");
		commitTaskTransaction();
	}
}
