/*
 * Exposes OData functions, declared through WebMethod annotations, that report agent and machine
 * status, store machine and component data sent as encoded payloads, and export or archive stored
 * machine logs as CSV. Status checks either read WorkstationManager's workstations or submit one
 * command per logical machine through CommandService and splice the command's returned data into
 * hand-built JSON. decodePayload turns incoming payloads back into text: JSON text becomes a
 * LogicalMachineLog row, and newline-separated XML lines become ComponentDetectionLog rows through
 * storeComponentDetectionLog, which also archives the previous set. Database work goes through
 * either the injected em or the current JPASession entity manager, depending on the method.
 */
package com.sap.businessone.sld.function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sap.businessone.installer.utils.TextUtils;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.dao.SettingsDao;
import com.sap.businessone.sld.dao.impl.ArchivedComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.ComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.model.ArchivedComponentDetectionLog;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.ILandscapeExecution;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.LogicalMachineLog;
import com.sap.businessone.sld.monitor.MonitoringStatus;
import com.sap.businessone.sld.monitor.MonitoringStatusParam;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.uiadapter.binding.CommandParam;
import com.sap.businessone.sld.uiadapter.binding.WorkstationParam;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Registered with Spring under the name "SldAgentService"; its only instance fields are injected
 * collaborators, so each call builds its result from its arguments, the current request and the
 * stores it queries.
 */
@Service("SldAgentService")
public final class SldAgentService {
	/**
	 * These three codes are handed to MonitoringStatusParam.merge by checkWorkstationStatus, one
	 * per outcome: agent available, agent down on a reachable host, and host unreachable.
	 */
	public static final int MONITOR_MSGCODE_SLDAGENT_AVAILABLE = 12500;

	public static final int MONITOR_MSGCODE_SLDAGENT_NOT_REACHABLE = 12501;

	public static final int MONITOR_MSGCODE_SLDAGENT_MACHINE_NOT_REACHABLE = 12502;

	/**
	 * Container-injected entity manager; addLogicalMachineStatusLog updates machine status through
	 * it and GetAgentDataFile queries logs through it, while the other methods use
	 * JPASession.currentEntityManager().
	 */
	@PersistenceContext
	protected EntityManager em;

	private static final Logger logger = LoggerFactory.getLogger(SldAgentService.class);

	/**
	 * Submits commands to a logical machine's agent; callers count a submission as successful only
	 * when the returned string starts with "success".
	 */
	@Autowired
	private CommandService cmdService;

	@Autowired
	private SettingsDao settingsDao;

	@Autowired
	private ComponentDetectionLogsDaoImpl componentDetectionDAO;

	@Autowired
	private ArchivedComponentDetectionLogsDaoImpl archivedComponentDetectionDAO;

	/**
	 * Masks the value after the first occurrence of keyword plus separator4KeyValue, up to the
	 * next separator or the end of the text. For example, with keyword "password" and both
	 * separators " ", "run password secret -x" becomes "run password *** -x". With "=" and "\"",
	 * the text SLDPass=abc" becomes SLDPass=***". Only the first match is masked, the match is
	 * case-sensitive, and text without the keyword is left unchanged.
	 */
	private static void removeKeyword(final StringBuilder cmd, final String keyword, final String separator4KeyValue, final String separator) {
		final String keywordWithSeparator = keyword + separator4KeyValue;
		final int index = cmd.indexOf(keywordWithSeparator);
		if (index < 0) {
			return;
		}
		// The search starts after the keyword, so the separator inside keywordWithSeparator is
		// never taken as the end of the value.
		int nextIndex = cmd.indexOf(separator, index + keywordWithSeparator.length());
		if (nextIndex < 0 || nextIndex > cmd.length()) {
			nextIndex = cmd.length();
		}
		cmd.replace(index + keywordWithSeparator.length(), nextIndex, "***");
	}

	/**
	 * Picks the masking rules from which tool the command text names. Several rule sets can apply
	 * to one command, and the result is trimmed. The command text must not be null, because it is
	 * passed to the StringBuilder constructor.
	 */
	private String hideCommandKeywords(final String cmd) {
		final StringBuilder sb = new StringBuilder(cmd);
		// Values in these commands are space-separated flags, so the value runs to the next space.
		if (cmd.contains("DomainManagerExecutor")) {
			removeKeyword(sb, "password", " ", " ");
			removeKeyword(sb, "adminPass", " ", " ");
			removeKeyword(sb, "newPassword", " ", " ");
		}
		// Here the values are written as KEY=value followed by a quote, so masking stops at the
		// quote.
		if (cmd.contains("SBOClientHelper")) {
			removeKeyword(sb, "SERVICEPASSWORD", "=", "\"");
			removeKeyword(sb, "SLDPass", "=", "\"");
		}
		// DB_PASSWORD sits in a semicolon-separated key=value list, while DbPassword is a
		// space-separated flag.
		if (cmd.contains("SAP Business One.exe") || cmd.contains("SAP Business One.exe -upgrade") || cmd.contains("Upgrade.exe")) {
			removeKeyword(sb, "DB_PASSWORD", "=", ";");
			removeKeyword(sb, "DbPassword", " ", " ");
		}
		return sb.toString().trim();
	}

