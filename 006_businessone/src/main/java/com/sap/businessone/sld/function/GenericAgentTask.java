/*
 * Builds one leaf task for agent jobs. The "JobType" property selects bootstrap, uninstall,
 * upgrade or start, and each runs GenericAgentOperation. The Task is set to fail mode "FailAll"
 * and the remote operation execute type, with the remote flag false, then persisted. The result is
 * a LeafExecutorTask bound to its id.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.LandscapeDesigner;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.Map;

import javax.persistence.EntityManager;

public final class GenericAgentTask extends ExecutorTaskProvider {

    /**
     * Set in newExecutorTask before createTask runs, because createTask reads it when building the
     * entity.
     */
    private EntityManager em;

    @Override
    public ExecutorTask newExecutorTask(Map<String, String> taskProperties, final Integer userId) {
        em = getEntityManager();
        Task task = createTask(taskProperties, userId);
        task.setFailMode("FailAll");
        task.setExecuteType("RemoteOperationType");
        task.setRemote(false);

        em.persist(task);
        return new LeafExecutorTask(task.getId());
    }

    private Task createTask(Map<String, String> properties, final Integer userId) {
        // A missing JobType is parsed as the empty string. Any job type not handled below throws
        // IllegalArgumentException naming the raw value.
        String job = properties.getOrDefault("JobType", "");
        switch (LandscapeDesigner.JobType.parse(job)) {
            case AGENT_BOOTSTRAP:
                return new TaskEntityBuilder(em, "AgentBootstrapTask", properties, userId)
                        .description("Run AgentBootstrapTask")
                        .taskOperationName(GenericAgentOperation.class.getName())
                        .build();
            case AGENT_UNINSTALL:
                return new TaskEntityBuilder(em, "AgentUninstallTask", properties, userId)
                        .description("Run AgentUninstallTask")
                        .taskOperationName(GenericAgentOperation.class.getName())
                        .build();
            case AGENT_UPGRADE:
                return new TaskEntityBuilder(em, "AgentUpgradeTask", properties, userId)
                        .description("Run AgentUpgradeTask")
                        .taskOperationName(GenericAgentOperation.class.getName())
                        .build();
            case AGENT_START:
                return new TaskEntityBuilder(em, "AgentStartTask", properties, userId)
                        .description("Run AgentStartTask")
                        .taskOperationName(GenericAgentOperation.class.getName())
                        .build();

            default:
                throw new IllegalArgumentException("Unsupported job type: " + job);
        }
    }
}
