/*
 * Creates a single leaf task that updates extension assignments for an upgraded tenant, run
 * internally by UpdateExtensionAssignmentOperation. The resource id is read back from the built
 * task's own "TenantID" property, not from the incoming map, and must parse as an integer. The
 * task uses fail mode "Continue" and is wrapped in a LeafExecutorTask by its persisted id.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.taskoperation.UpdateExtensionAssignmentOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class UpdateExtensionAssignmentTask extends ExecutorTaskProvider {

    @Override
    public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
            Integer userId) {
        EntityManager em = getEntityManager();
        Task updateExtensionAssignment = new TaskEntityBuilder(em, "UpdateExtensionAssignment", taskProperties, userId)
                .description("Update extension assignment for upgraded tenant")
                .taskOperationName(UpdateExtensionAssignmentOperation.class.getName())
                .build();
        updateExtensionAssignment.setResourceType("Tenant");
        // Reads the property as stored on the built task, so the value used is the one attached to
        // the task record.
        TaskProperty tenantIDProp = TaskUtil
                .findTaskProperty(updateExtensionAssignment, "TenantID");
        updateExtensionAssignment.setResourceID(Integer.parseInt(tenantIDProp
                .getValue()));
        updateExtensionAssignment.setFailMode("Continue");
        updateExtensionAssignment.setExecuteType("InternalOperationType");
        em.persist(updateExtensionAssignment);
        return new LeafExecutorTask(updateExtensionAssignment.getId());
    }

}
