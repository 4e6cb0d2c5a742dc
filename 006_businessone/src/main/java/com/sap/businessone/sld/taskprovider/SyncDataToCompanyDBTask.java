/*
 * Creates one database-operation task that syncs data into a company DB and returns it as a leaf.
 * The static create method only returns a descriptor naming this provider for later expansion.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.SyncDataToCompanyDB;

import java.util.Map;

import javax.persistence.EntityManager;

public class SyncDataToCompanyDBTask extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters, Integer creatorID){
		return ExecutorTask.newInstance(SyncDataToCompanyDBTask.class.getName(), parameters, creatorID);
	}
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,Integer userId) {
		EntityManager em = getEntityManager();
		Task syncDataToCompanyDB = new TaskEntityBuilder(em, "SyncDataToCompanyDB", taskProperties, userId)
				.description("Sync Data To Company DB")
				.taskOperationName(SyncDataToCompanyDB.class.getName()).build();
		// These fields are set after the build, and persist then saves them. CompanyDBID must be
		// numeric to become the resource id. The fail mode is FailAll and the execute type is
		// DBOperationType.
		syncDataToCompanyDB.setResourceType("CompanyDB");
		syncDataToCompanyDB.setResourceID(Integer.parseInt(taskProperties.get("CompanyDBID")));
		syncDataToCompanyDB.setFailMode("FailAll");
		syncDataToCompanyDB.setExecuteType("DBOperationType");
		em.persist(syncDataToCompanyDB);
		return new LeafExecutorTask(syncDataToCompanyDB.getId());	
	}
}
