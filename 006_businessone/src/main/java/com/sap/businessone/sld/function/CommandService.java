/*
 * Runs commands on remote agent workstations and hands their results back to the caller.
 * insertCommand (via addCommand) picks a workstation, puts the command into that workstation's
 * queue in the shared COMMANDS map, and blocks on the command's monitor. The agent side long-polls
 * requestCommand, which takes the command from the queue, marks it Alive and wakes the caller. The
 * agent later posts to responseCommand, which decodes the result, marks the command Done and wakes
 * the caller again. The caller then returns the result and frees the workstation.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.remote.CommandBlockingQueue;
import com.sap.businessone.sld.taskframework.remote.CommandStatus;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.utils.ExecutionManager;
import com.sap.odataframework.annotation.Mock;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Mock
@Service
public final class CommandService {

	private static final Logger logger = LoggerFactory.getLogger(CommandService.class);

	/**
	 * All timeouts are in milliseconds: 60 s for an agent's queue poll, 10 s between checks on a
	 * running command, 100 s for an agent to pick a command up, and 60 s as the default total wait
	 * of the timed insertCommand.
	 */
	private static final int DEF_TIMEOUT_POLL_COMMAND = 60 * 1000;
	private static final int DEF_TIMEOUT_TASK_EXECUTION = 10 * 1000;
	private static final int DEF_TIMEOUT_WAITING4_AGENT_PICKUP = 100 * 1000;

	private static final int DEF_TIMCEOUT_COMMAND_TOTAL = 60 * 1000;


	// Error Message
	private static final String NullPropertyOrCommand = "Error: null property or command";
	private static final String NoWorkstation = "No SLD Agent Task Executors available to run the task, check if there is at least one SLD Agent marked as Task Executor";

	/**
	 * Queues keyed by workstation id, shared by the caller side (addCommand) and the agent side
	 * (requestCommand). Whichever side arrives first creates the queue, using a double-checked
	 * lock on the map, so both sides end up with the same queue instance.
	 */
	private static final Map<Integer, CommandBlockingQueue> COMMANDS = new ConcurrentHashMap<>();

	public String insertCommand(Map<String, String> stationProperty, Command command) {
		// Blocks on the calling thread with no overall timeout and asks for a free workstation.
		return addCommand(stationProperty, command, true);
	}

	/**
	 * Runs addCommand on an ExecutionManager thread and waits at most timeout milliseconds, or
	 * DEF_TIMCEOUT_COMMAND_TOTAL when timeout is zero or negative. On timeout it returns "Timeout"
	 * while the background addCommand keeps running.
	 */
	public String insertCommand(Map<String, String> stationProperty, Command command, Boolean needFreeWorkstation, long timeout) {
		StringBuffer buffer = new StringBuffer();
		Object sync = new Object();
		ExecutionManager.getInstance().submit(()-> {
			buffer.append(addCommand(stationProperty, command, needFreeWorkstation));
			// The worker must hold the lock to notify, and the waiting thread holds it from its
			// length check until wait releases it. So a result appended after the check still
			// wakes the waiter, and one appended before the check skips the wait.
			synchronized (sync) {
				sync.notify();
			}
		});

		synchronized (sync) {
			try {
				if (buffer.length() == 0) {
					sync.wait(timeout > 0 ? timeout : DEF_TIMCEOUT_COMMAND_TOTAL);
				}
			} catch (InterruptedException e) {
				logger.warn("sync wait interrupted::", e);
			}
		}

		return buffer.length() == 0 ? "Timeout" : buffer.toString();
	}

	private String addCommand(Map<String, String> stationProperty, Command command, boolean needFreeWorkstation) {
		if (stationProperty == null || command == null) {
			return NullPropertyOrCommand;
		}

		logger.info("insertCommand: " + command);

		Workstation station;

        // A missing LogicalMachineID or AgentID becomes -1, which the messages and the retry logic
        // below treat as unspecified. A non-numeric value makes parseInt throw out of this method.
        int logicalMachineId = Optional.ofNullable(stationProperty.get("LogicalMachineID"))
            .map(Integer::parseInt).orElse(-1);
        int agentId = Optional.ofNullable(stationProperty.get("AgentID"))
            .map(Integer::parseInt)
            .orElse(-1);
        String osType = Optional.ofNullable(stationProperty.get("OSType")).orElse("");
        // An id that matches no machine, such as -1, gives null and skips the restart check.
        LogicalMachine lm = JPASession.currentEntityManager().find(LogicalMachine.class, logicalMachineId);
        if (lm != null) {
            LogicalMachine.MachineStatus status = LogicalMachine.MachineStatus.parse(lm.getStatus());
            if (status == LogicalMachine.MachineStatus.RESTART_REQUIRED) {
                return "Workstation" + (logicalMachineId == -1 ? "" : " on machine " + lm.getHostname()) +
                    (agentId == -1 ? "" : " with id " + agentId) + " is pending on restart";
            }
        }

		// With needFreeWorkstation the manager is given the command to select the workstation, and
		// a null result is reported in the else branch at the end. Otherwise any matching
		// workstation is used and the command is attached to it here.
		if (needFreeWorkstation) {
			station = WorkstationManager.INSTANCE.getWorkstation(logicalMachineId, agentId, command, osType);
		}
		else {
			station = WorkstationManager.INSTANCE.getWorkstation(logicalMachineId, agentId, osType);
			if (station == null) {
				return "Workstation" + (logicalMachineId == -1 ? "" : " on machine " + getMachineName(logicalMachineId)) +
				        (agentId == -1 ? "" : " with id " + agentId) + " cannot be found";
			}

			station.addCommand(command);
		}

		if(station != null){
			try{
				boolean waitWorkstation = true;
				// Repeats until an agent confirms pickup (Alive). When the current workstation
				// lets the pickup window lapse, the loop retries on another workstation.
				while(waitWorkstation){
					Integer wskey = station.getId();
					CommandBlockingQueue queue = COMMANDS.get(wskey);
					if (queue == null) {
						synchronized(COMMANDS) {
							queue = COMMANDS.get(wskey);
							if (queue == null) {
								queue= new CommandBlockingQueue();
								COMMANDS.put(wskey, queue);
							}
						}
					}
					queue.put(command);

					// Wakes either on requestCommand's notify (Alive), on responseCommand's notify
					// (Done), or after the 100 s pickup timeout with the status still Waiting.
					synchronized(command){
						try{
							command.wait(DEF_TIMEOUT_WAITING4_AGENT_PICKUP);
						}
						catch (InterruptedException e) {
							logger.warn("status wait interrupted::", e);
						}

						switch(command.getCmdStatus()){
						case Waiting:{
							logger.warn("Workstation " + station + " is offline");

							// the agent did not pick up the command: drop the workstation and try another one
							WorkstationManager.INSTANCE.removeWorkstation(station, command);
							// Replaces the queue so the unclaimed command is not later handed to
							// the removed workstation's id.
							COMMANDS.put(wskey, new CommandBlockingQueue());

							// Retry scope: with no machine given, any workstation; with only a
							// machine, any agent on it; with both ids fixed there is no
							// alternative, so the method gives up.
							if (logicalMachineId == -1) {
								station = WorkstationManager.INSTANCE.getWorkstation(-1, -1, command, osType);
							}
							else if (agentId == -1) {
								station = WorkstationManager.INSTANCE.getWorkstation(logicalMachineId, -1, command, osType);
							}
							else {
								return "Workstation on machine " + getMachineName(logicalMachineId) + " with id " + agentId + " is not online";
							}

							if (station == null) {
								return NoWorkstation;
							}

							break;
						}
						case Alive:{
							// Writes the chosen machine and agent back into the caller's map, so
							// the map must be mutable.
							stationProperty.put("LogicalMachineID", String.valueOf(station.getLMId()));
							stationProperty.put("AgentID", String.valueOf(station.getId()));
							waitWorkstation = false;
							break;
						}
						case Done:{
							return command.getResult();
						}
						default:
							break;
						}
					}
				}

				logger.info("run " + command.getId() + " on " + station);

				// For a task id in the map, adds AgentHostName (set to the logical machine id),
				// AgentID and CommandID properties, each only if it is absent. All three are added
				// in one transaction. The refresh makes the existence check see current database
				// rows.
				String strTask = stationProperty.get("Task");
				if(strTask != null){
					EntityManager em = JPASession.currentEntityManager();
					Task task = em.find(Task.class, Integer.parseInt(strTask));
					em.refresh(task);
					Set<String> propertyNames = task.getTaskProperties().stream().map(TaskProperty::getName).collect(Collectors.toSet());
					em.getTransaction().begin();
					if (!propertyNames.contains("AgentHostName")) {
						TaskProperty taskProperty = new TaskProperty();
						taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
						taskProperty.setName("AgentHostName");
						taskProperty.setTask(task);
						taskProperty.setValue(Integer.toString(station.getLMId()));
						task.getTaskProperties().add(taskProperty);
						em.persist(taskProperty);
					}
					
					if (!propertyNames.contains("AgentID")) {
						TaskProperty taskProperty = new TaskProperty();
						taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
						taskProperty.setName("AgentID");
						taskProperty.setTask(task);
						taskProperty.setValue(Integer.toString(station.getId()));
						task.getTaskProperties().add(taskProperty);
						em.persist(taskProperty);
					}
					
					if (!propertyNames.contains("CommandID")) {
						TaskProperty taskProperty = new TaskProperty();
						taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
						taskProperty.setName("CommandID");
						taskProperty.setTask(task);
						taskProperty.setValue(Integer.toString(command.getId()));
						task.getTaskProperties().add(taskProperty);
						em.persist(taskProperty);
					}
					
					em.getTransaction().commit();
				}
				// Polls every 10 s until the agent reports Done. While the command is Alive, each
				// wake-up checks that the workstation is still available.
				while(true){
					synchronized(command){
						try {
							command.wait(DEF_TIMEOUT_TASK_EXECUTION);
						}
						catch (InterruptedException e) {
							logger.warn("task wait interrupted::", e);
						}

						switch(command.getCmdStatus()){
						case Alive:{
							if (!station.isAvailable()) {
								String wsHostName = station.getHostName();
								WorkstationManager.INSTANCE.removeWorkstation(station, command);
								// Nulling station means the finally block passes null to
								// freeWorkstation for a workstation that has already been removed.
								station = null;
								logger.error("Workstation on machine " + wsHostName + " is offline while task is running");
								return "Workstation on machine " + wsHostName + " is offline while task is running";
							}

							break;
						}
						case Done:{
							return command.getResult();
						}
						default:
							logger.error("Invalid command status: " + command.getCmdStatus().toString());
							break;
						}
					}
				}
			}
			finally {
				logger.info("finish " + command.getId() + " result: " + command.getResult());
				// Runs on every exit path, including returns from either loop and exceptions.
				// station may be null here, for example after the NoWorkstation return.
				WorkstationManager.INSTANCE.freeWorkstation(station, command);
			}
		}
		else{
			// Reached only when a free workstation was requested and none matched.
			if (logicalMachineId == -1) {
				return NoWorkstation;
			}

			return "Workstation on machine " + getMachineName(logicalMachineId) + (agentId == -1 ? "" : " with id " + agentId) + " cannot be found";
		}
	}

	@WebGet
    @WebMethod(name = "RequestCommand", parameters = { "AgentID" })
    public String requestCommand(Integer agentID) {
		if (agentID == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		if (!WorkstationManager.INSTANCE.checkWorkstation(agentID)) {
			return "ResetAgentID";
		}

		CommandBlockingQueue cmdQueue4SingleAgent = COMMANDS.get(agentID);
		if(cmdQueue4SingleAgent == null){
			synchronized(COMMANDS){
				cmdQueue4SingleAgent = COMMANDS.get(agentID);
				if(cmdQueue4SingleAgent == null){
				    cmdQueue4SingleAgent = new CommandBlockingQueue();
				    COMMANDS.put(agentID, cmdQueue4SingleAgent);
				}
			}
		}

		Command command = null;
		try {
			command = cmdQueue4SingleAgent.poll(DEF_TIMEOUT_POLL_COMMAND);
		}
		catch (InterruptedException e) {
			logger.warn("queue poll interrupted::", e);
		}

		if(command != null){
			// Setting Alive and notifying under the command's lock ends addCommand's pickup wait.
			synchronized(command){
				command.setCmdStatus(CommandStatus.Alive);
				command.notify();
			}

			return command.toString();
		}
		else{
			return "";
		}
	}

	@WebInvoke
	@WebMethod(name = "ResponseCommand", parameters = { "CommandID", "AgentID", "Result", "PayLoad" })
	public boolean responseCommand(final Integer commandID, final Integer agentID, final String res, final String payLoad) {
	    if (logger.isInfoEnabled()) {
	        logger.info("responseCommand: commandID=" + commandID + ", agentID=" + agentID + ", res=" + res);
	    }
		Workstation station = WorkstationManager.INSTANCE.getWorkstation(-1, agentID);
		if (station == null) {
			logger.error("no agentID: " + agentID);
			return false;
		}

		Command command = station.findCommand(commandID);
		if (command == null) {
			logger.error("no commandID: " + commandID);
			return false;
		}

		boolean result = true;
		try {
			// Maps '-', '_' and '*' back to '+', '/' and '=' before standard Base64 decoding; for
			// example "aGk*" becomes "aGk=", which decodes to "hi".
			byte[] resbyte = Base64.decodeBase64(StringUtils.replaceEach(res, new String[]{ "-", "_", "*" }, new String[]{ "+", "/", "=",}));
			command.setResult(new String(resbyte, "UTF-8"));

			if (payLoad != null && !payLoad.isEmpty()) {
				byte[] plbyte = Base64.decodeBase64(StringUtils.replaceEach(payLoad, new String[]{ "-", "_", "*" }, new String[]{ "+", "/", "=",}));
				command.setCmdData(new String(plbyte, "UTF-8"));
			}
		}
		catch (Exception e) {
			// On a decoding failure the error text becomes the result, and the command is still
			// marked Done below so the waiting caller is released.
			command.setResult("handle result exception: " + e);
			result = false;
			logger.error("response decoding from base64 failed::", e);
		}

		synchronized(command){
			command.setCmdStatus(CommandStatus.Done);
			command.notify();
		}

		if (logger.isInfoEnabled()) {
		    logger.info("command result: " + command.getResult());
		}

		return result;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "clearOldAgentEntries")
	public void clearOldAgentEntries() {
		WorkstationManager.INSTANCE.clearOldAgentEntries();
	}

    private String getMachineName(Integer id) {
        try {
            // If no machine matches, the null dereference is caught with every other exception,
            // and the id is returned as text.
            LogicalMachine lm = JPASession.currentEntityManager().find(LogicalMachine.class, id);
            return lm.getHostname();
        }
        catch (Exception e) {
            logger.error("get machine name failed for id:" + String.valueOf(id) + "::", e);
            return String.valueOf(id);
        }
    }
}
