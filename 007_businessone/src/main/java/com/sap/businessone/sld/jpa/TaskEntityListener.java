/*
 * JPA post-update callback: once a queued Task (queue ID not 0) reaches Successful, Failed or
 * Cancelled, TaskUtil is notified that the executor task finished.
 */
package com.sap.businessone.sld.jpa;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import javax.persistence.PostUpdate;

public class TaskEntityListener {
	@PostUpdate
	public void postUpdate(Task task) {
		if (task.getQueueID() == 0) {
			return;
		}
		if (isTaskCompleted(task)) {
			TaskUtil.notifyCompletedExecutorTask(task.getId());
		}
	}

	/**
	 * The status match ignores case, so "failed" also counts as finished.
	 */
	private static boolean isTaskCompleted(Task task) {
		return "Successful".equalsIgnoreCase(task.getStatus())
				|| "Failed".equalsIgnoreCase(task.getStatus())
				|| "Cancelled".equalsIgnoreCase(task.getStatus());
	}
}
