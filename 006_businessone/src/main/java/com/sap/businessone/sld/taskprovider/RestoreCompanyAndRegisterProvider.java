/*
 * Builds a composite task that restores a company database and registers it under a service unit.
 * The service unit named by SUnitID is looked up first, and its id and its common DB's server
 * instance id are shared by the child tasks. A parent Task entity is created only to give the
 * composite an id. Five child descriptors are then added in this order: restore the DB, create the
 * company template cache folder, compare company and service unit versions, set the company name,
 * and register the company DB. Each child gets its own parameter map drawn from the caller's
 * properties.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public class RestoreCompanyAndRegisterProvider extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,Integer userId) {
		EntityManager em = getEntityManager();
		// SUnitID must be a numeric string, because Integer.parseInt throws NumberFormatException
		// on null or non-numeric input before any lookup happens.
		SUnit unit = em.find(SUnit.class, Integer.parseInt(taskProperties.get("SUnitID")));
		// em.find returns null for an unknown id, so a missing unit is turned into an
		// ODataServiceException before any task entity is created.
		if (unit == null) {
			throw new ODataServiceException(3000);
		}
		int hostingUnitID = unit.getId();
		// Every child that needs a DB server instance gets this one, taken from the unit's common
		// DB, so the unit must have a common DB with a server instance.
		String dbServerInstanceID = String.valueOf(unit.getCommonDB().getDbSvrInstance().getId());
		
		
		String IsDuplicate=taskProperties.get("IsDuplicate");
		String isFromBackup = taskProperties.get("isFromBackup");
		// The parent is built with an empty property map, so none of the caller's properties are
		// stored on it; only its id is used, to key the composite.
		Task parentTask = new TaskEntityBuilder(em, "RestoreCompanyAndRegister", new HashMap<String,String>(), userId).
				description("Parent task: RestoreCompanyAndRegister").build();
		CompositeExecutorTask executorTask= new CompositeExecutorTask(parentTask.getId());

		
		Map<String, String> params = new HashMap<String,String>();
		params.put("BackupFile", taskProperties.get("BackupFile"));
		params.put("DBName", taskProperties.get("DBName"));
		params.put("DBServerInstanceID", dbServerInstanceID);
		// Overwrite is always FALSE here, whereas RestoreTenantTask sends true when it restores
		// onto the tenant's existing DB.
		params.put("Overwrite", "FALSE");
		// StorageMountPoint is copied only when present; the other keys are put even when their
		// value is null, which HashMap allows.
		if (taskProperties.get("StorageMountPoint") != null)
			params.put("StorageMountPoint", taskProperties.get("StorageMountPoint"));
		params.put("StorageURI", taskProperties.get("StorageURI"));
		ExecutorTask restoreDBTask = ExecutorTask.newInstance(RestoreDBProvider.class.getName(), params, userId);
		executorTask.addExecutorTask(restoreDBTask);
		
		// Create company cache folder in company repository folder
		Map<String, String> createCompanyParams = new HashMap<String,String>();
		createCompanyParams.put("DBName", taskProperties.get("DBName"));
		createCompanyParams.put("BackupFile", taskProperties.get("BackupFile"));
		createCompanyParams.put("ServiceUnitID", String.valueOf(hostingUnitID));
		createCompanyParams.put("DBServerInstanceID", dbServerInstanceID);
		createCompanyParams.put("CustomerID", taskProperties.get("CustomerID"));
		createCompanyParams.put("StorageURI", taskProperties.get("StorageURI"));
		ExecutorTask createCompanyTemplateTask = ExecutorTask.newInstance(CreateCompanyTemplateRepositoryCacheFolderTask.class.getName(), createCompanyParams, userId);
		executorTask.addExecutorTask(createCompanyTemplateTask);
		
		
		
		Map<String, String> compareParams = new HashMap<String,String>();
		compareParams.put("DBName", taskProperties.get("DBName"));
		compareParams.put("ServiceUnitID", String.valueOf(hostingUnitID));
		compareParams.put("DBServerInstanceID", dbServerInstanceID);
		// Boolean.valueOf is true only for "true" in any letter case, so "TRUE" adds
		// isFromBackup=true while null or "yes" leaves the key out.
		if (Boolean.valueOf(isFromBackup)) {
			compareParams.put("isFromBackup", "true");
		}
		// IsDuplicate is passed on exactly as given, without being normalised to a boolean.
		if (null != IsDuplicate) {
			compareParams.put("IsDuplicate", IsDuplicate);
		}
		if (taskProperties.get("LicenseFileID") != null)
			compareParams.put("LicenseFileID", taskProperties.get("LicenseFileID"));
		
		ExecutorTask compareTask = ExecutorTask.newInstance(CompareCompanyAndServiceUnitVersionProvider.class.getName(), compareParams, userId);
		executorTask.addExecutorTask(compareTask);

		Map<String, String> setNameParams = new HashMap<String,String>();
		setNameParams.put("DBName", taskProperties.get("DBName"));
		setNameParams.put("CompanyName", taskProperties.get("CompanyName"));
		setNameParams.put("DBServerInstanceID", dbServerInstanceID);
		ExecutorTask setNewCompanyNameTask = ExecutorTask.newInstance(SetNewCompanyNameProvider.class.getName(),setNameParams, userId);
		executorTask.addExecutorTask(setNewCompanyNameTask);

		Map<String, String> registerParams = new HashMap<String,String>();
		registerParams.put("CompanyName", taskProperties.get("CompanyName"));
		// Registration reads CompanyDBName and OldCompanyDBName, which are separate keys from the
		// DBName used by the earlier children.
		registerParams.put("CompanyDBName", taskProperties.get("CompanyDBName"));
		registerParams.put("TenantID", taskProperties.get("TenantID"));
		registerParams.put("DBServerInstanceID", dbServerInstanceID);
		registerParams.put("CompanyDBId", taskProperties.get("CompanyDBId"));
		registerParams.put("IsTrustedConnection", taskProperties.get("IsTrustedConnection"));
		registerParams.put("OldCompanyDBName", taskProperties.get("OldCompanyDBName"));
		registerParams.put("ServiceUnitID", String.valueOf(hostingUnitID));
		
		// TrialPeriod is optional and reaches the register task only when the caller supplied it.
		if (taskProperties.get("TrialPeriod") != null)
			registerParams.put("TrialPeriod", taskProperties.get("TrialPeriod"));
		
		ExecutorTask registerTask = ExecutorTask.newInstance(RegisterCompanyDBProvider.class.getName(), registerParams, userId);
		executorTask.addExecutorTask(registerTask);

		return executorTask;
	}
}
