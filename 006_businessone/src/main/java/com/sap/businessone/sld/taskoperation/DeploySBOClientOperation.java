/*
 * Runs a task that installs the SBO client on a logical machine: it reads the task's properties,
 * checks the machine and any presentation server on it, and then queues remote commands through
 * CommandService. If the machine hosts a presentation server, that server is moved to
 * Maintenance/Deploying under PresentationServer.LOCK before the install and back to
 * Online/Running afterward. The finally block restores the Running lifecycle status when the
 * success path did not reach that step. The task entity manager handles Task and TaskProperty
 * rows, and the BO entity manager handles machines, servers and clients.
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
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.B1ODTsUtils;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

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
 * op to deploy sbo client
 */
public class DeploySBOClientOperation extends TaskOperation {

    private static final Logger logger = LoggerFactory.getLogger(DeploySBOClientOperation.class);
    /**
     * Both services are fetched from WebContext's bean factory in field initializers, so the
     * factory must be available when the operation is constructed.
     */
    private CommandService cmdService = WebContext.getBeanFactory().getBean(CommandService.class);
    private SBOClientService clientService = WebContext.getBeanFactory().getBean(SBOClientService.class);

    public DeploySBOClientOperation() {
        super();
    }

    /**
     * Failures inside the try block, including runtime errors, are caught as Throwable and
     * recorded on the task instead of being propagated to the caller.
     */
    @Override
    public void execute() {

        logger.info("execute DeploySBOClient task.");

        EntityManager em = this.getTaskEntityManager();
        EntityManager boem = this.getBOEntityManager();

        // The task lookup and its start time sit outside the try, so an exception here is not
        // recorded through TaskUtil.logError.
        Task task = em.find(Task.class, this.getTaskId());
        task.setStartTime(new Date());
        // ps is declared outside the try so the finally block can see it. backToRunning stops the
        // finally block from resetting a server that the success path already returned to Running.
        boolean backToRunning = false;
        PresentationServer ps = null;
        String version = null;
        String serverType = null;
        try {
            TaskProperty tp = TaskUtil.findTaskProperty(task, "MachineID");

            if (tp == null) {
                logger.error("No MachineID property");
                throw new ODataServiceException(1109);
            }
            // A non-numeric MachineID makes parseInt throw NumberFormatException, which the catch
            // below records as a task failure.
            int machineID = Integer.parseInt(tp.getValue());
            LogicalMachine machine = boem.find(LogicalMachine.class, machineID);
            if (machine == null) {
                logger.error("Machine " + machineID + " does not exist.");
                throw new ODataServiceException(1110, machineID);
            }
            // The machine status check is exact and case-sensitive, unlike the case-insensitive
            // checks on the presentation server further down.
            if (!"Online".equals(machine.getStatus())) {
                throw new ODataServiceException(1111, machine.getHostname());
            }

            // Only the first presentation server found on the machine is used. If there is none,
            // all server steps are skipped and version and serverType stay null.
            List<PresentationServer> pses = boem.createQuery("select ps from PresentationServer ps where ps.logicalMachine.id=:id", PresentationServer.class).setParameter("id", machineID).getResultList();

            if (CollectionUtils.isNotEmpty(pses)) {
                ps = pses.get(0);
                // When the server belongs to a hosting unit, a supplied ServiceUnitID must equal
                // that unit's id. A missing ServiceUnitID passes this check.
                if (ps.getHostingUnit() != null) {
                    tp = TaskUtil.findTaskProperty(task, "ServiceUnitID");
                    if (tp != null && Integer.parseInt(tp.getValue()) != ps.getHostingUnit().getId()) {
                        throw new ODataServiceException(3211, ps.getName());
                    }
                }

                // An explicit Version property wins. Otherwise the hosting unit's version is used,
                // and having no hosting unit is an error.
                tp = TaskUtil.findTaskProperty(task, "Version");
                if (tp != null) {
                    version = tp.getValue();
                } else {
                    if (ps.getHostingUnit() == null) {
                        throw new ODataServiceException(1116);
                    }
                    version = ps.getHostingUnit().getVersion();
                }

                tp = TaskUtil.findTaskProperty(task, "ServerType");
                if (tp != null) {
                    serverType = tp.getValue();
                } else {
                    B1InstallationPackageRepository B1ipr = null;
                    if (ps.getHostingUnit() != null) {
                        B1ipr = ps.getHostingUnit().getInstallationPackageRepository();
                    }
                    if (B1ipr == null) {
                        throw new ODataServiceException(1116);
                    }
                    // For example, getHanaenabled() returning TRUE gives the HANA server type,
                    // while null or FALSE gives MSSQL.
                    serverType = (B1ipr.getHanaenabled() != null && B1ipr.getHanaenabled() == true) ? DBMServerType.HANA.getServerType() : DBMServerType.MSSQL.getServerType();
                }

                tp = TaskUtil.findTaskProperty(task, "NeedExtraceSBOClientInstaller");
                // Extraction is on only for the exact string "true". Any other value, or no
                // property at all, takes the stricter path.
                boolean extract = (tp != null && "true".equals(tp.getValue()));

                // The shared lock serializes status changes on presentation servers. In extract
                // mode a server already in Maintenance/Deploying is left alone. Otherwise it must
                // be Online and Running first, so a second deployment started on the same server
                // fails.
                synchronized (PresentationServer.LOCK) {
                    if (extract) {
                        if (!"Maintenance".equalsIgnoreCase(ps.getStatus()) || !"Deploying".equalsIgnoreCase(ps.getLifeCycleStatus())) {
                            this.beginBOTransaction();
                            ps.setStatus("Maintenance");
                            ps.setLifeCycleStatus("Deploying");
                            boem.merge(ps);
                            this.commitBOTransaction();
                        }
                    } else {
                        if (!"Online".equalsIgnoreCase(ps.getStatus())) {
                            throw new ODataServiceException(1114, ps.getName());
                        }
                        if (!"Running".equalsIgnoreCase(ps.getLifeCycleStatus())) {
                            throw new ODataServiceException(1115, ps.getName());
                        }
                        this.beginBOTransaction();
                        ps.setStatus("Maintenance");
                        ps.setLifeCycleStatus("Deploying");
                        boem.merge(ps);
                        this.commitBOTransaction();
                    }
                }
            }

            // InstallerPath and LicenseServerName are required. A missing port falls back to
            // "30000".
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

            tp = TaskUtil.findTaskProperty(task, "LicenseServerPort");
            String licenseServerPort = (tp == null) ? "30000" : tp.getValue();

            // DestPath is used only when ClientBitness is also set. Bitness is always required
            // because bitness.getValue() goes into both later commands. Without DestPath, "32"
            // picks the Program Files (x86) folder, "64" picks Program Files, and any other value
            // fails.
            tp = TaskUtil.findTaskProperty(task, "DestPath");
            TaskProperty bitness = TaskUtil.findTaskProperty(task, "ClientBitness");
            String destPath;
            if (tp == null || bitness == null) {
                if (bitness == null) {
                    logger.error("Cannot resolve which version should be installed");
                    throw new ODataServiceException(1130, "SBO client");
                }
                if ("32".equals(bitness.getValue())) {
                    destPath = "C:\\Program Files (x86)\\SAP\\SAP Business One";
                } else if ("64".equals(bitness.getValue())) {
                    destPath = "C:\\Program Files\\SAP\\SAP Business One";
                } else {
                    logger.error("Wrong value of bitness [bitness: " + bitness + "]");
                    throw new ODataServiceException(1130, "SBO client");
                }
            } else {
                destPath = tp.getValue();
            }
            // These two entries tell the command service which machine and task the commands are
            // for. The same map is passed with every command below.
            Map<String, String> stationProperty = new HashMap<String, String>();
            stationProperty.put("LogicalMachineID", String.valueOf(machine.getId()));
            stationProperty.put("Task", Integer.toString(task.getId()));

            String serviceUserName = null;
            String servicePassword = null;
            String sldAddr = null;
            // A user name with neither a backslash nor an '@' gets the global user domain
            // prefixed, so "svc" becomes domain + "\svc", while "DOM\svc" or "svc@dom" stay as
            // they are. The password is read only when the user name is not blank.
            tp = TaskUtil.findTaskProperty(task, "ServiceUserName");
            if (tp != null) {
                serviceUserName = tp.getValue();
                if (StringUtils.isNotBlank(serviceUserName)) {
                    if (serviceUserName.indexOf('\\') < 0 && serviceUserName.indexOf('@') < 0) {
                        serviceUserName = SystemGlobalSetting.getUserDomain() + "\\" + serviceUserName;
                    }
                    tp = TaskUtil.findTaskProperty(task, "ServicePassword");
                    if (tp != null) {
                        servicePassword = tp.getValue();
                    }
                }
            }
            tp = TaskUtil.findTaskProperty(task, "SLDAddr");
            if (tp != null) {
                sldAddr = tp.getValue();
            }

            // The mere presence of UninstallGK triggers this step, whatever its value. With no
            // server id, or no credentials, an escaped empty quoted pair is sent in their place.
            tp = TaskUtil.findTaskProperty(task, "UninstallGK");
            if (tp != null) {
                Command cmdGK = new Command(task, "SBOClientHelper -uninstallGateKeeper -path " + path + " -command " + " /v\"Id=" + ((ps == null || ps.getId() == null) ? "\\\"\\\"" : ps.getId().toString()) + " SLDAddr=" + sldAddr + (StringUtils.isBlank(serviceUserName) ? "\\\"\\\"" : (" SLDUser=" + serviceUserName + " SLDPass=" + servicePassword)) + "\"");
                String sessionRawData = cmdService.insertCommand(stationProperty, cmdGK, false, 3600000);
                logger.info(sessionRawData);
                // The remote reply must be non-empty and start with "success:". Anything else,
                // including null, aborts the task with the raw reply attached.
                if (sessionRawData == null || sessionRawData.isEmpty() || !sessionRawData.startsWith("success:")) {
                    throw new ODataServiceException(1127, new ODataServiceExceptionData(sessionRawData));
                }
            }

            // The -command argument joins the destination and license server as
            // destPath*name:port, for example "C:\...\SAP Business One*lic:30000". A /v block with
            // service credentials is appended only when a user name is set.
            Command cmd = new Command(task, "SBOClientHelper -deployClient -version " + version + " -serverType " + serverType + " -path " + path + " -bitness " + bitness.getValue() + " -command \"" + destPath + "*" + licenseServerName + ":" + licenseServerPort + "\"" + (StringUtils.isBlank(serviceUserName) ? "" : (" /v\"SERVICEUSERNAME=" + serviceUserName + " SERVICEPASSWORD=" + servicePassword + "\"")));
            String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false, 3600000);
            logger.info(sessionRawData);
            if (sessionRawData == null || sessionRawData.isEmpty() || !sessionRawData.startsWith("success:")) {
                throw new ODataServiceException(1106, new ODataServiceExceptionData(sessionRawData));
            }

            String commandNoPassword = cmd.getCommand();
            // The regex is greedy, so everything from SERVICEPASSWORD= up to the last double quote
            // is replaced. This masked text is what gets logged, event-logged and stored, while
            // the command that was sent keeps the original value.
            commandNoPassword = commandNoPassword.replaceAll("SERVICEPASSWORD=.*\"", "SERVICEPASSWORD=******\"");
            EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
                    "remote command", commandNoPassword, null);
            logger.info("remote command: " + commandNoPassword);
            // The masked command line is stored as a new CommandLine property with an id from
            // IdGenerator. It is added to the task's collection so the in-memory task stays in
            // step with what was persisted.
            TaskProperty taskProperty = new TaskProperty();
            taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
            taskProperty.setName("CommandLine");
            taskProperty.setTask(task);
            taskProperty.setValue(commandNoPassword);
            em.persist(taskProperty);
            task.getTaskProperties().add(taskProperty);

