/*
 * Turns one uninstall request into a composite task with one uninstall subtask per component.
 * newExecutorTask requires a Hostname property, persists a parent task set to fail mode
 * "Continue", and collects the values of every property whose key starts with "ComponentID". For
 * each value, newExecutorSubTask copies all request properties and adds the component id and the
 * JSON command built by buildJsonCommand. UninstallComponentCommand later joins, decrypts and runs
 * that command. The command is encrypted and split into JSONCommand chunks so that each chunk fits
 * one task property.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.dao.impl.B1CentralLogRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.ComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.model.B1CentralLogRepositories;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UninstallComponentsRootTask extends ExecutorTaskProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(UninstallComponentsRootTask.class);
    /**
     * One hour, used as the command timeout.
     */
    private static final int MILISECONDS_IN_HOUR = 60 * 60 * 1000;
    /**
     * Largest length of one task property value; longer commands are split into chunks of this
     * size.
     */
    private static final int NVARCHAR_MAX = 4000;
    private static final Type TYPE_STRING_LIST = new TypeToken<List<String>>() {}.getType();
    private static final Type TYPE_STRING_MAP = new TypeToken<Map<String, String>>() {}.getType();

    @Override
    public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {

        if (!taskProperties.containsKey("Hostname")) {
            LOGGER.error("Unknown machine to deploy database::");
            // Without a Hostname property, OData error 503 is raised and no task is created.
            throw new ODataServiceException(503, new Object[]{"", "Hostname"});
        }

        EntityManager em = getEntityManager();
        Task task = new TaskEntityBuilder(em, "UninstallComponentTask", taskProperties, userId)
                .description("Run UninstallComponentTask")
                .build();
        em.persist(task);
        task.setFailMode("Continue");

        CompositeExecutorTask compositeTask = new CompositeExecutorTask(task.getId());
        // Matches keys by prefix, so "ComponentID1" and "ComponentID2" each yield a subtask; key
        // order follows the map's iteration.
        List<String> componentIds = taskProperties.entrySet().stream()
                .filter(tp -> tp.getKey().startsWith("ComponentID"))
                .map(tp -> tp.getValue())
                .collect(Collectors.toList());
        for (String componentId : componentIds) {
            ExecutorTask subtask = newExecutorSubTask(taskProperties, componentId, userId);
            // Opens a transaction only when none is active, and commits after each subtask is
            // attached.
            if (!em.getTransaction().isActive())
                 em.getTransaction().begin();
            compositeTask.addExecutorTask(subtask);
            em.getTransaction().commit();
        }
        return compositeTask;
    }

    private ExecutorTask newExecutorSubTask(Map<String, String> taskProperties, String componentId,
                                            Integer userId) {
        Map<String, String> properties = new HashMap<>();
        // The subtask receives every request property, and its own ComponentId and JSONCommand
        // entries are added on top.
        properties.putAll(taskProperties);
        properties.putAll(buildJsonCommand(taskProperties, componentId));
        return ExecutorTask.newInstance(UninstallComponentTask.class.getName(), properties, userId);
    }

    private Map<String, String> buildJsonCommand(Map<String, String> taskProperties, String componentId) {
        List<String> arguments = new ArrayList<>();
        Map<String, String> properties = new HashMap<>();
        B1CentralLogRepositoryDaoImpl centralLogRepositoryDAO = WebContext.getBeanFactory().getBean(B1CentralLogRepositoryDaoImpl.class);
        // With no active central log repository, an empty instance is used and its root URI is
        // passed on unchanged.
        B1CentralLogRepositories sharedLogFolder = centralLogRepositoryDAO.getFirstByStatus("active").orElseGet(B1CentralLogRepositories::new);

        ComponentDetectionLogsDaoImpl componentDao = WebContext.getBeanFactory().getBean(ComponentDetectionLogsDaoImpl.class);
        Map<String, String> internalVariables = new HashMap<>();
        properties.put("ComponentId", componentId);
        internalVariables.put("ComponentId", componentId);
        // An unknown id yields a blank component, so ComponentToUninstall is whatever key a new
        // entity has.
        ComponentDetectionLog component = componentDao.get(componentId).orElse(new ComponentDetectionLog());
        component.setDeploymentStatus(ComponentDetectionLog.DeploymentStatus.TO_BE_UNINSTALLED.getStatus());
        internalVariables.put("ComponentToUninstall", component.getComponentKey());
        // On this fresh map the two calls just copy the task properties, and a missing or null
        // property leaves its key out.
        internalVariables.computeIfAbsent("InternalLogFilePath", taskProperties::get);
        internalVariables.computeIfAbsent("InternalLogFolderPath", taskProperties::get);
        internalVariables.put("SharedLogFolder", sharedLogFolder.getRootURI());

        Gson gson = new Gson();
        JsonObject jsonCommand = new JsonObject();
        // The command list stays empty; the command reads the component to remove from
        // InternalVariables.
        jsonCommand.add("Command", gson.toJsonTree(arguments, TYPE_STRING_LIST).getAsJsonArray());
        jsonCommand.add("InternalVariables", gson.toJsonTree(internalVariables, TYPE_STRING_MAP));
        jsonCommand.addProperty("Timeout", gson.toJson(MILISECONDS_IN_HOUR));
        CipherHandler cipherHandler = new CipherHandler(AlgorithmEnum.ALG_3DES_DEFAULT);
        String jsonCommandInString;
        try {
            // Encrypted with the same 3DES handler that UninstallComponentCommand decrypts with.
            jsonCommandInString = cipherHandler.encrypt(jsonCommand.toString());
        } catch (CipherException e) {
            LOGGER.error("Command in json cannot be encrypted::");
            jsonCommandInString = jsonCommand.toString();
        }
        // Split the command into chunks that fit into a single task property
        if (jsonCommandInString.length() > NVARCHAR_MAX) {
            // For example, 9500 characters give JSONCommand0 (0 to 4000), JSONCommand4000 (4000 to
            // 8000) and JSONCommand8000 (8000 to 9500). Exactly 4000 characters still go into a
            // single JSONCommand.
            for (int iStart = 0; iStart < jsonCommandInString.length(); iStart += NVARCHAR_MAX) {
                int iEnd = Math.min(iStart + NVARCHAR_MAX, jsonCommandInString.length());
                properties.put("JSONCommand" + iStart, jsonCommandInString.substring(iStart, iEnd));
            }
        } else {
            properties.put("JSONCommand", jsonCommandInString);
        }

        return properties;
    }
}
