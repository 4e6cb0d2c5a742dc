/*
 * Creates one leaf task that runs the RegisterCommonDB operation on the common database given by
 * CommonDBId. When an installation package repository ID is supplied, that repository's version is
 * written into the properties under "Version" before the properties become the task's parameters.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.RegisterCommonDB;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterCommonDBTask extends ExecutorTaskProvider{
    private static final Logger logger = LoggerFactory.getLogger(RegisterCommonDBTask.class);
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		
		String iprId = taskProperties.get("B1InstallationPackageRepositoryID");
		if(iprId != null) {
			// find returns null for an ID with no repository, and reading its version then fails
			// with NullPointerException.
			B1InstallationPackageRepository ipr = em.find(B1InstallationPackageRepository.class, Integer.parseInt(iprId));
			taskProperties.put("Version", ipr.getVersion());
		}
		
	
		// CommonDBId is parsed here in the builder chain, so a missing or bad value throws at this
		// point, before the try block below.
		Task registerCommon = new TaskEntityBuilder(em, "RegisterCommonDB", taskProperties, userId)
		.description("Register Common DB")
		.resourceType("CommonDB")
		.resourceID(Integer.parseInt(taskProperties.get("CommonDBId")))
		.executeType("InternalOperationType")
		.taskOperationName(RegisterCommonDB.class.getName()).build();

		// A parse failure at this point is only logged and not rethrown, so the leaf is still
		// returned.
		try {
			registerCommon.setResourceID(Integer.parseInt(taskProperties.get("CommonDBId")));
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "parsing common db id failed::", e);
		}
		

		return  new LeafExecutorTask(registerCommon.getId());
	}

}
