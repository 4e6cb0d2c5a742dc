/*
 * Builds and stores a remote task entity that runs UninstallComponentCommand, then returns a
 * single leaf executor task that refers to that entity by its id.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.Map;

import javax.persistence.EntityManager;

public final class UninstallComponentTask extends ExecutorTaskProvider {
    @Override
    public ExecutorTask newExecutorTask(
            Map<String,String> taskProperties, Integer userId) {
        EntityManager em = getEntityManager();
        // The builder receives the entity manager, the caller's properties and user id, and names
        // the operation by the command class's fully qualified name.
        Task genericTask = new TaskEntityBuilder(em, "Uninstall component", taskProperties, userId)
                .description("Run Uninstall Command")
                .taskOperationName(UninstallComponentCommand.class.getName())
                .build();
        // Both remote settings are applied before persisting, so they are stored with the entity.
        genericTask.setExecuteType("RemoteOperationType");
        genericTask.setRemote(true);
        em.persist(genericTask);
        // The id is read after persist, so the leaf task points at the stored task.
        return new LeafExecutorTask(genericTask.getId());
    }
}
