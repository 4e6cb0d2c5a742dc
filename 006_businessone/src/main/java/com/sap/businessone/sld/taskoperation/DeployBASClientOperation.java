/*
 * Deploys client software and its gatekeeper components onto a logical machine by queuing remote
 * commands, and keeps the status of any web server on that machine in step. The single execute
 * method reads task properties, checks the machine and web server, and builds two SBOClientHelper
 * command lines. It queues those commands and a SaveFile command through CommandService, then
 * records the client, the masked command line and the task result. Task rows go through the task
 * entity manager and machine, server and client rows through the BO entity manager, each in its
 * own transaction.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.function.SBOClientService;
import com.sap.businessone.sld.model.B1Client;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.B1ODTsUtils;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance runs one task, identified by the task framework's task id. Service beans are taken
 * from the web context's bean factory when the instance is built.
 */
public class DeployBASClientOperation extends TaskOperation {
    private final static Logger logger = LoggerFactory.getLogger(DeployBASClientOperation.class);
    /**
     * Queues remote commands for a station, which is identified by the LogicalMachineID and Task
     * keys of a property map.
     */
    private CommandService cmdService = WebContext.getBeanFactory().getBean(CommandService.class);
    /**
     * Used only to look up a client row for the machine and bitness when the web server has no
     * client linked yet.
     */
    private SBOClientService clientService = WebContext.getBeanFactory().getBean(SBOClientService.class);

