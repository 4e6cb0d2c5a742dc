/*
 * Runs a database deploy or upgrade command for a task on a logical machine and records the
 * outcome. execute first waits on a shared monitor until any dependent task has ended, and stops
 * if that task did not succeed. It then reads and decrypts the task parameters, runs the command,
 * copies the internal log and updates the common or company database status. Last, it sets the
 * task result from the raw output on Linux or from the Setup Wizard log otherwise. getTaskParams
 * fills the shared fields (command JSON, machine, log paths, upgrade flag), so it must run before
 * the command and before the status updates. closeTask wakes every waiter on the same monitor.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.exceptions.ODataException;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseDeployCommand extends GenericCommand {
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseDeployCommand.class);

	private static final String SETUPWIZARD_LOG_FILE_PATTERN = "Setup.SetupWizard.";

	/**
	 * Each tag is rewritten into angle-bracket form in parseLogFiles, for example "#Status#"
	 * becomes "<Status>" and "#/Status#" becomes "</Status>".
	 */
	private static final List<String> TAGS = Arrays.asList("#Output#", "#/Output#", "#Status#",
			"#/Status#", "#Reason#", "#/Reason#", "#Company#", "#/Company#");
	private static final String OUTPUT_OPEN_TAG = "#Output#";
	private static final String OUTPUT_CLOSE_TAG = "#/Output#";

	private final EntityManager em = getTaskEntityManager();

	private Task task;
	private LogicalMachine hostname;
	private String osType;
	private String jsonCommand;
	private String sharedLogFolder;
	private String internalLogFile;

	private boolean isUpgradeTask;

	private String runCommand() {
		try {
			JsonObject jCommand = new JsonParser().parse(jsonCommand).getAsJsonObject();
			// A Timeout of zero or less falls back to the default command timeout. Malformed JSON
			// is reported as ODataException 323.
			long timeout = new Gson().fromJson(jCommand.get("Timeout"), long.class);
			timeout = timeout > 0 ? timeout : getDefaultCommandTimeout();

			return execute(hostname, osType, jsonCommand, task, timeout, "DeployUpgradeDatabase", true);
		} catch (JsonSyntaxException e) {
			throw new ODataException(323);
		}
	}

	/**
	 * Blocks on the shared monitor, refreshing the dependent task after each wake-up, until it has
	 * an end time. closeTask of other commands provides the notifyAll. An interrupt restores the
	 * thread's flag and stops waiting early.
	 */
	private void refreshDependentTask() {
		if (task.getDependentTask() == null) {
			return;
		}

		synchronized (getSynchronizedObject()) {
			em.refresh(task.getDependentTask());
			while (task.getDependentTask().getEndTime() == null) {
				try {
					getSynchronizedObject().wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				em.refresh(task.getDependentTask());
			}

			// Reload the task and its dependent task from the database
			em.refresh(task);
			em.refresh(task.getDependentTask());
			// A dependent task whose status does not start with "Successful" closes this task with
			// that same status. execute then returns on its matching check.
			if (!task.getDependentTask().getStatus().startsWith("Successful"))
				closeTask(task.getDependentTask().getStatus());
		}
	}

	@Override
	public void execute() {
		LOGGER.info("Execute DatabaseDeployCommand command");
		task = em.find(Task.class, getTaskId());

		refreshDependentTask();
		if (task.getDependentTask() != null && !task.getDependentTask().getStatus().startsWith("Successful")) {
			return;
		}

		doSequentially(() -> {
			getTaskParams();
			task.setStartTime(new Date());

			String result = runCommand();

			copyInternalLog(sharedLogFolder, internalLogFile);

			updateDatabase(result);

			// The raw command output is the result only when a machine was resolved and its OS
			// type contains "linux". Otherwise the last Output block of the Setup Wizard log is
			// used.
			if ((hostname != null) && hostname.getOsType().toLowerCase().contains("linux")) {
				setTaskResult(task, result, result);
			} else {
				setTaskResult(task, result, parseLogFiles());
			}
		});
	}

	/**
	 * Reads RetVal from the command output. If parsing fails, the catch returns but the finally
	 * block still runs with retVal at -1, so unreadable output is recorded as a failure. For
	 * example, {"RetVal":0} marks the database Online or deployed.
	 */
	private void updateDatabase(String result) {
		int retVal = -1;

		try {
			JsonObject jsonVal = new JsonParser().parse(result).getAsJsonObject();
			retVal = new Gson().fromJson(jsonVal.get("RetVal"), int.class);
		} catch (Exception e) {
			return;
		} finally {
			JPASession.beginTransaction();
			updateDatabaseInternal(retVal);
			JPASession.commitTransaction();
		}
	}

	private void updateDatabaseInternal(int retVal) {
		// Only the first property whose name contains the text is used, and its value must parse
		// as an int, or parseInt throws.
		task.getTaskProperties().stream().filter(property -> property.getName().contains("CommonDBLogicalMachineId"))
				.findFirst().ifPresent(db -> {
					DBInstanceService dbInstanceServices = WebContext.getBeanFactory()
							.getBean(DBInstanceService.class);
					int machineId = Integer.parseInt(db.getValue());
					String status = (retVal == 0) ? "Online" : "Failed";
					dbInstanceServices.afterCreateCommonDB(machineId, status);
				});

		task.getTaskProperties().stream().filter(property -> property.getName().contains("CompanyDBId")).findFirst()
				.ifPresent(db -> {
					DBInstanceService dbInstanceServices = WebContext.getBeanFactory()
							.getBean(DBInstanceService.class);
					int machineId = Integer.parseInt(db.getValue());
					ComponentDetectionLog.DeploymentStatus status;

					// isUpgradeTask comes from getTaskParams. A success becomes UPGRADED or
					// DEPLOYED, and a failure becomes UPGRADE_FAILED or DEPLOYMENT_FAILED.
					if (retVal == 0) {
						status = isUpgradeTask ? ComponentDetectionLog.DeploymentStatus.UPGRADED
								: ComponentDetectionLog.DeploymentStatus.DEPLOYED;
					} else {
						status = isUpgradeTask ? ComponentDetectionLog.DeploymentStatus.UPGRADE_FAILED
								: ComponentDetectionLog.DeploymentStatus.DEPLOYMENT_FAILED;
					}
					dbInstanceServices.afterCreateCompanyDB(machineId, status.getStatus());
				});
	}

	private void closeTask(String status) {
		// Only failed or cancelled statuses re-read the parameters and mark the databases as
		// failed. The task itself is closed with error code -1 in every case.
		if (status.contains("Failed") || status.contains("Cancelled")) {
			getTaskParams();
			updateDatabaseInternal(-1);
		}

		beginTaskTransaction();
		task.setErrorCode(Integer.toString(-1));
		task.setStatus(status);
		task.setEndTime(new Date());
		commitTaskTransaction();

		synchronized (getSynchronizedObject()) {
			// Wakes every command waiting in refreshDependentTask so it can re-check its dependent
			// task's end time.
			getSynchronizedObject().notifyAll();
		}
	}

	private String parseLogFiles() {
		File[] files = new File(sharedLog).listFiles();
		// A null listing means the folder is missing or cannot be read, and that gives null. A
		// folder with no Setup Wizard file gives an empty string instead.
		if (files == null) {
			LOGGER.error("No log files copied in " + sharedLog);
			return null;
		}

		Optional<File> inputFile = Stream.of(files)
				.filter(file -> file.getName().startsWith(SETUPWIZARD_LOG_FILE_PATTERN)).findFirst();

		if (!inputFile.isPresent()) {
			LOGGER.error("Cannot parse upgrade log files");
			return "";
		}

		// The greedy group spans from the first open tag to the last close tag on a line. The log
		// is read as UTF-16, and only the last matching line is returned, through the stack's
		// peek.
		Pattern pattern = Pattern.compile(OUTPUT_OPEN_TAG + "(.+)" + OUTPUT_CLOSE_TAG);
		Stack<String> outputs = new Stack<>();
		try (Scanner scanner = new Scanner(inputFile.get(), "UTF-16")) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				Matcher matcher = pattern.matcher(line);

				if (matcher.find()) {
					line = matcher.group(1);
					System.out.println(line);
					for (String tag : TAGS) {
						String newTag = tag.replaceFirst("#", "<").replaceFirst("#", ">");
						line = line.replace(tag, newTag);
					}
					outputs.push(line);
				}
			}
		} catch (FileNotFoundException e) {
			LOGGER.error("Cannot parse log file. File " + inputFile.get().getAbsolutePath() + " not found");
			return null;
		}

		if (outputs.isEmpty()) {
			return null;
		}

		return outputs.peek();
	}

	private void getTaskParams() {
		CipherHandler cipherHandler = new CipherHandler(AlgorithmEnum.ALG_3DES_DEFAULT);

		// The encrypted command may be split across several JSONCommand properties. They are
		// joined in the order the lookup returns them before decryption. If decryption fails, the
		// joined text is used as plain JSON.
		String encryptedJson = TaskUtil.findAllSimilarTaskProperties(task, "JSONCommand").stream()
				.map(TaskProperty::getValue).collect(Collectors.joining());

		try {
			jsonCommand = cipherHandler.decrypt(encryptedJson);
		} catch (CipherException e) {
			LOGGER.error("Command in json cannot be dencrypted::", e);
			jsonCommand = encryptedJson;
		}

		TaskProperty tp = TaskUtil.findTaskProperty(task, "OSType");
		osType = tp == null ? "" : tp.getValue();

		tp = TaskUtil.findTaskProperty(task, "Hostname");
		String hostnameName = tp == null ? "" : tp.getValue();

		LogicalMachineDaoImpl machineDao = WebContext.getBeanFactory()
				.getBean(LogicalMachineDaoImpl.class);
		LogicalMachine logicalMachine = machineDao.get(hostnameName);

		// hostname stays as it was unless the machine is found. When it is found, its stored
		// hostname replaces the property value in the log path.
		if (logicalMachine != null) {
			hostname = logicalMachine;
			hostnameName = logicalMachine.getHostname();
		}

		Map<String, String> internalVariables = getInternalVariables(jsonCommand);

		sharedLogFolder = internalVariables.get("InternalLogFolderPath");
		// For example, folder C:\logs, host srv1 and task 42 give
		// C:\logs\MACHINE_srv1\Task_42_DeployUpgradeDatabase.
		sharedLogFolder = sharedLogFolder + "\\MACHINE_" + hostnameName + "\\Task_" + getTaskId() + "_"
				+ "DeployUpgradeDatabase";
		internalLogFile = internalVariables.get("InternalLogFilePath");

		task.getTaskProperties().stream().filter(property -> property.getName().contains("CompanyDBId")).findFirst()
				.ifPresent(property -> {
					CompanyDBDaoImpl companyDao = WebContext.getBeanFactory()
							.getBean(CompanyDBDaoImpl.class);
					int identifier = Integer.parseInt(property.getValue());
					CompanyDB db = companyDao.find(CompanyDB.class, identifier);
					db.setTaskId(task);
					// A company in neither pending state keeps its status, and isUpgradeTask keeps
					// its previous value. The merge runs in its own transaction.
					if (db.hasStatus(ComponentDetectionLog.DeploymentStatus.TO_BE_DEPLOYED)) {
						db.setStatus(ComponentDetectionLog.DeploymentStatus.DEPLOYING);
						isUpgradeTask = false;
					}
					if (db.hasStatus(ComponentDetectionLog.DeploymentStatus.TO_BE_UPGRADED)) {
						db.setStatus(ComponentDetectionLog.DeploymentStatus.UPGRADING);
						isUpgradeTask = true;
					}
					JPASession.beginTransaction();
					JPASession.getEntityManager().merge(db);
					JPASession.commitTransaction();
				});
	}
}
