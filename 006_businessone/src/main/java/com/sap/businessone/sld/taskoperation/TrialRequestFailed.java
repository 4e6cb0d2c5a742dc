/*
 * Task operation whose execute simply marks its own task as successful. Its undo looks up the
 * trial request whose id is stored in the task's TrialRequestID property and sets that request's
 * status to Failed.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.od.TrialRequest;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialRequestFailed extends TaskOperation 
{
	private static final Logger logger = LoggerFactory.getLogger(TrialRequestFailed.class);

	@Override
	public void execute() {
		logger.info("execute TrialRequestFailed task.");
		EntityManager em = getTaskEntityManager();
		Task task= em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		beginTaskTransaction();
		task.setErrorCode("0");
		task.setEndTime(new Date());
	    task.setProgressPercentage(100);
	    task.setStatus("Successful");
		commitTaskTransaction();
	}
	
	@Override 
	public void undo() {
		logger.info("set TrialRequest Failed");
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();
		Task task = em.find(Task.class, getTaskId());
		// The task is refreshed so its properties reflect the stored state before the lookup.
		em.refresh(task);
		TaskProperty tp = TaskUtil.findTaskProperty(task, "TrialRequestID");
		// A missing property or a missing request ends undo silently without changing anything.
		if(tp == null) return;
		
		// Integer.valueOf throws NumberFormatException if the property value is not numeric.
		TrialRequest request = boem.find(TrialRequest.class, Integer.valueOf(tp.getValue()));
		if(request == null ) return;
		boem.refresh(request);
		
		beginBOTransaction();
		request.setRequestStatus("Failed");
		boem.merge(request);
		commitBOTransaction();
	}
}
