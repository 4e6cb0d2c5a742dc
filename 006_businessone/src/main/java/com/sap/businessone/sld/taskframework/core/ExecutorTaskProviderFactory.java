/*
 * Resolves a provider name to a new ExecutorTaskProvider instance. A fixed alias table covers six
 * built-in providers; any other name is treated as a fully qualified class name. A fresh instance
 * is created on every call, so providers hold no state between lookups.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.sld.function.DeployComponentsRootTask;
import com.sap.businessone.sld.function.DeployDatabaseRootTask;
import com.sap.businessone.sld.function.GenericAgentTask;
import com.sap.businessone.sld.function.GenericCommandRootTask;
import com.sap.businessone.sld.function.RefreshComponentsTask;
import com.sap.businessone.sld.function.UninstallComponentsRootTask;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutorTaskProviderFactory {

    public final static String DEPLOY_TASK = "DeployTask";
    public final static String GENERIC_TASK = "GenericTask";
    public final static String GENERIC_AGENT_TASK = "GenericAgentTask";
    public final static String COMPONENT_REFRESH_TASK = "RefreshComponentsTask";
    public final static String COMPONENT_DEPLOY_TASK = "DeployComponentsTask";
    public final static String COMPONENT_UNINSTALL_TASK = "UninstallComponentsTask";

    private final static Logger LOGGER = LoggerFactory.getLogger(CompositeExecutorTask.class);
    /**
     * Filled once in the static block and only read afterwards.
     */
    private final static Map<String, Class<?>> TASK_MAP = new HashMap<>();

    static {
        TASK_MAP.put(DEPLOY_TASK, DeployDatabaseRootTask.class);
        TASK_MAP.put(GENERIC_TASK, GenericCommandRootTask.class);
        TASK_MAP.put(GENERIC_AGENT_TASK, GenericAgentTask.class);
        TASK_MAP.put(COMPONENT_REFRESH_TASK, RefreshComponentsTask.class);
        TASK_MAP.put(COMPONENT_DEPLOY_TASK, DeployComponentsRootTask.class);
        TASK_MAP.put(COMPONENT_UNINSTALL_TASK, UninstallComponentsRootTask.class);
    }

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ExecutorTaskProviderFactory() {

        throw new UnsupportedOperationException();
    }

    /**
     * Returns null instead of throwing when the class is missing, cannot be instantiated or is not
     * accessible. A class that is not a provider raises an uncaught ClassCastException. For
     * example, "GenericTask" maps to GenericCommandRootTask, while an unlisted name goes to
     * Class.forName.
     */
    public static ExecutorTaskProvider getProvider(String providerName) {
        try {
            Class<?> clazz = TASK_MAP.containsKey(providerName) ? TASK_MAP.get(providerName) : Class.forName(providerName);
            return (ExecutorTaskProvider) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            LOGGER.info("ExecutorTaskProvider getProvider error:");
            LOGGER.error("getProvider():", e);
            return null;
        }
    }
}