            //send B1ODTsSvc.dll to the client machine
            String file = "B1ODTsSvc.dll";
            // The DLL bytes for this version are Base64-encoded into the command text. The reply
            // to this SaveFile command is not checked, so a failed copy does not fail the task.
            String content = Base64.encodeBase64String(B1ODTsUtils.getB1ODTsSvcDll(false, version));
            cmdService.insertCommand(stationProperty, new Command(task, "SaveFile -file " + file + " -bitness " + bitness.getValue() + " -content " + content), false, 25000);

            // The server is refreshed before its client link is read. With no linked client, the
            // client list for this machine and bitness is looked up inside a JPASession
            // transaction and the first match is linked. With a linked client, only its version is
            // updated.
            if (ps != null) {
                boem.refresh(ps);
                B1Client client = ps.getClient();
                if (client == null) {
                    JPASession.beginTransaction();
                    List<B1Client> clients = clientService.retrieveSBOClients(machineID, Integer.parseInt(bitness.getValue()));
                    JPASession.commitTransaction();
                    if (CollectionUtils.isNotEmpty(clients)) {
                        client = boem.find(B1Client.class, clients.get(0).getId());
                        ps.setClient(client);
                    }
                } else {
                    boem.refresh(client);
                    client.setVersion(version);
                    boem.merge(client);
                }
                // This returns the server to Online/Running and sets backToRunning, so the finally
                // block skips its reset.
                this.beginBOTransaction();
                ps.setStatus("Online");
                ps.setLifeCycleStatus("Running");
                boem.merge(ps);
                this.commitBOTransaction();
                backToRunning = true;
            }

            // Success sets error code "0", the end time and 100 percent progress in a single task
            // transaction.
            this.beginTaskTransaction();
            task.setErrorCode("0");
            task.setEndTime(new Date());
            task.setProgressPercentage(100);
            task.setStatus("Successful");
            this.commitTaskTransaction();
            logger.info("execute DeploySBOClient task successful.");
            EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
                    task.getDescription(), null, null);
        } catch (Throwable e) {
            // TaskUtil.logError writes the failure onto the task inside its own transaction, and
            // the message it returns goes to the event log.
            this.beginTaskTransaction();
            String message = TaskUtil.logError(e, task);
            this.commitTaskTransaction();
            logger.error(LogUtils.getCurMethod() + "execute DeploySBOClient task failed::", e);
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
                    task.getDescription(), message, null);
        } finally {
            // On any failure after the server was found, even one raised before its status
            // changed, only the lifecycle status is reset to Running. The status keeps whatever
            // value it last had, for example Maintenance.
            if (ps != null && !backToRunning) {
                this.beginBOTransaction();
                boem.refresh(ps);
                ps.setLifeCycleStatus("Running");
                boem.merge(ps);
                this.commitBOTransaction();
            }
        }
    }
}
