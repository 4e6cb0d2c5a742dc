/*
 * Drives remote commands on SLD agent workstations and records their outcome on persisted Task
 * entities. A command is rewritten, with its SharedLogFolder internal variable extended per
 * machine and task, and handed to CommandService with a station selection map and a timeout. A
 * "Timeout" reply makes it resend the same command as "stop" to the same station. Replies are
 * parsed into the task's error code, status, result description and 4000-character TaskProperty
 * chunks inside a task transaction, and then threads waiting on the shared lock object are woken.
 * Timeouts are static and shared by all instances, and a fair one-permit semaphore runs work one
 * call at a time.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.dao.impl.SettingsDaoImpl;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The no-argument execute only runs runIpConfig; the protected execute overload, setTaskResult,
 * storeTaskProperty and doSequentially are not reached from it and are open to subclasses.
 */
public class GenericCommand extends TaskOperation {

	protected static final AtomicLong NEXT_ID = new AtomicLong(0);
	/**
	 * Decided once at class load from os.name; copyInternalLog uses it to turn backslash paths
	 * into forward-slash ones.
	 */
	protected static final boolean RUNNING_ON_LINUX = System.getProperty("os.name").toLowerCase().contains("linux");
	/**
	 * Gson target types: StdOut and StdErr arrive as string lists, InternalVariables as a string
	 * map, and LogFilePath as a plain string.
	 */
	protected static final Type TYPE_STRING_LIST = new TypeToken<List<String>>() {
	}.getType();
	private static final Type TYPE_STRING_MAP = new TypeToken<Map<String, String>>() {
	}.getType();
	private static final Type TYPE_STRING = new TypeToken<String>() {
	}.getType();
	/**
	 * Monitor that setTaskResult notifies after committing a result, reached through
	 * getSynchronizedObject so a subclass can supply its own.
	 */
	private final static Object SYNCHRONIZED_OBJECT = new Object();
	/**
	 * One permit and fair, and static, so doSequentially callers across all instances run their
	 * work one at a time in arrival order.
	 */
	private final static Semaphore SEMAPHORE = new Semaphore(1, true);

	protected CommandService cmdService = new CommandService();
	/**
	 * Instance state carried between updateSharedLogFolder calls: when a command has no
	 * SharedLogFolder entry, the path is built on whatever this held before.
	 */
	protected String sharedLog = "";
	/**
	 * Column size limit used both to cut result descriptions and to split TaskProperty values into
	 * chunks.
	 */
	protected final int NVARCHAR_MAX = 4000;

	private static final Logger logger = LoggerFactory.getLogger(GenericCommand.class);

	private final String SUCCESS_RESULT = "success:";
	private final String FAILED_RESULT = "failed:";

	/**
	 * Both timeouts are in milliseconds and start at two minutes; the session one bounds the
	 * CommandService wait in runIpConfig, and the agent one is what getDefaultCommandTimeout
	 * reports.
	 */
	private static int timeoutOfSession = 120000;
	private static int timeoutOfAgentProcess = 120000;

	/**
	 * Rereads the setting, in minutes, on every call and refreshes both static timeouts before
	 * returning the agent one; with no stored value the last timeouts stay. Example: a stored "5"
	 * returns 300000.
	 */
	public static int getDefaultCommandTimeout() {
		final SettingsDaoImpl settingDao = WebContext.getBeanFactory().getBean(SettingsDaoImpl.class);

		try {
			final String timeout = settingDao.getGlobalSettingValue("CentralDeployment.SLDAgentOperationTimeout");

			if (timeout != null) {
				setDefaultCommandTimeout(Integer.parseInt(timeout));
			}
		} catch (NullPointerException e) {
			logger.error("Cannot get CentralDeployment.SLDAgentOperationTimeout from Global Settings");
		}

		return timeoutOfAgentProcess;
	}

	/**
	 * Takes minutes. Example: 5 gives a session timeout of (5*60+10)*1000 = 310000 ms and an agent
	 * timeout of 300000 ms, so the session wait outlasts the agent process by ten seconds.
	 */
	public static void setDefaultCommandTimeout(int timeout) {
		// extra 10 seconds for stop command
		GenericCommand.timeoutOfSession = (timeout * 60 + 10) * 1000;

		GenericCommand.timeoutOfAgentProcess = timeout * 60 * 1000;
	}

	protected Object getSynchronizedObject() {
		return GenericCommand.SYNCHRONIZED_OBJECT;
	}

