/*
 * Base for one step of a task. Subclasses implement execute and may override undo, and the
 * framework sets taskId and eventId. Task entities go through the thread's JPASession. Business
 * data uses a BO entity manager that is either injected or built on first use from the root task's
 * properties. The BO transaction methods act only on the built manager, and release closes it.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.jpa.EntityManagerProxy;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import javax.persistence.EntityManager;

public abstract class TaskOperation {
	private int taskId = 0;
	private int eventId = 0;
	private EntityManager boEntityManager = null;
	private EntityManager boEntityManagerUnmanaged = null;

	/**
	 * Business logic runs here.
	 */
	public abstract void execute();

	/**
	 * Undo the business logic, if possible. Compensation.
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

	// returns the entity manager that controls the transactions on task entities
	public EntityManager getTaskEntityManager() {
		return JPASession.currentEntityManager();
	}

	public void setBOEntityManager(EntityManager em) {
		boEntityManager = em;
	}

	/**
	 * Returns the injected manager when one is set; otherwise it builds or reuses the manager
	 * owned by this operation.
	 */
	public EntityManager getBOEntityManager() {
		if (boEntityManager != null) {
			return boEntityManager;
		} else {
			return this.getEntityManagerUnmanaged();
		}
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
	 * When a manager is injected, begin and commit do nothing, leaving transaction control to
	 * whoever supplied it.
	 */
	public void beginBOTransaction() {
		if (boEntityManager == null) {
			getEntityManagerUnmanaged().getTransaction().begin();
		}
	}

	public void commitBOTransaction() {
		if (boEntityManager == null) {
			getEntityManagerUnmanaged().getTransaction().commit();
		}
	}

	public boolean isInBOTransaction() {
		return (boEntityManager != null) ? true : false;
	}

	public void release() {
		releaseEntityManagerUnmanaged();
	}

	/**
	 * Built once per operation and requires taskId to be set first. It uses the task creator's id
	 * and the root task's ServiceRequestURI, ServiceRequestID and ServiceRequestType properties,
	 * and a missing property becomes "".
	 */
	private EntityManager getEntityManagerUnmanaged() {
		if (boEntityManagerUnmanaged == null) {
			Task task = TaskUtil.getTask(taskId);
			Task rootTask = TaskUtil.findRootTask(task);
			TaskProperty serviceRequestURIProp = TaskUtil.findTaskProperty(rootTask, "ServiceRequestURI");
			TaskProperty serviceRequestIDProp = TaskUtil.findTaskProperty(rootTask, "ServiceRequestID");
			TaskProperty serviceRequestOperationProp = TaskUtil.findTaskProperty(rootTask, "ServiceRequestType");

			boEntityManagerUnmanaged = EntityManagerProxy.newInstance(task.getCreatedBy().getId(),
					(serviceRequestURIProp != null) ? serviceRequestURIProp.getValue() : "",
					(serviceRequestIDProp != null) ? serviceRequestIDProp.getValue() : "",
					(serviceRequestOperationProp != null) ? serviceRequestOperationProp.getValue() : "");
		}

		return boEntityManagerUnmanaged;
	}

	/**
	 * Closes the manager and clears the field, so the next BO call builds a new manager.
	 */
	private void releaseEntityManagerUnmanaged() {
		if (boEntityManagerUnmanaged != null) {
			boEntityManagerUnmanaged.close();
			boEntityManagerUnmanaged = null;
		}
	}
}
