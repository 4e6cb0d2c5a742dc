/*
 * Builds and stores the task that detects installed components on a machine. newExecutorTask picks
 * the installer executable from the first software repository according to the OS type and
 * combines it with the detection arguments into a JSON command. It encrypts that command and adds
 * it to the task properties, then persists a Task whose operation class is
 * RefreshComponentsOperation, which later reads these properties back. The JSON holds the command
 * line, the log-path variables and a one-hour timeout. Encrypted text longer than one property
 * value allows is split across several properties.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.dao.impl.B1CentralLogRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.B1InstallationPackageRepositoryDaoImpl;
import com.sap.businessone.sld.model.B1CentralLogRepositories;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public final class RefreshComponentsTask extends ExecutorTaskProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshComponentsTask.class);
    /**
     * This is the longest string stored in one task property value; longer commands are cut into
     * pieces of this size.
     */
    private static final int NVARCHAR_MAX = 4000;
    private static final Type TYPE_STRING_LIST = new TypeToken<List<String>>(){}.getType();
    private static final Type TYPE_STRING_MAP = new TypeToken<Map<String, String>>(){}.getType();

    @Override
    public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId)
    {
        String uriSoftware = getSoftwareRepositoryURI(); 
        // OSType is upper-cased first, so "Linux x64" and "linux" both select the Linux installer;
        // any other value gets the Windows console executable.
        Path executable   = taskProperties.get("OSType").toUpperCase().contains("LINUX") ?
                Paths.get(uriSoftware, "/Packages.Linux/ServerComponents/install") :
                    Paths.get(uriSoftware, "\\Packages\\ComponentsWizard\\install-console.exe");

                List<String> arguments = Arrays.asList(
                        "--detect-components",
                        "silent"
                        );

                // putAll adds the JSONCommand entries next to the caller's properties, so they are
                // persisted with the task.
                taskProperties.putAll(buildJsonCommand(executable.toString(), arguments, taskProperties));        

                EntityManager em = getEntityManager();
                Task task = new TaskEntityBuilder(em, "RefreshComponentsTask", taskProperties, userId)
                        .description("Run RefreshComponentsTask")
                        .taskOperationName(RefreshComponentsOperation.class.getName())
                        .build();

                // The task fails as a whole, runs as a remote operation type with the remote flag
                // off, and is persisted before its id is passed to LeafExecutorTask.
                task.setFailMode("FailAll");
                task.setExecuteType("RemoteOperationType");
                task.setRemote(false);

                em.persist(task);

                return new LeafExecutorTask(task.getId());
    }

    private Map<String, String> buildJsonCommand(final String command, final List<String> args , final Map<String, String> properties) {
        String uriLogs = getLogRepositoryURI();
        List<String> arguments = new ArrayList<>();

        arguments.add(command);
        arguments.addAll(args);

        Map<String, String> internalVariables = new HashMap<>();
        // computeIfAbsent with properties::get adds a key only when the caller supplied a non-null
        // value; otherwise the key is left out, and LogFilePath below is stored as null.
        internalVariables.computeIfAbsent("InternalLogFilePath", properties::get);
        internalVariables.computeIfAbsent("InternalLogFolderPath", properties::get);
        internalVariables.put("LogFilePath", internalVariables.get("InternalLogFilePath"));
        // SharedLogFolder is the root of the active log repository, or "" when none is active.
        internalVariables.put("SharedLogFolder", uriLogs);

        Gson gson = new Gson();
        JsonObject jsonCommand = new JsonObject();
        // The result looks like
        // {"Command":[exe,"--detect-components","silent"],"InternalVariables":{...},"Timeout":...};
        // RefreshComponentsOperation reads the Timeout and the internal variables from it.
        JsonElement element = gson.toJsonTree(arguments, TYPE_STRING_LIST);
        jsonCommand.add("Command", element.getAsJsonArray());

        jsonCommand.add("InternalVariables", gson.toJsonTree(internalVariables, TYPE_STRING_MAP));
        // 3600000 ms is one hour; gson.toJson turns it into the text "3600000" before it is added.
        jsonCommand.addProperty("Timeout", gson.toJson(3600000));

        String jsonCommandInString;
        CipherHandler cipherHandler = new CipherHandler(AlgorithmEnum.ALG_3DES_DEFAULT);
        Map<String, String> taskProperties = new HashMap<>();

        try {
            jsonCommandInString = cipherHandler.encrypt(jsonCommand.toString());
        } catch (CipherException e) {
            LOGGER.error("Command in json cannot be encrypted::");
            // If encryption fails, the plain JSON is stored, and the operation's decryption
            // fallback then uses it as it is.
            jsonCommandInString = jsonCommand.toString();
        }

        // split the command into chunks that fit into a task property value
        if (jsonCommandInString.length() > NVARCHAR_MAX) {
            // Keys carry the start offset: a 9000-character string gives JSONCommand0 (0–3999),
            // JSONCommand4000 (4000–7999) and JSONCommand8000 (8000–8999), while a string of
            // exactly 4000 stays under the single key JSONCommand.
            for(int i = 0; i < jsonCommandInString.length(); i += NVARCHAR_MAX) {
                int endIndex = Math.min(i + NVARCHAR_MAX, jsonCommandInString.length());
                String jsonCommandPart = jsonCommandInString.substring(i, endIndex);
                taskProperties.put("JSONCommand" + i, jsonCommandPart);
            }
        } else {
            taskProperties.put("JSONCommand", jsonCommandInString);
        }

        return taskProperties;
    }

    private String getSoftwareRepositoryURI()
    {
        B1InstallationPackageRepositoryDaoImpl swDAO = WebContext.getBeanFactory()
                .getBean(B1InstallationPackageRepositoryDaoImpl.class);
        Optional<B1InstallationPackageRepository> repository = swDAO.getFirst();
        // Without a software repository the root is "", so the executable path is relative.
        return repository.map(B1InstallationPackageRepository::getRootURI).orElse("");
    }

    private String getLogRepositoryURI()
    {
        B1CentralLogRepositoryDaoImpl logsDAO = WebContext.getBeanFactory()
                .getBean(B1CentralLogRepositoryDaoImpl.class);
        Optional<B1CentralLogRepositories> repository = logsDAO.getFirstByStatus("active");
        if (!repository.isPresent())
            LOGGER.warn("No Active LOG repo defined");

        return repository.map(B1CentralLogRepositories::getRootURI).orElse("");
    }
}
