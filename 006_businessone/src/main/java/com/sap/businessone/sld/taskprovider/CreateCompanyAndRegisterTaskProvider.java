/*
 * Builds task trees that create and register a company database in one of three ways: from
 * scratch, from a solution package, or by restoring a backup. The first two entry points check
 * their required arguments and share one private builder. That builder resolves the service unit
 * and database server instance through JPA and returns a composite with a create step and then a
 * register step, each with its own string parameter map. The backup entry point instead returns a
 * single task for RestoreCompanyAndRegisterProvider. A missing database name is filled from the
 * company name plus a minute-resolution timestamp.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.utils.AssertUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public class CreateCompanyAndRegisterTaskProvider extends ExecutorTaskProvider {
	public static final String CREATE_COMPAYN_DB = "createCompanyDatabase";
	public static final String CREATE_COMPAYN_DB_FROM_PAK = "createFromSolutionPackage";
	public static final String CREATE_COMPAYN_DB_FROM_BAK = "createFromBackup";

	public static ExecutorTask createCompanyDatabase(Integer id, String name, String dbName, Integer tenantId,
			String country, String coa, String pcode, String pname, String psubType, Integer pnum, String pstart,
			String pend, String defaultLang, Integer suId, Integer userId, Integer trialPeriod,
			Boolean isTrustedConnection, Boolean companyDBAlreadyExists) {
		// Every argument except id, dbName, suId, userId, trialPeriod, isTrustedConnection and
		// companyDBAlreadyExists is required. packageFile is passed as null, so the builder takes
		// the country and default-language path.
		if (null == name || null == tenantId || null == country || null == coa || null == pcode || null == pname
				|| null == psubType || null == pnum || null == pstart || null == pend || null == defaultLang)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		return createCompanyDBExecutorTask(id, name, dbName, tenantId, null, country, coa, pcode, pname, psubType,
				pnum, pstart, pend, defaultLang, suId, userId, trialPeriod, isTrustedConnection,
				companyDBAlreadyExists);
	}

	public static ExecutorTask createFromSolutionPackage(Integer id, String name, String dbName, Integer tenantId,
			String packageFile, String coa, String pcode, String pname, String psubType, Integer pnum, String pstart,
			String pend, String defaultLang, Integer suId, Integer userId, Integer trialPeriod,
			Boolean isTrustedConnection) {
		// Here packageFile replaces country as a required value and defaultLang is not checked.
		// companyDBAlreadyExists is fixed to false, so the create step is always added.
		if (null == name || null == tenantId || null == packageFile || null == coa || null == pcode || null == pname
				|| null == psubType || null == pnum || null == pstart || null == pend)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		return createCompanyDBExecutorTask(id, name, dbName, tenantId, packageFile, null, coa, pcode, pname, psubType,
				pnum, pstart, pend, defaultLang, suId, userId, trialPeriod, isTrustedConnection, false);
	}

	public static ExecutorTask createFromBackup(Integer id, String backupFile, String dbName, String companyName,
			Integer tenant, Integer customer, Integer suId, Integer licenseId, Integer userId, Integer trialPeriod,
			Boolean isDuplicate, Boolean isTrustedConnection, String oldCompanyDBName, String storageMountPoint,
			String storageUri) {
		// These six values must be present; the database name, customer, license, trial period,
		// duplicate flag, old database name and storage values are checked later or passed through
		// as given.
		if (null == id || null == backupFile || null == companyName || null == tenant || null == suId
				|| null == userId)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		// A license and a trial period cannot both be given; passing neither or just one of them
		// is accepted.
		if (null != licenseId && null != trialPeriod)
			throw new ODataServiceException(3128);

		// An empty string counts as no name, so both null and "" get the generated default.
		if (null == dbName || dbName.isEmpty()) {
			// DBName is null, need to give it a default name
			dbName = getDefaultName(companyName);
		}

		// The same dbName is sent under both DBName and CompanyDBName, and isFromBackup is always
		// "true" on this path.
		Map<String, String> params = new HashMap<String, String>();
		params.put("CompanyDBId", id.toString());
		params.put("BackupFile", backupFile);
		params.put("DBName", dbName);
		params.put("CompanyName", companyName);
		params.put("CompanyDBName", dbName);
		params.put("TenantID", String.valueOf(tenant));
		params.put("CustomerID", String.valueOf(customer));
		params.put("SUnitID", String.valueOf(suId));
		params.put("IsTrustedConnection", isTrustedConnection.toString());
		params.put("OldCompanyDBName", oldCompanyDBName);
		params.put("isFromBackup", "true");
		// Optional values are put only when present, otherwise the key is left out; StorageURI is
		// the exception and is put even when null.
		if (null != isDuplicate)
			params.put("IsDuplicate", String.valueOf(isDuplicate));

		if (null != licenseId) {
			params.put("LicenseFileID", String.valueOf(licenseId));
		}

		if (null != trialPeriod) {
			params.put("TrialPeriod", String.valueOf(trialPeriod));
		}

		if (null != storageMountPoint) {
			params.put("StorageMountPoint", storageMountPoint);
		}
		params.put("StorageURI", storageUri);

		// No Task entity is built in this method; the returned task only names
		// RestoreCompanyAndRegisterProvider together with these params.
		ExecutorTask exeTask = ExecutorTask.newInstance(RestoreCompanyAndRegisterProvider.class.getName(), params,
				userId);
		return exeTask;
	}

	/**
	 * Shared by createCompanyDatabase and createFromSolutionPackage. A non-empty packageFile
	 * selects the package path, which sends PACKAGEFILE instead of DEFAULTLANG, COUNTRY and
	 * Localization. An empty packageFile counts as no package.
	 */
	private static ExecutorTask createCompanyDBExecutorTask(Integer id, String name, String dbName, Integer tenantId,
			String packageFile, String country, String coa, String pcode, String pname, String psubType, Integer pnum,
			String pstart, String pend, String defaultLang, Integer suId, Integer userId, Integer trialPeriod,
			Boolean isTrustedConnection, Boolean companyDBAlreadyExists) {
		if (null == dbName || dbName.isEmpty())
			dbName = getDefaultName(name);
		// The current JPA session's entity manager serves both the parent Task and the SUnit and
		// Tenant lookups below.
		EntityManager em = JPASession.currentEntityManager();
		boolean fromSolutionPackage = null != packageFile && !packageFile.isEmpty();

		// create main task
		Task task1 = new TaskEntityBuilder(em, "CreateAndRegisterCompanyDBTask", new HashMap<String, String>(), userId)
				.description("Parent task:CreateAndRegisterCompanyDBTask").build();

		// The composite is keyed by the parent Task id, and the child steps are added to it
		// further down in create-then-register order.
		CompositeExecutorTask executorTask = new CompositeExecutorTask(task1.getId());

		Map<String, String> params = new HashMap<String, String>();
		params.put("CompanyName", name);
		params.put("CompanyDBName", dbName);
		params.put("TenantID", tenantId.toString());
		if (fromSolutionPackage)
			params.put("PACKAGEFILE", packageFile);
		else {
			params.put("DEFAULTLANG", defaultLang);
			params.put("COUNTRY", country);

		}
		params.put("COAKEY", coa);
		params.put("PERIODCODE", pcode);
		params.put("PERIODNAME", pname);
		params.put("PERIODSUBTYPE", psubType);
		params.put("PERIODNUM", pnum.toString());
		params.put("PERIODSTARTDATE", pstart);
		params.put("PERIODENDDATE", pend);

		String theDBSrvInstId = null;
		Integer realSUID = suId;
		String affinityGroupId = null;
		DBServerInstance dbInstance = null;

		// A non-zero suId selects that service unit directly. A null or zero suId falls back to
		// the tenant's hosting unit, and realSUID is replaced by that unit's id. For example, suId
		// 0 with tenantId 7 loads tenant 7, then its hosting unit, and both steps get that unit's
		// id as ServiceUnitID.
		if (null != suId && 0 != suId.intValue()) {
			SUnit su = em.find(SUnit.class, suId);
			if (su == null) {
				throw new ODataServiceException(8006, suId);
			}
			dbInstance = su.getCommonDB().getDbSvrInstance();
		} else {
			Tenant mytenant = em.find(Tenant.class, tenantId);
			if (mytenant == null) {
				throw new ODataServiceException(8005,tenantId);
			}
			if (mytenant.getHostingUnit() == null) {
				throw new ODataServiceException(3000);
			}
			SUnit hu = em.find(SUnit.class, mytenant.getHostingUnit().getId());
			realSUID = hu.getId();
			dbInstance = hu.getCommonDB().getDbSvrInstance();
		}

		// The server instance comes from the chosen unit's common database. Its affinity group id
		// is sent only when both the logical machine and its affinity group are set.
		theDBSrvInstId = String.valueOf(dbInstance.getId());
		if (dbInstance.getLogicalMachine() != null
				&& dbInstance.getLogicalMachine().getAffinityGroup() != null)
			affinityGroupId = dbInstance.getLogicalMachine().getAffinityGroup().getId().toString();

		if (affinityGroupId != null)
			params.put("AffinityGroupID", affinityGroupId);

		ExecutorTask executorTask1 = null;
		params.put("ServiceUnitID", realSUID.toString());

		// When the database already exists, no create task is made and executorTask1 stays null.
		if (!companyDBAlreadyExists)
			executorTask1 = ExecutorTask.newInstance(CreateCompanyTask.class.getName(), params, userId);

		Map<String, String> params2 = new HashMap<String, String>();

		params2.put("DBServerInstanceID", theDBSrvInstId);
		params2.put("CompanyName", name);

		// A missing id is drawn from the CompanyDB id generator here, so the register step always
		// carries a CompanyDBId; the create step's params carry none.
		if (id == null)
			id = IdGenerator.getIdGenerator().getNextId(CompanyDB.class);
		params2.put("CompanyDBId", id.toString());

		params2.put("CompanyDBName", dbName);
		params2.put("ServiceUnitID", realSUID.toString());
		if (null != isTrustedConnection)
			params2.put("IsTrustedConnection", isTrustedConnection.toString());

		if (!fromSolutionPackage)
			params2.put("Localization", country);

		params2.put("TenantID", tenantId.toString());

		if (null != trialPeriod)
			params2.put("TrialPeriod", trialPeriod.toString());

		ExecutorTask executorTask2 = ExecutorTask.newInstance(RegisterCompanyDBProvider.class.getName(), params2,
				userId);

		// The create step is added ahead of the register step. When the database already exists,
		// only the register step is added.
		if (!companyDBAlreadyExists)
			executorTask.addExecutorTask(executorTask1);

		executorTask.addExecutorTask(executorTask2);

		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		return null;
	}

	/**
	 * Appends an underscore and the current local time formatted as yyMMddHHmm. For example,
	 * "Acme" becomes "Acme_" followed by ten digits for year, month, day, hour and minute. A null
	 * or empty name fails the hasLength assertion.
	 */
	private static String getDefaultName(String name) {
		AssertUtils.hasLength(name, "Company name can't be Null");

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		return name + "_" + sdf.format(new Date());
	}
}
