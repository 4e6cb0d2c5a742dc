/*
 * Builds the command line for a remote pre-upgrade test of one company DB and wraps that run with
 * tenant status changes. getCommand resolves the installation package, DB server, company and its
 * first tenant. It validates their states and appends the arguments, and it stores that tenant in
 * the shared tenant field. preExec, postExec and getLogFolder read the field and do nothing, or
 * return null, while it is unset. When the UpgradeSimulation property is true, the state checks
 * and status changes are skipped, and postExec instead inspects the last pre-upgrade result.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.dboperation.companydb.PreUpgradeResult;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.SUnit;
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

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreUpgradeCompanyDB extends RemoteOperation {

	private static final Logger logger = LoggerFactory
			.getLogger(PreUpgradeCompanyDB.class);

	/**
	 * Set only by getCommand; the hooks below depend on it.
	 */
	Tenant tenant;
	
	private CompanyDBOperationHelper companyhelper = WebContext
			.getBeanFactory().getBean(CompanyDBOperationHelper.class);

	@Override
	protected void getCommand(StringBuffer command) throws ODataServiceException {
		EntityManager em = this.getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());		
		
		TaskProperty tp = TaskUtil.findTaskProperty(task,
				"B1InstallationPackageRepositoryID");
		if (tp == null) {
			logger.error("No B1InstallationPackageRepositoryID property");
			throw new ODataServiceException(8100);
		}
		B1InstallationPackageRepository b1ipr = getBOEntityManager().find(
				B1InstallationPackageRepository.class,
				Integer.valueOf(tp.getValue()));
		// The package and DB server arguments are appended before the company arguments at the
		// end, which fixes their order in the command.
		addInstallationPackage(b1ipr, command);
		
		getDBServerString(command);
		
		tp = TaskUtil.findTaskProperty(task, "CompanyDBID");
		if (tp == null) {
			logger.error("No CompanyDBID property");
			throw new ODataServiceException(8122);
		}

		CompanyDB company = getBOEntityManager().find(CompanyDB.class,
				Integer.valueOf(tp.getValue()));

		if (company == null) {
			throw new ODataServiceException(2002);
		}

		List<Tenant> tenants = getBOEntityManager()
				.createQuery(
						"select tenant from Tenant tenant where tenant.companyDB.id = :id",
						Tenant.class).setParameter("id", company.getId())
				.getResultList();

		// If no tenant hosts the company, the run is rejected with 3021 and the company name.
		if (tenants == null || tenants.isEmpty()) {
			throw new ODataServiceException(3021,
					new Object[]{company.getCompanyName()});
		}

		// When several tenants use the company DB, only the first one returned is checked and
		// updated.
		tenant = tenants.get(0);
		
		// preupgrade simulator not need tenant is active and running state.
		TaskProperty tpUpgSim = TaskUtil.findTaskProperty(task,
				"UpgradeSimulation");
		// Boolean.valueOf is true only for a case-insensitive "true". So "TRUE" means simulation,
		// while "yes" or a missing property runs the full tenant and service unit checks.
		if(tpUpgSim == null || !(Boolean.valueOf(tpUpgSim.getValue()))){
			if (!"Online".equalsIgnoreCase(tenant.getStatus())) {
				throw new ODataServiceException(3006,
						new Object[]{tenant.getId()});
			}
			if (!"Running".equalsIgnoreCase(tenant.getLifeCycleStatus())) {
				throw new ODataServiceException(3022,
						new Object[]{tenant.getId()});
			}
	
			SUnit sunit = tenant.getHostingUnit();
			if (sunit == null) {
				throw new ODataServiceException(8014,
						new Object[]{tenant.getId()});
			}
	
			if (!"Online".equalsIgnoreCase(sunit.getStatus())) {
				throw new ODataServiceException(8007,
						new Object[]{sunit.getId()});
			}
		}

		// Only a company whose version is older than the package version passes; an equal or newer
		// version throws 8016.
		if (VersionHelper.compareCompanyHostingUnit(company.getVersion(),
				b1ipr.getVersion()) >= 0) {
			throw new ODataServiceException(8016);
		}

		command.append(" -CompanyDB " + company.getName());
		command.append(" -PreUpgradeTestOnly true");

	}
 	@Override
	protected void preExec() {
		if (this.tenant == null) {
			return;
		}

		EntityManager em = this.getBOEntityManager();
		EntityManager tem = this.getTaskEntityManager();
		
		Task task = tem.find(Task.class, getTaskId());
		// The task is refreshed so the UpgradeSimulation value read here is current rather than a
		// cached copy.
		tem.refresh(task);
		// preupgrade simulator not need tenant is active and running state.
		TaskProperty tp = TaskUtil.findTaskProperty(task,
				"UpgradeSimulation");
		if(tp == null || !Boolean.valueOf(tp.getValue())){
			// The refresh, the recheck and the change to Preupgrading all happen while holding
			// Tenant.LOCK. Other code that synchronizes on the same lock cannot change the tenant
			// between the check and the update.
			synchronized (Tenant.LOCK) {
				em.refresh(tenant);
	
				if (!"Online".equalsIgnoreCase(this.tenant.getStatus())) {
					throw new ODataServiceException(3006,
							new Object[]{this.tenant.getId()});
				}
	
				if (!"Running".equalsIgnoreCase(this.tenant.getLifeCycleStatus())) {
					throw new ODataServiceException(3022,
							new Object[]{this.tenant.getId()});
				}
	
				this.beginBOTransaction();
				this.tenant.setLifeCycleStatus("Preupgrading");
				em.merge(this.tenant);
				this.commitBOTransaction();
			}
		}
	}

	@Override
	protected void postExec(boolean success) {
		if (tenant == null) {
			return;
		}

		EntityManager tem = this.getTaskEntityManager();
		EntityManager em = this.getBOEntityManager();
		
		Task task = tem.find(Task.class, getTaskId());
		tem.refresh(task);
		// preupgrade simulator check the result of result
		TaskProperty tp = TaskUtil.findTaskProperty(task,
				"UpgradeSimulation");
		// In simulation the tenant status was never changed, so none is restored. Instead, a
		// missing result for the package version fails with 8025, and a result with errors fails
		// with 8026.
		if (tp != null && Boolean.valueOf(tp.getValue())) {
			TaskProperty tpIpr = TaskUtil.findTaskProperty(task, "B1InstallationPackageRepositoryID");
			if (tpIpr == null) {
				logger.error("No B1InstallationPackageRepositoryID property");
				throw new ODataServiceException(8100);
			}
			B1InstallationPackageRepository b1ipr = em.find(B1InstallationPackageRepository.class,Integer.valueOf(tpIpr.getValue()));
			PreUpgradeResult result = companyhelper.getLastPreUpgradeResult(tenant.getCompanyDB(), b1ipr.getVersion(), true); 
			if (result == null) {
				throw new ODataServiceException(8025);
			}
			if (CollectionUtils.isNotEmpty(result.getErrors())) {
				throw new ODataServiceException(8026);
			}
			
		} else{
		// Running is restored whatever the success flag says, undoing the Preupgrading set in
		// preExec.
		em.refresh(this.tenant);
			this.beginBOTransaction();
			this.tenant.setLifeCycleStatus("Running");
			em.merge(this.tenant);
			this.commitBOTransaction();
		}
	}

	@Override
	protected String getLogFolder() {
		if (this.tenant == null || this.tenant.getHostingUnit() == null) {
			return null;
		}

		TenantsStorage storage = this.tenant.getHostingUnit()
				.getTenantsStorage();

		if (storage == null) {
			return null;
		}

		// The log folder is the tenant storage URI plus the company DB name, and it is created if
		// absent.
		String folder = storage.getUri() + File.separator
				+ this.tenant.getCompanyDB().getName();

		File f = new File(folder);

		if (!f.exists()) {
			f.mkdirs();
		}

		return folder;
	}

}
