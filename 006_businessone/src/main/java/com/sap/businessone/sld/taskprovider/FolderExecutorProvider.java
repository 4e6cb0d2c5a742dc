/*
 * Builds one remote FolderExecutor task whose description records the requested action, and offers
 * a guarded static create that queues the provider with its parameters. create checks its inputs
 * before handing the provider class name to ExecutorTask.newInstance. newExecutorTask later builds
 * and persists the entity and returns it as a leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.FolderExecutorOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class FolderExecutorProvider extends ExecutorTaskProvider {
    
    @Override
    public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
        EntityManager em = getEntityManager();

        // A missing "action" key gives the description "action: null".
        Task folderExecutor = new TaskEntityBuilder(em, "FolderExecutor", taskProperties, userId)
                .description("action: " + taskProperties.get("action"))
                .taskOperationName(FolderExecutorOperation.class.getName()).build();
        // No resource id is set, unlike the sibling providers, so no property has to parse as an
        // integer.
        folderExecutor.setResourceType("FolderExecutor");
        // This task combines FailAll with RemoteOperationType and setRemote(true), the same
        // combination as the license server and client deploy tasks.
        folderExecutor.setFailMode("FailAll");
        folderExecutor.setExecuteType("RemoteOperationType");
        folderExecutor.setRemote(true);
        em.persist(folderExecutor);
        
        return new LeafExecutorTask(folderExecutor.getId());
    }
    
    public static ExecutorTask create(Map<String, String> params, Integer userId) {
        // Null or empty parameters or a null userId are rejected with ODataServiceException(ErrorConstant.ParameterNotFound)
        // before any task is created.
        if (params == null || params.size() == 0 || userId == null)
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        return ExecutorTask.newInstance(FolderExecutorProvider.class.getName(), params, userId);
    }
}
