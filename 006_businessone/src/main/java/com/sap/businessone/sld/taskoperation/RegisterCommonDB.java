/*
 * Registers a common database under an existing DB server instance as a background task. It reads
 * the name, server ID, optional id, description, version and software repository ID from the
 * task's properties and rejects a missing name or server, an unknown server, a name already used
 * on that server, or a bad id. It then builds a CommonDB entity and persists it in its own BO
 * transaction. Only after that commit does a separate task transaction mark the task successful.
 * Any Throwable is instead recorded on the task through TaskUtil.logError and reported as an error
 * event.
 */
package com.sap.businessone.sld.taskoperation;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.businessone.dboperation.CommonDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterCommonDB extends TaskOperation {
	private static final Logger logger = LoggerFactory.getLogger(RegisterCommonDB.class);
	private CommonDBOperationHelper commonHelper = WebContext.getBeanFactory().getBean(CommonDBOperationHelper.class);

	@Override
	public void execute() {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());

		// Set before the try, so the start time is saved by whichever task transaction later
		// commits, on success or on failure.
		task.setStartTime(new Date());

		try
		{
			// get common db infomation from taskproperties
			TaskProperty tp = TaskUtil.findTaskProperty(task, "CommonDBName");
			if (tp == null)
			{
				throw new ODataServiceException(8103);
			}
			String name = tp.getValue();

			tp = TaskUtil.findTaskProperty(task, "DBServerInstanceID");
			if (tp == null)
			{
				throw new ODataServiceException(8104);
			}
			// A non-numeric server ID throws NumberFormatException, which the Throwable catch
			// records as the task error.
			int serverID = Integer.parseInt(tp.getValue());

			DBServerInstance dbServer = getBOEntityManager().find(DBServerInstance.class, serverID);

			if (dbServer == null)
			{
				throw new ODataServiceException(8105, serverID);
			}
			List<CommonDB> commons = dbServer.getCommonDBs();
			// The duplicate check uses String.equals, so it is case-sensitive: "ABC" and "abc" are
			// treated as different names.
			for (CommonDB common : commons)
			{
				if (name.equals(common.getName()))
				{
					throw new ODataServiceException(8004, serverID);
				}
			}

			CommonDB commonDB = new CommonDB();
			// With no CommonDBId property, a fresh id comes from IdGenerator; otherwise the
			// supplied id is used after checking it.
			if (TaskUtil.findTaskProperty(task, "CommonDBId") == null)
			{
				commonDB.setId(IdGenerator.getIdGenerator().getNextId(CommonDB.class));
			} else
			{
				String id = TaskUtil.findTaskProperty(task, "CommonDBId").getValue();

				try{
					if (Integer.parseInt(id) <= 0)
					{
						throw new ODataServiceException(8126, id);
					}
				}catch(Exception e){
					throw new ODataServiceException(8126, id);
				}
				commonDB.setId(Integer.parseInt(id));
			}
			commonDB.setName(name);
			if ( null != TaskUtil.findTaskProperty(task, "CommonDBDescription")){
			    commonDB.setDescription(TaskUtil.findTaskProperty(task, "CommonDBDescription").getValue());
			}
			commonDB.setDbSvrInstance(dbServer);

			TaskProperty prop = TaskUtil.findTaskProperty(task, "Version");
			if (prop != null) {
				commonDB.setVersion(prop.getValue());
			}
			else{
				// Without a Version property, commonHelper supplies the version from the entity
				// built so far, which already has its name and server instance.
				commonDB.setVersion(commonHelper.retrieveCommonDBVersion(commonDB));
			}

			commonDB.setStatus("Online");
			commonDB.setLifeCycleStatus("Running");

			// The BO transaction opens only after all validation, so the checks above fail before
			// any BO write begins.
			beginBOTransaction();

			// get software repository id and create json string
			TaskProperty property = TaskUtil.findTaskProperty(task, "B1InstallationPackageRepositoryID");

			if (property != null){
				String value = property.getValue();
				// For example, value "7" stores {"SoftwareRepositoryID":7}. A non-numeric value is
				// only logged, and the common DB is still registered without auxiliary properties.
				if (StringUtils.isNotBlank(value)) {
					Integer softwareRepositoryId = null;
					try {
						softwareRepositoryId = Integer.valueOf(value);
						Map<String, Integer> map = new HashMap<>();
						map.put("SoftwareRepositoryID", softwareRepositoryId);
						Gson gson = new Gson();
						Type mapType = new TypeToken<Map<String, Integer>>(){}.getType();
						String properties = gson.toJson(map, mapType);
						commonDB.setAuxiliaryProperties(properties);
					} catch (Exception e) {
						logger.error(LogUtils.getCurMethod() + "getting software repository id failed::", e);
					}
				}
			}

			getBOEntityManager().persist(commonDB);
			commitBOTransaction();

			beginTaskTransaction();
			// An error code of "0" goes with the Successful status; the failure path sets its code
			// through TaskUtil.logError instead.
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null,null);
		}
		catch (Throwable e)
		{
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			// Write Log Event
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message,null);
			logger.error(LogUtils.getCurMethod() + "executing RegisterCommonDB task failed::", e);
		}
	}
}
