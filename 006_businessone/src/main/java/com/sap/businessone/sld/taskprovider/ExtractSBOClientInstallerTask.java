/*
 * Builds one database-operation task that extracts the SBO client installer for a service unit and
 * returns it as a leaf. DeploySBOClientRootTask adds it ahead of the client deploy when
 * NeedExtraceSBOClientInstaller is "true", passing only ServiceUnitID, MachineID and
 * ClientBitness.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.ExtractSBOClientInstallerOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class ExtractSBOClientInstallerTask extends ExecutorTaskProvider {
	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(ExtractSBOClientInstallerTask.class.getName(),
				parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		
		Task extractInstaller = new TaskEntityBuilder(em,
				"ExtractSBOClientInstaller", taskProperties, userId)
				.description("Extract SBOClient Installer")
				.taskOperationName(ExtractSBOClientInstallerOperation.class.getName()).build();
		extractInstaller.setResourceType("ServiceUnit");
		// ServiceUnitID is the only key read directly here. It must parse as an integer, or
		// NumberFormatException is thrown.
		extractInstaller.setResourceID(Integer.parseInt(taskProperties.get("ServiceUnitID")));
		// FailAll is used, the same mode as the deploy step this task precedes.
		extractInstaller.setFailMode("FailAll");
		extractInstaller.setExecuteType("DBOperationType");
		em.persist(extractInstaller);
		
		return new LeafExecutorTask(extractInstaller.getId());	

	}

}
