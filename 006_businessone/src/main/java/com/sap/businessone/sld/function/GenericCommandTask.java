/*
 * Builds the leaf task of a generic command run: a Task entity of type GenericCommand whose
 * operation name is the GenericCommand class, marked remote with execute type RemoteOperationType.
 * It is persisted before its id is handed to a LeafExecutorTask.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.Map;

import javax.persistence.EntityManager;

public class GenericCommandTask extends ExecutorTaskProvider {
    @Override
    public ExecutorTask newExecutorTask(final Map<String, String> taskProperties, final Integer userId) {
        final EntityManager em = getEntityManager();
        final Task genericTask =
            new TaskEntityBuilder(em, "GenericCommand", taskProperties, userId).description("Run GenericCommand").taskOperationName(GenericCommand.class.getName()).build();
        // Execute type and remote flag are set before persist, so they are part of the stored
        // entity.
        genericTask.setExecuteType("RemoteOperationType");
        genericTask.setRemote(true);
        em.persist(genericTask);

        return new LeafExecutorTask(genericTask.getId());
    }
}
