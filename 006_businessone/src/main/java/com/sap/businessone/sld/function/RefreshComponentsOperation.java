/*
 * Runs a remote component-detection command for a task and records the components it finds.
 * execute loads the Task. getTaskParams then rebuilds and decrypts the JSON command from its
 * chunked task properties and stores the OS type, target LogicalMachine and log paths in fields.
 * runCommand reads the timeout from that JSON and passes everything to the inherited execute
 * overload. parseResult hands the detected component names to SldAgentService when the command
 * returned 0. Finally the internal log is copied and the raw output is stored as the task result.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.exceptions.ODataException;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public final class RefreshComponentsOperation extends GenericCommand {

    private final Logger logger = LoggerFactory.getLogger(RefreshComponentsOperation.class);

    private EntityManager em;
    private Task task;
    private LogicalMachine hostname;
    private String osType;
    private String jsonCommand;
    private String sharedLogFolder;
    private String internalLogFile;

    public String runCommand() {
        long timeout;
        Gson gson = new Gson();
        try {
            JsonObject command = new JsonParser().parse(jsonCommand).getAsJsonObject();
            timeout = gson.fromJson(command.get("Timeout"), long.class);
            // A zero or negative Timeout means the inherited default command timeout is used
            // instead.
            timeout = timeout > 0 ? timeout : getDefaultCommandTimeout();
        } catch (JsonSyntaxException | IllegalStateException e) {
            // Malformed JSON, or a top-level value that is not an object, ends the call with
            // ODataException 323 before any command runs.
            throw new ODataException(323);
        }

        String sessionRawData = execute(hostname, osType, jsonCommand, task, timeout, "RefreshComponents", true);

        return sessionRawData;
    }

    @Override
    public void execute() {
        em = getTaskEntityManager();
        logger.info("Execute RefreshComponentsOperation");

        task = em.find(Task.class, getTaskId());

        // This must run before runCommand, because it sets the jsonCommand, osType and hostname
        // fields that the command uses.
        getTaskParams();
        task.setStartTime(new Date());
        String result = runCommand();
        parseResult(result);

        copyInternalLog(sharedLogFolder, internalLogFile);
        setTaskResult(task, result, parseLogFiles());
    }

    private String parseLogFiles() {
        return null;
    }

    private String parseResult(String input) {
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        SldAgentService service = WebContext.getBeanFactory().getBean(SldAgentService.class);
        if (service != null) {
            int retVal = gson.fromJson(parser.parse(input).getAsJsonObject().get("RetVal"), int.class);
            // A non-zero RetVal skips recording, so a failed detection adds no component log.
            if (retVal != 0)
                return "";

            // StdOut is read as a JSON array of strings, one component name each, and logged
            // against the machine's id.
            List<String> components = gson.fromJson(parser.parse(input).getAsJsonObject().get("StdOut").getAsJsonArray(), TYPE_STRING_LIST);
            service.addComponentDetectionLogInternal(components, hostname.getId(), -1);
        }
        return input;
    }

    private void getTaskParams() {
        CipherHandler cipherHandler = new CipherHandler(AlgorithmEnum.ALG_3DES_DEFAULT);
        List<TaskProperty> taskProps = new ArrayList<>();
        String encryptedJson = "";
        taskProps = TaskUtil.findAllSimilarTaskProperties(task, "JSONCommand");
        for (TaskProperty chunk : taskProps) {
            // The command may be split across several properties that share the JSONCommand
            // prefix; they are joined in list order before decryption.
            encryptedJson += chunk.getValue();
        }
        try {
            jsonCommand = cipherHandler.decrypt(encryptedJson);
        } catch (CipherException e) {
            logger.error("Command in json cannot be dencrypted::", e);
            // If decryption fails, the joined text is used as it is, so an unencrypted command can
            // still run.
            jsonCommand = encryptedJson;
        }
        TaskProperty tp = TaskUtil.findTaskProperty(task, "OSType");
        osType = tp == null ? "" : tp.getValue();

        tp = TaskUtil.findTaskProperty(task, "Hostname");
        String hostnameName = tp == null ? "" : tp.getValue();
        List<LogicalMachine> logicalMachines = getBOEntityManager()
                .createQuery("SELECT t FROM LogicalMachine t WHERE t.hostname = :hostname ", LogicalMachine.class).setParameter("hostname", hostnameName).getResultList();
        if (!logicalMachines.isEmpty()) {
            // Only the first LogicalMachine with that host name is used.
            hostname = logicalMachines.get(0);
        }

        Map<String, String> internalVariables = getInternalVariables(jsonCommand);
        sharedLogFolder = internalVariables.get("InternalLogFolderPath");
        // For example, folder "C:\logs", host "srv1" and task 42 give
        // "C:\logs\MACHINE_srv1\Task_42_RefreshComponents".
        sharedLogFolder += "\\MACHINE_" + hostname.getHostname() + "\\Task_" + getTaskId() + "_" + "RefreshComponents";
        internalLogFile = internalVariables.get("InternalLogFilePath");

    }

}
