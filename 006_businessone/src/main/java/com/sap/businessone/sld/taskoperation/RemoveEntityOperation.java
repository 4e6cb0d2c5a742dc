/*
 * Deletes one business-object entity: the task property "EntityName" gives the class and "ID"
 * gives the integer key. If no entity has that key, nothing is removed and the task is still
 * marked successful. Failures are recorded on a freshly loaded task and raised as an error event.
 * `undo` is empty, so a removal stays in place.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.base.BaseObject;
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

public class RemoveEntityOperation extends TaskOperation {

	private final Logger logger = LoggerFactory.getLogger(RemoveEntityOperation.class);
	
	@Override
	public void undo() { 
	}

	@Override
	public void execute() {

		BaseObject entityObj = null;
		
		try {
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(new Date());
			TaskProperty entityNameProp = TaskUtil.findTaskProperty(task, "EntityName");
			// The class is loaded by its fully qualified name. An unknown name throws
			// `ClassNotFoundException`, which the catch block handles as a task failure.
			Class<?> clazz = Class.forName(entityNameProp.getValue());
			TaskProperty prop = TaskUtil.findTaskProperty(task, "ID");
			Object obj = getBOEntityManager().find(clazz, Integer.valueOf(prop.getValue()));
			if(null != obj){
				// The cast requires the entity class to extend `BaseObject`. Any other class
				// throws `ClassCastException` into the catch block.
				entityObj = (BaseObject)obj;
				beginBOTransaction();
				getBOEntityManager().remove(entityObj);
				commitBOTransaction();
			}
			
			beginTaskTransaction();
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			// The task changes are merged into the task entity manager before the commit.
			getTaskEntityManager().merge(task);
			commitTaskTransaction();
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);			
			
		} catch (Throwable e) {
			EntityManager em = getTaskEntityManager();
			// The task is looked up again because the variable from the try block is out of scope
			// here. This also works when the first lookup itself failed.
			Task task = em.find(Task.class, getTaskId());
			
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			logger.error(LogUtils.getCurMethod() + "execute RemoveEntity task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}
}