	/**
	 * Builds one status entry per known workstation, or only for those whose host name matches
	 * ignoring case when a non-empty hostname is given. A null or empty hostname reports every
	 * workstation. An unmatched hostname gives an empty list.
	 */
	@WebMethod(name = "CheckSLDAgentStatus", parameters = { "Hostname" })
	public List<MonitoringStatusParam> checkWorkstationStatus(final String hostname) {
		List<MonitoringStatusParam> results = new ArrayList<MonitoringStatusParam>();
		Collection<Workstation> workstations = WorkstationManager.INSTANCE.retrieveWorkstations();
		for (Workstation workstation : workstations) {
			if (!StringUtils.isEmpty(hostname) && !hostname.equalsIgnoreCase(workstation.getHostName())) {
				// Only the requested hostname is reported.
				continue;
			}
			MonitoringStatusParam statusParam = new MonitoringStatusParam();
			statusParam.setId(workstation.getId());
			statusParam.setName(workstation.getHostName());
			statusParam.setComponentType("SLD Agent");
			boolean isAvailable = workstation.isAvailable();
			if (isAvailable) {
				statusParam.merge(MonitoringStatus.AVAILABLE, Integer.valueOf(MONITOR_MSGCODE_SLDAGENT_AVAILABLE), workstation.getHostName());
			} else {
				// The network probe runs only when the agent is unavailable, to tell a dead agent
				// on a live host apart from an unreachable host.
				boolean isInfraReachable = NetworkUtils.isMachineReachable(workstation.getHostName());
				if (isInfraReachable) {
					statusParam.merge(MonitoringStatus.NOT_REACHABLE, Integer.valueOf(MONITOR_MSGCODE_SLDAGENT_NOT_REACHABLE), workstation.getHostName());
				} else {
					statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, Integer.valueOf(MONITOR_MSGCODE_SLDAGENT_MACHINE_NOT_REACHABLE),
					        workstation.getHostName());
				}
			}
			results.add(statusParam);
		}
		return results;
	}

	/**
	 * Submits a status command for the bound machine and returns JSON of the form
	 * {"MachinesStatus":[{"MachineId":"5","MachineStatus":...,"SLDAgentStatus":..., followed by
	 * OSInfo, CPUInfo and MEMInfo}]}. Every failure, including a null machine, is caught and
	 * logged rather than thrown. The JSON is always produced in finally. For a null machine,
	 * MachineId stays "0" and both statuses are "Offline".
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetSldAgentStatus", entityType = LogicalMachine.class, parameters = {}, isBindable = true, isSideEffecting = true)
	public String GetSldAgentStatus(final LogicalMachine logicalMachine) {

		Command cmd = null;
		List<LogicalMachine> lms = new ArrayList<LogicalMachine>();
		lms.add(logicalMachine);

		StringBuffer resultStr = new StringBuffer();
		StringBuffer cmdData = new StringBuffer();

		resultStr.append('{');
		resultStr.append("\"MachinesStatus\":[");

		// Fallback members with -1 values, used whenever the agent did not answer, so the object
		// keeps the same keys as a real reply.
		String strDflStatus = "\"OSInfo\":{\"OSName\":\"-1\",\"OSArch\":\"-1\",\"OSVersion\":\"-1\"}," + "\"CPUInfo\":{\"CpuVendor\":\"-1\",\"CpuModel\":\"-1\",\"CpuMhz\":-1,\"CpuCnt\":-1,"
		        + "\"CpuCoreCnt\":-1,\"TotalUserTime\":\"-1\",\"TotalSysTime\":\"-1\",\"TotalIdleTime\":\"-1\"}," + "\"MEMInfo\":{\"TotalMemoryInKB\":\"-1\",\"UsedMemoryInKB\":\"-1\","
		        + "\"FreeMemoryInKB\":\"-1\",\"TotalMemoryInMB\":\"-1\"}";
		boolean isMachineReachable = false, isSldAgentReachable = false;
		Integer logicMachineId = 0;

		try {
			for (LogicalMachine lm : lms) {
				if (null == lm) {
					throw new ODataServiceException(312);
				}
				logicMachineId = lm.getId();

				// Reachability is probed before the command is sent, so MachineStatus reflects the
				// network even when the agent call fails.
				isMachineReachable = NetworkUtils.isMachineReachable(lm.getHostnameOnly());
				cmdData.setLength(0);
				// Submit Command
				Map<String, String> stationProperty = new HashMap<String, String>();
				stationProperty.put("LogicalMachineID", String.valueOf(logicMachineId));

				StringBuffer sb = new StringBuffer();
				sb.append("GetSldAgentStatus");
				sb.append(" -GetAgentStatus");

				cmd = new Command(null, sb.toString());
				String sessionRawData = cmdService.insertCommand(stationProperty, cmd);
				// Any reply other than one starting with "success" is turned into exception 602
				// carrying the raw reply. The catch below swallows it, so the caller only sees
				// SLDAgentStatus "Offline".
				if ((sessionRawData == null) || sessionRawData.isEmpty() || (!sessionRawData.startsWith("success"))) {
					throw new ODataServiceException(602, new ODataServiceExceptionData(sessionRawData));
				} else {
					isSldAgentReachable = true;
					continue;
				}
			}
		} catch (Throwable e) {
			logger.error("getting sld agent status failed for machineId " + String.valueOf(logicMachineId) + "::", e);
		} finally {
			// Each insert goes to position 0, so the members end up in reverse order of insertion:
			// MachineId, then MachineStatus, then SLDAgentStatus.
			if (isSldAgentReachable == true) {
				cmdData.insert(0, "\"SLDAgentStatus\":\"Available\",");
			} else {
				cmdData.insert(0, "\"SLDAgentStatus\":\"Offline\",");
			}
			if (isMachineReachable == true) {
				cmdData.insert(0, "\"MachineStatus\":\"Available\",");
			} else {
				cmdData.insert(0, "\"MachineStatus\":\"Offline\",");
			}
			cmdData.insert(0, "{\"MachineId\":\"" + logicMachineId + "\",");
			resultStr.append(cmdData);
			if (isSldAgentReachable == true) {
				StringBuffer strCmdData = new StringBuffer();
				// The command data is expected to be a JSON object. Dropping its first and last
				// characters, the braces, lets its members join this machine's object. For
				// example, {"OSInfo":{...}} becomes "OSInfo":{...}.
				strCmdData.append(cmd.getCmdData());
				strCmdData.deleteCharAt(strCmdData.length() - 1);
				strCmdData.deleteCharAt(0);
				resultStr.append(strCmdData);
			} else {
				resultStr.append(strDflStatus);
			}
			resultStr.append("},");
		}

		// Removes the comma left after the last machine object before the array is closed.
		if (resultStr.toString().charAt(resultStr.length() - 1) == ',') {
			resultStr.deleteCharAt(resultStr.length() - 1);
		}

		resultStr.append("]}");
		return resultStr.toString();
	}

	/**
	 * Lists each workstation with its id, host, OS, task capability and upgrade commands. An empty
	 * or null collection gives an empty list. Status is set only for unavailable workstations; for
	 * available ones it is left at WorkstationParam's default.
	 */
	@WebMethod(name = "RetrieveWorkstations")
	public List<WorkstationParam> retrieveWorkstations() {
		List<WorkstationParam> ws = new ArrayList<WorkstationParam>();
		Collection<Workstation> workstations = WorkstationManager.INSTANCE.retrieveWorkstations();
		if (CollectionUtils.isEmpty(workstations)) {
			return ws;
		}
		for (Workstation workstation : workstations) {
			WorkstationParam wsParam = new WorkstationParam();
			wsParam.setId(workstation.getId());
			wsParam.setHostname(workstation.getHostName());
			if (!workstation.isAvailable()) {
				wsParam.setStatus("Offline");
			}
			wsParam.setType(workstation.getOs());
			// Any nonzero workstation type marks the station as able to run tasks.
			wsParam.setRunTask(workstation.getType() != 0);
			List<CommandParam> tasks = new ArrayList<CommandParam>();
			Collection<Command> cmds = workstation.retrieveCommands();
			if (CollectionUtils.isNotEmpty(cmds)) {
				for (Command cmd : cmds) {
					// Only upgrade commands are listed; all other commands are skipped.
					if (!cmd.isUpgradeCommand()) {
						continue;
					}
					// The command is replaced by what refresh returns for the current session's
					// entity manager, and its status, percentage and result are read from that
					// object.
					cmd = cmd.refresh(JPASession.currentEntityManager());
					CommandParam command = new CommandParam();
					command.setId(cmd.getId());
					// The command text is masked before it leaves the service, so credentials
					// passed as arguments are shown as ***.
					String mockedCmd = hideCommandKeywords(cmd.getCommand());
					command.setCmd(mockedCmd);
					command.setType(cmd.getType());
					command.setStatus(cmd.getStatus());
					command.setPercentage(cmd.getPercentage());
					command.setResult(cmd.getTaskResult());
					tasks.add(command);
				}
			}
			wsParam.setCmds(tasks);
			ws.add(wsParam);
		}
		return ws;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetAllSldAgentStatus")
	public String GetAllSldAgentStatus() {

		Command cmd = null;
		EntityManager entityManager = JPASession.currentEntityManager();
		List<LogicalMachine> lms = entityManager.createQuery("select lm from LogicalMachine lm", LogicalMachine.class).getResultList();

		StringBuffer resultStr = new StringBuffer();
		StringBuffer cmdData = new StringBuffer();

		resultStr.append('{');
		resultStr.append("\"MachinesStatus\":[");

		String strDflStatus = "\"OSInfo\":{\"OSName\":\"-1\",\"OSArch\":\"-1\",\"OSVersion\":\"-1\"}," + "\"CPUInfo\":{\"CpuVendor\":\"-1\",\"CpuModel\":\"-1\",\"CpuMhz\":-1,\"CpuCnt\":-1,"
		        + "\"CpuCoreCnt\":-1,\"TotalUserTime\":\"-1\",\"TotalSysTime\":\"-1\",\"TotalIdleTime\":\"-1\"}," + "\"MEMInfo\":{\"TotalMemoryInKB\":\"-1\",\"UsedMemoryInKB\":\"-1\","
		        + "\"FreeMemoryInKB\":\"-1\",\"TotalMemoryInMB\":\"-1\"}";

		for (LogicalMachine lm : lms) {
			Integer logicMachineId = lm.getId();
			// Both flags are reset for each machine, so a failure on one machine never marks the
			// next one as available.
			boolean isMachineReachable = false, isSldAgentReachable = false;
			try {
				isMachineReachable = NetworkUtils.isMachineReachable(lm.getHostname());

				// cmdData is reused across machines and is cleared here before the next object is
				// assembled.
				cmdData.setLength(0);
				// Submit Command
				Map<String, String> stationProperty = new HashMap<String, String>();
				stationProperty.put("LogicalMachineID", String.valueOf(logicMachineId));

				StringBuffer sb = new StringBuffer();
				sb.append("GetSldAgentStatus");
				sb.append(" -GetAgentStatus");

				cmd = new Command(null, sb.toString());
				String sessionRawData = cmdService.insertCommand(stationProperty, cmd);
				if ((sessionRawData == null) || sessionRawData.isEmpty() || (!sessionRawData.startsWith("success"))) {
					throw new ODataServiceException(602, new ODataServiceExceptionData(sessionRawData));
				} else {
					isSldAgentReachable = true;
				}

			} catch (Throwable e) {
				// Failures are logged per machine and the loop goes on, so one unreachable agent
				// still leaves an entry for every machine.
				logger.error("getting sld agent status failed for machineId " + String.valueOf(logicMachineId) + "::", e);
			} finally {
				if (isSldAgentReachable == true) {
					cmdData.insert(0, "\"SLDAgentStatus\":\"Available\",");
				} else {
					cmdData.insert(0, "\"SLDAgentStatus\":\"Offline\",");
				}
				if (isMachineReachable == true) {
					cmdData.insert(0, "\"MachineStatus\":\"Available\",");
				} else {
					cmdData.insert(0, "\"MachineStatus\":\"Offline\",");
				}
				cmdData.insert(0, "{\"MachineId\":\"" + logicMachineId + "\",");
				resultStr.append(cmdData);
				if (isSldAgentReachable == true) {
					StringBuffer strCmdData = new StringBuffer();
					strCmdData.append(cmd.getCmdData());
					strCmdData.deleteCharAt(strCmdData.length() - 1);
					strCmdData.deleteCharAt(0);
					resultStr.append(strCmdData);
				} else {
					resultStr.append(strDflStatus);
				}
				resultStr.append("},");
			}

		}

		if (resultStr.toString().charAt(resultStr.length() - 1) == ',') {
			resultStr.deleteCharAt(resultStr.length() - 1);
		}

		resultStr.append("]}");
		return resultStr.toString();
	}

	/**
	 * Decodes a JSON status payload and stores it as a LogicalMachineLog. If the payload is a JSON
	 * object, the machine's status is also set to RESTART_REQUIRED or ONLINE. A null or empty
	 * payload is ignored. Any exception raised before persist is logged, and nothing is stored by
	 * this call.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "AddLogicalMachineStatusLog", parameters = { "MachineId", "PayLoad" }, isSideEffecting = true)
	public void addLogicalMachineStatusLog(final Integer machineId, final String payLoad) {
		if (payLoad == null || payLoad.isEmpty()) {
			return;
		}

		try {
			String machineStatus = decodePayload(payLoad);

			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(machineStatus);
			EntityManager entityManager = JPASession.currentEntityManager();

			// Store the information into DB for future monitoring.
			LogicalMachineLog lmMachineLog = new LogicalMachineLog();
			Integer lmMachineLogId = IdGenerator.getIdGenerator().getNextId(LogicalMachineLog.class);
			lmMachineLog.setId(lmMachineLogId);
			lmMachineLog.setQueryTime(new Date());
			// The workstation is looked up with -1 as the first argument and the MachineId
			// parameter as the second, the same order addComponentDetectionLog uses.
			Workstation station = WorkstationManager.INSTANCE.getWorkstation(-1, machineId);
			lmMachineLog.setLogicalMachine(entityManager.find(LogicalMachine.class, station.getLMId()));
			if (element.isJsonObject()) {
				JsonObject obj = (JsonObject) element;

				JsonObject cpuInfoObj = obj.getAsJsonObject("CPUInfo");
				JsonObject memInfoObj = obj.getAsJsonObject("MEMInfo");

				JsonPrimitive cpuMhzPri = cpuInfoObj.getAsJsonPrimitive("CpuMhz");
				JsonPrimitive cputotalUserTimePri = cpuInfoObj.getAsJsonPrimitive("TotalUserTime");
				JsonPrimitive memTotalInMBPri = memInfoObj.getAsJsonPrimitive("TotalMemoryInMB");
				JsonPrimitive memTotalInKBPri = memInfoObj.getAsJsonPrimitive("TotalMemoryInKB");
				JsonPrimitive memUsedInKBPri = memInfoObj.getAsJsonPrimitive("UsedMemoryInKB");

				// Utilization is used/total, rounded to two decimals as a percentage. For example,
				// 3000000 / 8000000 = 0.375, round(3750) / 100f = 37.5, which is stored as
				// "37.5%".
				float memUlti = memUsedInKBPri.getAsFloat() / memTotalInKBPri.getAsFloat();
				memUlti = Math.round(memUlti * 10000) / 100f;

				StringBuffer sbMemUlti = new StringBuffer();
				sbMemUlti.append(memUlti);
				sbMemUlti.append('%');
				StringBuffer sbMemCap = new StringBuffer();

				sbMemCap.append(memTotalInMBPri.getAsInt());

				// CPU capacity is taken from CpuMhz, and the CPU status column holds TotalUserTime
				// as sent.
				lmMachineLog.setCpuCapacity(cpuMhzPri.getAsString());
				lmMachineLog.setCpuStatus(cputotalUserTimePri.getAsString());
				lmMachineLog.setMemCapacity(sbMemCap.toString());
				lmMachineLog.setMemUtilization(sbMemUlti.toString());

				// The machine status is read and merged through the injected em, while the log
				// itself is persisted through the session entity manager.
				boolean restartRequired = obj.getAsJsonPrimitive("RestartRequired").getAsBoolean();
				LogicalMachine lm = em.find(LogicalMachine.class, station.getLMId());
				if (restartRequired) {
					lm.setStatus(LogicalMachine.MachineStatus.RESTART_REQUIRED.toString());
				} else {
					lm.setStatus(LogicalMachine.MachineStatus.ONLINE.toString());
				}
				em.merge(lm);
			}
			// For a JSON value that is not an object, the log is still persisted, holding only its
			// id, time and machine.
			entityManager.persist(lmMachineLog);
		} catch (Exception ex) {
			logger.error("adding machine status log failed for machineId " + String.valueOf(machineId) + "::", ex);
		}
	}

	/**
	 * Like addLogicalMachineStatusLog, but the decoded text holds one encoded component per line,
	 * and MachineId is passed as the agentId with -1 as the machineId.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "AddComponentDetectionLog", parameters = { "MachineId", "PayLoad" }, isSideEffecting = true)
	public void addComponentDetectionLog(final Integer machineId, final String payLoad) {
		if (payLoad == null || payLoad.isEmpty()) {
			return;
		}

		addComponentDetectionLogInternal(decodePayload(payLoad), -1, machineId);
	}

	/**
	 * Returns the Global.Machines.StatusQuery setting, or null if reading it fails.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetMachineQueryInterval")
	public String getMachineQueryInterval() {
		try {
			return settingsDao.getGlobalSettingValue("Global.Machines.StatusQuery");
		} catch (Exception e) {
			logger.error("getting interval setting value failed::", e);
			return null;
		}
	}

	/**
	 * Sends an UpdateQueryInterval command to every logical machine. A failure for one machine is
	 * logged and the remaining machines are still processed.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "UpdateMachineStatusQueryInterval")
	public void UpdateMachineStatusQueryInterval() {

		Command cmd = null;
		EntityManager entityManager = JPASession.currentEntityManager();
		List<LogicalMachine> lms = entityManager.createQuery("select lm from LogicalMachine lm", LogicalMachine.class).getResultList();

		for (LogicalMachine lm : lms) {
			Integer logicMachineId = lm.getId();
			try {
				// Submit Command
				Map<String, String> stationProperty = new HashMap<String, String>();
				stationProperty.put("LogicalMachineID", String.valueOf(logicMachineId));

				StringBuffer sb = new StringBuffer();
				sb.append("UpdateQueryInterval");
				sb.append(" -UpdateQueryInterval");

				cmd = new Command(null, sb.toString());
				String sessionRawData = cmdService.insertCommand(stationProperty, cmd);
				if ((sessionRawData == null) || sessionRawData.isEmpty() || (!sessionRawData.startsWith("success"))) {
				} else {
				}
			} catch (Throwable e) {
				logger.error("updating machine status query interval failed for machineId " + String.valueOf(logicMachineId) + "::", e);
			}
		}

	}

	/**
	 * Maps '-', '_' and '*' back to '+', '/' and '=' before Base64 decoding, so "ab-_*" is decoded
	 * as "ab+/=". The decoded bytes are read as UTF-8.
	 */
	private static String decodePayload(final String payLoad) {
		byte[] plbyte = Base64.decodeBase64(StringUtils.replaceEach(payLoad, new String[] { "-", "_", "*" }, new String[] { "+", "/", "=" }));
		try {
			return new String(plbyte, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("cannot decodeBas64 payload ::", e);
			return "";
		}
	}

	/**
	 * Entry for callers that already have the encoded component lines as a list.
	 */
	void addComponentDetectionLogInternal(final List<String> input, final int machineId, final int agentId) {
		List<ILandscapeExecution.Component> components = getComponentsInternal(input);
		storeComponentDetectionLog(components, machineId, agentId);
	}

	/**
	 * Splits on "\n" only; each resulting line is decoded and unmarshalled on its own.
	 */
	void addComponentDetectionLogInternal(final String input, final int machineId, final int agentId) {
		List<String> lines = Arrays.asList(input.split("\\n"));
		List<ILandscapeExecution.Component> components = getComponentsInternal(lines);
		storeComponentDetectionLog(components, machineId, agentId);
	}

	/**
	 * Replaces the stored component set of one machine with the newly detected set. For example,
	 * the stored set has A (id 7) and B (id 8), and detection finds A and C. A keeps id 7 with its
	 * status, description and result. C gets a fresh id and DEPLOYED_EXTERNALLY. Archive copies of
	 * A and B are persisted, with B's copy marked REMOVED_EXTERNALLY. B's row is deleted unless
	 * its status is one of the three that are kept.
	 */
	private void storeComponentDetectionLog(final List<ILandscapeExecution.Component> components, final int machineId, final int agentId) {
		Workstation station = WorkstationManager.INSTANCE.getWorkstation(machineId, agentId);
		List<ComponentDetectionLog> lastDetection = this.componentDetectionDAO.getAll(station.getLMId());
		Map<String, ComponentDetectionLog> uniqueComponents = new HashMap<>();
		List<ArchivedComponentDetectionLog> archivedComponents = new ArrayList<>();
		List<ComponentDetectionLog> newComponents = new ArrayList<>();
		for (ComponentDetectionLog record : lastDetection) {
			ArchivedComponentDetectionLog archive = new ArchivedComponentDetectionLog();
			archive.setId(IdGenerator.getIdGenerator().getNextId(ArchivedComponentDetectionLog.class));
			archive.copy(record);
			archivedComponents.add(archive);
			// Records are indexed by key; if two records share a key, the later one in the list is
			// kept.
			uniqueComponents.put(record.getKey(), record);
		}
		EntityManager entityManager = JPASession.currentEntityManager();
		for (ILandscapeExecution.Component c : components) {
			ComponentDetectionLog componentLog = new ComponentDetectionLog();
			Integer componentLogId = IdGenerator.getIdGenerator().getNextId(ComponentDetectionLog.class);
			componentLog.setId(componentLogId);
			componentLog.setQueryTime(new Date());
			componentLog.setLogicalMachine(entityManager.find(LogicalMachine.class, station.getLMId()));
			componentLog.setComponentKey(c.getId());
			componentLog.setComponentName(c.getName());
			componentLog.setComponentVersion(c.getConfigParam());
			// A key match reuses the earlier record's id, so mergeOrPersist updates that row
			// instead of adding a duplicate; the freshly generated id is discarded.
			if (uniqueComponents.containsKey(componentLog.getKey())) {
				ComponentDetectionLog temp = uniqueComponents.get(componentLog.getKey());
				componentLog.setId(temp.getId());
				componentLog.setDeploymentStatus(temp.getDeploymentStatus());
				componentLog.setDescription(temp.getDescription());
				componentLog.setResult(temp.getResult());
			} else {
				componentLog.setDeploymentStatus(ComponentDetectionLog.DeploymentStatus.DEPLOYED_EXTERNALLY.getStatus());
			}
			newComponents.add(componentLog);
		}
		// Only the archive copies get REMOVED_EXTERNALLY here; the stored records themselves are
		// not changed by this step.
		if (!archivedComponents.isEmpty()) {
			archivedComponents.stream()
			        .filter(component -> !newComponents.stream()
			                .map(ComponentDetectionLog::getKey)
			                .collect(Collectors.toList())
			                .contains(component.getKey()))
			        .forEach(c -> c.setDeploymentStatus(ComponentDetectionLog.DeploymentStatus.REMOVED_EXTERNALLY.getStatus()));
		}
		// clean data
		Set<Integer> newComponentIds = newComponents.stream().map(x -> x.getId()).collect(Collectors.toSet());
		// Deletes old rows unless they are in one of the three listed statuses or their id was
		// reused by a new log, so updated rows survive the deletion that runs before the merges.
		for (ComponentDetectionLog record : lastDetection) {
			if (record.hasComponentStatus(ComponentDetectionLog.DeploymentStatus.REMOVED_EXTERNALLY, ComponentDetectionLog.DeploymentStatus.DEPLOYING,
			        ComponentDetectionLog.DeploymentStatus.TO_BE_DEPLOYED) || newComponentIds.contains(record.getId())) {
				continue;
			}
			this.componentDetectionDAO.delete(record);
		}
		archivedComponents.forEach(archive -> this.archivedComponentDetectionDAO.persist(archive));
		newComponents.forEach(component -> this.componentDetectionDAO.mergeOrPersist(component));
	}

	/**
	 * Decodes each line with TextUtils.decode and unmarshals it as a Component. Lines that fail to
	 * unmarshal become null and are dropped, so bad lines are skipped silently and empty input
	 * gives an empty list.
	 */
	private static List<ILandscapeExecution.Component> getComponentsInternal(final List<String> input) {
		return input.stream()
		        .map(str -> TextUtils.decode(str))
		        .map(str -> SldAgentService.unmarshal(ILandscapeExecution.Component.class, str))
		        .filter(Objects::nonNull)
		        .collect(Collectors.toList());
	}

	/**
	 * Returns normally if some workstation's host name equals machineName ignoring case, and
	 * otherwise throws 1121 with the name. A null machineName throws NullPointerException when the
	 * bound method reference is created.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CheckBaServerIsAgent", parameters = { "MachineName" }, isSideEffecting = true)
	public void CheckBaServerIsAgent(final String machineName) {

		// check that the BA server has an agent
		WorkstationManager.INSTANCE.retrieveWorkstations()
		        .stream()
		        .map(Workstation::getHostName)
		        .filter(machineName::equalsIgnoreCase)
		        .findFirst()
		        .orElseThrow(() -> new ODataServiceException(1121, machineName));
	}

	/**
	 * Only validates: the Base64 content must load as a PKCS12 keystore with the given password.
	 * Nothing is kept afterwards.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CheckGatekeeperCert", parameters = { "CertFileContent", "CertFilePass" }, isBindable = false, isSideEffecting = false)
	public void checkGatekeeperCert(final String CertFileContent, final String CertFilePass) {

		// check cert file is valid
		KeyStore ks = null;

		try {
			// Failing to obtain the PKCS12 keystore from the SunJSSE provider is reported as 1124,
			// separately from a bad file.
			ks = KeyStore.getInstance("pkcs12", "SunJSSE");
		} catch (Exception e) {
			throw new ODataServiceException(1124);
		}

		// Bad Base64, a wrong password, corrupt content or a null password all end here and are
		// reported as 1123.
		try {
			byte[] decodedFileContent = Base64.decodeBase64(CertFileContent);
			ByteArrayInputStream bis = new ByteArrayInputStream(decodedFileContent);
			ks.load(bis, CertFilePass.toCharArray());
		} catch (Exception e) {
			throw new ODataServiceException(1123);
		}
	}

	/**
	 * Streams the bound machine's LogicalMachineLog rows in a date range as a CSV download named
	 * default.csv. A null machine or an unparsable date raises 312. Write errors are only logged.
	 */
	@WebMethod(name = "GetAgentDataFile", entityType = LogicalMachine.class, parameters = {}, isBindable = true, isSideEffecting = true)
	public void GetAgentDataFile(final LogicalMachine lm) {

		if (null == lm) {
			throw new ODataServiceException(312);
		}

		HttpServletRequest request = WebContext.getHttpServletRequest();
		final String formData = request.getParameter("data");

		Date startDate = new Date();
		Date endDate = new Date();

		// "data" must be one wrapper character, the start date, a hyphen, the end date and one
		// more wrapper character. The first and last characters are dropped, and the text is split
		// at the first hyphen. A missing parameter or a missing hyphen fails here with a runtime
		// exception rather than 312.
		int splitIndex = formData.indexOf("-");
		String startStr = formData.substring(1, splitIndex);
		String endStr = formData.substring(splitIndex + 1, formData.length() - 1);

		String pattern = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			startDate = sdf.parse(startStr);
			endDate = sdf.parse(endStr);
		} catch (ParseException e1) {
			logger.error(LogUtils.getCurMethod() + "date parsing error, pattern: " + pattern + "; startStr: " + startStr + "; endStr: " + endStr + "::", e1);
			throw new ODataServiceException(312);
		}

		// Moves the end 86400 seconds forward, so the exclusive bound "queryTime < eDate" still
		// takes in the whole end day.
		long adjustTime = (endDate.getTime() / 1000) + 86400;
		endDate.setTime(adjustTime * 1000);

		StringBuffer logContent = new StringBuffer();
		List<LogicalMachineLog> lmlogs = em.createQuery("select mlogs from LogicalMachineLog mlogs where mlogs.logicalMachine = :lm and "
		        + "mlogs.queryTime >= :sDate and mlogs.queryTime < :eDate order by mlogs.id", LogicalMachineLog.class).setParameter("lm", lm)
		        .setParameter("sDate", startDate).setParameter("eDate", endDate).getResultList();

		for (LogicalMachineLog lmlog : lmlogs) {
			logContent.append(lmlog.getId().toString());
			logContent.append(",");
			logContent.append(lmlog.getLogicalMachine().getHostname());
			logContent.append(",");
			logContent.append(lmlog.getQueryTime().toString());
			logContent.append(",");
			logContent.append(lmlog.getCpuCapacity());
			logContent.append(",");
			logContent.append(lmlog.getCpuStatus());
			logContent.append(",");
			logContent.append(lmlog.getMemCapacity());
			logContent.append(",");
			logContent.append(lmlog.getMemUtilization());
			logContent.append("\r\n");
		}

		final String dataTitle = "Id,Host Name,Query Time,CPU Capacity(MHZ),CPU Utilization,Memory Capacity(MB),Memory Utilization\r\n";
		HttpServletResponse response = WebContext.getHttpServletResponse();
		response.setContentType("text/csv");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Content-Disposition", "attachment; filename=\"default.csv\"");
		try {
			OutputStream os = response.getOutputStream();
			// Turns literal backslash-r-backslash-n sequences in the stored values into real line
			// breaks.
			String data = logContent.toString().replace("\\r\\n", "\r\n");
			// Three fixed bytes are written before the header line, then the header and the rows
			// in UTF-8.
			os.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
			os.write(dataTitle.getBytes("UTF-8"));
			os.write(data.getBytes("UTF-8"));
			os.flush();
			os.close();
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod() + "outputstream error::", e);
		}
	}

	/**
	 * Exports every log of the bound machine before the end of the given day as a CSV download,
	 * then deletes those rows. The CSV write happens before any delete, and a write failure raises
	 * 312 before anything is removed. Here "data" is the bare date in MM/dd/yyyy form.
	 */
	@WebMethod(name = "ArchiveAgentDataFile", entityType = LogicalMachine.class, parameters = {}, isBindable = true, isSideEffecting = true)
	public void ArchiveAgentDataFile(final LogicalMachine lm) {

		if (null == lm) {
			throw new ODataServiceException(312);
		}

		HttpServletRequest request = WebContext.getHttpServletRequest();
		final String formData = request.getParameter("data");

		Date endDate = new Date();
		String endStr = formData;
		String pattern = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			endDate = sdf.parse(endStr);
		} catch (ParseException e1) {
			logger.error(LogUtils.getCurMethod() + "date parsing error, pattern: " + pattern + "; endStr: " + endStr + "::", e1);
			throw new ODataServiceException(312);
		}

		long adjustTime = (endDate.getTime() / 1000) + 86400;
		endDate.setTime(adjustTime * 1000);

		StringBuffer logContent = new StringBuffer();
		EntityManager entityManager = JPASession.currentEntityManager();

		// Export and deletion run in one transaction on the session entity manager, which is
		// committed only after every removal.
		entityManager.getTransaction().begin();

		List<LogicalMachineLog> lmlogs = entityManager
		        .createQuery("select mlogs from LogicalMachineLog mlogs where mlogs.logicalMachine = :lm and "
		                + "mlogs.queryTime < :eDate order by mlogs.id", LogicalMachineLog.class)
		        .setParameter("lm", lm)
		        .setParameter("eDate", endDate)
		        .getResultList();

		for (LogicalMachineLog lmlog : lmlogs) {
			logContent.append(lmlog.getId().toString());
			logContent.append(",");
			logContent.append(lmlog.getLogicalMachine().getHostname());
			logContent.append(",");
			logContent.append(lmlog.getQueryTime().toString());
			logContent.append(",");
			logContent.append(lmlog.getCpuCapacity());
			logContent.append(",");
			logContent.append(lmlog.getCpuStatus());
			logContent.append(",");
			logContent.append(lmlog.getMemCapacity());
			logContent.append(",");
			logContent.append(lmlog.getMemUtilization());
			logContent.append("\r\n");
		}

		final String dataTitle = "Id,Host Name,Query Time,CPU Capacity(MHZ),CPU Utilization,Memory Capacity(MB),Memory Utilization\r\n";

		String fileName = "Archive_";
		// Backslashes in the date text become hyphens in the download name, for example
		// Archive_<date>.csv.
		fileName += endStr.replace("\\", "-");
		fileName += ".csv";

		HttpServletResponse response = WebContext.getHttpServletResponse();
		response.setContentType("text/csv");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
		try {
			OutputStream os = response.getOutputStream();
			String data = logContent.toString().replace("\\r\\n", "\r\n");
			os.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
			os.write(dataTitle.getBytes("UTF-8"));
			os.write(data.getBytes("UTF-8"));
			os.flush();
			os.close();
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod() + "outputstream error::", e);
			throw new ODataServiceException(312);
		}

		// Every selected row already matches queryTime < endDate, so each exported row is removed.
		for (LogicalMachineLog lmlog : lmlogs) {
			if (lmlog.getQueryTime().before(endDate)) {
				entityManager.remove(lmlog);
			}
		}

		entityManager.getTransaction().commit();
	}

	/**
	 * Unmarshals one XML string into targetClass with a new JAXB context per call. Returns null on
	 * JAXB, XML stream or cast errors, so callers can filter failures out.
	 */
	private static <T> T unmarshal(final Class<T> targetClass, final String value) {
		try {
			JAXBContext context = JAXBContext.newInstance(targetClass);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			XMLInputFactory xif = XMLInputFactory.newInstance();
			// External entities are turned off, and any entity the reader still resolves gets an
			// empty stream, so parsing never reads outside content.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xif.setXMLResolver((publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]));
			XMLStreamReader reader = xif.createXMLStreamReader(new StringReader(value));
			Object result = unmarshaller.unmarshal(reader);
			return targetClass.cast(result);
		} catch (JAXBException | XMLStreamException | ClassCastException ex) {
			return null;
		}
	}

}
