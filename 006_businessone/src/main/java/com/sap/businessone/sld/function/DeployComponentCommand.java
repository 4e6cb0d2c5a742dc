/*
 * Runs one component deployment on a remote machine and records the outcome on the component
 * detection logs. execute loads the Task and, when the Task has a dependent task, waits on the
 * shared monitor and stops unless that task's status starts with "Successful". It then rebuilds
 * the JSON command from the Task's "JSONCommand" property chunks and marks the listed components
 * DEPLOYING. It runs the command with the requested timeout, copies the internal log and stores
 * the result. Finally it marks the components DEPLOYED or FAILED, depending on the Task's error
 * code.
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
import com.sap.businessone.sld.dao.impl.ComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.ComponentDetectionLog.DeploymentStatus;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeployComponentCommand extends GenericCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeployComponentCommand.class);
    /**
     * Obtained when the object is constructed and used only for the Task entity; component log
     * updates go through boem instead.
     */
    private EntityManager em = getTaskEntityManager();
    private EntityManager boem;
    private Task task;
    private LogicalMachine hostname;
    private String osType;
    private String jsonCommand;
    private String sharedLogFolder;
    private String internalLogFile;
    private ComponentDetectionLogsDaoImpl componentDao;
    private List<TaskProperty> components;

    public String runCommand() {
        try {
            final JsonObject jCommand = new JsonParser().parse(jsonCommand).getAsJsonObject();
            // The root task writes "Timeout" as the JSON text of 3600000, and Gson reads that text
            // back as a long here.
            long timeout = new Gson().fromJson(jCommand.get("Timeout"), long.class);
            // A zero or negative timeout falls back to the default command timeout, so "0" never
            // means "no limit".
            timeout = timeout > 0 ? timeout : getDefaultCommandTimeout();
            final String sessionData = execute(hostname, osType, jsonCommand, task, timeout, "DeployComponents", true);
            return sessionData;
        } catch (final JsonSyntaxException e) {
            throw new ODataException(323);
        }
    }

    @Override
    public void execute() {
        LOGGER.info("Execute DeployComponentCommand command");

        task = em.find(Task.class, getTaskId());

        if (task.getDependentTask() != null) {

            synchronized (getSynchronizedObject()) {
                try {
                    // The thread blocks until another party notifies the shared monitor; nothing
                    // here checks a condition before waiting.
                    getSynchronizedObject().wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and execution continues to the refresh and
                    // status check below.
                    Thread.currentThread().interrupt();
                }

                // Both entities are refreshed because the dependent task's status was changed
                // elsewhere while this thread waited.
                em.refresh(task);
                em.refresh(task.getDependentTask());

                if (!task.getDependentTask().getStatus().startsWith("Successful")) {
                    return;
                }
            }
        }

        doSequentially(() -> {
            // boem has to be set before getTaskParams, because getTaskParams calls
            // setComponentStatus, which merges through boem.
            boem = getBOEntityManager();
            getTaskParams();
            task.setStartTime(new Date());
            final String result = runCommand();
            copyInternalLog(sharedLogFolder, internalLogFile);
            setTaskResult(task, result, null);
            // The error code is read only after setTaskResult has been given the command result;
            // only the exact string "0" counts as DEPLOYED.
            setComponentStatus("0".equals(task.getErrorCode()) ? DeploymentStatus.DEPLOYED : DeploymentStatus.FAILED);
        });
    }

    private void setComponentStatus(DeploymentStatus status) {
        componentDao = WebContext.getBeanFactory().getBean(ComponentDetectionLogsDaoImpl.class);

        JPASession.beginTransaction();

        // Each "COMPONENTID" property holds the id of a ComponentDetectionLog; all merges share
        // the single transaction opened above.
        for (TaskProperty componentId : components) {
            Optional<ComponentDetectionLog> component = componentDao.get(componentId.getValue());
            if (!component.isPresent()) {
                // The loop stops at the first id that has no log, so components listed after it
                // keep their previous status.
                break;
            }
            component.get().setDeploymentStatus(status.getStatus());
            boem.merge(component.get());
        }

        JPASession.commitTransaction();
    }

    private void getTaskParams() {
        CipherHandler cipherHandler = new CipherHandler(AlgorithmEnum.ALG_3DES_DEFAULT);
        List<TaskProperty> taskProps = new ArrayList<TaskProperty>();
        String encryptedJson = "";
        taskProps = TaskUtil.findAllSimilarTaskProperties(task, "JSONCommand");

        for (TaskProperty chunk : taskProps) {
            // The chunks are joined in the order TaskUtil returns them, which must match the order
            // in which the root task split the encrypted text.
            encryptedJson += chunk.getValue();
        }

        try {
            jsonCommand = cipherHandler.decrypt(encryptedJson);
        } catch (CipherException e) {
            LOGGER.error("Command in json cannot be dencrypted::", e);
            // When decryption fails, the joined text is used as is; this matches the root task,
            // which stores the plain JSON when encryption fails.
            jsonCommand = encryptedJson;
        }

        TaskProperty tp = TaskUtil.findTaskProperty(task, "OSType");
        osType = tp == null ? "" : tp.getValue();

        tp = TaskUtil.findTaskProperty(task, "Hostname");
        String hostnameName = tp == null ? "" : tp.getValue();

        LogicalMachineDaoImpl machineDao = WebContext.getBeanFactory().getBean(LogicalMachineDaoImpl.class);
        LogicalMachine logicalMachine = machineDao.get(hostnameName);
        if (logicalMachine != null) {
            // If no machine matches, the hostname field is left unchanged and the raw property
            // value is still used in the log folder path.
            hostname = logicalMachine;
            hostnameName = logicalMachine.getHostname();
        }

        components = TaskUtil.findAllSimilarTaskProperties(task, "COMPONENTID");
        setComponentStatus(DeploymentStatus.DEPLOYING);

        Map<String, String> internalVariables = getInternalVariables(jsonCommand);

        sharedLogFolder = internalVariables.get("InternalLogFolderPath");
        // For example, folder "L", machine "m1" and task 42 give
        // "L\MACHINE_m1\Task_42_DeployComponents".
        sharedLogFolder += "\\" + "MACHINE_" + hostnameName + "\\" + "Task_" + getTaskId() + "_" + "DeployComponents";

        internalLogFile = internalVariables.get("InternalLogFilePath");

    }

}
