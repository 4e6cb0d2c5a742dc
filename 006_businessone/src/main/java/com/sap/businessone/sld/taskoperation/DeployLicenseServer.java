/*
 * Deploys a license server by running a remote helper command on a logical machine, with all
 * inputs taken from the task's properties. The flow parses and checks the properties, requires the
 * license server to be Online, and commits it as Maintenance. It then sends the helper command,
 * reads the new version through LicenseManager, marks the task Successful and sets the server back
 * to Online. Task rows go through the task entity manager and transactions, and license server
 * rows through the BO ones. Any Throwable ends up recorded on the task, in the event log and in
 * the logger.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.model.LicenseServer;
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

public class DeployLicenseServer extends TaskOperation {

    private final Logger logger = LoggerFactory.getLogger(DeployLicenseServer.class);
    /**
     * Looked up from the web bean factory when the operation is constructed, so the factory must
     * already be available at that point.
     */
    private CommandService cmdService = WebContext.getBeanFactory().getBean(CommandService.class);

    public DeployLicenseServer() {
        super();
    }

    @Override
    public void execute() {
        EntityManager em = this.getTaskEntityManager();
        EntityManager boem = this.getBOEntityManager();

        // The start time is only set on the managed entity here; it reaches the database when a
        // later task transaction commits.
        Task task = em.find(Task.class, this.getTaskId());
        task.setStartTime(new Date());
        logger.info("Executing: " + task.getTaskType());
        LicenseServer licenseServer = null;
        try {
            // The lookup and getValue are chained, so a missing property fails here with an
            // exception. So does a non-numeric value in parseInt. The catch block then records
            // either one as the task's error.
            String strLicenseServerId = TaskUtil.findTaskProperty(task, "LicenseServerId").getValue();
            Integer licenseServerId = Integer.parseInt(strLicenseServerId);
            String strLogicMachineId = TaskUtil.findTaskProperty(task, "LogicMachineId").getValue();
            Integer logicMachineId = Integer.parseInt(strLogicMachineId);
            String strSoftwareRepositoryId = TaskUtil.findTaskProperty(task, "SoftwareRepositoryId").getValue();
            Integer softwareRepositoryId = Integer.parseInt(strSoftwareRepositoryId);
            String path = TaskUtil.findTaskProperty(task, "Path").getValue();

            if (null == licenseServerId || null == logicMachineId || null == path || path.isEmpty() || null == softwareRepositoryId) {
                throw new ODataServiceException(312);
            }

            //check that the status of the license server is "Online". If not, throw exception
            licenseServer = boem.find(LicenseServer.class, licenseServerId);

            // Only a server whose status is exactly "Online" may be deployed to; anything else
            // raises 601 with the server name.
            if (!licenseServer.getStatus().equals("Online")) {
                throw new ODataServiceException(601, licenseServer.getName());
            }

            // Maintenance is committed in its own BO transaction before the remote command runs,
            // so the new status is stored while the helper works.
            this.beginBOTransaction();
            licenseServer.setStatus("Maintenance");
            boem.merge(licenseServer);
            this.commitBOTransaction();

            Map<String, String> stationProperty = new HashMap<String, String>();
            stationProperty.put("LogicalMachineID", String.valueOf(logicMachineId));
            stationProperty.put("Task", Integer.toString(task.getId()));
            // With path D:\pkg the command text is "LicenseServerHelper -path D:\pkg".
            Command cmd = new Command(task, "LicenseServerHelper" + " -path " + path);
            // The station properties route the command to the logical machine and tie it to this
            // task id.
            String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false, 3600000);

            // Only a reply that starts with "success:" counts as deployed; null, empty or any
            // other reply raises 602 carrying the raw reply.
            if (sessionRawData == null || sessionRawData.isEmpty() || !sessionRawData.startsWith("success:")) {
                throw new ODataServiceException(602, new ODataServiceExceptionData(sessionRawData));
            }

            // The version is read back after the deploy, so it reflects what was installed. The
            // change stays pending on the managed entity until the next BO transaction commits.
            LicenseManager licmger = LicenseManager.getLicenseManager(licenseServer);
            licenseServer.setVersion(licmger.getVersion());
            boem.merge(licenseServer);

            //save the change to task table
            this.beginTaskTransaction();
            // Marks the task complete at 100% and Successful in one task transaction.
            task.setEndTime(new Date());
            task.setProgressPercentage(100);
            task.setStatus("Successful");
            em.merge(task);
            this.commitTaskTransaction();

            EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
                    task.getDescription(), null, null);

            //restore the status of license server
            if (licenseServer != null) {
                // Setting the server back to Online happens only on the success path, after the
                // task has been saved.
                this.beginBOTransaction();
                licenseServer.setStatus("Online");
                boem.merge(licenseServer);
                this.commitBOTransaction();
            }
        } catch (Throwable e) {
            // Catches Throwable, so runtime errors such as a parse failure are recorded too.
            // TaskUtil.logError builds the message, and the task transaction stores it before the
            // event and the log entry are written.
            this.beginTaskTransaction();
            String message = TaskUtil.logError(e, task);
            this.commitTaskTransaction();
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
                    task.getDescription(), message, null);
            logger.error(LogUtils.getCurMethod() + "executing DeployLicenseServer task failed::", e);
        }
    }
}
