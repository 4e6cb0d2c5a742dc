/*
 * Creates one internal task that writes the new company name into a restored database and returns
 * it as a leaf. RestoreCompanyAndRegisterProvider calls it with DBName, CompanyName and
 * DBServerInstanceID.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.SetNewCompanyNameOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class SetNewCompanyNameProvider extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		// The resource type string is "DBServerInstanceID", and its id is parsed from that
		// property, which must be numeric.
		Task task = new TaskEntityBuilder(em, "SetNewCompanyName", taskProperties, userId).description("Set New Company Name after we restore database")
				.taskOperationName(SetNewCompanyNameOperation.class.getName()).resourceType("DBServerInstanceID")
				.resourceID(Integer.parseInt(taskProperties.get("DBServerInstanceID"))).executeType("InternalOperationType").build();
		return new LeafExecutorTask(task.getId());
	}
}
