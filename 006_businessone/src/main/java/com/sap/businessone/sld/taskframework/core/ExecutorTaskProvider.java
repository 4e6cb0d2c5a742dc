/*
 * Base for factories that build an executor task from a property map and user id; subclasses reach
 * the current session's entity manager through getEntityManager.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;

import java.util.Map;

import javax.persistence.EntityManager;

public abstract class ExecutorTaskProvider {
    public final EntityManager getEntityManager() {
        return JPASession.currentEntityManager();
    }

    public abstract ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId);
}
