/*
 * Runs a task by building a command line, handing it to a remote workstation through the command
 * service, and recording the outcome on the persistent Task entity. Subclasses supply the command
 * in getCommand and may override preExec, postExec, getLogFolder and needAddDBLock;
 * getDBServerString and addInstallationPackage help build that command. execute moves the task
 * through WaitingForWorkstation and Processing, optionally holds a database-server lock while the
 * command runs, and afterwards sets the final status from what the remote side wrote back. stop
 * sends a stop command to the task's workstation and marks the task Cancelled.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.EventLogger.Level;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.VersionHelper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteOperation extends TaskOperation {
	private static final Logger logger = LoggerFactory.getLogger(RemoteOperation.class);
	/**
	 * Looked up from the web context's bean factory when the instance is constructed, so that
	 * factory must already be available by then.
	 */
	private CommandService cmdService = WebContext.getBeanFactory().getBean(CommandService.class);
	
	@Override
	public void execute()  {
		EventLogger.logEventDetail(Level.Info, this.getEventId(), "execute RemoteOperation task.", null, null);
		logger.info("execute RemoteOperation task.");
		
		EntityManager em = getTaskEntityManager();
		
		// find may return a cached instance; the refresh reloads it from the database so the token
		// and properties are current.
		Task task = em.find(Task.class, getTaskId());
		em.refresh(task);
		
		StringBuffer sb = new StringBuffer();
		try {
			getCommand(sb);
			// The task's token is appended after whatever arguments the subclass wrote.
			sb.append(" -UpgradeTaskToken ").append(task.getToken());
		} catch (ODataServiceException e) {
			beginTaskTransaction();
			task.setErrorCode(String.valueOf(e.getErrorCode()));
			task.setResultDescription(e.getLocalizedMessage());
			task.setStartTime(new Date());
			task.setEndTime(new Date());
			task.setStatus("Failed");
			commitTaskTransaction();

			EventLogger.logEventDetail(Level.Error, this.getEventId(), task.getDescription(), 
					e.getLocalizedMessage(), null);
			logger.error(LogUtils.getCurMethod() + "executing RemoteOperation task failed::", e);
			return;
		}
		
		// The unmasked command is what gets sent; only the masked copy below is logged and stored.
		String command = sb.toString();
		// remove privilege information
		String commandNoPassword = sb.toString();
		// The non-greedy match stops at the first semicolon, so 'PASSWORD=abc;UID=x;' becomes
		// 'PASSWORD=******;UID=x;'.
		commandNoPassword = commandNoPassword.replaceAll("PASSWORD=.*?;", "PASSWORD=******;");
		// Also catches '-DbPassword' arguments, so ' -DbPassword secret -UpgradeTaskToken t'
		// becomes ' -DbPassword ****** -UpgradeTaskToken t'.
		commandNoPassword = commandNoPassword.replaceAll("Password\\ .*?\\ ", "Password ****** ");
		
		EventLogger.logEventDetail(Level.Info, this.getEventId(), "remote command", commandNoPassword, null);
		logger.info("remote command: " + commandNoPassword);
		
		// The masked command is kept as a CommandLine property so the task record shows what was
		// run without the secrets.
		TaskProperty taskProperty = new TaskProperty();
		taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
		taskProperty.setName("CommandLine");
		taskProperty.setTask(task);
		taskProperty.setValue(commandNoPassword);
		em.persist(taskProperty);
		task.getTaskProperties().add(taskProperty);
		
		beginTaskTransaction();
		task.setStatus("WaitingForWorkstation");
		commitTaskTransaction();

		Command cmd = new Command(task, command);
		
		beginTaskTransaction();
		task.setStartTime(new Date());
		task.setStatus("Processing");
		commitTaskTransaction();
		
		// Default failure text, used when the task is still Processing after the command returns,
		// meaning the remote side never set a final status.
		String errordes = "Upgrade wizard has exited without updating the task status";
		boolean success  = true;
		
		// Stays -1 unless a DBServerInstanceID property is parsed; the finally block releases the
		// lock only for a value other than -1.
		int dbserverID = -1;
		try {
			// preExec runs before the lock is taken, inside the try so its exceptions become a
			// task failure.
			preExec();
			
			if(needAddDBLock()){
				TaskProperty tp1 = TaskUtil.findTaskProperty(task, "DBServerInstanceID");
				if(tp1 != null) {
					try {
						dbserverID = Integer.parseInt(tp1.getValue());
					} catch (Exception e) {
						logger.error(LogUtils.getCurMethod() + "parsing db server ID failed for value: " + tp1.getValue() + "::", e);
					}
					WorkstationManager.INSTANCE.addDatabaseServerLock(dbserverID);
				}
			}			
			
			// Tells insertCommand which task, and when a WorkstationID property exists which
			// machine, the command is for; without that property no LogicalMachineID is set
			// beforehand.
			Map<String, String> stationProperty = new HashMap<String, String>();
			int stationId = -1;
			TaskProperty property = TaskUtil.findTaskProperty(task, "WorkstationID");
			if(property != null){
				stationId = Integer.parseInt(property.getValue());
				stationProperty.put("LogicalMachineID", String.valueOf(stationId));
			}
			stationProperty.put("Task", Integer.toString(task.getId()));
			String result = cmdService.insertCommand(stationProperty, cmd);
			
			// A log-copy command is queued only when the subclass names a log folder and at least
			// one log-path property exists; it reuses the same station map with a timeout argument
			// of 180000.
			String logFolder = getLogFolder();
			if(logFolder != null){
				String logCmd = getCopyLogCommand(logFolder);
				if(logCmd != null){
					cmdService.insertCommand(stationProperty, new Command(task, logCmd), false, 180000);
				}
			}
			
			// When no workstation was given, a LogicalMachineID found in the map after
			// insertCommand is saved as the task's WorkstationID property, which execute reads at
			// its start.
			if(stationId == -1){
				String id = stationProperty.get("LogicalMachineID");
				if(id != null){
					beginTaskTransaction();
					TaskProperty tp = new TaskProperty();
					tp.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
					tp.setName("WorkstationID");
					tp.setTask(task);
					tp.setValue(id);
					em.persist(tp);
					commitTaskTransaction();
				}
			}
			
			logger.info("command result: " + result);
			// Any result other than the literal "success" is a failure, and its text becomes the
			// result description.
			if (!"success".equals(result)){
				errordes = result;
				success = false;
			}
			
		} catch (Exception e) {
			// Exceptions from preExec, from parsing the WorkstationID or from sending commands
			// become a failure description instead of propagating.
			errordes = e.toString();
			success = false;
			logger.error(LogUtils.getCurMethod() + "executing task failed::", e);
		} finally {
			
			if(dbserverID != -1) WorkstationManager.INSTANCE.moveDatabaseServerLock(dbserverID);
			
			try {				
				// Only a failure writes errordes here; postExec runs with either outcome, and an
				// ODataServiceException from it marks the task Failed.
				if(!success){
					beginTaskTransaction();
					task.setResultDescription(errordes);
					commitTaskTransaction();
				}				
				postExec(success);				
			} catch (ODataServiceException e) {
				beginTaskTransaction();
				task.setErrorCode(String.valueOf(e.getErrorCode()));
				task.setResultDescription(e.getLocalizedMessage());
				task.setStartTime(new Date());
				task.setEndTime(new Date());
				task.setStatus("Failed");
				commitTaskTransaction();
	
				EventLogger.logEventDetail(Level.Error, this.getEventId(), task.getDescription(), errordes, null);
				logger.error(LogUtils.getCurMethod() + "execute RemoteOperation task failed: " + errordes + "::", e);
			}
		}
		
		// Reloads to see the status the remote side wrote: Failed is only logged, a task still
		// Processing is forced to Failed with code 503, and any other status counts as done.
		em.refresh(task);		
		if("Failed".equalsIgnoreCase(task.getStatus())){
			EventLogger.logEventDetail(Level.Error, this.getEventId(), task.getDescription(), task.getResultDescription(), null);;
		} else if ("Processing".equalsIgnoreCase(task.getStatus())){			
			beginTaskTransaction();
			task.setErrorCode("503");
			task.setResultDescription(errordes);
			task.setEndTime(new Date());
			task.setStatus("Failed");
			commitTaskTransaction();
			
			EventLogger.logEventDetail(Level.Error, this.getEventId(), task.getDescription(), errordes, null);
			logger.error("execute RemoteOperation task failed: " + errordes);
		}
		else {
			EventLogger.logEventDetail(Level.Info, this.getEventId(), task.getDescription(), "done", null);
			logger.info("execute RemoteOperation task result: " + task.getStatus());
		}
		logger.info("finish command: " + commandNoPassword);
	}
	
	protected void preExec(){}
	
	protected void postExec(boolean success){}
	
	/**
	 * Subclasses append the command line into the buffer; throwing ODataServiceException makes
	 * execute fail the task without sending anything.
	 */
	protected abstract void getCommand(StringBuffer command) throws ODataServiceException;
	
	/**
	 * Returning a non-null folder makes execute queue a copy of the upgrade logs into it after the
	 * main command.
	 */
	protected String getLogFolder(){
		return null;
	}
	
	/**
	 * Returning true makes execute hold a database-server lock, keyed by the task's
	 * DBServerInstanceID, while the command runs.
	 */
	protected boolean needAddDBLock(){
		return false;
	}
	
	/**
	 * Appends the database server arguments for the task's DBServerInstanceID, throwing
	 * ODataServiceException with a distinct code for a missing property, unknown server, empty
	 * host name or a server that is not Online.
	 */
	protected void getDBServerString(StringBuffer command) throws ODataServiceException {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());

		TaskProperty tp = TaskUtil.findTaskProperty(task, "DBServerInstanceID");
		if(tp == null){
			logger.error("No DBServerInstanceID property");
			throw new ODataServiceException(8104);
		}
		
		int serverID = Integer.parseInt(tp.getValue());
		DBServerInstance dbServer = em.find(DBServerInstance.class, serverID);
		if(dbServer == null){
			logger.error("DBServerInstanceID " + serverID + " does not exist");
			throw new ODataServiceException(8105, serverID);
		} else if ( dbServer.getName()== null || dbServer.getName().isEmpty()){
			logger.error("The host name of DBServerInstance " + serverID + " is empty.");
			throw new ODataServiceException(8106, serverID);				
		} else if(!"Online".equalsIgnoreCase(dbServer.getStatus())){
			logger.error("DBServerInstance " + serverID + " is not online.");
			throw new ODataServiceException(8003, serverID);
		} else {
			command.append(" -DbServerType ").append(getDBServerTypeInt(dbServer.getServerType()));
			// HANA hosts without a port get 30015, so 'hanahost' is passed as 'hanahost:30015';
			// other types use either a trusted connection without credentials or an explicit user
			// name and password.
			if(DBMServerType.HANA.getServerType().equalsIgnoreCase(dbServer.getServerType())){
				String serverName = dbServer.getName();
				if(serverName.indexOf(":") == -1){
					serverName = serverName+":30015";
				}
				command.append(" -Server ").append(serverName);
				command.append(" -DbUserName ").append(dbServer.getUserName())
				.append(" -DbPassword ").append(dbServer.getPassword());
			} else {
				command.append(" -Server ").append(dbServer.getName());
				if(dbServer.getIsTrustedConnection()){
					command.append(" -DbTrusted true");
				} else {
					command.append(" -DbTrusted false").append(" -DbUserName ").append(dbServer.getUserName())
					.append(" -DbPassword ").append(dbServer.getPassword());
				}
			}
		}
	}
	
	/**
	 * Maps the type name to its number through DBMServerType; a number of zero or below is
	 * rejected with code 8107.
	 */
	protected String getDBServerTypeInt(String serverType) throws ODataServiceException {
		int type = DBMServerType.get(serverType).getTypeNum();
		if( type > 0){
			return String.valueOf(type);
		} else {
			logger.error("The server type " + serverType + " is invalid.");
			throw new ODataServiceException(8107, serverType);
		}
	}
	

	/*
	 * Sends a stop command to the task's workstation and marks the task as cancelled.
	 */
	public void stop(){
		EntityManager em = getTaskEntityManager();
		
		Task task = em.find(Task.class, getTaskId());
		Command cmd = new Command(task, "stop");
		
		WorkstationManager wmgr = WorkstationManager.INSTANCE;
		Workstation station = wmgr.retrieveTaskWorkstation(task.getToken());
		// With no workstation recorded for the task's token, nothing is sent and the task status
		// is left unchanged.
		if(station == null) return;
	
		Map<String, String> stationProperty = new HashMap<String, String>();
		stationProperty.put("AgentID", String.valueOf(station.getId()));
		stationProperty.put("LogicalMachineID", String.valueOf(station.getLMId()));
		stationProperty.put("Task", Integer.toString(task.getId()));
		// Sent with timeout argument -1; the result is only logged, and the task is marked
		// Cancelled whatever it says.
		String result = cmdService.insertCommand(stationProperty, 
						cmd, false, -1);
		logger.info("stop Task result " + result);

		em.refresh(task);//reload the task before updating it.		
		
		beginTaskTransaction();
		task.setResultDescription("Operation canceled by user");
		task.setEndTime(new Date());
		task.setStatus("Cancelled");
		commitTaskTransaction();
	}
	
	/**
	 * A null buffer is silently ignored, while a null package or blank Upgrade Wizard URI throws
	 * ODataServiceException.
	 */
	protected void addInstallationPackage(B1InstallationPackageRepository ipr, StringBuffer command){
		if(command == null){
			return;
		}
		
		if(ipr == null){
			logger.error("B1InstallationPackageRepository property is invalid.");
			throw new ODataServiceException(8101);
		}
		
		String uri = ipr.getUpgradeWizardURI();
		if((uri != null) && !(uri = uri.trim()).isEmpty()){
			command.append(uri);
			// The trimmed URI gets a separator if missing, so 'C:\pkg' at version '930.000.00'
			// yields 'C:\pkg/SAP Business One.exe -upgrade -version 930.000.00'; versions below
			// '920.000.00' run 'Upgrade.exe'.
			if(!uri.endsWith("/") && !uri.endsWith("\\")){
				command.append("/");
			}
			
			if(VersionHelper.compare(ipr.getVersion(), "920.000.00") >= 0){
				command.append("SAP Business One.exe -upgrade");
			}else {
				command.append("Upgrade.exe");
			}
			
			command.append(" -version " + ipr.getVersion());
		} else {
			logger.error("The Upgrade Wizard URI of B1InstallationPackageRepository " 
						 + ipr.getId() + " is empty.");
			throw new ODataServiceException(8102);
		}
	}
	
	/**
	 * Builds 'CopyLog -from src -to dest' pairs for the two upgrade log properties and rewrites
	 * each property to its destination path; returns null when neither property exists, so no copy
	 * command is sent.
	 */
	private String getCopyLogCommand(String logFolder){
		StringBuffer command = new StringBuffer();
		boolean hasLog = false;
		command.append("CopyLog");

		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		em.refresh(task);
		TaskProperty tp = TaskUtil.findTaskProperty(task, "BusinessOneUpgradeUpgradeWizard");
		if(tp != null){
			hasLog = true;
			String fullpath = tp.getValue();
			// The file name is whatever follows the server's last separator: with '\',
			// 'C:\logs\wiz.log' gives 'wiz.log', and a path with no separator is used whole.
			String fileName = fullpath.substring(fullpath.lastIndexOf(File.separatorChar) + 1);
			String desfile = logFolder + File.separator + fileName;
			
			command.append(" -from ").append(fullpath).append(" -to ").append(desfile);
			
			em.getTransaction().begin();
			tp.setValue(desfile);
			em.merge(tp);
			em.getTransaction().commit();
		}
		
		tp = TaskUtil.findTaskProperty(task, "BusinessOneUpgradeB1Upgrade");
		if(tp != null){
			hasLog = true;
			String fullpath = tp.getValue();
			String fileName = fullpath.substring(fullpath.lastIndexOf(File.separatorChar) + 1);
			String desfile = logFolder + File.separator + fileName;
			
			command.append(" -from ").append(tp.getValue()).append(" -to ").append(desfile);
			
			beginTaskTransaction();
			tp.setValue(desfile);
			em.merge(tp);
			commitTaskTransaction();
		}
		if(!hasLog){
			return null;
		} else {
			return command.toString();
		}
	}
}
