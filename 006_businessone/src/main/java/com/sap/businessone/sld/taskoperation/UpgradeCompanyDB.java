/*
 * Runs a company database upgrade as a remote operation. getCommand turns the task's properties
 * into command-line arguments and resolves the company and its tenant. preExec puts the tenant
 * into maintenance, postExec verifies consistency, records the old version and brings the tenant
 * back online, and undo restores the recorded version. The company and tenant fields are filled
 * only by getCommand, so the later hooks and getLogFolder do nothing when it has not run or found
 * no tenant. A task property UpgradeSimulation equal to "true" skips every tenant state change and
 * company version write.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.taskframework.core.RemoteOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.VersionHelper;

import java.io.File;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeCompanyDB extends RemoteOperation {
	private static final Logger logger = LoggerFactory.getLogger(UpgradeCompanyDB.class);

	private CompanyDBOperationHelper companyhelper = WebContext.getBeanFactory().getBean(
			CompanyDBOperationHelper.class);

	/**
	 * Resolved from CompanyDBID in getCommand and read by postExec while it still holds the
	 * pre-upgrade version.
	 */
	CompanyDB company;
	/**
	 * First tenant bound to the company; null when there is none, which makes preExec, postExec
	 * and getLogFolder return early.
	 */
	Tenant tenant;

	@Override
	protected void getCommand(StringBuffer command) throws ODataServiceException {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());

		// The repository ID is mandatory; without it the method throws ODataServiceException 8100
		// before anything is appended to command.
		TaskProperty tp = TaskUtil.findTaskProperty(task, "B1InstallationPackageRepositoryID");
		if (tp == null) {
			logger.error("No B1InstallationPackageRepositoryID property");
			throw new ODataServiceException(8100);
		}

		B1InstallationPackageRepository repository = getBOEntityManager().find(B1InstallationPackageRepository.class,
				Integer.valueOf(tp.getValue()));

		// Package and DB server arguments come first; the company arguments are appended last.
		addInstallationPackage(repository, command);
		getDBServerString(command);

		String dbName = null;
		// A non-null CompanyDBName wins, but an empty value still falls back to the company's name
		// below.
		tp = TaskUtil.findTaskProperty(task, "CompanyDBName");
		if (tp != null) {
			if (tp.getValue() != null) {
				dbName = tp.getValue();
			}
		}

		tp = TaskUtil.findTaskProperty(task, "CompanyDBID");
		if (tp != null) {
			company = getBOEntityManager().find(CompanyDB.class, Integer.valueOf(tp.getValue()));
			if (company != null) {
				List<Tenant> tenants = getBOEntityManager()
						.createQuery("select tenant from Tenant tenant where tenant.companyDB.id = :id", Tenant.class)
						.setParameter("id", company.getId()).getResultList();

				if (tenants != null && !tenants.isEmpty()) {
					// Only the first tenant returned is tracked, even if the query yields several.
					tenant = tenants.get(0);
					// check tenant status
					TaskProperty upgradeSimTp = TaskUtil.findTaskProperty(task, "UpgradeSimulation");
					// Outside simulation the tenant must already be Online (case-insensitive), or
					// 3006 is thrown with its ID; Boolean.valueOf is true only for "true" in any
					// case, so a missing or other value means a real upgrade.
					if ((upgradeSimTp == null || !Boolean.valueOf(upgradeSimTp.getValue()))
							&& !"Online".equalsIgnoreCase(tenant.getStatus()))
						throw new ODataServiceException(3006, tenant.getId());
				}
				if (dbName == null || dbName.isEmpty()) {
					dbName = company.getName();
				}
			}
		}

		// Example: no CompanyDBName and a found company named DB1 append " -CompanyDB DB1
		// -UpgradeOnly true"; with neither a name nor a found company, 8122 is thrown.
		if (dbName != null && !dbName.isEmpty()) {
			command.append(" -CompanyDB " + dbName);
			command.append(" -UpgradeOnly true");
		} else {
			logger.error("No CompanyDBName property");
			throw new ODataServiceException(8122);
		}
	}

	@Override
	protected void preExec() {
		if (tenant == null) {
			return;
		}

		// check upgrade simulation

		EntityManager tem = getTaskEntityManager();
		Task task = tem.find(Task.class, getTaskId());
		TaskProperty upgradeSimTp = TaskUtil.findTaskProperty(task, "UpgradeSimulation");
		if (upgradeSimTp != null && Boolean.valueOf(upgradeSimTp.getValue()))
			return;

		EntityManager em = getBOEntityManager();
		// Refreshing, checking and switching to Maintenance/Upgrading all happen while holding
		// Tenant.LOCK, so two callers synchronizing on it cannot both pass the Online/Running
		// check.
		synchronized (Tenant.LOCK) {
			// Reloads the status from the database, since the copy read in getCommand may be
			// stale.
			em.refresh(tenant);
			if (!"Online".equalsIgnoreCase(tenant.getStatus())) {
				throw new ODataServiceException(3006, tenant.getId());
			}

			if (!"Running".equalsIgnoreCase(tenant.getLifeCycleStatus())) {
				throw new ODataServiceException(3022, tenant.getId());
			}

			beginBOTransaction();
			tenant.setStatus("Maintenance");
			tenant.setLifeCycleStatus("Upgrading");
			em.merge(tenant);
			commitBOTransaction();
		}
	}

	@Override
	protected void postExec(boolean success) {
		if (tenant == null || company == null) {
			return;
		}

		if (success) {

			// check whether the tenant is consistent after upgrade
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			TaskProperty upgradeSimTp = TaskUtil.findTaskProperty(task, "UpgradeSimulation");
			boolean bUpgradeSimulation = false;
			if (upgradeSimTp != null && Boolean.valueOf(upgradeSimTp.getValue()))
				bUpgradeSimulation = true;

			CompanyDB tenantCompanyDB = tenant.getCompanyDB();
			if (tenantCompanyDB == null) {
				throw new ODataServiceException(ErrorConstant.ParameterNotFound);
			}

			CompanyDB companyDB = tenantCompanyDB;
			// A simulation checks a database described by the task rather than the tenant's own:
			// the name comes from CompanyDBName (else the tenant's company name) and the server
			// from DBServerInstanceID, which must be present.
			if (bUpgradeSimulation) {
				TaskProperty companyDBName = TaskUtil.findTaskProperty(task, "CompanyDBName");
				String companyDBNameVal = tenantCompanyDB.getName();
				if (companyDBName != null)
					companyDBNameVal = companyDBName.getValue();

				TaskProperty dbServerInstanceID = TaskUtil.findTaskProperty(task, "DBServerInstanceID");
				if (dbServerInstanceID == null)
					throw new ODataServiceException(ErrorConstant.ParameterNotFound);
				EntityManager em = getBOEntityManager();
				DBServerInstance dbServerInstance = em.find(DBServerInstance.class,
						Integer.valueOf(dbServerInstanceID.getValue()));
				CompanyDB tempCompanyDB = new CompanyDB();
				tempCompanyDB.setDbSvrInstance(dbServerInstance);
				tempCompanyDB.setName(companyDBNameVal);
				companyDB = tempCompanyDB;
			}
			// A failed check throws 2202, so the remaining steps of this method do not run.
			if (!companyhelper.isTenantConsistent(companyDB)) {
				throw new ODataServiceException(2202);
			}
		}

		if (success) {
			// company still carries the version read before the upgrade, saved as OriginalVersion
			// for undo; this happens on every success, simulation included.
			TaskProperty newtp = new TaskProperty();
			newtp.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
			newtp.setName("OriginalVersion");
			newtp.setValue(company.getVersion());
			newtp.setTask(getTaskEntityManager().find(Task.class, getTaskId()));

			beginTaskTransaction();
			getTaskEntityManager().persist(newtp);
			commitTaskTransaction();
		}

		Task task = getTaskEntityManager().find(Task.class, getTaskId());
		TaskProperty upgradeSimTp = TaskUtil.findTaskProperty(task, "UpgradeSimulation");
		if (upgradeSimTp != null && Boolean.valueOf(upgradeSimTp.getValue()))
			return;

		EntityManager em = getBOEntityManager();
		// Refreshed so the hosting unit version is read from the database, not from the cached
		// copy.
		em.refresh(tenant);

		beginBOTransaction();
		if (success) {
			company.setVersion(VersionHelper.convertToCompanyVersion(tenant.getHostingUnit().getVersion()));
			em.merge(company);
		}
		// The tenant returns to Online/Running whether or not the upgrade succeeded; only a
		// success also writes the converted hosting unit version to the company.
		tenant.setStatus("Online");
		tenant.setLifeCycleStatus("Running");
		em.merge(tenant);
		commitBOTransaction();
	}

	@Override
	protected boolean needAddDBLock() {
		return true;
	}

	@Override
	protected String getLogFolder() {
		// Returns null when no tenant, hosting unit or tenants storage is known.
		if (tenant == null || tenant.getHostingUnit() == null) {
			return null;
		}

		TenantsStorage storage = tenant.getHostingUnit().getTenantsStorage();
		if (storage == null) {
			return null;
		}

		// Example: storage URI /data/tenants and company DB1 give /data/tenants/DB1 on a
		// Unix-style separator, created if missing.
		String folder = storage.getUri() + File.separator + tenant.getCompanyDB().getName();
		File f = new File(folder);
		if (!f.exists()) {
			f.mkdirs();
		}
		return folder;
	}

	@Override
	public void undo() {
		// Reads everything again from task properties instead of the fields, so it does not depend
		// on getCommand having run; a set simulation flag, no CompanyDBID, no company or no
		// OriginalVersion each make it return without change.
		logger.info("undo UpgradeCompanyDB task.");

		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();
		Task task = em.find(Task.class, getTaskId());
		// check upgrade simulation
		TaskProperty upgradeSimTp = TaskUtil.findTaskProperty(task, "UpgradeSimulation");
		if (upgradeSimTp != null && Boolean.valueOf(upgradeSimTp.getValue()))
			return;

		// get company db
		TaskProperty tp = TaskUtil.findTaskProperty(task, "CompanyDBID");
		if (tp == null) {
			return;
		}

		com.sap.businessone.sld.model.CompanyDB company = boem.find(CompanyDB.class, Integer.valueOf(tp.getValue()));
		if (company == null) {
			return;
		}

		// get original version
		tp = TaskUtil.findTaskProperty(task, "OriginalVersion");
		if (tp == null) {
			return;
		}

		beginBOTransaction();
		company.setVersion(tp.getValue());
		boem.merge(company);
		commitBOTransaction();
	}
}
