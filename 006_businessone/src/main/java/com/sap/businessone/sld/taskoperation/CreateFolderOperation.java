/*
 * Ensures that the directory named by the task's FolderPath property exists, then marks the task
 * Successful at 100 percent and logs an Info event. A missing or empty path throws 8205, and a
 * failed mkdir throws 8206 with the path as its argument. Both are caught below, where the task is
 * reloaded, the error is written through TaskUtil.logError in a transaction, and an Error event is
 * raised.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateFolderOperation extends TaskOperation
{
	private final static Logger logger = LoggerFactory.getLogger(CreateFolderOperation.class);
	
	@Override
	public void execute() 
	{
		try {
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());

			TaskProperty tp4su = TaskUtil.findTaskProperty(task, "FolderPath");
			if(tp4su == null || tp4su.getValue() == null || tp4su.getValue().isEmpty())
			{
				throw new ODataServiceException(8205);
			}
			// The path is trimmed before use. An existing path is accepted as it is.
			String uri = tp4su.getValue().trim();
			File dir = new File(uri);
			if(!dir.exists()){
				// mkdir creates only the last path segment, so it returns false, for example, when
				// the parent directory is missing, and that leads to 8206.
				if(!dir.mkdir())
				{
					Object[] infos = new Object[]{uri};
					throw new ODataServiceException(8206, infos);
				}
			}
			
			// The completion fields are merged and committed in one transaction before the Info
			// event is logged.
			beginTaskTransaction();
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			em = getTaskEntityManager();
			em.merge(task);
			commitTaskTransaction();
				
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
					task.getDescription(), null, null);
		} catch (Exception ex) {
			// The task is fetched again here because the try block's variable is out of scope.
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			beginTaskTransaction();
			String message = TaskUtil.logError(ex, task);
			commitTaskTransaction();
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
					task.getDescription(), message, null);
			logger.error(LogUtils.getCurMethod()
					+ "executing CreateFolderOperation task failed for event id: "
					+ getEventId() + "; description: "
					+ task.getDescription() + "::", ex);
		}
		
	}
}
