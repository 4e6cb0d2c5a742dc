/*
 * Builds the parent task of a generic command run: a persisted Task entity of type
 * GenericCommandTask with fail mode FailAll, wrapped in a composite executor. Its single child is
 * produced by the GenericCommandTask provider from the same properties and user, and the composite
 * carries the parent entity's id.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.Map;

import javax.persistence.EntityManager;

public class GenericCommandRootTask extends ExecutorTaskProvider {
    @Override
    public ExecutorTask newExecutorTask(final Map<String, String> taskProperties, final Integer userId) {
        final EntityManager em = getEntityManager();
        final Task genericTask =
            new TaskEntityBuilder(em, "GenericCommandTask", taskProperties, userId).description("Run GenericCommandTask").build();
        em.persist(genericTask);

        genericTask.setFailMode("FailAll");

        final CompositeExecutorTask ptask = new CompositeExecutorTask(genericTask.getId());

        // The child provider is named by class, so it creates its own leaf Task entity.
        final ExecutorTask subtask1 = ExecutorTask.newInstance(GenericCommandTask.class.getName(), taskProperties, userId);

        ptask.addExecutorTask(subtask1);

        return ptask;
    }
}
