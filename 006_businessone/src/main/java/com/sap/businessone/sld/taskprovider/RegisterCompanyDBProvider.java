/*
 * Creates one leaf task that runs RegisterCompanyDBOperation against a database server instance.
 * The incoming properties become its parameters and the parsed DBServerInstanceID becomes its
 * resource ID. It has no static create, so callers reference it by class name.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.RegisterCompanyDBOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class RegisterCompanyDBProvider extends ExecutorTaskProvider{
	
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {		
		EntityManager em = getEntityManager();
		// A missing or non-numeric DBServerInstanceID throws NumberFormatException while the task
		// is being built.
		Task task = new TaskEntityBuilder(
				em, "RegisterCompanyDB", taskProperties, userId)
		.description("Register CompanyDB information to database")
		.taskOperationName(RegisterCompanyDBOperation.class.getName())
		.resourceType("DBServerInstance")
		.resourceID(Integer.parseInt(taskProperties.get("DBServerInstanceID")))
		.executeType("InternalOperationType")
		.build();
		
		/* execute task */
		return new LeafExecutorTask(task.getId());
		
	}

}
