/*
 * Packs a license-server id and optional lists of license assignments and recessions into string
 * task properties, encoding each list as JSON. From them it builds one remote Task entity for
 * LicenseOperation, which is returned as a leaf executor task.
 */
package com.sap.businessone.sld.taskprovider;

import com.google.gson.Gson;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.LicAssign;
import com.sap.businessone.sld.taskframework.util.LicAssigns;
import com.sap.businessone.sld.taskframework.util.LicRecede;
import com.sap.businessone.sld.taskframework.util.LicRecedes;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.LicenseOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class LicenseOperationTaskProvider extends ExecutorTaskProvider {
	
	public static ExecutorTask create(
			Integer licenseServerId,List<LicAssign> licAssigns,List<LicRecede> licRecedes,
			Integer userId) {
		// Because the method is static, the entity manager comes from the current JPA session
		// rather than from a provider instance.
		EntityManager em = JPASession.currentEntityManager();
		
		Map<String,String> taskProperties = new HashMap<>();
		// licenseServerId must not be null, as toString is called on it.
		taskProperties.put("LicenseServerId", licenseServerId.toString());
		
		// Convert LicAssign to json, save to taskProperties
		Gson gson = new Gson();
		
		// A null list leaves its key out entirely, while an empty list is still written as a
		// wrapper whose list is empty. The keys are the wrapper classes' simple names, LicAssigns
		// and LicRecedes.
		if(licAssigns != null){
			LicAssigns licAssignsObj =  new LicAssigns();
			licAssignsObj.setLicAssign(licAssigns);		
			taskProperties.put(LicAssigns.class.getSimpleName(), gson.toJson(licAssignsObj));			
		}
		
		if(licRecedes != null){
			LicRecedes licRecedesObj =  new LicRecedes();
			licRecedesObj.setLicRecede(licRecedes);		
			taskProperties.put(LicRecedes.class.getSimpleName(), gson.toJson(licRecedesObj));			
		}
		
		Task leafTask = new TaskEntityBuilder(em,
				"LicenseAssignment", 
				taskProperties,
				userId).description("License Assignment")
				.taskOperationName(LicenseOperation.class.getName())
				.executeType("RemoteOperationType")
				.remote(true)
				.build();
		ExecutorTask leafExecutorTask = new LeafExecutorTask(leafTask.getId());
		return leafExecutorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		return null;
	}

}
