/*
 * Creates one internal task that sets permissions on the SBO shared folder and returns it as a
 * leaf. The static create method only wraps the parameters in a descriptor naming this provider.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.SetSBOSharedFolderPermission;

import java.util.Map;

import javax.persistence.EntityManager;

public class SetSBOSharedFolderPermissionTask extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters, Integer creatorID){
		return ExecutorTask.newInstance(SetSBOSharedFolderPermissionTask.class.getName(), parameters, creatorID);
	}
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,Integer userId) {
		EntityManager em = getEntityManager();
		// The task is built without a resource type or id, because no property here identifies a
		// resource.
		Task setSBOSharedFolderPermission = new TaskEntityBuilder(em, "SetSBOSharedFolderPermission", taskProperties, userId)
				.description("Set SBOSharedFolder Permission")
				.taskOperationName(SetSBOSharedFolderPermission.class.getName()).build();
		// The fail mode Continue and the internal execute type are set after the build, so the
		// entity is persisted again on the following lines.
		setSBOSharedFolderPermission.setFailMode("Continue");
		setSBOSharedFolderPermission.setExecuteType("InternalOperationType");
		em.persist(setSBOSharedFolderPermission);
		return new LeafExecutorTask(setSBOSharedFolderPermission.getId());	
		
	}


}
