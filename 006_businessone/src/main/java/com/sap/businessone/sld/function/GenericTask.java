/*
 * Exposes a bound, side-effecting OData POST action that queues a command task for the workstation
 * matching the local host and returns the task's id. runGenericTask gets that workstation from
 * getWorkstationforCommand, builds a string parameter map, logs an event linked to the new task
 * and then submits the task to the shared TaskManager.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.NetworkUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class GenericTask {

	private final Logger logger = LoggerFactory.getLogger(GenericTask.class);

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RunGenericTask", isBindable = true, isSideEffecting = true)
	public Integer runGenericTask() {

		Map<String, String> params = new HashMap<>();
		Workstation w = getWorkstationforCommand();
		if (w == null) {
			// No registered workstation matches this host, so the request fails with service error
			// 1120, which carries the local host name.
			throw new ODataServiceException(1120, new Object[] { NetworkUtils.getLocalHostName() });
		}

		params.put("OSType", System.getProperty("os.name"));
		params.put("Workstation", w.getHostName());
		params.put("LogicalMachineID", String.valueOf(w.getLMId()));
		params.put("OutputFile", "C:\\temp\\ipconfig.txt");

		BaseUser user = (BaseUser) UserInfoHelper.getUserInfo();
		// With no current user, -1 is passed as the user id.
		int userId = user != null ? user.getId() : -1;
		
		ExecutorTask exeTask = ExecutorTask.newInstance(GenericCommandRootTask.class.getName(), params, userId);

		Integer eventId = EventLogger.logEvent(LogicalMachine.class, w.getLMId(), EventLogger.Category.Generic, "Running generic task", userId, exeTask.getTaskId());
		// The event is logged and attached before submission, so the task carries its event id
		// from the start.
		exeTask.setEventId(eventId);

		exeTask.getTaskEntity().setFailMode("FailAll");
		TaskManager.INSTANCE.submitExecutorTask(exeTask);
		// Callers can use this id to follow the queued task.
		return exeTask.getTaskId();
	}

	public Workstation getWorkstationforCommand() {
		Collection<Workstation> workstations = WorkstationManager.INSTANCE.retrieveWorkstations();
		for (Workstation workstation : workstations) {
			try {
				// Host names are compared ignoring case, so "HOST1" matches "host1"; the first
				// match in iteration order wins.
				if (workstation.getHostName().equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {
					return workstation;
				}
			} catch (UnknownHostException unknownE){
				// A failed lookup is only logged at debug level, and the loop moves on to the next
				// workstation.
				logger.debug("Cannot find hostname of current host; workstation to compare: " + (workstation !=null? workstation.getHostName() : "::"));
			} catch (Exception e) {
				logger.debug("Cannot run generic command for workstation: " + (workstation !=null? workstation.getHostName() : "::"));
			}
		}
		// Reached when the collection is empty or no host name matches.
		return null;
	}
}
