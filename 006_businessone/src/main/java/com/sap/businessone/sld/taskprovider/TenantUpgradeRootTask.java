/*
 * Plans an upgrade that moves a tenant to a target service unit, directly or through a staging
 * unit. newExecutorTask persists a "TenantUpgrade" parent record, adding version and company
 * details when UpgradeSimulation is supplied, and grants the customer's group access to the target
 * unit. It then appends children to a CompositeExecutorTask in order: an optional pre-upgrade
 * check, a move to the staging or target unit, the upgrade, an optional move from staging to
 * target, and, outside simulation, extension assignment and domain group tasks.
 * registerGenerateDomainGroup saves a generated domain group name and queues its creation.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.dboperation.companydb.PreUpgradeResult;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.ac.auth.impl.ResourceTypeService;
import com.sap.businessone.sld.dao.impl.DataAccessAuthDaoImpl;
import com.sap.businessone.sld.dao.impl.SettingsDaoImpl;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.utils.BackupFileHelper;
import com.sap.businessone.sld.utils.SecurityUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TenantUpgradeRootTask extends ExecutorTaskProvider {

	private DataAccessAuthDaoImpl dataAccess = new DataAccessAuthDaoImpl();
	private AuthorizationServiceImpl auth = new AuthorizationServiceImpl();
	private ResourceTypeService resTAS = new ResourceTypeService();
	/**
	 * Both bean-factory fields are resolved when the provider is constructed, so WebContext's bean
	 * factory must be ready before an instance is created.
	 */
	private CompanyDBOperationHelper companyhelper =
			WebContext.getBeanFactory().getBean(CompanyDBOperationHelper.class);
	private SettingsDaoImpl settingsDao =
			WebContext.getBeanFactory().getBean(SettingsDaoImpl.class);

	/**
	 * Maps an entity class to the resource type string that keys DataAccessAuth lookups.
	 */
	private String getResourceType(Class<?> clazz) {
		return resTAS.getResourceType(clazz);
	}

	/**
	 * Only records this provider's class name with the parameters; the task tree itself is
	 * produced by newExecutorTask.
	 */
	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(
				TenantUpgradeRootTask.class.getName(), parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		// A null StagingServiceUnitID selects the direct path to the target unit;
		// TargetServiceUnitID is required, because Integer.valueOf throws NumberFormatException on
		// null.
		String targetSUID = taskProperties.get("TargetServiceUnitID");
		String stagingSUID = taskProperties.get("StagingServiceUnitID");
		int tenantID = Integer.parseInt(taskProperties.get("TenantID"));
		Tenant tenant = em.find(Tenant.class, tenantID);
		SUnit sourceSU = tenant.getHostingUnit();
		SUnit targetSU = em.find(SUnit.class, Integer.valueOf(targetSUID));

        // creates and initializes upgrade task
        Task tenantUpgrade = new TaskEntityBuilder(em, "TenantUpgrade",
                new HashMap<String, String>(), userId)
                .description("Tenant Upgrade Root task")
                .unmanagedTransaction().build();

		String extraData = taskProperties.get("ExtraData");
		TaskProperty taskProperty = new TaskProperty();
		taskProperty.setId(IdGenerator.getIdGenerator().getNextId(
				TaskProperty.class));
		taskProperty.setName("ExtraData");
		taskProperty.setValue(extraData);
		taskProperty.setTask(tenantUpgrade);
		em.persist(taskProperty);

		String upgradeSimulation = taskProperties.get("UpgradeSimulation");
		// The flag is true only for "true", but the block below keys on presence: with
		// UpgradeSimulation="false" the version and company properties are still stored, while no
		// pre-upgrade check runs and the extension and domain group tasks are queued.
		Boolean isUpgradeSimulation = Boolean.valueOf(upgradeSimulation);

		if (upgradeSimulation != null) {
			TaskProperty taskPropertyUpgradeSimulation = new TaskProperty();
			taskPropertyUpgradeSimulation.setId(IdGenerator.getIdGenerator()
					.getNextId(TaskProperty.class));
			taskPropertyUpgradeSimulation.setName("UpgradeSimulation");
			taskPropertyUpgradeSimulation.setValue(upgradeSimulation);
			taskPropertyUpgradeSimulation.setTask(tenantUpgrade);
			em.persist(taskPropertyUpgradeSimulation);

			TaskProperty taskPropertySourceVersion = new TaskProperty();
			taskPropertySourceVersion.setId(IdGenerator.getIdGenerator()
					.getNextId(TaskProperty.class));
			taskPropertySourceVersion.setName("SourceVersion");
			taskPropertySourceVersion.setValue(sourceSU.getVersion());
			taskPropertySourceVersion.setTask(tenantUpgrade);
			em.persist(taskPropertySourceVersion);

			TaskProperty taskPropertyTargetVersion = new TaskProperty();
			taskPropertyTargetVersion.setId(IdGenerator.getIdGenerator()
					.getNextId(TaskProperty.class));
			taskPropertyTargetVersion.setName("TargetVersion");
			taskPropertyTargetVersion.setValue(targetSU.getVersion());
			taskPropertyTargetVersion.setTask(tenantUpgrade);
			em.persist(taskPropertyTargetVersion);

			TaskProperty taskPropertyCompanyName = new TaskProperty();
			taskPropertyCompanyName.setId(IdGenerator.getIdGenerator()
					.getNextId(TaskProperty.class));
			taskPropertyCompanyName.setName("CompanyName");
			taskPropertyCompanyName.setValue(tenant.getCompanyDB()
					.getCompanyName());
			taskPropertyCompanyName.setTask(tenantUpgrade);
			em.persist(taskPropertyCompanyName);

			TaskProperty taskPropertyCompanyDBName = new TaskProperty();
			taskPropertyCompanyDBName.setId(IdGenerator.getIdGenerator()
					.getNextId(TaskProperty.class));
			taskPropertyCompanyDBName.setName("CompanyDBName");
			taskPropertyCompanyDBName.setValue(tenant.getCompanyDB().getName());
			taskPropertyCompanyDBName.setTask(tenantUpgrade);
			em.persist(taskPropertyCompanyDBName);
		}

		tenantUpgrade.setResourceType("Tenant");
		tenantUpgrade.setResourceID(tenantID);
		em.persist(tenantUpgrade);

		// Flushing persists the parent task and its properties before the composite refers to the
		// task's id.
		em.flush();

		// creates composite task which contains other tasks
		CompositeExecutorTask ptask = new CompositeExecutorTask(
				tenantUpgrade.getId());

		String newCompanyDBName = taskProperties.get("NewCompanyDBName");
		CompanyDB company = tenant.getCompanyDB();
        // temporary company DB name used on the staging service unit
        String stagingDBName = company.getName() + System.currentTimeMillis();

        String resType = getResourceType(Customer.class);
        // When the customer has no DataAccessAuth entry, no grant on the target unit is made.
        DataAccessAuth authItem = dataAccess.findById(resType, tenant
                .getCustomer().getId());
        // grant the customer's group access to the target service unit
        if (authItem != null) {
                auth.authorize(SUnit.class, Integer.parseInt(targetSUID),
                        new UserGroup(authItem.getGrp_Id()), null);
        }

        //for upgradeSimulation we also need to check the previous result
        if (isUpgradeSimulation) {
            // The last pre-upgrade result for this company DB at the target version decides the
            // check. With no result, or any errors, a PreUpgradeTenantTask is queued first. An
            // error-free earlier result skips it.
            final PreUpgradeResult result = companyhelper.getLastPreUpgradeResult(tenant.getCompanyDB(), targetSU.getVersion(), true);
            // if validation result doesn't exist or has error(s) - run pre-upgrade check
            if(result == null || CollectionUtils.isNotEmpty(result.getErrors())) {
                // creates pre-upgrade task
                Map<String, String> preUpgradeParams = new HashMap<String, String>();
                preUpgradeParams.put("TenantID", String.valueOf(tenantID));
                String ipr = targetSU.getInstallationPackageRepository().getId().toString();
                preUpgradeParams.put("B1InstallationPackageRepositoryID", ipr);
                preUpgradeParams.put("UpgradeSimulation", upgradeSimulation);

                ptask.addExecutorTask(ExecutorTask.newInstance(
                        PreUpgradeTenantTask.class.getName(), preUpgradeParams, userId));
            }
        }

        // The suffix comes from the source unit's common DB server instance and is passed to both
        // the move and upgrade children.
        String dbNameSuffix = BackupFileHelper.CreateDBNameSuffix(sourceSU.getCommonDB().getDbSvrInstance());
        sourceSU.getTenantsStorage();

		/* Move the tenant to the staging or target Service Unit */
		Map<String, String> moveTenantToStaging = new HashMap<String, String>();
		moveTenantToStaging.put("TenantID", String.valueOf(tenantID));
        if (upgradeSimulation != null) {
            moveTenantToStaging.put("UpgradeSimulation", upgradeSimulation);
        }

		// With staging, the first move goes to the staging unit under the timestamped name.
		// Without it, the move goes straight to the target and renames the database only if
		// NewCompanyDBName was given.
		if (stagingSUID != null) {
            moveTenantToStaging.put("TargetServiceUnitID", stagingSUID);
            moveTenantToStaging.put("NewCompanyDBName", stagingDBName);
		} else {
            moveTenantToStaging.put("TargetServiceUnitID", targetSUID);

			if (newCompanyDBName != null) {
                moveTenantToStaging.put("NewCompanyDBName", newCompanyDBName);
			}
		}

        moveTenantToStaging.put("DBNameSuffix", dbNameSuffix);

		ptask.addExecutorTask(ExecutorTask.newInstance(MoveTenantTask.class
				.getName(), moveTenantToStaging, userId));

		/* Upgrade the tenant on the staging or target Service Unit */
		Map<String, String> upgradeTeanant = new HashMap<String, String>();
		upgradeTeanant.put("TenantID", String.valueOf(tenantID));

		if (upgradeSimulation != null) {
            upgradeTeanant.put("UpgradeSimulation", upgradeSimulation);

            // NewCompanyDBName reaches the upgrade task only in simulation mode; otherwise the
            // rename is carried by the move tasks.
            if (newCompanyDBName != null) {
                upgradeTeanant.put("NewCompanyDBName", newCompanyDBName);
            }
        }

        // With staging, the upgrade runs on the staging copy and deletes nothing. On the direct
        // path it runs on the target with DeleteDatabase "true" and the original database's name
        // and server instance.
        if (stagingSUID != null) {
            upgradeTeanant.put("ServiceUnitID", stagingSUID);
        } else {
            upgradeTeanant.put("ServiceUnitID", targetSUID);
            upgradeTeanant.put("DeleteDatabase", "true");
            upgradeTeanant.put("DBServerInstanceID",
                    String.valueOf(company.getDbSvrInstance().getId()));
            upgradeTeanant.put("DBName", company.getName());
        }

        upgradeTeanant.put("DBNameSuffix", dbNameSuffix);

		ptask.addExecutorTask(ExecutorTask.newInstance(UpgradeTenantTask.class
				.getName(), upgradeTeanant, userId));

		// Move tenant to target SU
		if (stagingSUID != null) {
			// Moves the upgraded staging copy to the target, renaming the timestamped database to
			// NewCompanyDBName or, failing that, back to the original name. The original company
			// DB coordinates are passed for deletion.
			Map<String, String> moveTenantToTarget = new HashMap<String, String>();
			moveTenantToTarget.put("TenantID", String.valueOf(tenantID));
			moveTenantToTarget.put("FromServiceUnitID", stagingSUID);
			moveTenantToTarget.put("TargetServiceUnitID", targetSUID);
			moveTenantToTarget.put("OriginalCompanyDBName", stagingDBName);

			if (newCompanyDBName != null) {
				moveTenantToTarget.put("NewCompanyDBName", newCompanyDBName);
			} else {
				// If new CompanyDB name is not specified, use the original one
				moveTenantToTarget.put("NewCompanyDBName", company.getName());
			}

			moveTenantToTarget.put("DeleteDatabase", "true");
			moveTenantToTarget.put("DBServerInstanceID", String.valueOf(company.getDbSvrInstance().getId()));
			moveTenantToTarget.put("DBName", company.getName());
			ptask.addExecutorTask(ExecutorTask.newInstance(
					MoveTenantTask.class.getName(), moveTenantToTarget, userId));
		}

		// Update extension assignment
		if (!isUpgradeSimulation) {
			Map<String, String> updateExtensionAssignment = new HashMap<String, String>();
			updateExtensionAssignment.put("TenantID", String.valueOf(tenantID));
			ptask.addExecutorTask(ExecutorTask.newInstance(
					UpdateExtensionAssignmentTask.class.getName(),
					updateExtensionAssignment, userId));

			// "Off" disables domain group handling, and "Impersonate" adds the privileged
			// account's credentials encrypted as Param1 and Param2. Any other value, including
			// null, proceeds without credentials.
			String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
			if (!"Off".equals(domainGroupsManagementType)) {
				PrivilegeAccount privAccount = null;
				if ("Impersonate".equals(domainGroupsManagementType)) {
					privAccount = UserInfoHelper.getPrivAccount();
				}

				String domainGroupName = tenant.getGrp().getDomainGroup();
				String parentDomainGroup = sourceSU.getGrp().getDomainGroup();
				String targetDomainGroup = targetSU.getGrp().getDomainGroup();

				// Register creation of domain groups that are not set yet
				if (StringUtils.isBlank(domainGroupName)) {
					domainGroupName = Tenant.generateDomainGroupName(tenant);
					Grp tenantGrp = tenant.getGrp();
					registerGenerateDomainGroup(em, privAccount, domainGroupName, tenantGrp, ptask, userId);
				}
				if (StringUtils.isBlank(targetDomainGroup)) {
					targetDomainGroup = SUnit.generateDomainGroupName(targetSU);
					Grp suGrp = targetSU.getGrp();
					registerGenerateDomainGroup(em, privAccount, targetDomainGroup, suGrp, ptask, userId);
				}

				// Remove relationship between current domain group and the old parent domain group
				if (!StringUtils.isBlank(parentDomainGroup)) {
					Map<String, String> deleteDomainGroupRelationshipParams = new HashMap<String, String>();
					deleteDomainGroupRelationshipParams.put("DomainGroup", domainGroupName);
					deleteDomainGroupRelationshipParams.put("ParentDomainGroup", parentDomainGroup);
					if (privAccount != null) {
						deleteDomainGroupRelationshipParams.put("Param1",
								SecurityUtils.encrypt(privAccount.getAccount()));
						deleteDomainGroupRelationshipParams.put("Param2",
								SecurityUtils.encrypt(privAccount.getPassword()));
					}
					ptask.addExecutorTask(ExecutorTask.newInstance(
							CreateDomainGroupDeleteRelationshipTask.class.getName(),
							deleteDomainGroupRelationshipParams, userId));
				}

				// Create relationship between current domain group and the new parent domain group
				Map<String, String> createDomainGroupRelationshipParams = new HashMap<String, String>();
				// The link to the target unit's group is always queued in this branch, using the
				// possibly generated names from above.
				createDomainGroupRelationshipParams.put("DomainGroup", domainGroupName);
				createDomainGroupRelationshipParams.put("ParentDomainGroup", targetDomainGroup);
				if (privAccount != null) {
					createDomainGroupRelationshipParams.put("Param1",
							SecurityUtils.encrypt(privAccount.getAccount()));
					createDomainGroupRelationshipParams.put("Param2",
							SecurityUtils.encrypt(privAccount.getPassword()));
				}
				ptask.addExecutorTask(ExecutorTask.newInstance(
						CreateDomainGroupRelationshipTask.class.getName(),
						createDomainGroupRelationshipParams, userId));
			}
		}

		return ptask;
	}

	/*
	 * Register the creation of a new domain group
	 */
	private void registerGenerateDomainGroup(EntityManager em, PrivilegeAccount privAccount,
			String domainGroupName, Grp grp, CompositeExecutorTask parentTask, Integer userId) {
		// The generated name is merged and flushed at once, so it is stored before the
		// CreateDomainGroupTask that uses it is queued.
		grp.setDomainGroup(domainGroupName);
		em.merge(grp);
		em.flush();

		Map<String, String> map = new HashMap<String, String>();
		map.put("DomainGroup", domainGroupName);
		if (privAccount != null) {
			map.put("Param1", SecurityUtils.encrypt(privAccount.getAccount()));
			map.put("Param2", SecurityUtils.encrypt(privAccount.getPassword()));
		}

		parentTask.addExecutorTask(ExecutorTask.newInstance(
				CreateDomainGroupTask.class.getName(), map, userId));
	}
}