    /**
     * Every failure is caught, including Errors, and written to the task rather than thrown to the
     * caller. The finally block then sets the web server's life-cycle status back to Running when
     * the success path did not.
     */
    @Override
    public void execute() {
        logger.info("execute DeployBASClientOperation task.");
        EntityManager em = super.getTaskEntityManager();
        EntityManager boem = super.getBOEntityManager();
        // The start time is set on the managed entity here and written by the first
        // task-transaction commit further down.
        Task task = em.find(Task.class, super.getTaskId());
        task.setStartTime(new Date());
        B1WebServer bas = null;
        // Set only after the web server has been returned to Online/Running, so the finally block
        // knows to leave it alone.
        boolean backToRunning = false;
        String version = null, serverType = null;
        try {
            TaskProperty tp = TaskUtil.findTaskProperty(task, "MachineID");
            if (tp == null) {
                logger.error("No MachineID property");
                throw new ODataServiceException(1109);
            }
            // A non-numeric MachineID throws NumberFormatException, which the catch block records
            // like any other failure.
            int machineID = Integer.parseInt(tp.getValue());
            LogicalMachine machine = boem.find(LogicalMachine.class, machineID);
            if (machine == null) {
                logger.error("Machine " + machineID + " does not exist.");
                throw new ODataServiceException(1110, new Object[] {machineID});
            }
            // Deployment goes ahead only on a machine whose status is exactly "Online", compared
            // case-sensitively.
            if (!"Online".equals(machine.getStatus())) {
                throw new ODataServiceException(1111,
                        new Object[] { machine.getHostname()});
            }
            // Only the first web server bound to the machine is used; with none, bas stays null
            // and every server-related step below is skipped.
            List<B1WebServer> bases = boem
                    .createQuery("select bas from B1WebServer bas where bas.logicalMachine.id=:id",
                            B1WebServer.class).setParameter("id", machineID).getResultList();
            if (CollectionUtils.isNotEmpty(bases)) {
                bas = bases.get(0);
                // When the task names a service unit, it has to match the unit hosting this web
                // server. For example, ServiceUnitID "5" against hosting unit 7 is rejected.
                if (bas.getHostingUnit() != null) {
                    tp = TaskUtil.findTaskProperty(task, "ServiceUnitID");
                    if (tp != null
                            && Integer.parseInt(tp.getValue()) != bas.getHostingUnit().getId().intValue()) {
                        throw new ODataServiceException(3216,
                                new Object[] { bas.getName()});
                    }
                }
                // An explicit Version property wins; otherwise the version of the hosting unit is
                // used, and it is an error when there is none.
                tp = TaskUtil.findTaskProperty(task, "Version");
                if (tp != null) {
                    version = tp.getValue();
                }
                else {
                    if (bas.getHostingUnit() == null) {
                        throw new ODataServiceException(1116);
                    }
                    version = bas.getHostingUnit().getVersion();
                }
                tp = TaskUtil.findTaskProperty(task, "ServerType");
                if (tp != null) {
                    serverType = tp.getValue();
                }
                else {
                    B1InstallationPackageRepository B1ipr = null;
                    if (bas.getHostingUnit() != null) {
                        B1ipr = bas.getHostingUnit().getInstallationPackageRepository();
                    }
                    if (B1ipr == null) {
                        throw new ODataServiceException(1116);
                    }
                    // A Hanaenabled flag that is null counts as false, so such a repository gives
                    // the MSSQL server type.
                    serverType = B1ipr.getHanaenabled() != null && B1ipr.getHanaenabled().booleanValue() ? DBMServerType.HANA.getServerType()
                            : DBMServerType.MSSQL.getServerType();
                }
                // Only the exact lower-case string "true" turns on extract mode; "TRUE" or a
                // missing property means normal mode.
                tp = TaskUtil.findTaskProperty(task, "NeedExtraceSBOClientInstaller");
                boolean extract = (tp != null && "true".equals(tp.getValue()));
                // The shared lock covers the check of the status and its update together, so two
                // tasks cannot both find the server Running and both switch it to Deploying.
                synchronized (B1WebServer.LOCK) {
                    // In extract mode the server is moved to Maintenance/Deploying from any state
                    // and the write is skipped when it is already there. In normal mode the server
                    // has to be Online and Running first.
                    if (extract) {
                        if (!"Maintenance".equalsIgnoreCase(bas.getStatus())
                                || !"Deploying".equalsIgnoreCase(
                                        bas.getLifeCycleStatus())) {
                            beginBOTransaction();
                            bas.setStatus("Maintenance");
                            bas.setLifeCycleStatus("Deploying");
                            boem.merge(bas);
                            commitBOTransaction();
                        }
                    }
                    else {
                        if (!"Online".equalsIgnoreCase(bas.getStatus())) {
                            throw new ODataServiceException(1128,
                                            new Object[] { bas.getName()});
                        }
                        if (!"Running".equalsIgnoreCase(bas.getLifeCycleStatus())) {
                            throw new ODataServiceException(1122,
                                            new Object[] { bas.getName()});
                        }
                        beginBOTransaction();
                        bas.setStatus("Maintenance");
                        bas.setLifeCycleStatus("Deploying");
                        boem.merge(bas);
                        commitBOTransaction();
                    }
                }
            }
            tp = TaskUtil.findTaskProperty(task, "InstallerPath");
            if (tp == null) {
                logger.error("No InstallerPath property");
                throw new ODataServiceException(1113);
            }
            String path = tp.getValue();

            tp = TaskUtil.findTaskProperty(task, "LicenseServerName");
            if (tp == null) {
                throw new ODataServiceException(1119);
            }
            String licenseServerName = tp.getValue();

            // When LicenseServerPort is missing, port 30000 is used.
            tp = TaskUtil.findTaskProperty(task, "LicenseServerPort");
            String licenseServerPort;
            if (tp == null) {
                licenseServerPort = "30000";
            }
            else {
                licenseServerPort = tp.getValue();
            }

            tp = TaskUtil.findTaskProperty(task, "DestPath");
            TaskProperty bitness = TaskUtil.findTaskProperty(task, "ClientBitness");
            String destPath;
            // An explicit DestPath is used only together with ClientBitness. Without DestPath,
            // bitness "32" or "64" picks the default x86 or x64 install folder, and any other
            // value is an error.
            if (tp == null || bitness == null) {
                if (bitness == null) {
                    logger.error("Cannot resolve which version should be installed");
                    throw new ODataServiceException(1130, new Object[] {"BAS client"});
                } else if ("32".equals(bitness.getValue())) {
                    destPath = "C:\\Program Files (x86)\\SAP\\SAP Business One";
                } else if ("64".equals(bitness.getValue())) {
                    destPath = "C:\\Program Files\\SAP\\SAP Business One";
                } else {
                    logger.error("Wrong value of bitness [bitness: " + bitness + "]");
                    throw new ODataServiceException(1130, new Object[] {"BAS client"});
                }
            }
            else {
                destPath = tp.getValue();
            }

            // The station map sends each queued command to the machine; the Task key is added just
            // before the first command is built.
            Map<String, String> stationProperty = new HashMap<String, String>();
            stationProperty.put("LogicalMachineID", String.valueOf(machine.getId()));

            String serviceUserName = null;
            String servicePassword = null;
            String sldAddr = null;
            // filled service username and password for client
            tp = TaskUtil.findTaskProperty(task, "ServiceUserName");
            if (tp != null){
            	serviceUserName = tp.getValue();
            	if(StringUtils.isNotBlank(serviceUserName)){
            		// A bare account name gets the global user domain in front. For "svc" in
            		// domain "CORP" the result is "CORP\svc", while "CORP\svc" or "svc@corp" stay
            		// as they are.
            		if(serviceUserName.indexOf('\\') < 0 && serviceUserName.indexOf('@') < 0){
            			serviceUserName = SystemGlobalSetting.getUserDomain() + "\\" + serviceUserName;
            		}
            		
            		tp = TaskUtil.findTaskProperty(task, "ServicePassword");
            		if(tp != null){
            			servicePassword = tp.getValue();
            		}            		
            	}
            }
            
            tp = TaskUtil.findTaskProperty(task, "SLDAddr");
            if (tp != null){
            	sldAddr = tp.getValue();
            }
            
            // prepare GateKeeper certificate file
            String gkCertFile = (bas != null && bas.getCertFile() != null) ? bas.getCertFile() : "";
			// Both certificate values fall back to empty strings, so the file below is written
			// only when the server has a non-blank certificate file and a non-blank certificate
			// password.
			String gkCertPass = (bas != null && bas.getCertPass() != null) ? bas.getCertPass() : "";
            String gkCertificate = "";
            if (!StringUtils.isBlank(gkCertFile) && !StringUtils.isBlank(gkCertPass)) {
				try {
					gkCertificate = bas.getHostingUnit().getSharedFolder().getUri()
				            		+ "\\" + bas.getName() + ".crt";
					File f = new File(gkCertificate);
					// Any old file is removed first, so the new file holds only the two lines
					// written next.
					Files.deleteIfExists(f.toPath());
					PrintWriter out = new PrintWriter(gkCertificate);
	 				// The file holds two lines: the Base64-encoded certificate password, then the
	 				// stored certificate file value.
	 				out.println(Base64.encodeBase64String(gkCertPass.getBytes()));
	 				out.println(gkCertFile);
	 				out.close();
			
 				} catch (Exception e) {
                    throw new ODataServiceException(1106,
                    			new ODataServiceExceptionData("Failed to create certificate file in shared folder."));
				}
            }
            
			// Parse port url
			// e.g. https://203.0.113.10:8443/Gatekeeper/services/GatekeeperTester.svc
			String basPort = "";
			// Splitting on ':' gives three or more parts only when the URL has an explicit port.
			// With no web server the array is empty, which also leads to 443.
			String urlStrings[] = bas != null ? bas.getAccessUrl().split(":") : new String[0];
			if (urlStrings.length <= 2) {
				basPort = "443"; 
			} else {
				urlStrings = urlStrings[2].split("/");
				basPort = urlStrings[0];
			}
            // deploy B1 client files
            stationProperty.put("Task", Integer.toString(task.getId()));
            // The license server goes into the -command argument as destPath*name:port. The
            // service account goes into a /v switch only when a user name was resolved.
            Command cmd = new Command(task,"SBOClientHelper -deployClient -version " + version
                            + " -serverType " + serverType + " -path " + path
                            + " -bitness " + bitness.getValue() 
                            + " -command \""
                            + destPath + "*" + licenseServerName + ":" + licenseServerPort + "\""                            
                            + (StringUtils.isBlank(serviceUserName) ? "" : (" /v\"SERVICEUSERNAME=" + serviceUserName + " SERVICEPASSWORD=" + servicePassword + "\"")));

            
            // Queue the remote command
            String sessionRawData = 
            	cmdService.insertCommand(stationProperty, 
            							 cmd, 
            						     false, 
            						     3600000L);
            logger.info(sessionRawData);
            // The station answers with a string that must begin with "success:"; anything else,
            // null or empty stops the task before the gatekeeper command is queued.
            if (sessionRawData == null || sessionRawData.isEmpty()
                            || !sessionRawData.startsWith("success:")) {
                throw new ODataServiceException(1106,
                           					    new ODataServiceExceptionData(sessionRawData));
            }
            
            // Deploy GateKeeper files
            // Remote agent expects the standard package folder, so "Packages.x64" is replaced with "Packages"
            path = path.replace("\\UpgradeCD\\Packages.x64\\Client", 
            					"\\UpgradeCD\\Packages\\Client");
            
            // HelpPath is the GateKeeper installation folder below the client package path
            String helpPath = path;
            // Adding the separator only when it is missing keeps a path ending in a backslash from
            // getting a doubled separator.
            if (!helpPath.endsWith(File.separator)) {
                helpPath += File.separator;
            }
            helpPath += "SAP GateKeeper Installation";
            
            // The Id is the web server id, or an escaped empty quoted value when there is no
            // server. SLD credentials are added only when a service user name was resolved.
            Command cmdGK = new Command(task, "SBOClientHelper -deployGateKeeper -version " + version
                    			+ " -serverType " + serverType + " -path " + path
                    			+ " -certificate \"" + gkCertificate + "\"" + " -port " + basPort
                    			+ " -command " 
                    			+ " /v\"Id=" + ((bas!=null && bas.getId() != null) ? bas.getId().toString() : "\\\"\\\"") + 
                    			" HelpPath=\\\"" + helpPath + "\\\"" + 
                    			" B1ClientPath=\\\"" + destPath + "\\\"" +
                                " SLDAddr=" + sldAddr + 
                                ((StringUtils.isBlank(serviceUserName)) ? "\\\"\\\"" : (" SLDUser=" + serviceUserName + " SLDPass=" + servicePassword)) + "\"" );
            
            // Queue the remote command
            String sessionRawDataGK = 
            	cmdService.insertCommand(stationProperty, 
            							 cmdGK, 
            						     false, 
            						     3600000L);

            // Same success check as for the client command; a failure here leaves the client
            // command already queued.
            if (sessionRawDataGK == null || sessionRawDataGK.isEmpty()
                            || !sessionRawDataGK.startsWith("success:")) {
                throw new ODataServiceException(1106,
                           					    new ODataServiceExceptionData(sessionRawDataGK));
            }                       
            
            // log the client command without password
            String commandNoPassword = cmd.getCommand();
            // The password is masked before the command is logged or stored as the CommandLine
            // task property.
            commandNoPassword = commandNoPassword.replaceAll("SERVICEPASSWORD=.*\"", "SERVICEPASSWORD=******\"");
            
            EventLogger.logEventDetail(EventLogger.Level.Info,
					                   super.getEventId(),
					                   "remote command",
					                   commandNoPassword,
					                   null);            
            logger.info("remote command: " + commandNoPassword);
			
			// The CommandLine property is persisted and also added to the task's in-memory list,
			// so the task keeps the masked command even though it is not queued again.
			TaskProperty taskProperty = new TaskProperty();
			taskProperty.setId(IdGenerator.getIdGenerator()
							  .getNextId(TaskProperty.class));
			taskProperty.setName("CommandLine");
			taskProperty.setTask(task);
			taskProperty.setValue(commandNoPassword);
			em.persist(taskProperty);
			task.getTaskProperties().add(taskProperty);
			
            // Deploy B1ODTsSvc dll
            String file = "B1ODTsSvc.dll";
            // The DLL bytes for this version are Base64-encoded so they can travel inside the text
            // command.
            String content = Base64.encodeBase64String(B1ODTsUtils
                            .getB1ODTsSvcDll(false, version));
            
            // The reply of this queued command is not checked, and it has a much shorter timeout
            // than the two deployment commands.
            cmdService.insertCommand(stationProperty, 
					                new Command(task, "SaveFile -file " + file + " -bitness " + bitness.getValue() + " -content "
					                                + content), 
				                    false, 
				                    25000L);

            // register client
            if (bas != null) {
                // The server row is refreshed first so that a client link written elsewhere during
                // deployment is seen.
                boem.refresh(bas);
                B1Client client = bas.getClient();
                if (client == null) {
                    JPASession.beginTransaction();
                    // The lookup runs in its own JPASession transaction, and the client is then
                    // loaded again through the BO entity manager so it is managed there.
                    List<B1Client> clients = clientService.retrieveSBOClients(machineID, Integer.parseInt(bitness.getValue()));
                    JPASession.commitTransaction();
                    if(CollectionUtils.isNotEmpty(clients)) {
                        client = boem.find(B1Client.class, clients.get(0).getId());
                        bas.setClient(client);
                    }
                } else {
                	// An existing client row is refreshed and only its version is set to the
                	// deployed version.
                	boem.refresh(client);
                	client.setVersion(version);
                	boem.merge(client);
                }
                // On success the server goes back to Online/Running, and the finally block is told
                // through backToRunning to skip its reset.
                beginBOTransaction();
                bas.setStatus("Online");
                bas.setLifeCycleStatus("Running");
                boem.merge(bas);
                commitBOTransaction();
                backToRunning = true;
            }
            // The task is marked Successful with error code "0" and 100 percent progress only
            // after every step above has finished without throwing.
            super.beginTaskTransaction();
            task.setErrorCode("0");
            task.setEndTime(new Date());
            task.setProgressPercentage(100);
            task.setStatus("Successful");
            super.commitTaskTransaction();
            logger.info("execute DeployBASClient task successful.");
            EventLogger.logEventDetail(EventLogger.Level.Info, super.getEventId(), task.getDescription(), null,
                            null);
        } catch (Throwable e) {
            super.beginTaskTransaction();
            // TaskUtil.logError writes the error onto the task and returns the message that is
            // also sent to the event log.
            String message = TaskUtil.logError(e, task);
            super.commitTaskTransaction();
            logger.error(LogUtils.getCurMethod() + "execute DeployBASClient task failed::", e);
            EventLogger.logEventDetail(EventLogger.Level.Error, super.getEventId(), task.getDescription(), message, null);
        } finally {
            // This reset covers failures after the server was found, including the status checks
            // in normal mode. It sets only the life-cycle status back to Running and leaves the
            // Maintenance status unchanged.
            if (bas != null && !backToRunning) {
                beginBOTransaction();
                boem.refresh(bas);
                bas.setLifeCycleStatus("Running");
                boem.merge(bas);
                commitBOTransaction();
            }
        }
    }

}
