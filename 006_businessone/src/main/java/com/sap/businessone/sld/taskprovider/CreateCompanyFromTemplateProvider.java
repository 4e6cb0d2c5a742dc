/*
 * Builds a two-step task that restores a company database from a template backup onto the tenant's
 * hosting unit and then registers it. The tenant named by TenantID must exist and have a hosting
 * unit. That unit's common database supplies the server instance id used by both steps. Under a
 * composite keyed by a new parent Task, the restore child is added before the register child, and
 * each child gets its own map filled from selected task properties.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public class CreateCompanyFromTemplateProvider extends ExecutorTaskProvider {
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();

		// A missing or non-numeric TenantID throws NumberFormatException here, before any task is
		// built.
		Tenant tenant = em.find(Tenant.class, Integer.parseInt(taskProperties.get("TenantID")));
		if (tenant == null)
			throw new ODataServiceException(3009, taskProperties.get("TenantID"));

		if (tenant.getHostingUnit() == null)
			throw new ODataServiceException(3000);

		SUnit hu = em.find(SUnit.class, tenant.getHostingUnit().getId());

		// create main task
		Task task1 = new TaskEntityBuilder(em, "CreateCompanyFromTemplate", new HashMap<String, String>(), userId)
				.description("Parent task: CreateCompanyFromTemplate").build();

		CompositeExecutorTask executorTask = new CompositeExecutorTask(task1.getId());

		Map<String, String> params1 = new HashMap<String, String>();
		// The restore step takes its database name from CompanyDBName, and StorageMountPoint is
		// forwarded only when it is present.
		params1.put("DBName", taskProperties.get("CompanyDBName"));
		params1.put("BackupFileName", taskProperties.get("BackupFileName"));
		params1.put("DBServerInstanceID", hu.getCommonDB().getDbSvrInstance().getId().toString());
		if (taskProperties.get("StorageMountPoint") != null) {
			params1.put("StorageMountPoint", taskProperties.get("StorageMountPoint"));
		}

		ExecutorTask executorTask1 = ExecutorTask.newInstance(RestoreDBProvider.class.getName(), params1, userId);
		executorTask.addExecutorTask(executorTask1);

		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("CompanyName", taskProperties.get("CompanyName"));
		params2.put("CompanyDBName", taskProperties.get("CompanyDBName"));
		// A fresh CompanyDB id is drawn on every call, so running the same properties twice
		// registers two different ids.
		params2.put("CompanyDBId", String.valueOf(IdGenerator.getIdGenerator().getNextId(CompanyDB.class)));
		params2.put("Localization", "");
		params2.put("DBServerInstanceID", hu.getCommonDB().getDbSvrInstance().getId().toString());
		params2.put("TenantID", taskProperties.get("TenantID"));
		params2.put("Purpose", taskProperties.get("Purpose"));
		params2.put("Description", taskProperties.get("Description"));

		ExecutorTask executorTask2 = ExecutorTask.newInstance(RegisterCompanyDBProvider.class.getName(), params2,
				userId);
		executorTask.addExecutorTask(executorTask2);

		return executorTask;
	}
}
