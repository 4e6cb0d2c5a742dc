/*
 * Turns one deployment request into a composite task, with one remote DeployComponentTask subtask
 * for each component to install. It first validates the "Hostname" and "SoftwareRepository"
 * properties. It then collects component names from the "CONFIG#name#field" keys and drops a DI
 * API entry when the matching client is also requested. For each component it creates or resets
 * the ComponentDetectionLog as TO_BE_DEPLOYED and builds the encrypted JSON command, split into
 * chunks. These values go back into the shared taskProperties map before the subtask is created.
 * DeployComponentCommand later reads the same property keys back.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.dao.impl.B1CentralLogRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.ComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.model.B1CentralLogRepositories;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.ComponentDetectionLog.DeploymentStatus;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeployComponentsRootTask extends ExecutorTaskProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeployComponentsRootTask.class);

    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms, the timeout written into every generated command.
     */
    private static final int MILISECONDS_IN_HOUR = 1 * 60 * 60 * 1000;
    /**
     * Maximum length of one stored property value; longer command strings are split into pieces of
     * this size.
     */
    private static final int NVARCHAR_MAX = 4000;

    private static final Type TYPE_STRING_LIST = new TypeToken<List<String>>() {
    }.getType();
    private static final Type TYPE_STRING_MAP = new TypeToken<Map<String, String>>() {
    }.getType();

    /**
     * For "CONFIG#B1Client#CMD", group 1 is "B1Client"; the greedy first group takes everything up
     * to the last '#'.
     */
    private static final Pattern REGEX_COMPONENT_NAME = Pattern.compile("CONFIG#(.+)#.+");

    @Override
    public ExecutorTask newExecutorTask(final Map<String, String> taskProperties, final Integer userId) {
        if (!taskProperties.containsKey("Hostname")) {
            LOGGER.error("Unknown machine to deploy database::");
            // Both required keys are checked before anything is persisted, so a rejected request
            // leaves no Task behind.
            throw new ODataServiceException(503, new Object[]{"", "Hostname"});
        }

        if (!taskProperties.containsKey("SoftwareRepository")) {
            LOGGER.error("Unknown software repository to deploy database::");
            throw new ODataServiceException(503, new Object[]{"", "SoftwareRepository"});
        }

        // Get the Software Repository Root
        final EntityManager em = getEntityManager();
        final int repositoryId = Integer.parseInt(taskProperties.get("SoftwareRepository"));
        // Looks up the repository by its numeric id; its root URI is the base for every setup.exe
        // path built below.
        final String softwareRepository = em.find(B1InstallationPackageRepository.class, repositoryId).getRootURI();

        final LandscapeDesignerService ldService = WebContext.getBeanFactory().getBean(LandscapeDesignerService.class);

        // filter out the components to be installed from task properties
        final Set<String> components = taskProperties.keySet().stream().map(REGEX_COMPONENT_NAME::matcher).filter(Matcher::find)
                .map(matcher -> matcher.group(1)).collect(Collectors.toCollection(HashSet::new));

        // No separate DI API subtask is made when the client is requested; instead, the client's
        // loop pass creates the DI API log and stores its id as "COMPONENTID2".
        if (components.contains("B1Client") && components.contains("B1DIAPI")) {
            components.remove("B1DIAPI");
        }

        if (components.contains("B1Client64") && components.contains("B1DIAPI64")) {
            components.remove("B1DIAPI64");
        }

        // Create a track task with the global values.
        final Task task = new TaskEntityBuilder(em, "DeployComponentTask", taskProperties, userId).description("Run DeployComponentTask").build();

        em.persist(task);
        // The fail mode is set after persist; because the entity is already managed, the change is
        // written when the transaction below commits.
        task.setFailMode("Continue");
        final CompositeExecutorTask compositeTask = new CompositeExecutorTask(task.getId());
        // Create a DeployComponent task for each component to be installed
        for (final String componentName : components) {
            // taskProperties is reused for every component, so the previous pass's command chunks
            // must be cleared first, or stale "JSONCommand…" keys would remain next to the new
            // ones.
            taskProperties.keySet().removeIf(key -> key.startsWith("JSONCommand"));
            // Also cleared on each pass, so that only a client component carries a DI API log id.
            taskProperties.remove("COMPONENTID2");
            taskProperties.putAll(buildJsonCommand(taskProperties, componentName, softwareRepository));
            final ComponentDetectionLog component = createComponent(componentName, taskProperties, ldService);
            // Overwrites the previous component's id; DeployComponentCommand updates the logs
            // listed under this key.
            taskProperties.put("COMPONENTID", component.getId().toString());
            switch (componentName) {
                case "B1Client":
                    final ComponentDetectionLog diapi = createComponent("B1DIAPI", taskProperties, ldService);
                    taskProperties.put("COMPONENTID2", diapi.getId().toString());
                    break;

                case "B1Client64":
                    final ComponentDetectionLog diapi64 = createComponent("B1DIAPI64", taskProperties, ldService);
                    taskProperties.put("COMPONENTID2", diapi64.getId().toString());
                    break;
            }

            final ExecutorTask subtask = ExecutorTask.newInstance(DeployComponentTask.class.getName(), taskProperties, userId);
            // A transaction is opened only when none is active, and it is committed after each
            // subtask is added, once per component.
            if (!em.getTransaction().isActive()) {
                em.getTransaction().begin();
            }
            compositeTask.addExecutorTask(subtask);
            em.getTransaction().commit();
        }

        return compositeTask;
    }

    private ComponentDetectionLog createComponent(String componentKey, final Map<String, String> taskProperties, final LandscapeDesignerService ldService) {
        LogicalMachineDaoImpl machineDao = WebContext.getBeanFactory().getBean(LogicalMachineDaoImpl.class);
        ComponentDetectionLogsDaoImpl componentDao = WebContext.getBeanFactory()
                .getBean(ComponentDetectionLogsDaoImpl.class);

        final LogicalMachine machine = machineDao.get(taskProperties.get("Hostname"));
        // An existing log is matched by component key among all logs of the target machine, so
        // repeated deployments reuse one record per machine and key.
        final Optional<ComponentDetectionLog> oldComponent = componentDao.getAll(machine.getId()).stream()
                .filter(component -> component.getKey().equals(componentKey)).findFirst();

        if (oldComponent.isPresent()) {
            // A reused log gets the current repository version, a new query time and
            // TO_BE_DEPLOYED, and keeps its id.
            oldComponent.get().setComponentVersion(ldService.getSoftwareRepositoryVersion());
            oldComponent.get().setQueryTime(new Date());
            oldComponent.get().setDeploymentStatus(DeploymentStatus.TO_BE_DEPLOYED.getStatus());
            componentDao.merge(oldComponent.get());
            return oldComponent.get();
        } else {
            final ComponentDetectionLog componentLog = new ComponentDetectionLog();
            // A new log takes its id from the IdGenerator before persist, so the caller can put
            // the id into "COMPONENTID" right away.
            final Integer componentLogId = IdGenerator.getIdGenerator().getNextId(ComponentDetectionLog.class);
            componentLog.setId(componentLogId);
            componentLog.setComponentVersion(ldService.getSoftwareRepositoryVersion());
            componentLog.setQueryTime(new Date());
            componentLog.setLogicalMachine(machine);
            componentLog.setComponentKey(componentKey);
            componentLog.setDeploymentStatus(DeploymentStatus.TO_BE_DEPLOYED.getStatus());
            // The display name comes from the request's "CONFIG#<key>#COMPONENTNAME" property, so
            // it is taken only when the log is new.
            componentLog.setComponentName(taskProperties.get("CONFIG#" + componentKey + "#COMPONENTNAME"));
            componentDao.persist(componentLog);
            return componentLog;
        }
    }

    private Map<String, String> buildJsonCommand(final Map<String, String> taskProperties, final String componentName, final String softwareRepository) {
        // Prepare command to be executed
        final List<String> arguments = new ArrayList<>(2);

        // Get the shared log folder from the central repo table
        final B1CentralLogRepositoryDaoImpl centralLogRepositoryDAO = WebContext.getBeanFactory()
                .getBean(B1CentralLogRepositoryDaoImpl.class);
        // When no repository is active, a newly constructed record is used in its place, and its
        // root URI becomes "SharedLogFolder".
        final B1CentralLogRepositories sharedLogFolder = centralLogRepositoryDAO.getFirstByStatus("active").orElseGet(B1CentralLogRepositories::new);

        String componentCfgName = taskProperties.get("CONFIG#" + componentName + "#CMD");

        // With repository "R" and configuration "c", B1Client yields the single argument
        // ""R\Packages\Client\setup.exe" c", with the path quoted inside the quoted whole; an
        // unknown name adds no argument at all.
        switch (componentName) {

            case "B1SLD":
                arguments.add(quote((quote(softwareRepository + "\\Packages\\Server Tools\\setup.exe")) + " " + componentCfgName));
                break;
            case "B1Client":
                arguments.add(quote((quote(softwareRepository + "\\Packages\\Client\\setup.exe")) + " " + componentCfgName));
                break;
            case "B1Client64":
                arguments.add(quote((quote(softwareRepository + "\\Packages.x64\\Client\\setup.exe")) + " " + componentCfgName));
                break;
            case "B1DIAPI":
                arguments.add(quote((quote(softwareRepository + "\\Packages\\DI API\\setup.exe")) + " " + componentCfgName));
                break;
            case "B1DIAPI64":
                arguments.add(quote((quote(softwareRepository + "\\Packages.x64\\DI API\\setup.exe")) + " " + componentCfgName));
                break;
        }

        final Map<String, String> internalVariables = new HashMap<>();
        internalVariables.put("ComponentToInstall", componentName);
        internalVariables.put("ComponentStatus", taskProperties.get("CONFIG#" + componentName + "#STATUS"));
        internalVariables.put("ComponentParams", taskProperties.get("CONFIG#" + componentName + "#PARAMS"));

        // The map is new, so the value is always looked up in taskProperties; when it is null, the
        // key is left out of the JSON.
        internalVariables.computeIfAbsent("InternalLogFilePath", taskProperties::get);

        internalVariables.computeIfAbsent("InternalLogFolderPath", taskProperties::get);

        internalVariables.put("SharedLogFolder", sharedLogFolder.getRootURI());

        final Gson gson = new Gson();
        final JsonObject jsonCommand = new JsonObject();
        jsonCommand.add("Command", gson.toJsonTree(arguments, TYPE_STRING_LIST).getAsJsonArray());
        jsonCommand.add("InternalVariables", gson.toJsonTree(internalVariables, TYPE_STRING_MAP));
        // The timeout is stored as the JSON text of the number, as a string property, and
        // runCommand parses it back into a long.
        jsonCommand.addProperty("Timeout", gson.toJson(MILISECONDS_IN_HOUR));

        CipherHandler cipherHandler = new CipherHandler(AlgorithmEnum.ALG_3DES_DEFAULT);

        String jsonCommandInString;

        try {
            jsonCommandInString = cipherHandler.encrypt(jsonCommand.toString());
        } catch (CipherException e) {
            LOGGER.error("Command in json cannot be encrypted::");
            // If encryption fails, the plain JSON is stored in its place, and
            // DeployComponentCommand falls back to it when decryption fails.
            jsonCommandInString = jsonCommand.toString();
        }

        Map<String, String> properties = new HashMap<>();
        // break down the string into chunks of 4000 chars
        if (jsonCommandInString.length() > NVARCHAR_MAX) {
            for (int iStart = 0; iStart < jsonCommandInString.length(); iStart += NVARCHAR_MAX) {
                int iEnd = Math.min(iStart + NVARCHAR_MAX, jsonCommandInString.length());
                properties.put("JSONCommand" + iStart, jsonCommandInString.substring(iStart, iEnd));
            }
        } else {

            properties.put("JSONCommand", jsonCommandInString);
        }

        return properties;
    }

    /**
     * Wraps the value in double quotes without escaping any quotes already inside it.
     */
    private static String quote(final String value) {
        return "\"" + value + "\"";
    }
}
