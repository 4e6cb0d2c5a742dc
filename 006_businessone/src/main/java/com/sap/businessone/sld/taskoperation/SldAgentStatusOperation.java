/*
 * Asks a workstation agent for its status by queuing a GetSldAgentStatus command through
 * CommandService. The target workstation comes from the WorkstationID task property. The task
 * moves from WaitingForWorkstation to Processing to Successful, and each change is committed in
 * its own task transaction. A reply that does not start with "success" raises an exception. Every
 * failure is recorded on the task through TaskUtil.logError and written to the event log.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SldAgentStatusOperation extends TaskOperation {
	private final Logger logger = LoggerFactory.getLogger(SldAgentStatusOperation.class);

	private CommandService cmdService = WebContext.getBeanFactory().getBean(CommandService.class);

	@Override
	public void execute() {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		// The refresh rereads the task from the database, so its properties and token are current
		// before use.
		em.refresh(task);

		task.setStartTime(new Date());
		logger.info("Executing: " + task.getTaskType());

		try {
			// parseInt throws when WorkstationID is not numeric, and findTaskProperty returning
			// null also throws here. Both cases are handled by the Throwable catch.
			Integer logicMachineId = Integer.parseInt(TaskUtil.findTaskProperty(task, "WorkstationID").getValue());

			if (null == logicMachineId) {
				throw new ODataServiceException(312);
			}
			// These properties tell CommandService which logical machine receives the command and
			// which task it belongs to.
			Map<String, String> stationProperty = new HashMap<>();
			stationProperty.put("LogicalMachineID", String.valueOf(logicMachineId));
			stationProperty.put("Task", Integer.toString(task.getId()));

			beginTaskTransaction();
			task.setStatus("WaitingForWorkstation");
			commitTaskTransaction();

			StringBuffer sb = new StringBuffer();

			sb.append("GetSldAgentStatus");
			// With a task token of abc, the command text becomes "GetSldAgentStatus
			// -UpgradeTaskToken abc".
			sb.append(" -UpgradeTaskToken ").append(task.getToken());

			Command cmd = new Command(task, sb.toString());

			beginTaskTransaction();
			// This replaces the start time set when execute began, so the stored start marks the
			// moment the command is queued.
			task.setStartTime(new Date());
			task.setStatus("Processing");
			commitTaskTransaction();

			// The reply must be non-null and non-empty and must begin with "success", compared
			// with case. Otherwise error 602 is raised with the raw reply attached.
			String sessionRawData = cmdService.insertCommand(stationProperty, cmd);
			if (sessionRawData == null || sessionRawData.isEmpty() || !sessionRawData.startsWith("success")) {
				throw new ODataServiceException(602, new ODataServiceExceptionData(sessionRawData));
			}

			beginTaskTransaction();
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			// The command data is read only after insertCommand returns, and it is stored as the
			// task's result description.
			task.setResultDescription(cmd.getCmdData());
			task.setStatus("Successful");

			em.merge(task);
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Throwable e) {
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			logger.error(LogUtils.getCurMethod() + "executing SldAgentStatus task failed::", e);

			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}
}
