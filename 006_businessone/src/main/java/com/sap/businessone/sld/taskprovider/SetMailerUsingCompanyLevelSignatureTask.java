/*
 * Creates one internal task that sets the mailer to use the company-level signature for a company
 * DB and returns it as a leaf. The static create method only returns a descriptor naming this
 * provider, and newExecutorTask is what builds the entity.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.SetMailerUsingCompanyLevelSignature;

import java.util.Map;

import javax.persistence.EntityManager;

public class SetMailerUsingCompanyLevelSignatureTask extends ExecutorTaskProvider {

	/**
	 * Nothing is persisted here; the descriptor just carries the parameters and the creator id
	 * until the provider is asked to build the task.
	 */
	public static ExecutorTask create(Map<String, String> parameters, Integer creatorID){
		return ExecutorTask.newInstance(SetMailerUsingCompanyLevelSignatureTask.class.getName(), parameters, creatorID);
	}
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,Integer userId) {
		EntityManager em = getEntityManager();
		// CompanyDBID must be a numeric string, because it becomes the resource id. The fail mode
		// Continue is set through the builder itself.
		Task task = new TaskEntityBuilder(em, "SetMailerUsingCompanyLevelSignatureTask", taskProperties, userId)
				.description("Set Mailer Using Company Level Signature Task")
				.taskOperationName(SetMailerUsingCompanyLevelSignature.class.getName())
				.resourceType("CompanyDB")
				.resourceID(Integer.parseInt(taskProperties.get("CompanyDBID")))
				.executeType("InternalOperationType")
				.failMode("Continue")
				.build();
		return new LeafExecutorTask(task.getId());
	}

}