	/**
	 * Returns an empty string rather than failing when the local host name cannot be resolved.
	 */
	private static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			logger.debug("Cannot find hostname of current host");
			return "";
		}
	}

	/**
	 * Runs "ipconfig /all" on the task's logical machine through the SLD agent
	 * and stores the agent's answer as the task result.
	 */
	public void runIpConfig() {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		String commandStr = "";
		JsonObject jsonMessage = new JsonObject();
		task.setStartTime(new Date());

		// Absent task properties become empty strings, so the message always carries all three
		// keys.
		Function<String, String> findProperty = key -> {
			return Optional.ofNullable(TaskUtil.findTaskProperty(task, key)).map(TaskProperty::getValue).orElse("");
		};

		jsonMessage.addProperty("LogicalMachineID", findProperty.apply("LogicalMachineID"));
		jsonMessage.addProperty("OSType", findProperty.apply("OSType"));
		jsonMessage.addProperty("OutputFile", findProperty.apply("OutputFile"));

		// The machine is looked up by the numeric LogicalMachineID from the task, and its id is
		// what routes the command below.
		LogicalMachine lm = getBOEntityManager().find(LogicalMachine.class,
				jsonMessage.get("LogicalMachineID").getAsInt());

		Map<String, String> stationProperty = new HashMap<String, String>();
		jsonMessage.addProperty("Command", "ipconfig");
		jsonMessage.addProperty("CommandParams", "/all");
		// The agent receives the word GenericCommand, a space, then the JSON message, e.g.
		// GenericCommand {"LogicalMachineID":"3",...,"Command":"ipconfig","CommandParams":"/all"}.
		commandStr = "GenericCommand " + jsonMessage.toString();
		Command cmd = new Command(null, commandStr);
		stationProperty.put("LogicalMachineID", String.valueOf(lm.getId()));
		stationProperty.put("Task", Integer.toString(task.getId()));
		stationProperty.put("OSType", jsonMessage.get("OSType").getAsString());
		// false means the station need not be free; the call waits up to timeoutOfSession for the
		// reply.
		String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false, timeoutOfSession);
		logger.info(sessionRawData);

		// On timeout the same Command object is resent as "stop" to the same station, and the stop
		// reply replaces the original one in the checks below.
		if (sessionRawData != null && sessionRawData.equalsIgnoreCase("Timeout")) {
			cmd.setCmd("stop");
			logger.info("Stopping generic task operation due to timeout");
			sessionRawData = cmdService.insertCommand(stationProperty, cmd, false, timeoutOfSession);
			logger.info(sessionRawData);
		}

		// Any reply not starting with "success:", including the stop reply after a timeout, is
		// reported as error 321 and the task is not updated here.
		if (sessionRawData == null || sessionRawData.isEmpty() || !sessionRawData.startsWith(SUCCESS_RESULT)) {
			throw new ODataServiceException(321, new Object[] { new String(sessionRawData) });
		} else {
			// success result start with success:
			sessionRawData = sessionRawData.substring(SUCCESS_RESULT.length());

			// Result fields are written inside a task transaction; the stored text is the reply
			// without its prefix, e.g. "success:abc" stores "abc".
			if (task != null) {
				beginTaskTransaction();
				task.setErrorCode("0");
				task.setEndTime(new Date());
				task.setStatus("Successful");
				task.getTaskProperties();
				task.setResultDescription(sessionRawData);
				commitTaskTransaction();
				logger.info("execute GenericTask:runIPConfig task successful.");
				EventLogger.logEventDetail(EventLogger.Level.Info, this.getEventId(), task.getDescription(), null, null);
			}
		}
	}

	/*
	 * Sends the given stop command to the command's workstation
	 */
	public boolean stopCommand(Command cmd) {
		// Only the LogicalMachineID key is set, taken from the command's workstation; the wait is
		// fixed at 25 seconds, and only a reply starting with "done" counts as stopped.
		Map<String, String> stationProperty = new HashMap<String, String>();
		stationProperty.put("LogicalMachineID", cmd.getWorkstation());
		logger.info("Stopping command operation");
		String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false, 25000L);
		logger.info(sessionRawData);
		return sessionRawData != null && sessionRawData.startsWith("done");
	}

	@Override
	public void execute() {
		runIpConfig();
	}

	/**
	 * Returns the raw agent reply for the caller to parse, for example with setTaskResult; it
	 * throws 321 only when the reply is null or empty.
	 */
	protected String execute(LogicalMachine hostname, String oSType, String jsonCommand, Task task, long timeout,
			String taskType, boolean needFreeWorkstation) {
		// The command text is the task type immediately followed by the rewritten JSON, e.g.
		// "Install{...}".
		String logFolder = updateSharedLogFolder(jsonCommand, hostname.getHostname(), taskType);
		Command cmd = new Command(task, taskType + logFolder);
		Map<String, String> stationProperty = new HashMap<String, String>();

		// A LogicalMachineID is set only if an available workstation belongs to the given machine;
		// otherwise the map carries just OSType.
		WorkstationManager.INSTANCE.retrieveWorkstations().stream() //
				.filter(Workstation::isAvailable) //
				.filter(w -> w.getLMId() == hostname.getId()).map(Workstation::getLMId).findFirst()
				.ifPresent(id -> stationProperty.put("LogicalMachineID", String.valueOf(id)));

		stationProperty.put("OSType", oSType);
		// needFreeWorkstation and timeout come from the caller, and the same timeout also bounds
		// the stop request that follows a timeout.
		String sessionRawData = cmdService.insertCommand(stationProperty, cmd, needFreeWorkstation, timeout);

		logger.info(sessionRawData);
		if ("Timeout".equalsIgnoreCase(sessionRawData)) {
			cmd.setCmd("stop");
			logger.info("Stopping generic command operation due to timeout");

			sessionRawData = cmdService.insertCommand(stationProperty, cmd, false, timeout);
			logger.info(sessionRawData);
		}

		if (sessionRawData == null || sessionRawData.isEmpty()) {
			throw new ODataServiceException(321, new Object[] { new String(sessionRawData) });
		}
		return sessionRawData;
	}

	/*
	 * Appends the machine and task to the SharedLogFolder internal variable of
	 * the JSON command
	 */
	protected String updateSharedLogFolder(String jsonCommand, String hostname, String taskType) {
		Gson gson = new Gson();
		// Throws if jsonCommand is not a JSON object.
		JsonObject resultJson = new JsonParser().parse(jsonCommand).getAsJsonObject();

		final Map<String, String> internalVariables = gson.fromJson(resultJson.get("InternalVariables"),
				TYPE_STRING_MAP);

		// InternalVariables could be optional, just return if not exist
		if (internalVariables == null) {
			return resultJson.toString();
		}

		// Without a SharedLogFolder entry the base is the previous sharedLog, so repeated calls on
		// one instance keep appending machine and task segments.
		if (internalVariables.containsKey("SharedLogFolder")) {
			sharedLog = internalVariables.get("SharedLogFolder");
		}

		// Example: SharedLogFolder C:\logs, host h1, task 42 and type Install give
		// C:\logs\MACHINE_h1\Task_42_Install.
		sharedLog = sharedLog + "\\MACHINE_" + hostname + "\\Task_" + getTaskId() + "_" + taskType;
		internalVariables.put("SharedLogFolder", sharedLog);
		// The old entry is removed and the updated map added back, so all internal variables come
		// out serialized as strings.
		resultJson.remove("InternalVariables");
		resultJson.add("InternalVariables", gson.toJsonTree(internalVariables, TYPE_STRING_MAP));
		return resultJson.toString();
	}

	/**
	 * Expects a JSON object with RetVal, an optional LogFilePath, StdOut and StdErr; a reply that
	 * is not a JSON object makes the whole raw text the description, with error code -1 and status
	 * Failed.
	 */
	protected final void setTaskResult(Task task, String sessionRawData, String xmlResult) {
		if (task == null) {
			return;
		}

		// The transaction opens before parsing so the TaskProperty rows persisted by
		// storeTaskProperty commit together with the task fields.
		beginTaskTransaction();
		Gson gson = new Gson();
		int retVal = 0;
		String taskResultDescription = "";

		try {
			JsonObject jsonSession = new JsonParser().parse(sessionRawData).getAsJsonObject();

			retVal = gson.fromJson(jsonSession.get("RetVal"), int.class);

			JsonElement logFilePath = jsonSession.get("LogFilePath");
			if (logFilePath != null) {
				storeTaskProperty(task, "LogFilePath", gson.fromJson(logFilePath, TYPE_STRING).toString());
			}

			// Lists are stored in their toString form, e.g. ["a","b"] becomes [a, b], and long
			// ones are split into chunks.
			storeTaskProperty(task, "ProcessStandardOutput",
					gson.fromJson(jsonSession.get("StdOut"), TYPE_STRING_LIST).toString());
			storeTaskProperty(task, "ProcessStandardError",
					gson.fromJson(jsonSession.get("StdErr"), TYPE_STRING_LIST).toString());

			// On a parsed reply the description holds only the XML result, e.g. " XML: <r/>", or
			// stays empty when xmlResult is null.
			taskResultDescription = Optional.ofNullable(xmlResult).map(str -> " XML: " + str).orElse("");
		} catch (JsonSyntaxException | IllegalStateException ex) {
			taskResultDescription = sessionRawData;
			retVal = -1;
		}

		// Example: 4002 characters give 4001 > 4000, so only the first 4000 are kept.
		if ((taskResultDescription.length() - 1) > NVARCHAR_MAX) {
			task.setResultDescription(taskResultDescription.substring(0, NVARCHAR_MAX));
		} else {
			task.setResultDescription(taskResultDescription);
		}
		task.setErrorCode(Integer.toString(retVal));
		// Any nonzero RetVal, including -1 from an unparsable reply, marks the task Failed.
		task.setStatus(retVal == 0 ? "Successful" : "Failed");
		task.setEndTime(new Date());
		commitTaskTransaction();

		// Wakes every thread waiting on the lock object once the result is committed.
		synchronized (getSynchronizedObject()) {
			getSynchronizedObject().notifyAll();
		}
	}

	/**
	 * Splits input into rows of at most NVARCHAR_MAX characters under the same name, each with a
	 * fresh id; 9000 characters give rows of 4000, 4000 and 1000 in order, and an empty string
	 * gives none. setTaskResult calls it inside its open task transaction.
	 */
	protected final void storeTaskProperty(Task task, String taskPropertyName, String input) {
		if (task == null)
			return;

		List<TaskProperty> taskProperties = new ArrayList<>();
		for (int index = 0; index < input.length(); index += NVARCHAR_MAX) {
			TaskProperty taskProperty = new TaskProperty();
			taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
			taskProperty.setName(taskPropertyName);
			taskProperty.setTask(task);
			taskProperty.setValue(input.substring(index, Math.min(index + NVARCHAR_MAX, input.length())));
			taskProperties.add(taskProperty);
			getTaskEntityManager().persist(taskProperty);
		}
		// Adding the rows to the task's collection keeps the in-memory task in step with the
		// persisted rows.
		task.getTaskProperties().addAll(taskProperties);
	}

	/**
	 * Copies one log file into the central folder under its own file name, creating folders and
	 * overwriting any existing copy; empty arguments or a missing source are skipped silently, and
	 * copy errors are only logged.
	 */
	protected final void copyInternalLog(final String centralLogFolder, final String internalLogFile) {
		if (centralLogFolder.isEmpty() || internalLogFile.isEmpty()) {
			return;
		}
		String sharedLogFolder = centralLogFolder;
		// Windows-style separators from the shared folder setting are not path separators on
		// Linux.
		if (RUNNING_ON_LINUX) {
			sharedLogFolder = sharedLogFolder.replace("\\", "/");
		}
		Path source = Paths.get(internalLogFile), target = Paths.get(sharedLogFolder).resolve(source.getFileName());
		if (Files.notExists(source)) {
			return;
		}
		try {
			Files.createDirectories(target.getParent());
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			logger.error("Can not copy logs " + ex.getMessage());
		}
	}

	/**
	 * Returns null when the command has no InternalVariables entry; a command that is not a JSON
	 * object throws.
	 */
	protected Map<String, String> getInternalVariables(String jsonCommand) {
		JsonObject json = new JsonParser().parse(jsonCommand).getAsJsonObject();
		JsonElement variables = json.get("InternalVariables");
		return new Gson().fromJson(variables, TYPE_STRING_MAP);
	}

	/**
	 * If interrupted while waiting, the runnable is skipped with only a warning; the permit was
	 * never taken, so nothing is released.
	 */
	protected void doSequentially(final Runnable runnable) {
		try {
			SEMAPHORE.acquire();
		} catch (InterruptedException e) {
			logger.warn("Cannot acquire sempahore for database deployment");
			return;
		}
		// Release sits in finally so an exception from the runnable cannot leave the permit held
		// and block later callers.
		try {
			runnable.run();
		} finally {
			SEMAPHORE.release();
		}
	}
}
