/*
 * Builds and submits provisioning task trees for service units, customers, tenants, duplicated
 * tenants and in-place tenant upgrades. Each public entry point validates its parameter object
 * against the JPA entities, pre-allocates entity ids through IdGenerator, and queues task
 * providers into a TaskManager task context identified by a string. commitTaskContext then turns
 * that context into an ExecutorTask, logs an event, persists task properties, and the result is
 * submitted. The helpers share state only through the mutable parameter objects: ids that an
 * earlier helper assigns (tenant, company database, shared folder, groups) are read by later
 * helpers, so the order of calls inside each flow matters. Per-user and per-server failures raise
 * an ODataServiceException that is turned into a warning, and the item is dropped instead of the
 * whole request failing.
 */
package com.sap.businessone.sld.uiadapter;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.businesslogic.LanguageReader;
import com.sap.businessone.sld.complextype.LicenseModuleParam;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.SettingsDao;
import com.sap.businessone.sld.dao.impl.ExtensionDaoImpl;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.function.ResellerService;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1ServiceLayer;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyTemplateRepository;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.GroupRelationship;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.ImplementationRepository;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.MobileService;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.SharedFolder;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.model.od.TrialRequest;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.taskframework.util.LicAssign;
import com.sap.businessone.sld.taskframework.util.LicRecede;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.taskprovider.AddDatabaseLoginTask;
import com.sap.businessone.sld.taskprovider.AddTenantUsersToDomainGroupTask;
import com.sap.businessone.sld.taskprovider.BackupTenantProvider;
import com.sap.businessone.sld.taskprovider.CopyExtensionAssignmentsRootTask;
import com.sap.businessone.sld.taskprovider.CreateCommonAndRegisterTask;
import com.sap.businessone.sld.taskprovider.CreateCompanyAndRegisterTaskProvider;
import com.sap.businessone.sld.taskprovider.CreateDomainGroupRelationshipTask;
import com.sap.businessone.sld.taskprovider.CreateDomainGroupTask;
import com.sap.businessone.sld.taskprovider.DeactivateAllSBOUsersTask;
import com.sap.businessone.sld.taskprovider.DuplicateTenantUndoTaskProvider;
import com.sap.businessone.sld.taskprovider.DuplicateTenantUpgradeRootTaskProvider;
import com.sap.businessone.sld.taskprovider.ExtractSBOClientInstallerTask;
import com.sap.businessone.sld.taskprovider.GrantPermissionForStoragesProvider;
import com.sap.businessone.sld.taskprovider.LicenseOperationTaskProvider;
import com.sap.businessone.sld.taskprovider.MoveDuplicateTenantTaskProvider;
import com.sap.businessone.sld.taskprovider.MultiExtensionDeploymentTask;
import com.sap.businessone.sld.taskprovider.PreUpgradeTenantTask;
import com.sap.businessone.sld.taskprovider.RefreshCompanyListTask;
import com.sap.businessone.sld.taskprovider.RegisterEntityTaskProvider;
import com.sap.businessone.sld.taskprovider.RegisterMultiBrowserAccessServers;
import com.sap.businessone.sld.taskprovider.RegisterMultiPresentationServers;
import com.sap.businessone.sld.taskprovider.RegisterServiceUnitTask;
import com.sap.businessone.sld.taskprovider.SetMailerUsingCompanyLevelSignatureTask;
import com.sap.businessone.sld.taskprovider.SyncDataToCompanyDBTask;
import com.sap.businessone.sld.taskprovider.TenantUpgradeInPlaceTask;
import com.sap.businessone.sld.taskprovider.TrialRequestFailedProvider;
import com.sap.businessone.sld.uiadapter.binding.ApplicationServerParam;
import com.sap.businessone.sld.uiadapter.binding.ClientAgentServiceAccountParam;
import com.sap.businessone.sld.uiadapter.binding.CustomerParam;
import com.sap.businessone.sld.uiadapter.binding.ExtensionParam;
import com.sap.businessone.sld.uiadapter.binding.LicenseServerParam;
import com.sap.businessone.sld.uiadapter.binding.SBOSharedFolderParam;
import com.sap.businessone.sld.uiadapter.binding.ServiceUnitParam;
import com.sap.businessone.sld.uiadapter.binding.TenantParam;
import com.sap.businessone.sld.uiadapter.function.LicModule;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.utils.BackupFileHelper;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.SecurityUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.businessone.sld.utils.VersionHelper;
import com.sap.businessone.sld.utils.VersionUtility;
import com.sap.businessone.sso.exception.SSOException;
import com.sap.odataframework.ac.auth.IAction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean named ProvisioningService. Its fields hold only injected collaborators, so every
 * call works through the thread's JPASession entity manager and the parameter objects it is given.
 */
@Service("ProvisioningService")
public class ProvisioningMgr {

	private static final Logger logger = LoggerFactory.getLogger(ProvisioningMgr.class);

	/**
	 * Cap on ordinary users (neither operator nor reseller) for trial customers and trial tenants.
	 * checkTrialTenantUserNumber and checkTrialCustomerUserNumber trim any excess from the request
	 * lists, with a warning.
	 */
	public static final int MAX_USER_OF_TRIAL = 2;

	/**
	 * Classifies users as operator or reseller and finds the customer that owns a system user. The
	 * user checks, the trial user counts and getAllTenantUser all depend on it.
	 */
	@Autowired
	private UserManager userMgr;
	
	/**
	 * Collects the warnings raised for skipped users, servers and repositories, so that partial
	 * success is reported instead of aborting the request.
	 */
	@Autowired
	private MessageService msgService;
	
	/**
	 * Lists the extensions deployed on a reference service unit's common database;
	 * deployExtensions copies them to the new unit.
	 */
	@Autowired
	private ExtensionDaoImpl extensionDao; 
	
	@Autowired
	private AuthenticationService authService; 
	
	/**
	 * Supplies the service units visible to a reseller; checkTenantProvisioningParameters uses it
	 * to reject tenants placed on units the customer's reseller cannot see.
	 */
	@Autowired
	private ResellerService resellerService; 
	
	/**
	 * Its doWithoutAccessControl wraps the name-uniqueness and OS-binding queries, so they run
	 * through that path instead of the caller's normal query.
	 */
	@Autowired
	private AuthorizationServiceImpl auth;
	
	/**
	 * Source of Global.DomainGroups.Management. "Off" skips every domain-group task, "Impersonate"
	 * attaches the privileged account's encrypted credentials to those tasks, and any other value
	 * queues them without credentials.
	 */
	@Autowired
	private SettingsDao settingsDao; 

	/**
	 * Validates the request, optionally queues creation of a new common database, registers the
	 * service unit, attaches application and browser-access servers, copies extensions from a
	 * reference unit and optionally creates a domain group. All of this goes into one task
	 * context, which is committed, marked UnmanagedTransaction and submitted. The returned task is
	 * already running or queued.
	 */
	public ExecutorTask createServiceUnit(ServiceUnitParam serviceUnit) {
		UserInfo currentUser = UserInfoHelper.getUserInfo();
		Integer userId = currentUser.getId();

		String contextId = TaskManager.INSTANCE.createTaskContext("CreateServiceUnit", userId);
		EntityManager em = JPASession.currentEntityManager();
		// Validation also rewrites the request: application servers that fail their checks are
		// dropped, and invalid implementation, service-layer, mobile and template repositories are
		// set to null.
		checkServiceUnitProvisioningParameters(serviceUnit, em);
		
		// A missing or non-positive common database id means a new one must be created. Its id is
		// allocated now, so tasks queued later in the same context (the service-unit registration)
		// can refer to a database that does not exist yet.
		if (!isValidID(serviceUnit.getCommonDatabase().getId())) {
			Integer commonDatabaseId = IdGenerator.getIdGenerator().getNextId(CommonDB.class);
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Start to perform Common DB [ID:%s] creation", commonDatabaseId));
			}
			Map<String,String> param = new HashMap<String,String>();
			// Flag handed to CreateCommonAndRegisterTask in its parameter map, together with name,
			// database instance, software repository, description and the acting user, in
			// positional order.
			param.put("ServiceUnitProvisioning", "true");
			Object[] commonDatabaseParams = { commonDatabaseId, serviceUnit.getCommonDatabase().getName(), 
									serviceUnit.getCommonDatabase().getDatabaseInstance().getId(), serviceUnit.getSoftwareRepository().getId(),
									serviceUnit.getCommonDatabase().getDescription(), param, userId};
			TaskManager.INSTANCE.createTaskInContext(CreateCommonAndRegisterTask.class, commonDatabaseParams, contextId);
			// The generated id is written back into the request, because RegisterServiceUnitTask
			// receives the whole serviceUnit object and must see the new common database id.
			serviceUnit.getCommonDatabase().setId(commonDatabaseId);
		}
		// The group and service-unit ids are allocated up front. The register task gets the group
		// id, and the unit id is needed by the server, extension and event steps that follow.
		int grpId = IdGenerator.getIdGenerator().getNextId(Grp.class);
		int suId = IdGenerator.getIdGenerator().getNextId(SUnit.class);
		serviceUnit.setId(suId);

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Start to perform Service Unit[ID:%s] registration", serviceUnit.getId()));
		}
		Object[] serviceUnitParams = { serviceUnit, grpId, userId };
		// Queued after the common-database task in the same context, so registration comes after
		// database creation in the committed task.
		TaskManager.INSTANCE.createTaskInContext(RegisterServiceUnitTask.class, serviceUnitParams, contextId);

		// create application servers
		attachApplicationServers(serviceUnit, serviceUnit.getApplicationServers(), userId, contextId);
		// Mirrors attachApplicationServers but works on B1WebServer entities and queues
		// RegisterMultiBrowserAccessServers.
		attachBrowserAccessServers(serviceUnit, serviceUnit.getBrowserAccessServers(), userId, contextId);

		// deploy extension
		deployExtensions(serviceUnit, userId, contextId);
		
		// Any value other than "Off" enables domain groups. Only "Impersonate" fetches the
		// privileged account whose credentials are encrypted into the task parameters.
		String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
		
		if(!"Off".equals(domainGroupsManagementType)){
			PrivilegeAccount privAccount = null;
			if("Impersonate".equals(domainGroupsManagementType))
				privAccount = UserInfoHelper.getPrivAccount(); 
			registerCreateDomainGroupTask(userId, contextId, SUnit.generateDomainGroupName( serviceUnit ), privAccount);
		}

		// Commits the context and logs a Provisioning event against the new SUnit id, linking the
		// event to the committed task.
		ExecutorTask executorTask = commitTaskContext(contextId, userId, SUnit.class, suId,
				EventLogger.Category.Provisioning, "Create Service Unit.");
		Task task = executorTask.getTaskEntity();
		task.setDescription("Create Service Unit");
		// The property is attached directly to the task entity, then merge and flush write the
		// entity before the descriptive properties are added and the task is submitted.
		AddTaskProperty(task, "UnmanagedTransaction", "");
		em.merge(task);
		em.flush();

		// Only non-blank request fields become task properties. buildTaskProperties persists each
		// one as its own TaskProperty row.
		Map<String, String> taskProperties = new HashMap<String, String>();
		if (StringUtils.isNotBlank(serviceUnit.getName()))
			taskProperties.put("Name", serviceUnit.getName());
		if (StringUtils.isNotBlank(serviceUnit.getPurpose()))
			taskProperties.put("Purpose", serviceUnit.getPurpose());
		if (StringUtils.isNotBlank(serviceUnit.getVersion()))
			taskProperties.put("Version", serviceUnit.getVersion());
		if (StringUtils.isNotBlank(serviceUnit.getDescription()))
			taskProperties.put("Description", serviceUnit.getDescription());
		buildTaskProperties(executorTask.getTaskEntity(), taskProperties);

		TaskManager.INSTANCE.submitExecutorTask(executorTask);
		return executorTask;
	}
	
	/**
	 * Creates a customer, its group and its users, and optionally links a trial request, all in
	 * one context. Each requested tenant is then appended as a child task built by
	 * createTenantTask, and the composite is submitted once at the end.
	 */
	public ExecutorTask createCustomer(CustomerParam customer) {
		UserInfo currentUser = UserInfoHelper.getUserInfo();
		Integer currentUserId = currentUser.getId();
		EntityManager em = JPASession.currentEntityManager();
		String taskContextId = TaskManager.INSTANCE.createTaskContext("CreateCustomer", currentUserId);
		// Runs before validation so that tenant users who are not yet customer users are merged
		// into the customer's user list. The trial user limit then counts them too.
		getAllTenantUser(customer, em);
		Integer customerGroupId = null;
		checkCustomerProvisioningParameters(customer, em);
		// Validation has already rejected a given id that belongs to an existing customer, so
		// either the caller's free id is kept or a new one is generated.
		if(!isValidID(customer.getId())){
			customer.setId(IdGenerator.getIdGenerator().getNextId(Customer.class));
		}
		// The group is registered first with no users, because the customer entity map references
		// its id. assignUsersToCustomerGroup registers the same group id again later, once the
		// user ids are known.
		customerGroupId= IdGenerator.getIdGenerator().getNextId(Grp.class);
		registerCustomerGroupEntityTask(customerGroupId, customer, null, currentUserId, taskContextId);
		registerCustomerEntityTask(customer, customerGroupId, currentUserId, taskContextId);
		List<UserParam> successUsers = new ArrayList<UserParam>();
		Iterator<UserParam> irterator = customer.getUsers().iterator();
		// A user whose checks fail is warned about and left out. Only the users that pass are
		// written back and used for group membership and folders.
		while(irterator.hasNext()){
			UserParam user = irterator.next();
			try{
				// createForTenant is false here, so operators, resellers and users already owned
				// by another customer are rejected. createUserIfDoesNotExist is true, so unknown
				// domain users are created.
				createUserTask(customer, user, true, currentUserId, taskContextId, false);
				successUsers.add(user);
			}catch(ODataServiceException ode){
				msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());		
				logger.error(LogUtils.getCurMethod()+"create user task failed::", ode);				
			}
		}
		customer.setUsers(successUsers);
		// Must run after createUserTask, which assigns ids (including newly generated ones) to the
		// customer users. Tenant users matched by system username then receive those ids.
		fillUserIdForTenantUsers(customer);
		assignUsersToCustomerGroup(customer, customerGroupId, currentUserId, taskContextId);
		// Queues per-user folder and permission tasks only when a users storage id was given.
		createFolderForUser(customer, customerGroupId, currentUserId, taskContextId);
		// The trial request is updated to Ready and linked to the customer only for TrialCustomer
		// requests that carry a valid request id.
		if("TrialCustomer".equals(customer.getType()) && isValidID(customer.getTrialRequestID())){
			assignCustomerToTrialRequst(customer.getTrialRequestID(), "Ready", customer.getId(), 
																		currentUserId, taskContextId);
		}
		
		// The cast below assumes commitTaskContext returns a CompositeExecutorTask, so tenant
		// tasks can be appended as children of the customer task.
		ExecutorTask createCustomerTask = commitTaskContext(taskContextId, currentUserId, Customer.class, customer.getId(),
				EventLogger.Category.Provisioning, "Create Customer.");
		if (CollectionUtils.isNotEmpty(customer.getTenants())) {
			for (TenantParam tenant : customer.getTenants()) {
				tenant.setCustomerID(customer.getId());
				CompositeExecutorTask compositTask = (CompositeExecutorTask) createCustomerTask;
				// Passing the customer makes createTenantTask treat the tenant as dependent. It
				// keeps only users that already have ids, sets fail mode Continue and does not
				// submit, since the customer task is submitted below.
				compositTask.addExecutorTask(createTenantTask(tenant ,customer,customerGroupId,false));
			}
		}
		Map<String, String> taskProperties = new HashMap<String, String>();
		if (StringUtils.isNotBlank(customer.getName())) {
			taskProperties.put("Name", customer.getName());
		}
		if (StringUtils.isNotBlank(customer.getCountry())) {
			taskProperties.put("Country", customer.getCountry());
		}
		if (StringUtils.isNotBlank(customer.getContactPerson())) {
			taskProperties.put("ContactPerson", customer.getContactPerson());
		}
		if (StringUtils.isNotBlank(customer.getLocation())) {
			taskProperties.put("Location", customer.getLocation());
		}
		if (StringUtils.isNotBlank(customer.getInstallationNumber())) {
			taskProperties.put("InstallationNumber", customer.getInstallationNumber());
		}
		if (StringUtils.isNotBlank(customer.getPhone())) {
			taskProperties.put("Phone", customer.getPhone());
		}
		if (StringUtils.isNotBlank(customer.getDescription())) {
			taskProperties.put("Description", customer.getDescription());
		}
		if("TrialCustomer".equals(customer.getType()) && isValidID(customer.getTrialRequestID())){
			taskProperties.put("TrialRequest_ID", customer.getTrialRequestID().toString());
		}
		if (StringUtils.isNotBlank(customer.getExtraData())) {
			taskProperties.put("ExtraData", customer.getExtraData());
		}		
		createCustomerTask.getTaskEntity().setDescription("Create Customer");
		buildTaskProperties(createCustomerTask.getTaskEntity(), taskProperties);
		TaskManager.INSTANCE.submitExecutorTask(createCustomerTask);
		return createCustomerTask;
	}

	/**
	 * Independent tenant creation with a new company database. The customer is loaded from
	 * tenant.getCustomerID() and the task is submitted by createTenantTask.
	 */
	public ExecutorTask createTenant(TenantParam tenant) {
		return createTenantTask(tenant, null, null, false);
	}
	
	/**
	 * Same as createTenant, but the company database already exists. The flag reaches
	 * createCompanyDBTask in its generic branch, and the sync task gets CompanyDBAlreadyExists.
	 */
	public ExecutorTask registerTenant(TenantParam tenant){
		return createTenantTask(tenant, null, null, true);
	}
	
	/**
	 * Copies an existing tenant into a new tenant on a target service unit, optionally upgrading
	 * through a staging unit. A root task holds up to four kinds of children: the copy context
	 * (undo, backup, users, restore, user resources, sync, move), pre-upgrade and upgrade tasks
	 * when the source database is older than the target unit, a copy of extension assignments, and
	 * a domain-group context. The root is submitted once all children are attached.
	 */
	public ExecutorTask duplicateTenant(Tenant tenant, TenantParam duplicateTenantParam, Integer stagingServiceUnitID) {
		UserInfo currentUser = UserInfoHelper.getUserInfo();
		Integer currentUserId = currentUser.getId();
		EntityManager em = JPASession.currentEntityManager();
		SUnit targetSU = null;
		// The target unit is only looked up for a valid id. Otherwise it stays null and
		// checkDuplicateTenant rejects the request.
		if(null != duplicateTenantParam.getServiceUnit() && isValidID(duplicateTenantParam.getServiceUnit().getId()))
		{
			// check whether target SU exists
			targetSU = em.find(SUnit.class, duplicateTenantParam.getServiceUnit().getId());
		}
		SUnit stagingSU = null;
		// A null or non-positive staging id means no staging unit.
		if(null != stagingServiceUnitID && 0 < stagingServiceUnitID){
			stagingSU = em.find(SUnit.class, stagingServiceUnitID);
		}
		// The new tenant id is allocated before validation, so the undo task, the event and the
		// root task's resource id can all use it.
		Integer tenantId = IdGenerator.getIdGenerator().getNextId(Tenant.class);
		duplicateTenantParam.setId(tenantId);
		checkDuplicateTenant(tenant, stagingSU, targetSU);
		CustomerParam customer = new CustomerParam();
		customer.setId(tenant.getCustomer().getId());
		// Fills the customer request from the stored entity, including its group users and
		// installation number, which the user and license steps below need.
		getCustomerGroupIdAndOtherInfo(customer);
		checkTenantProvisioningParameters(customer, duplicateTenantParam, em);
		
		// When the caller does not say, the trusted-connection setting is inherited from the
		// source company database.
		if (duplicateTenantParam.getCompanyDatabase().getIsTrustedConnection() == null) {
			duplicateTenantParam.getCompanyDatabase().setIsTrustedConnection(tenant.getCompanyDB().getIsTrustedConnection());
		}
		
		// The root task entity is built and flushed first, so it has an id for the
		// CompositeExecutorTask that wraps it.
		Task rootTask = new TaskEntityBuilder(em, "DuplicateTenant", currentUserId).unmanagedTransaction().build();

		rootTask.setResourceType("Tenant");
		rootTask.setResourceID(tenantId);
		rootTask.setDescription("Duplicate tenant");
		em.merge(rootTask);
		em.flush();
		
		CompositeExecutorTask rootTaskComposite = new CompositeExecutorTask(rootTask.getId());
		
		String taskContextId = TaskManager.INSTANCE.createTaskContext("Duplicate Tenant To Target Service Unit", currentUserId);
		Map<String, String> undoTenant = new HashMap<String, String>();
		undoTenant.put("TenantID",
				String.valueOf(tenantId));
		Object[] params = { undoTenant, currentUserId };
		// The undo task is queued first in the copy context and receives only the new tenant id.
		TaskManager.INSTANCE.createTaskInContext(DuplicateTenantUndoTaskProvider.class, params, taskContextId);
		
		// Besides queuing the backup, this sets creation option 2, a relative backup file and the
		// source storage on the request. That is why registerTenantAndCreateCompanyDBTask restores
		// from backup, and it must run before that call.
		createBackupCompanyDBTask(tenant, duplicateTenantParam, currentUserId, taskContextId);
		
		List<UserParam> successUser = new ArrayList<UserParam>();
		Iterator<UserParam> irterator = duplicateTenantParam.getUsers().iterator();
		while(irterator.hasNext()){
			UserParam user = irterator.next();
			try{
				// createForTenant is true here: ordinary users must already belong to this
				// customer, while operators and resellers may be added.
				createUserTask(customer, user, duplicateTenantParam.isCreateUserIfDoesNotExist(), currentUserId, taskContextId, true);
				successUser.add(user);
			}catch(ODataServiceException ode){
				msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());		
				logger.error(LogUtils.getCurMethod()+"create user task failed::", ode);				
			}
		}
		duplicateTenantParam.setUsers(successUser);
		
		// Contact details always come from the source tenant, overwriting whatever the request
		// held.
		duplicateTenantParam.setContactPerson(tenant.getCp());
		duplicateTenantParam.setPhone(tenant.getPhone());
		duplicateTenantParam.setEmail(tenant.getEmail());
		duplicateTenantParam.setCustomerID(tenant.getCustomer().getId());
		// isDuplicate true and the source database name are passed on to the createFromBackup
		// parameters. This call also assigns the company database and shared folder ids that the
		// user tasks below use.
		registerTenantAndCreateCompanyDBTask(duplicateTenantParam, currentUserId, taskContextId, tenant.getCustomer().getId(), true, tenant.getCompanyDB().getName(), false);
		
		// Second filtering pass: only users that survived createUserTask are given database
		// bindings, licenses and folder permissions, and any that fail here are dropped too.
		successUser = new ArrayList<UserParam>();
		irterator = duplicateTenantParam.getUsers().iterator();
		while(irterator.hasNext()){
			UserParam user = irterator.next();
			try{
				createUserRelatedResourceTask(duplicateTenantParam, customer, user, currentUserId, taskContextId);
				successUser.add(user);
			}catch(ODataServiceException ode){
				msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());		
				logger.error(LogUtils.getCurMethod()+"create user related resource task failed::", ode);				
			}
		}
		duplicateTenantParam.setUsers(successUser);
			
		syncDataToCompanyDBTask(duplicateTenantParam, currentUserId, taskContextId);
		
		// Moves data from the source tenant and grants storage permissions; both tasks receive the
		// same source and target id map.
		MoveTenantDataToDuplicatedTenant(tenant, duplicateTenantParam, currentUserId, taskContextId);
		
		
		// Committed without an event, because the event is logged once against the root task
		// below.
		ExecutorTask childexecutorTask1 = commitTaskContext(taskContextId, currentUserId, null, null, null, null);
		Task childTask1  = childexecutorTask1.getTaskEntity();
		childTask1.setDescription("Duplicate Tenant To Target Service Unit");
		em.merge(childTask1);
		em.flush();
		rootTaskComposite.addExecutorTask(childexecutorTask1);
		
		Integer eventId = EventLogger.logEvent(Tenant.class, duplicateTenantParam.getId(),
				EventLogger.Category.DuplicateTenant, "Duplicate Tenant", currentUserId, rootTaskComposite.getTaskId());
		rootTaskComposite.setEventId(eventId);
		
		// compareCompanyHostingUnit below zero means the source company database is older than the
		// target unit. Pre-upgrade and upgrade tasks are then appended as root children after the
		// copy context. The affinity group id is passed only when the instance's machine has one.
		if(VersionHelper.compareCompanyHostingUnit( tenant.getCompanyDB().getVersion(), targetSU.getVersion() ) < 0){
			Integer dbInstanceId = targetSU.getCommonDB().getDbSvrInstance().getId();
			Integer companyDBId = duplicateTenantParam.getCompanyDatabase().getId();
			String affinityGroupId = null;
			if(targetSU.getCommonDB().getDbSvrInstance().getLogicalMachine() != null && 
					targetSU.getCommonDB().getDbSvrInstance().getLogicalMachine().getAffinityGroup() != null){
				affinityGroupId = targetSU.getCommonDB().getDbSvrInstance().getLogicalMachine().getAffinityGroup().getId().toString();
			}
			createPreupgradeTenantTask(duplicateTenantParam.getId(),targetSU.getInstallationPackageRepository().getId(),dbInstanceId,companyDBId,currentUserId, rootTaskComposite, affinityGroupId);
			createDuplicateTenantUpgradeTask(duplicateTenantParam.getId(), targetSU.getId(),stagingServiceUnitID,duplicateTenantParam.getCompanyDatabase().getId()
					,duplicateTenantParam.getCompanyDatabase().getName(),dbInstanceId, currentUserId, rootTaskComposite, affinityGroupId);
		}
		
		// Extension ids are joined with commas and deleteCharAt drops the trailing comma, for
		// example ids 4 and 7 give "4,7". The non-empty guard keeps deleteCharAt away from an
		// empty builder.
		if(duplicateTenantParam.getExtensions()!=null && !duplicateTenantParam.getExtensions().isEmpty()){
			Map<String,String> copyExtensionAssignments = new HashMap<String,String>();
			copyExtensionAssignments.put("OriginalTenantID",tenant.getId().toString());
			copyExtensionAssignments.put("TenantID", String.valueOf(duplicateTenantParam.getId()));
			copyExtensionAssignments.put("ServiceUnitID", String.valueOf(duplicateTenantParam.getServiceUnit().getId()));
			StringBuilder sb = new StringBuilder();
			for(ExtensionParam ext:duplicateTenantParam.getExtensions()){
				sb.append(ext.getId()+",");
			}
			sb.deleteCharAt(sb.length() - 1);
			copyExtensionAssignments.put("NeedAssignExtensions", sb.toString());
			rootTaskComposite.addExecutorTask(ExecutorTask.newInstance(
					CopyExtensionAssignmentsRootTask.class.getName(), copyExtensionAssignments, currentUserId));			
		}
		
		// Domain-group tasks go into their own context, which is committed and appended as the
		// last root child.
		String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
		
		if(!"Off".equals(domainGroupsManagementType)){
			PrivilegeAccount privAccount = null;
			if("Impersonate".equals(domainGroupsManagementType))
				privAccount = UserInfoHelper.getPrivAccount(); 
			String taskContextIdDomains = TaskManager.INSTANCE.createTaskContext("Generate domain groups", currentUserId);
			String domainGroupName = Tenant.generateDomainGroupName( duplicateTenantParam );
			String parentDomainGroup = targetSU.getGrp().getDomainGroup();
			// If the target unit's group has no domain group yet, a name is generated, stored on
			// the Grp and flushed. Its creation is queued before the tenant group, so the
			// relationship task finds its parent.
			if(StringUtils.isBlank(parentDomainGroup)){
				parentDomainGroup = SUnit.generateDomainGroupName(targetSU);
				Grp sunitGrp = targetSU.getGrp();
				sunitGrp.setDomainGroup(parentDomainGroup);
				em.merge(sunitGrp);
				em.flush();
				registerCreateDomainGroupTask(currentUserId, taskContextIdDomains, parentDomainGroup, privAccount);
			}
			registerCreateDomainGroupTask(currentUserId, taskContextIdDomains, domainGroupName, privAccount);
			registerDomainGroupRelationshipTask(currentUserId, taskContextIdDomains, domainGroupName, parentDomainGroup, privAccount);
			
			registerAddTenantUsersToDomainGroup(duplicateTenantParam, domainGroupName, currentUserId, taskContextIdDomains, privAccount);
			
			ExecutorTask childExecutorTask2 = commitTaskContext(taskContextIdDomains, currentUserId, null, null, null, null);
			Task childTask2  = childExecutorTask2.getTaskEntity();
			childTask2.setDescription("Generate Domain Groups");
			em.merge(childTask2);
			em.flush();
			rootTaskComposite.addExecutorTask(childExecutorTask2);

		}
		
		Map<String, String> taskProperties = new HashMap<String, String>();
		if (tenant.getId() != null)
		{
			taskProperties.put("ID", duplicateTenantParam.getId().toString());
		}
		if (StringUtils.isNotBlank(duplicateTenantParam.getCompanyDatabase().getCompanyName()))
		{
			taskProperties.put("CompanyDatabase_CompanyName", duplicateTenantParam.getCompanyDatabase().getCompanyName());
		}
		if (StringUtils.isNotBlank(tenant.getPurpose()))
		{
			taskProperties.put("Purpose", duplicateTenantParam.getPurpose());
		}
		if (StringUtils.isNotBlank(customer.getName()))
		{
			taskProperties.put("Customer_Name", customer.getName());
		}
		if (StringUtils.isNotBlank(duplicateTenantParam.getServiceUnit().getName()))
		{
			taskProperties.put("ServiceUnit_Name", duplicateTenantParam.getServiceUnit().getName());
		}
		if (StringUtils.isNotBlank(duplicateTenantParam.getCompanyDatabase().getName())){
			taskProperties.put("CompanyDBName", String.valueOf(duplicateTenantParam.getCompanyDatabase().getName()));
		}
		// Always added, read from the target unit's common database instance, unlike the optional
		// properties around it.
		taskProperties.put("DBServerInstanceID", String.valueOf(targetSU.getCommonDB().getDbSvrInstance().getId()));

		if (StringUtils.isNotBlank(duplicateTenantParam.getContactPerson()))
		{
			taskProperties.put("ContactPerson", duplicateTenantParam.getContactPerson());
		}
		if (StringUtils.isNotBlank(duplicateTenantParam.getDescription()))
		{
			taskProperties.put("Description", duplicateTenantParam.getDescription());
		}
		if (StringUtils.isNotBlank(duplicateTenantParam.getPhone()))
		{
			taskProperties.put("Phone", duplicateTenantParam.getPhone());
		}
		if (StringUtils.isNotBlank(duplicateTenantParam.getEmail()))
		{
			taskProperties.put("Email", duplicateTenantParam.getEmail());
		}
		if (StringUtils.isNotBlank(duplicateTenantParam.getExtraData()))
		{
			taskProperties.put("ExtraData", duplicateTenantParam.getExtraData());
		}
		buildTaskProperties(rootTaskComposite.getTaskEntity(), taskProperties);

		TaskManager.INSTANCE.submitExecutorTask(rootTaskComposite);

		return rootTaskComposite;
	}
	
	/**
	 * Runs only when the request asks for an upgrade. It blocks the calling thread, polling the
	 * given task's status string every two seconds, until the status starts with Successful,
	 * Cancelled or Failed. Only on success, and only if the company database version is below the
	 * unit version, does it submit a TenantUpgradeInPlaceTask carrying the tenant id, extra data
	 * and backup flag. backupDB must be non-null because it is converted with toString.
	 */
	public void inPlaceTenantUpgrade( TenantParam tenant, Integer taskId, Boolean backupDB){
		if(tenant.isUpgrade() != null && tenant.isUpgrade() == true){
			Integer userId = UserInfoHelper.getUserInfo().getId();
			
			Boolean ready = false;
			
			while(ready ==false){
				String result = TaskManager.INSTANCE.getTaskStatusAndProgressPercentage(taskId);

				if(result.startsWith("Successful"))
				{
					ready = true;
					break;
				}
				else if( result.startsWith("Cancelled") || result.startsWith("Failed")){
					break;
				}
				else
				{
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						// The interrupt status is restored and polling continues with the next
						// status check.
						Thread.currentThread().interrupt();
					}
				}
			}

			if(ready){
				EntityManager em = JPASession.getEntityManager();
				CompanyDB cmpDB = em.find(CompanyDB.class, tenant.getCompanyDatabase().getId());
				SUnit su = em.find(SUnit.class, tenant.getServiceUnit().getId());
				// A negative result means the company database is older than its hosting unit; an
				// equal or newer database is left alone.
				Integer cmpres = VersionHelper.compareCompanyHostingUnit(cmpDB.getVersion(),su.getVersion());
				if(cmpres < 0)
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("TenantID", tenant.getId().toString());
					params.put("ExtraData", tenant.getExtraData());
					params.put("BackupDB", backupDB.toString());
					em.getTransaction().begin();
					ExecutorTask exeTask = ExecutorTask.newInstance(
							TenantUpgradeInPlaceTask.class.getName(), params,
							userId);
					// The Upgrading event is linked to the new task's id before the task is
					// submitted.
					Integer eventId = EventLogger.logEvent(Tenant.class, tenant.getId(),
							EventLogger.Category.Upgrading, "Upgrade Tenant.", userId, exeTask.getTaskId());

					exeTask.setEventId(eventId);
					buildTaskProperties(exeTask.getTaskEntity(), params);
					TaskManager.INSTANCE.submitExecutorTask(exeTask);
				}
			}
		}
	}
	// only valid for trial tenant
	public static void abortInProcessTrialRequest(TrialRequest trialRequest) {
		// Only a trial request in InProcess state (compared case-insensitively) can be aborted,
		// and only when no in-process task still works on it. The status is changed on the given
		// object, and nothing here merges or flushes it.
		if (!"InProcess".equalsIgnoreCase(trialRequest.getRequestStatus())) {
			throw new ODataServiceException(3302);
		}
		List<Task> tasks = TaskUtil.findInProcessTasksForTrialRequest(trialRequest.getId());
		if (CollectionUtils.isNotEmpty(tasks)) {
			throw new ODataServiceException(3301);
		}
		trialRequest.setRequestStatus("Failed");
	}
	
	// private methods
	@SuppressWarnings("unchecked")
	private void checkServiceUnitProvisioningParameters(ServiceUnitParam serviceUnit, EntityManager em) {
		// Hard errors throw in a fixed order: request, name, name uniqueness, version, license
		// server, common database, shared folder, tenants storage, software repository, trial and
		// reference rules. Optional parts such as application servers and repositories only
		// produce warnings and are removed from the request.
		if (serviceUnit == null) {
			throw new ODataServiceException(3000);
		}
		// check whether name is blank
		if (StringUtils.isBlank(serviceUnit.getName())) {
			throw new ODataServiceException(3201);
		}
		// check whether name is already used
		String querySql = "select s from SUnit s where s.name = :name";
		// Exact name match against every existing service unit; any hit rejects the request with
		// the name in the message.
		TypedQuery<SUnit> query = em.createQuery(querySql, SUnit.class).setParameter("name",
				serviceUnit.getName());
		List<SUnit> resultList = query.getResultList();
		if (CollectionUtils.isNotEmpty(resultList)) {
			throw new ODataServiceException(3202,
					new Object[]{serviceUnit.getName()});
		}
		// check whether version is blank
		if (StringUtils.isBlank(serviceUnit.getVersion())) {
			throw new ODataServiceException(3203);
		}
		// check whether license server is valid
		if (serviceUnit.getLicenseServer() == null
				|| !isValidID(serviceUnit.getLicenseServer().getId())) {
			throw new ODataServiceException(1000);
		} else {
			LicenseServer ls = em.find(LicenseServer.class,
					serviceUnit.getLicenseServer().getId());
			if (ls == null) {
				throw new ODataServiceException(1000);
			}
		}
		// check whether common DB is valid
		if (serviceUnit.getCommonDatabase() == null) {
			throw new ODataServiceException(3205);
		}
		// check whether shared folder is valid
		if (serviceUnit.getSharedFolder() == null) {
			throw new ODataServiceException(3209);
		} else {
			SharedFolder sharedFolder = em.find(SharedFolder.class, serviceUnit.getSharedFolder().getId());
			if (sharedFolder == null) {
				throw new ODataServiceException(3209);
			}
		}
		// check whether tenants storage is valid
		if (serviceUnit.getTenantsStorage() == null) {
			throw new ODataServiceException(3213);
		} else {
			TenantsStorage storage = em.find(TenantsStorage.class,
					serviceUnit.getTenantsStorage().getId());
			if (storage == null) {
				throw new ODataServiceException(3213);
			}
		}
		// check whether software repository is valid
		if (serviceUnit.getSoftwareRepository() == null
				|| !isValidID(serviceUnit.getSoftwareRepository().getId())) {
			throw new ODataServiceException(3208);
		} else {
			B1InstallationPackageRepository ipr = em.find(
					B1InstallationPackageRepository.class, serviceUnit.getSoftwareRepository()
							.getId());
			if (ipr == null) {
				throw new ODataServiceException(3208);
			}
			
			// An existing common database must match the installation package version exactly
			// (VersionHelper.compare equal to zero). A new one needs a name and an existing
			// database instance. Both paths end in the HANA capability check.
			if(isValidID(serviceUnit.getCommonDatabase().getId())){
				CommonDB common = em.find(CommonDB.class, serviceUnit.getCommonDatabase().getId());
				if(common == null){
					throw new ODataServiceException(3002, new Object[]{serviceUnit.getName()});
				}
				//if commondb version not equal installpackage version
				if(VersionHelper.compare(common.getVersion(), ipr.getVersion()) != 0 ){
					throw new ODataServiceException(3027);
				}
				DBServerInstance dbServer = common.getDbSvrInstance();
				checkHanaCapable(serviceUnit, dbServer);
			}else{
				String name = serviceUnit.getCommonDatabase().getName();
				if(name==null || name.trim().isEmpty())
					throw new ODataServiceException(3303);
				if(serviceUnit.getCommonDatabase().getDatabaseInstance()==null || !isValidID(serviceUnit.getCommonDatabase().getDatabaseInstance().getId()))
					throw new ODataServiceException(3304);
				DBServerInstance dbServer = em.find(DBServerInstance.class, serviceUnit.getCommonDatabase().getDatabaseInstance().getId());
				if(dbServer==null)
					throw new ODataServiceException(3304);
				checkHanaCapable(serviceUnit, dbServer);
			}
			
		}
		// check whether trial service unit can be supported
		if ("Trial".equals(serviceUnit.getPurpose())
				&& (VersionHelper.compare(serviceUnit.getVersion(), "882.070.07") < 0)) {
			// Trial service units require a version of at least "882.070.07" as ordered by
			// VersionHelper.compare.
			throw new ODataServiceException(3023);
		}

		// check whether reference service unit is valid
		SUnit refSU = null;
		// A reference unit must exist and must not be newer than the new unit. Neither unit may be
		// Staging or Trial, both must use the same license server, and the new unit must not name
		// a common database id, so a fresh one is always created for it.
		if (serviceUnit.getReferenceServiceUnitID() != null) {
			refSU = em.find(SUnit.class, serviceUnit.getReferenceServiceUnitID());
			if (refSU == null) {
				throw new ODataServiceException(3321,
						new Object[]{serviceUnit.getReferenceServiceUnitID()});
			}
			if (VersionHelper.compare(serviceUnit.getVersion(), refSU.getVersion()) < 0) {
				throw new ODataServiceException(3322);
			}
			if ("Staging".equalsIgnoreCase(serviceUnit.getPurpose())) {
				throw new ODataServiceException(3323);
			}
			if ("Trial".equalsIgnoreCase(serviceUnit.getPurpose())) {
				throw new ODataServiceException(3327);
			}
			if ("Staging".equalsIgnoreCase(refSU.getPurpose())) {
				throw new ODataServiceException(3328);
			}
			if ("Trial".equalsIgnoreCase(refSU.getPurpose())) {
				throw new ODataServiceException(3329);
			}
			if (!serviceUnit.getLicenseServer().getId()
					.equals(refSU.getLicenseServer().getId())) {
				throw new ODataServiceException(3324);
			}
			if (serviceUnit.getCommonDatabase().getId() != null) {
				throw new ODataServiceException(3325);
			}
		} 

		// Each application server is checked on its own. It must exist and be Online, be unhosted
		// or hosted by the reference unit, and have an Online logical machine with a workstation
		// entry. A failing server is warned about and dropped.
		if (CollectionUtils.isNotEmpty(serviceUnit.getApplicationServers())) {
			List<ApplicationServerParam> apps = new ArrayList<ApplicationServerParam>();
			Iterator<ApplicationServerParam> iterator = serviceUnit.getApplicationServers().iterator();
			while(iterator.hasNext()){
				try{
					ApplicationServerParam app = iterator.next();
					PresentationServer ps = em.find(PresentationServer.class, app.getId());
					if (ps == null) {
						throw new ODataServiceException(
								3212, new Object[]{app.getId()});
					}
					if (!"Online".equals(ps.getStatus())) {
						throw new ODataServiceException(
								1114, new Object[]{ps.getName()});
					}
					if (ps.getHostingUnit() != null) {
						// A server hosted by the reference unit is detached by clearing the
						// hosting unit on the managed entity, so it can be attached to the new
						// unit.
						if (refSU != null && refSU.getId().equals(ps.getHostingUnit().getId())) {
							ps.setHostingUnit(null);
						} else {
							throw new ODataServiceException(
									3211,
									new Object[]{ps.getName()});
						}
					}
					LogicalMachine lm = ps.getLogicalMachine();
					if (lm == null) {
						throw new ODataServiceException(ErrorConstant.ParameterNotFound);
					}
					if (!"Online".equals(lm.getStatus())) {
						throw new ODataServiceException(
								1111, new Object[]{lm.getHostname()});
					}
					// WorkstationManager lookup by machine id with -1 as the second argument; a
					// null result means the workstation is unavailable.
					if(null == WorkstationManager.INSTANCE.getWorkstation(lm.getId().intValue(), -1)){
						throw new ODataServiceException(1120,
								new Object[]{lm.getHostname()});
					}
					apps.add(app);
				}catch(ODataServiceException ode){
					msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());		
					logger.error(LogUtils.getCurMethod()+"getting presentation server/ hosting unit/ machine failed::", ode);				
				}
			}
			serviceUnit.setApplicationServers(apps);
		}

		// A missing repository, or one owned by a reseller, is warned about and cleared rather
		// than failing creation.
		if (serviceUnit.getImplementationRepository() != null) {
			ImplementationRepository ip = em.find(ImplementationRepository.class,
					serviceUnit.getImplementationRepository().getId());
			if (ip == null) {
				msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(
						3025,
						new Object[]{serviceUnit.getImplementationRepository().getId()}).getLocalizedMessage());
				serviceUnit.setImplementationRepository(null);
			} else {
				if (ip.getReseller() != null) {
					msgService
							.warn(MessageCategory.APPLICATION, new ODataServiceException(
									3029,
									new Object[]{ip.getUri()}).getLocalizedMessage());
					serviceUnit.setImplementationRepository(null);
				}
			}
		}

		// The service layer, mobile service and template repository follow the same rule: if the
		// entity does not exist, warn and drop the reference. The template repository is also
		// dropped when it belongs to a reseller.
		if (serviceUnit.getServiceLayer() != null) {
			B1ServiceLayer servicelayer = em.find(B1ServiceLayer.class, serviceUnit.getServiceLayer()
					.getId());
			if (servicelayer == null) {
				msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(
						3031, new Object[]{serviceUnit.getServiceLayer()
								.getId()}).getLocalizedMessage());
				serviceUnit.setServiceLayer(null);
			}
		}

		if (serviceUnit.getMobileService() != null) {
			MobileService mobile = em.find(MobileService.class, serviceUnit.getMobileService()
					.getId());
			if (mobile == null) {
				msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(
						3031, new Object[]{serviceUnit.getMobileService()
								.getId()}).getLocalizedMessage());
				serviceUnit.setMobileService(null);
			}
		}

		if (serviceUnit.getCompanyTemplateRepository() != null) {
			CompanyTemplateRepository cp = em.find(CompanyTemplateRepository.class, serviceUnit
					.getCompanyTemplateRepository().getId());
			if (cp == null) {
				msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(
						3031, new Object[]{serviceUnit
								.getCompanyTemplateRepository().getId()}).getLocalizedMessage());
				serviceUnit.setCompanyTemplateRepository(null);
			} else {
				if (cp.getReseller() != null) {
					msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(
							3032, new Object[]{cp.getUri()})
							.getLocalizedMessage());
					serviceUnit.setCompanyTemplateRepository(null);
				}
			}
		}
	}
	
	/**
	 * Rejects a service unit whose database instance reports the DBMServerType.HANA server type
	 * (case-insensitive) while the unit version is below "901.000.00".
	 */
	private void checkHanaCapable(ServiceUnitParam serviceUnit, DBServerInstance dbServer) {
		if(DBMServerType.HANA.getServerType().equalsIgnoreCase(dbServer.getServerType()) 
				&& VersionHelper.compare(serviceUnit.getVersion(), "901.000.00") < 0){
			throw new ODataServiceException(3047);
		}
	}

	/**
	 * Validates a new customer and fills defaults: status Online, and installation number "-1" for
	 * trial customers. Trial customers also have their user list trimmed and must bring exactly
	 * one tenant. Types other than Customer and TrialCustomer are rejected.
	 */
	@SuppressWarnings("unchecked")
	private void checkCustomerProvisioningParameters(CustomerParam customer, EntityManager em) {

		if (customer == null) {
			throw new ODataServiceException(501);
		}

		if (StringUtils.isBlank(customer.getName())) {
			throw new ODataServiceException(3118);
		}
		if (customer.getStatus() == null) {
			customer.setStatus("Online");
		}
		final String name = customer.getName();
		final EntityManager em1 = em;
		// The name check runs through doWithoutAccessControl, so it queries Customer names
		// regardless of the caller's normal query path.
		List<Customer> resultList = auth.doWithoutAccessControl(new IAction<List<Customer>>(){

			@Override
			public List<Customer> excute() {
			    String querySql = "select c from Customer c where c.name = :name";
			    
		        TypedQuery<Customer> query = em1.createQuery(querySql, Customer.class).setParameter("name", name);
			    return query.getResultList();
			}
			
		});
		
		
		if (CollectionUtils.isNotEmpty(resultList)) {
			throw new ODataServiceException(3117,
					new Object[]{customer.getName()});
		}
		// A caller-chosen id is allowed only if no customer already uses it.
		if (isValidID(customer.getId())) {
			Customer customerEntity = em.find(Customer.class, customer.getId());
			if (customerEntity != null) {
				throw new ODataServiceException(3116,
						new Object[]{customer.getId()});
			} 
		}
		if ("Customer".equals(customer.getType())) {

			if (isValidID(customer.getTrialRequestID())) 
			{
				throw new ODataServiceException(3121);
			}
			// "-1" is the installation number that trial customers are given, so a regular
			// customer may not carry it.
			if ("-1".equals(customer.getInstallationNumber())) {
				throw new ODataServiceException(4105,
						new Object[]{customer.getName()});
			}
		} else if ("TrialCustomer".equals(customer.getType())) {

			if (isValidID(customer.getTrialRequestID())) {
				TrialRequest requestEntity = em.find(TrialRequest.class, customer.getTrialRequestID());
				if (requestEntity == null) {
					throw new ODataServiceException(3123,
							new Object[]{customer.getTrialRequestID()});
				}
				// Only trial requests in New or InProcess state can be used to create a trial
				// customer.
				if (!"New".equals(requestEntity.getRequestStatus())
						&& !"InProcess".equals(requestEntity.getRequestStatus())) {
					throw new ODataServiceException(
							3131,
							new Object[]{customer.getTrialRequestID()});
				}
			}

			if (customer.getInstallationNumber() == null) {
				customer.setInstallationNumber("-1");
			} else if (!"-1".equals(customer.getInstallationNumber())) {
				throw new ODataServiceException(3126);
			}

			// The return value is ignored. Operators and resellers are removed from the list in
			// place, and ordinary users beyond the limit are dropped with warnings.
			checkTrialCustomerUserNumber(customer.getUsers(), em);

			if (customer.getTenants() == null || customer.getTenants().size() == 0) {
				throw new ODataServiceException(3140);
			} else if (customer.getTenants().size() > 1) {
				throw new ODataServiceException(3139);
			}
		} else {
			throw new ODataServiceException(3124);

		}

	}
	
	/**
	 * Shared by createTenant, registerTenant and createCustomer. With a null customer the tenant
	 * is independent: the customer is loaded from the tenant's customer id, the event is logged
	 * and the task is submitted here. With a customer the tenant is a child of the customer task
	 * and is returned unsubmitted with fail mode Continue.
	 */
	private ExecutorTask createTenantTask(TenantParam tenant, CustomerParam customer, Integer customerGroupId, boolean companyDBAlreadyExists) {
		UserInfo currentUser = UserInfoHelper.getUserInfo();
		Integer currentUserId = currentUser.getId();
		EntityManager em = JPASession.currentEntityManager();
		String taskContextId = TaskManager.INSTANCE.createTaskContext(
				"CreateTenant", currentUserId);
		boolean isIndependent = (customer == null);
		if(isIndependent){
			customer = new CustomerParam();
			customer.setId(tenant.getCustomerID());
			customerGroupId = getCustomerGroupIdAndOtherInfo(customer);
		}
		checkTenantProvisioningParameters(customer, tenant, em);
		// Trusted connection defaults to true for new tenants, while duplicateTenant inherits it
		// from the source.
		if (tenant.getCompanyDatabase().getIsTrustedConnection() == null) {
			tenant.getCompanyDatabase().setIsTrustedConnection(true); // default setting
		}

		if (isIndependent) {
			List<UserParam> successUser = new ArrayList<UserParam>();
			Iterator<UserParam> irterator = tenant.getUsers().iterator();
			while(irterator.hasNext()){
				UserParam user = irterator.next();
				try{
			
					createUserTask(customer, user, tenant.isCreateUserIfDoesNotExist(), currentUserId, taskContextId, true);
					successUser.add( user );
				}catch(ODataServiceException ode){
					msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());		
					logger.error(LogUtils.getCurMethod()+"create user task failed::", ode);					
				}
			}
			tenant.setUsers( successUser );
		} 
		else
		{
			// keep only the tenant users that already have an id
			List<UserParam> successUser = new ArrayList<UserParam>();
			Iterator<UserParam> irterator = tenant.getUsers().iterator();
			while(irterator.hasNext()){
				UserParam user = irterator.next();
				// For dependent tenants, ids come from fillUserIdForTenantUsers. Users that
				// matched neither a customer user nor an OS binding are dropped here instead of
				// being created.
				if (user.getId() != null ){
					successUser.add( user );
				}
			}
			tenant.setUsers( successUser );
		}
		// take the storage of the company template repository from the service unit
		if(tenant.getCompanyDatabase() != null && 2 == tenant.getCompanyDatabase().getCreationOption()
				&& tenant.getCompanyDatabase().getStorageUri() == null){
			// Creation option 2 restores from a backup; createCompanyDBTask sends it to
			// createFromBackup. When no storage URI is given, the unit's template repository URI
			// and mount point are used. A backup path that starts with that URI is made relative,
			// for example "/mnt/tpl" with "/mnt/tpl/demo.bak" becomes "demo.bak".
			Integer sunitId = tenant.getServiceUnit().getId();
			SUnit sunit = em.find(SUnit.class, sunitId);
			if(sunit.getCompanyTemplateRepository() != null){
				tenant.getCompanyDatabase().setStorageUri(sunit.getCompanyTemplateRepository().getUri());
				tenant.getCompanyDatabase().setStorageMountPoint(sunit.getCompanyTemplateRepository().getMountPoint());
				String backupFile = tenant.getCompanyDatabase().getBackupFile();
				if(backupFile != null && backupFile.startsWith(sunit.getCompanyTemplateRepository().getUri())){
					backupFile = backupFile.substring(sunit.getCompanyTemplateRepository().getUri().length());
					if(backupFile.startsWith(File.separator))
						backupFile = backupFile.substring(File.separator.length());
					tenant.getCompanyDatabase().setBackupFile(backupFile);
				}
			}
		}
		// Assigns the tenant, company database and shared folder ids that the user resource, sync,
		// domain-group and deactivate steps below read from the request.
		registerTenantAndCreateCompanyDBTask(tenant, currentUserId, taskContextId, customerGroupId,false, "", companyDBAlreadyExists);
		
		List<UserParam> successUser = new ArrayList<UserParam>();
		Iterator<UserParam> irterator = tenant.getUsers().iterator();
		while(irterator.hasNext()){
			UserParam user = irterator.next();
			try{
				createUserRelatedResourceTask(tenant, customer, user, currentUserId, taskContextId);
				successUser.add( user );
			}catch(ODataServiceException ode){
				msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());		
				logger.error(LogUtils.getCurMethod()+"create user related resource task failed::", ode);				
			}
		}
		tenant.setUsers( successUser );
		
		// Both variants queue SyncDataToCompanyDBTask; the first also marks the database as
		// pre-existing.
		if(companyDBAlreadyExists){
			syncDataToCompanyDBTask(tenant, currentUserId, taskContextId, companyDBAlreadyExists);
		}else{
			syncDataToCompanyDBTask(tenant, currentUserId, taskContextId);
		}
		
		String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
		
		if(!"Off".equals(domainGroupsManagementType)){
			PrivilegeAccount privAccount = null;
			if("Impersonate".equals(domainGroupsManagementType))
				privAccount = UserInfoHelper.getPrivAccount(); 
			
			SUnit sunit = em.find(SUnit.class, tenant.getServiceUnit().getId());
			String domainGroupName = Tenant.generateDomainGroupName( tenant );
			String parentDomainGroup = sunit.getGrp().getDomainGroup();
			// When the unit's group has no domain group, a name is generated, stored and flushed,
			// and its creation is queued before the tenant group and their relationship.
			if(StringUtils.isBlank(parentDomainGroup)){
				parentDomainGroup = SUnit.generateDomainGroupName(sunit);
				Grp sunitGrp = sunit.getGrp();
				sunitGrp.setDomainGroup(parentDomainGroup);
				em.merge(sunitGrp);
				em.flush();
				registerCreateDomainGroupTask(currentUserId, taskContextId, parentDomainGroup, privAccount);
			}
			
			registerCreateDomainGroupTask(currentUserId, taskContextId, domainGroupName, privAccount);
			registerDomainGroupRelationshipTask(currentUserId, taskContextId, domainGroupName, parentDomainGroup, privAccount);
			registerAddTenantUsersToDomainGroup(tenant, domainGroupName, currentUserId, taskContextId, privAccount);

		}
		
		// Queued last in the context, with the company database id and the comma-joined SBO
		// usernames of the surviving users.
		deactivateAllUsers(taskContextId, currentUserId, tenant.getCompanyDatabase().getName(), tenant);
		ExecutorTask executorTask = null;
		if (isIndependent) {
			executorTask = commitTaskContext(taskContextId, currentUserId, Tenant.class, tenant
					.getId(), EventLogger.Category.Provisioning, "Create Tenant.");
		} else {
			executorTask = commitTaskContext(taskContextId, currentUserId, null, null, null, null);			
		    // Set on the child only, so a failing tenant under a customer is not marked as failing
		    // the whole customer task.
		    executorTask.getTaskEntity().setFailMode("Continue");
		}
		Map<String, String> taskProperties = new HashMap<String, String>();
		{
			if(tenant.getId() != null )
			{
				taskProperties.put("ID", tenant.getId().toString());
			}
			String cdbname = tenant.getCompanyDatabase().getCompanyName();
			if (StringUtils.isNotBlank(cdbname)) {
				taskProperties.put("CompanyDatabase_CompanyName", tenant.getCompanyDatabase().getCompanyName());
			}
			if (StringUtils.isNotBlank(tenant.getPurpose())) {
				taskProperties.put("Purpose", tenant.getPurpose());
			}
			if(StringUtils.isNotBlank(customer.getName())){
				taskProperties.put("Customer_Name", customer.getName());
			}
			if (StringUtils.isNotBlank(tenant.getServiceUnit().getName())) {
				taskProperties.put("ServiceUnit_Name", tenant.getServiceUnit().getName());
			}
			if (StringUtils.isNotBlank(tenant.getContactPerson())) {
				taskProperties.put("ContactPerson", tenant.getContactPerson());
			}
			if (StringUtils.isNotBlank(tenant.getDescription())) {
				taskProperties.put("Description", tenant.getDescription());
			}
			if (StringUtils.isNotBlank(tenant.getPhone())) {
				taskProperties.put("Phone", tenant.getPhone());
			}
			if (StringUtils.isNotBlank(tenant.getEmail())) {
				taskProperties.put("Email", tenant.getEmail());
			}
			if (StringUtils.isNotBlank(tenant.getExtraData())) {
				taskProperties.put("ExtraData", tenant.getExtraData());
			}
		}
		executorTask.getTaskEntity().setDescription("Create Tenant");
		// The start time is stamped here, before submission, for independent and dependent tenants
		// alike.
		executorTask.getTaskEntity().setStartTime(new Date());
		buildTaskProperties(executorTask.getTaskEntity(), taskProperties);
		if (isIndependent) {
			TaskManager.INSTANCE.submitExecutorTask(executorTask);
		}
		return executorTask;
	}

	/**
	 * Validates a tenant request and fills defaults as it goes: an empty user list, status Online,
	 * purpose Productive, the unit name and, for productive tenants, the unit's license server. It
	 * rejects duplicate users, a used company database name, a missing, offline, Staging or
	 * group-less unit, units hidden from the customer's reseller, and purpose-specific conflicts.
	 */
	private void checkTenantProvisioningParameters(CustomerParam customer, TenantParam tenant, EntityManager em) {

		if (tenant == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (tenant.getCompanyDatabase() == null) {
			throw new ODataServiceException(3309);
		}
		if (tenant.getUsers() == null) {
			tenant.setUsers(new ArrayList<UserParam>());
		}else{
			// Duplicates are judged by SBO username, system username or id, so the request is
			// refused before any task is queued.
			if(checkDupliceUser(tenant.getUsers())){
				throw new ODataServiceException(3313);
			}
		}
		final String name = tenant.getCompanyDatabase().getName();
		final EntityManager em1 = em;
		// Company database names must be unique across every existing CompanyDB row.
		List<CompanyDB> resultList = auth.doWithoutAccessControl(new IAction<List<CompanyDB>>(){

			@Override
			public List<CompanyDB> excute() {
				String querySql = "select c from CompanyDB c where c.name = :name";
		        TypedQuery<CompanyDB> query = em1.createQuery(querySql, CompanyDB.class).setParameter("name", name);
		        return query.getResultList();
			}
		});
		if (CollectionUtils.isNotEmpty(resultList)) {
			throw new ODataServiceException(3330,
					new Object[]{name});
		}
		if(tenant.getStatus()==null){
			tenant.setStatus("Online");
		}
		Integer sunitId = null;
		SUnit sunit = null;
		if(tenant.getServiceUnit() != null && isValidID(tenant.getServiceUnit().getId()))
		{
			sunitId = tenant.getServiceUnit().getId();
			sunit = em.find(SUnit.class, sunitId);
		}
		if( sunit == null) {
			throw new ODataServiceException(3000);
		}		
		if(!"Online".equalsIgnoreCase(sunit.getStatus())){
			throw new ODataServiceException(8007,new Object[]{sunit.getId()});
		}
		if("Staging".equals(sunit.getPurpose())){
			throw new ODataServiceException(3315);
		}
		if(sunit.getGrp() == null){
			throw new ODataServiceException(3018);
		}
		//validate customer and related reseller.
		Integer customerID = customer.getId();
		// Only customers that exist and have a reseller are checked. The unit must be among that
		// reseller's service units, compared by id.
		if((null != customerID) && (0 < customerID))
		{
			Customer cust = em.find(Customer.class, customerID);
			if(null != cust)
			{
				if(null != cust.getReseller())
				{
					Reseller reseller = cust.getReseller();
					List<SUnit> serviceUnits = resellerService.getServiceUnits(reseller);
					boolean isVisible = false;		
					for (SUnit su : serviceUnits) {
						if (su.getId().intValue() == sunit.getId().intValue()) {
							isVisible = true;
							break;
						}
					}
					if(!isVisible)
					{
						throw new ODataServiceException(10018,
								                       new Object[]{sunit.getName(),reseller.getName()});
					}				
				}
			}
		}
		
		
		if(tenant.getPurpose() == null){
			tenant.setPurpose("Productive");
		}
		// Trial tenants need a unit version of at least "882.070.07", at most two ordinary users,
		// no license file and no per-user license modules. The trial period must be between 1 and
		// 93 inclusive, so 0 or 94 is rejected.
		if ("Trial".equals(tenant.getPurpose())) {
			if (VersionHelper.compare(sunit.getVersion(),"882.070.07") < 0) {
				throw new ODataServiceException(3135);
			}
			checkTrialTenantUserNumber(tenant.getUsers(), em);

			if (tenant.getLicenseFile() != null) {
				throw new ODataServiceException(3128);
			}
			for (UserParam user : tenant.getUsers()) {
				if (CollectionUtils.isNotEmpty(user.getLicenseModules())) {
					throw new ODataServiceException(3134);
				}
			}

			Integer trial = tenant.getCompanyDatabase().getTrialPeriod();

			if (trial == null) {
				throw new ODataServiceException(3310);
			} else {
				if ((trial.intValue() <= 0) || (trial.intValue() > 93)) {
					throw new ODataServiceException(3136,
							new Object[]{trial});
				}
			}
		} else { // productive tenant
			// Productive tenants may not belong to trial customers or carry a trial period. A
			// given license file must exist, belong to the unit's license server and match the
			// customer's installation number, and the unit must not be a Trial unit.
			if ("TrialCustomer".equals(customer.getType())) {
				throw new ODataServiceException(3127);
			}
			if (tenant.getCompanyDatabase().getTrialPeriod() != null) {
				throw new ODataServiceException(3311);
			}
			if(tenant.getLicenseFile() != null && isValidID(tenant.getLicenseFile().getId()) ){
				Integer licFileId = tenant.getLicenseFile().getId();
				LicenseFile licFile = em.find(LicenseFile.class, licFileId);
				if (licFile == null) {
					throw new ODataServiceException(1001);
				}
				
				List<LicenseFile> licFiles = sunit.getLicenseServer().getLicenseFiles(); 
				if(!licFiles.contains(licFile)){
					throw new ODataServiceException(1002);
				}
				if(!customer.getInstallationNumber().equals(licFile.getInstallationNumber())){
					throw new ODataServiceException(4105, new Object[]{customer.getName()});					
				}
			}
			
			if ("Trial".equals(sunit.getPurpose())) {
				throw new ODataServiceException(3132);
			}
			
			// The unit's license server id is recorded on the request, because
			// genLicModulesForUser reads it from tenant.getServiceUnit() later.
			LicenseServerParam licS = new LicenseServerParam();
			licS.setId(sunit.getLicenseServer().getId());
			tenant.getServiceUnit().setLicenseServer(licS);
		}
		tenant.getServiceUnit().setName(sunit.getName());
	}

	/**
	 * Gives tenant users the ids of matching customer users, compared by system username ignoring
	 * case. Tenant users still without an id are looked up through their OS binding (first match,
	 * non-deleted user). A blank system username throws, but only once at least one customer user
	 * exists to compare against.
	 */
	private static void fillUserIdForTenantUsers(CustomerParam customer) {
		EntityManager em = JPASession.getEntityManager();

		if (CollectionUtils.isEmpty(customer.getTenants())) {
			return;
		}

		// Runs after createUserTask has assigned ids to the customer users, including ids
		// generated for users created in this request.
		for (UserParam customerUser : customer.getUsers()) {
			for (TenantParam ctTenant : customer.getTenants()) {
				Iterator<UserParam> iterator = ctTenant.getUsers().iterator();
				while (iterator.hasNext()) {
					UserParam tenantUser = iterator.next();
					if(StringUtils.isBlank(tenantUser.getSystemUsername()))
						throw new ODataServiceException(6003);
					if (tenantUser.getSystemUsername().equalsIgnoreCase(customerUser.getSystemUsername())) {
						tenantUser.setId(customerUser.getId());
					}
				}
			}
		}

		for (TenantParam ctTenant : customer.getTenants()) {
			Iterator<UserParam> iterator = ctTenant.getUsers().iterator();
			while (iterator.hasNext()) {
				UserParam tenantUser = iterator.next();
				if(null==tenantUser.getId()){
					String querySql = "select o from OSUserBinding o left join FETCH o.user where lower(o.osUser) = lower(:username) and o.user.deleted=false";
					TypedQuery<OSUserBinding> query = em.createQuery(
							querySql, OSUserBinding.class).setParameter(
							"username", tenantUser.getSystemUsername()
									);
					List<OSUserBinding> resultList = query.getResultList();
					if (CollectionUtils.isNotEmpty(resultList)) {
						
						User u = resultList.get(0).getUser();
						if(null!=u)
							tenantUser.setId(u.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Prepares a customer request: replaces null tenant and user lists with empty ones and merges
	 * tenant users into the customer's user list. A user that also appears, by SBO username, in a
	 * later tenant has its license modules cleared here, so only the last occurrence keeps them.
	 * For example, with tenants A and B both listing "manager", A's copy loses its modules.
	 */
	private void getAllTenantUser(CustomerParam customer, EntityManager em) {
		if(customer.getTenants()==null)
			customer.setTenants(new ArrayList<TenantParam>());
		if(customer.getUsers()==null)
			customer.setUsers(new ArrayList<UserParam>());
		
		List<UserParam> customerUsers = customer.getUsers();
		
		
		List<TenantParam> tenants = customer.getTenants();
		int size = tenants.size();
		@SuppressWarnings("unchecked")
		List<UserParam>[] tenantsUsers = new List[size];
		for(int i=0;i<size;i++){
			TenantParam tenant = tenants.get(i);
			if(tenant.getUsers()== null )
				tenant.setUsers( new ArrayList<UserParam>() );
			tenantsUsers[i] = tenants.get(i).getUsers();
		}
		
		for(int i=0;i<size;i++){
			
			int usersize = tenantsUsers[i].size();
			for(int j=0;j<usersize;j++){
				UserParam user = tenantsUsers[i].get(j);
				String usercode = user.getSboUsername();
				for(int k=i+1;k<size;k++){
					boolean find = false;
					int usersize2 = tenantsUsers[k].size();
					for(int l=0;l<usersize2;l++){
						UserParam user2 = tenantsUsers[k].get(l);
						if(usercode.equalsIgnoreCase( user2.getSboUsername() ))
						{
							user.setLicenseModules( null );
							find = true;
							break;
						}
					}
					if(find)
						break;
				}
				// A tenant user counts as already listed when a customer user has the same system
				// username (ignoring case), or, if the tenant user has no username, the same id.
				boolean contain = false;
				String username = user.getSystemUsername();
				if(username != null){
					for(UserParam customeruser : customerUsers)
					{
						if(username.equalsIgnoreCase(customeruser.getSystemUsername()) )
						{
							contain = true;
							break;
						}
					}
				}else{
					Integer id = user.getId();
					if(id != null){
						for(UserParam customeruser : customerUsers)
						{
							if(id.equals(customeruser.getId()))
							{
								contain = true;
								break;
							}
						}	
					}
				}
				// Unlisted tenant users are added as stubs only when an existing non-deleted user
				// is found and is neither operator nor reseller. Unknown users are not added here.
				if(!contain){
					User u = null;
					if(username != null){
						String querySql = "select o from OSUserBinding o left join FETCH o.user where lower(o.osUser) = lower(:username) and o.user.deleted=false";
						TypedQuery<OSUserBinding> query = em.createQuery(
								querySql, OSUserBinding.class).setParameter(
								"username", username
										);
						List<OSUserBinding> resultList = query.getResultList();
						if (CollectionUtils.isNotEmpty(resultList)) {
							u = resultList.get(0).getUser();
						}
					}else
					{
					    if(user.getId()!=null)
						{
					    	u = em.find( User.class, user.getId() );
						}
					}
					if(u!= null)
					{
						if(!userMgr.isOperator(u.getId(), em) && !userMgr.isReseller(u.getId(), em))
						{
							UserParam ctuser = new UserParam();
							ctuser.setId(user.getId());
							ctuser.setSystemUsername( username );
							ctuser.setStatus(user.getStatus());
							customerUsers.add( ctuser );							
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the customer entity, copies its fields and group users (id and status only) into the
	 * request, and returns the customer group id. A missing customer or group throws. A trial
	 * customer that already has a tenant is rejected, and a missing trial request id is filled
	 * from the first request linked to the customer.
	 */
	private static Integer getCustomerGroupIdAndOtherInfo(CustomerParam customer) {
		// check customer
		if (customer == null) {
			throw new ODataServiceException(501);
		}
		EntityManager em = JPASession.getEntityManager();
		Customer customerEntity = null;
		if (isValidID(customer.getId())) {
			customerEntity = em.find(Customer.class, customer.getId());
		}
		if (customerEntity == null) {
			throw new ODataServiceException(4202);
		}
		if (customerEntity.getGrp() == null) {
			throw new ODataServiceException(3119);
		}
		
		customer.setId(customerEntity.getId());
		customer.setName(customerEntity.getName());
		customer.setInstallationNumber(customerEntity.getInstallationNumber());
		customer.setContactPerson(customerEntity.getCp());
		customer.setCountry(customerEntity.getCountry());
		customer.setDescription(customerEntity.getDescription());
		customer.setEmail(customerEntity.getEmail());
		customer.setEmployeeCount(customerEntity.getEmpNum());
		customer.setIndustry(customerEntity.getIndustry());
		customer.setLocation(customerEntity.getLoc());
		customer.setPhone(customerEntity.getPhone());
		customer.setStatus(customerEntity.getStatus());
		customer.setType(customerEntity.getType());
		
		List<UserParam> users = new ArrayList<UserParam>();
		List<User> userEntities = customerEntity.getGrp().getUsers();
		Iterator<User> iterator = userEntities.iterator();
		while (iterator.hasNext()) {
			User u = iterator.next();
			UserParam user = new UserParam();
			user.setId(u.getId());
			user.setStatus(u.getStatus());
			users.add(user);
		}
		customer.setUsers(users);
		
		if("TrialCustomer".equals(customer.getType())){
			List<Tenant> tenants = em.createQuery("select t from Tenant t where t.customer.id=:id", Tenant.class).setParameter("id", customerEntity.getId()).getResultList();
			if(CollectionUtils.isNotEmpty(tenants)){
				throw new ODataServiceException(3139);
			}
			if(!isValidID(customer.getTrialRequestID())){
				List<TrialRequest> reqeusts = em.createQuery("select request from TrialRequest request where request.customer.id=:cid", TrialRequest.class).setParameter("cid", customer.getId()).getResultList();
				if(CollectionUtils.isNotEmpty(reqeusts)){
					customer.setTrialRequestID(reqeusts.get(0).getId());
				}
			}
		}
		
		return customerEntity.getGrp().getId();
	}

	/**
	 * Commits the context into an executor task. An event is logged and linked only when source
	 * class, source id and category are all non-null. An ODataServiceException, including one
	 * wrapped as the cause of an InvocationTargetException, is rethrown as is; anything else is
	 * wrapped as error 3017.
	 */
	private static ExecutorTask commitTaskContext(String contextId, Integer userId, Class<? extends BaseObject> source, Integer sourceId,
			EventLogger.Category eventCategory, String eventDesc) {
		try {
			ExecutorTask t = TaskManager.INSTANCE.commitTaskContext(contextId);
			if (source != null && sourceId != null && eventCategory != null) {
				Integer eventId = EventLogger.logEvent(source, sourceId, eventCategory,
						eventDesc, userId, t.getTaskId());
				t.setEventId(eventId);
			}
			return t;
		} catch (ODataServiceException odse){
			throw odse;
		}catch (InvocationTargetException ite) {
			Throwable e = ite.getTargetException();
			if(e instanceof ODataServiceException)
				throw (ODataServiceException) e;
			throw new ODataServiceException(3017, e);
		} catch (Exception e) {
			throw new ODataServiceException(3017, e);
		}
	}

	/**
	 * Re-registers the customer group under the same id, now listing every valid user id from the
	 * filtered customer users.
	 */
	private static void assignUsersToCustomerGroup(CustomerParam customer, Integer customerGroupId,
			Integer currentUserId, String taskContextId) {
		List<UserParam> users = customer.getUsers();
		List<Integer> userIds = getUserIds(users);
		registerCustomerGroupEntityTask(customerGroupId, customer, userIds, currentUserId,
				taskContextId);
	}
	
	/**
	 * Queues an entity update of the trial request (status, customer, processing user), then a
	 * TrialRequestFailedProvider task for the same request id in the same context.
	 */
	private static void assignCustomerToTrialRequst(int ID, String status, 
			int customerID, int currentUserId, String contextId){
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("ID", String.valueOf(ID));
		properties.put("RequestStatus", status);
		properties.put("Customer", String.valueOf(customerID));
		properties.put("Processor", String.valueOf(currentUserId));

		Object[] params = { TrialRequest.class, properties, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params,
				contextId);

		Map<String, String> map = new HashMap<String, String>();
		map.put("TrialRequestID", String.valueOf(ID));
		Object[] params6 = { map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(TrialRequestFailedProvider.class, params6,
				contextId);
	}

	// private methods - below are for entity registration tasks

	private static List<Integer> getUserIds(List<UserParam> users) {
		// Keeps only positive ids, for example [5, null, 0, 9] gives [5, 9]. Users without a valid
		// id are therefore left out of group membership.
		List<Integer> userIds = new ArrayList<Integer>();
		for (UserParam user : users) {
			Integer userId = user.getId();
			if (isValidID(userId)) {
				userIds.add(userId);
			}
		}
		return userIds;
	}
	
	/**
	 * Passes tenant and company database ids plus one entry per user, keyed by SBO username, with
	 * the super and power flags joined by an underscore. A user with super true and power unset
	 * gives "true_null". Both ids must already be set, since they are unboxed.
	 */
	private static void syncDataToCompanyDBTask(TenantParam tenant, Integer currentUserId,
			String taskContextId){
		Map<String, String> map = new HashMap<String, String>();
		map.put("TenantID", Integer.toString(tenant.getId()));
		map.put("CompanyDBID", Integer.toString(tenant.getCompanyDatabase().getId()));
		
		for (UserParam user : tenant.getUsers()) {
			map.put(user.getSboUsername(), user.getIsSuperSBOUser()+"_"+user.getIsPowerSBOUser());
		}
		Object[] params6 = { map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(SyncDataToCompanyDBTask.class, params6,
				taskContextId);
	}
	
	/**
	 * Same map as the other variant, plus a CompanyDBAlreadyExists entry of "true", for tenants
	 * registered over an existing database.
	 */
	private static void syncDataToCompanyDBTask(TenantParam tenant,
			Integer currentUserId, String taskContextId, boolean companyDBAlreadyExists){
		Map<String, String> map = new HashMap<String, String>();
		map.put("TenantID", Integer.toString(tenant.getId()));
		map.put("CompanyDBAlreadyExists", "true");
		map.put("CompanyDBID", Integer.toString(tenant.getCompanyDatabase().getId()));
		
		for (UserParam user : tenant.getUsers()) {
			map.put(user.getSboUsername(), user.getIsSuperSBOUser()+"_"+user.getIsPowerSBOUser());
		}
		Object[] params6 = { map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(SyncDataToCompanyDBTask.class, params6,
				taskContextId);
	}

	/**
	 * Assigns or checks the tenant id: an existing tenant with that id is an error. A company
	 * database id that resolves to an existing row means no database is created and its company
	 * name is copied. An unknown valid id is created under that id, and no id gets a fresh one. It
	 * then queues group, group relationship, shared folder and tenant registrations, in that
	 * order, because each later map uses ids set by the earlier steps.
	 */
	private static void registerTenantAndCreateCompanyDBTask(TenantParam tenant,
			Integer currentUserId, String taskContextId, Integer customerGroupId, Boolean isDuplicate, String oldCompanyDBName, boolean companyDBAlreadyExists) {

		EntityManager em1 = JPASession.getEntityManager();
		if (isValidID(tenant.getId())) {
			Tenant t = em1.find(Tenant.class, tenant.getId());
			if (t != null) {
				throw new ODataServiceException(3120,
						new Object[]{t.getId()});
			}
		} else {
			Integer tenantId = IdGenerator.getIdGenerator().getNextId(Tenant.class);
			tenant.setId(tenantId);
		}
		SUnit sunit = em1.find(SUnit.class, tenant.getServiceUnit().getId());
		
		if (tenant.getCompanyDatabase() == null) {
			throw new ODataServiceException(2002);
		}

		boolean createNewCompanyDB = true;
		if (isValidID(tenant.getCompanyDatabase().getId())) {
			CompanyDB c = em1.find(CompanyDB.class, tenant.getCompanyDatabase().getId());
			createNewCompanyDB = c == null;
			if(!createNewCompanyDB){
				tenant.getCompanyDatabase().setCompanyName(c.getCompanyName());
			}
		} else {
			Integer companyDbId = IdGenerator.getIdGenerator().getNextId(CompanyDB.class);
			tenant.getCompanyDatabase().setId(companyDbId);
		}
		if (createNewCompanyDB) {
			// Trial databases without a period default to 30 days, and explicit periods outside 1
			// to 93 are rejected.
			if ("Trial".equals(tenant.getPurpose())) {
				Integer period = tenant.getCompanyDatabase().getTrialPeriod();
				if (period == null) {
					tenant.getCompanyDatabase().setTrialPeriod(30);
				} else {
					if ((period.intValue() < 1) || (period.intValue() > 93)) {
						throw new ODataServiceException(
								3136,new Object[]{period});
					}
				}
			}

			createCompanyDBTask(tenant, currentUserId, taskContextId, isDuplicate, oldCompanyDBName, companyDBAlreadyExists);

			
			// After database creation, the company list of the unit's common database instance is
			// refreshed and the mailer signature task runs for the new database.
			Map<String, String> refreshParam = new HashMap<String, String>();
			refreshParam.put("DBServerInstanceID", String.valueOf(sunit.getCommonDB().getDbSvrInstance().getId()));
			Object[] refresh = { refreshParam, currentUserId };
			TaskManager.INSTANCE.createTaskInContext(RefreshCompanyListTask.class, refresh, taskContextId);
			
			Map<String, String> mailerSigParam = new HashMap<String, String>();
			mailerSigParam.put("CompanyDBID", String.valueOf(tenant.getCompanyDatabase().getId()));
			Object[] mailerSig = { mailerSigParam, currentUserId };
			TaskManager.INSTANCE.createTaskInContext(SetMailerUsingCompanyLevelSignatureTask.class, mailerSig, taskContextId);
		}

		Integer tenantGroupId = IdGenerator.getIdGenerator().getNextId(Grp.class);
		List<UserParam> users = tenant.getUsers();
		List<Integer> userIds = getUserIds(users);

		// Internal group name built from the tenant id, for example tenant 12 gives
		// "Tenant_12_Group"; the domain group name comes from Tenant.generateDomainGroupName.
		String groupName = "Tenant_" + tenant.getId() + "_Group";
		String domainGroupName = Tenant.generateDomainGroupName( tenant );
		registerTenantGroupEntityTask(tenantGroupId, tenant, userIds, currentUserId, taskContextId,
				groupName, domainGroupName);
		registerGroupRelationshipsTask(tenantGroupId, sunit.getGrp().getId(), currentUserId,
				taskContextId);
		createShareFolder(tenant, currentUserId, taskContextId);
		
		registerTenantEntityTask(tenant, tenantGroupId, currentUserId, taskContextId);
	}

    /**
     * Queues linking the tenant domain group to its parent. The privileged account's name and
     * password are encrypted with SecurityUtils into Param1 and Param2 only when impersonation is
     * on.
     */
    private static void registerDomainGroupRelationshipTask(Integer currentUserId, String taskContextId, String domainGroupName, String parentDomainGroup,
    														PrivilegeAccount privAccount) {
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("DomainGroup", domainGroupName);
		map.put("ParentDomainGroup", parentDomainGroup);
		if(privAccount!=null){
			map.put("Param1", SecurityUtils.encrypt(privAccount.getAccount()));
			map.put("Param2", SecurityUtils.encrypt(privAccount.getPassword()));
		}

		Object[] params = { map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(CreateDomainGroupRelationshipTask.class, params,
				taskContextId);
	}

	/**
	 * Queues domain group creation, with the same optional encrypted-credential entries as the
	 * relationship task.
	 */
	private static void registerCreateDomainGroupTask(Integer currentUserId, String taskContextId, String domainGroupName,
			PrivilegeAccount privAccount) {
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("DomainGroup", domainGroupName);
		if(privAccount!=null){
			map.put("Param1", SecurityUtils.encrypt(privAccount.getAccount()));
			map.put("Param2", SecurityUtils.encrypt(privAccount.getPassword()));
		}

		Object[] params = { map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(CreateDomainGroupTask.class, params,
				taskContextId);
	}
	
	/**
	 * Joins the SBO usernames with commas and strips the final comma, for example
	 * "manager,b1user". The company database id must already be set on the request.
	 */
	private void deactivateAllUsers(String context, Integer userId, String dbName, TenantParam tenant) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("CompanyDBID", Integer.toString(tenant.getCompanyDatabase().getId()));
		String SBOUsers = "";
		for (UserParam user : tenant.getUsers()) {
			SBOUsers += user.getSboUsername() + ",";
		}
		if(SBOUsers.endsWith(","))
			SBOUsers = SBOUsers.substring(0, SBOUsers.length() - 1);
		map.put("SBOUsers", SBOUsers);
		Object[] params = { map, userId };

		TaskManager.INSTANCE.createTaskInContext(DeactivateAllSBOUsersTask.class, params, context);
			
	}
	
	
	/**
	 * Splits the valid, existing presentation servers by client bitness, ignoring repeated ids.
	 * bitnesses slot 0 becomes 32 and slot 1 becomes 64 when such servers exist, and -1 means
	 * none. For each present bitness, the installer folder in the software repository is checked
	 * for setup.exe. Finally one RegisterMultiPresentationServers task receives all grouped ids.
	 */
	private void attachApplicationServers(ServiceUnitParam serviceUnit, List<ApplicationServerParam> appServers,
			Integer currentUserId, String taskContextId) {

		if (appServers == null || appServers.isEmpty()) {
			return;
		}
		EntityManager em = JPASession.currentEntityManager();
		B1InstallationPackageRepository ipr = null;
		
		int[] bitnesses ={-1, -1};
		List<Integer> appIds32 = new ArrayList<Integer>();
		List<Integer> appIds64 = new ArrayList<Integer>();
		Iterator<ApplicationServerParam> iterator = appServers.iterator();		
		while(iterator.hasNext()){
			ApplicationServerParam app = iterator.next();
			if(!isValidID(app.getId()))
				continue;
			PresentationServer ps = em.find(PresentationServer.class, app.getId());
			if (ps != null && ps.getClientBitness() == 32 && !appIds32.contains(app.getId())) {
				bitnesses[0] = 32;
				appIds32.add(app.getId());
			} else if (ps != null && ps.getClientBitness() == 64 && !appIds64.contains(app.getId())) {
				bitnesses[1] = 64;
				appIds64.add(app.getId());
			}			
		}

		ipr = em.find(B1InstallationPackageRepository.class, serviceUnit
				.getSoftwareRepository().getId());
		String softwareFolder = ipr.getRootURI();
		// A separator is appended so the installer folder names below join as subfolders of the
		// repository root.
		if (!softwareFolder.endsWith(File.separator)) {
			softwareFolder = softwareFolder + File.separator;
		}
		boolean is92Version = false;
		for(int bitness : bitnesses){
			if(bitness != -1){
				String folder = null;
				// folder of setup.exe
				if (bitness == 32) {
					folder = softwareFolder + "SBOClientInstaller";
				} else if (bitness == 64) {
					folder = softwareFolder + "SBOClientInstaller64";
				}
				// Repositories at "920.000.00" or later keep clients under UpgradeCD, and a
				// missing setup.exe there throws 2302. Older repositories instead queue
				// ExtractSBOClientInstallerTask for the servers of that bitness.
				if (VersionHelper.compare(ipr.getVersion(), "920.000.00") >= 0) {
					if(bitness == 32){
						folder = softwareFolder + "\\UpgradeCD\\Packages\\Client";
					}else if(bitness == 64){
						folder = softwareFolder + "\\UpgradeCD\\Packages.x64\\Client";
					}
					is92Version = true;
				}
				SharedFolderDestination exeFolder = new SharedFolderDestination();
				exeFolder.setURI(folder);
				SharedFolderHandler exeFolderHandler = null;
				exeFolderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(exeFolder);
				try {
					exeFolderHandler.open();
					File folderFile = new File(exeFolderHandler.getReachablePathBySLDOS());
					if (!(new File(folderFile, "setup.exe")).exists()) {
						if (is92Version) {
							throw new ODataServiceException(
									2302, new Object[]{folder});
						}
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("ServiceUnitID", serviceUnit.getId()
								.toString());
						StringBuilder sb = new StringBuilder();
						for (Integer id : (bitness==32? appIds32 : appIds64)) {
							sb.append(id + ",");
						}
						// The id list for a present bitness is never empty, so removing the
						// trailing comma leaves, for example, "3,5".
						sb.deleteCharAt(sb.length() - 1);
						params.put("PresentationServerIDs", sb.toString());
						params.put("ClientBitness", String.valueOf(bitness));
						Object[] properties = { params, currentUserId };
						TaskManager.INSTANCE.createTaskInContext(ExtractSBOClientInstallerTask.class,
								properties, taskContextId);
					}
				} catch (IOException e) {
					// An IOException while opening the folder is only logged, so neither the
					// extraction task nor the error is produced for that bitness.
					logger.error(LogUtils.getCurMethod()+"software repository uniqueness check failed for path: "
							+ (folder == null ? "" : folder) + "::", e);
				} finally {
					if (exeFolderHandler != null) {
						exeFolderHandler.close();
					}
					exeFolder = null;
				}
			}
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("ServiceUnitID", serviceUnit.getId().toString());
		params.put("B1InstallationPackageRepositoryID", serviceUnit
				.getSoftwareRepository().getId().toString());
		params.put("LicenseServerID", serviceUnit.getLicenseServer().getId()
				.toString());
		params.put("Version", serviceUnit.getVersion());
		params.put("ServerType", serviceUnit.getServerType());

		ClientAgentServiceAccountParam serviceAccount = serviceUnit
				.getClientAgentServiceAccount();
		if (serviceAccount != null
				&& StringUtils.isNotBlank(serviceAccount.getUserName())) {
			params.put("ServiceUserName", serviceAccount.getUserName());
			params.put("ServicePassword", serviceAccount.getPassword());
		}
		// appIds32 itself receives the 64-bit ids, so the registration task gets the 32-bit ids
		// first, then the 64-bit ids.
		List<Integer> appIds = appIds32;
		appIds.addAll(appIds64);
		Object[] properties = { params, appIds, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterMultiPresentationServers.class,
				properties, taskContextId);
	
	}
	
	/**
	 * Same flow as attachApplicationServers, applied to B1WebServer entities. It ends in a
	 * RegisterMultiBrowserAccessServers task and uses BrowserAccessServerIDs in the extraction
	 * parameters.
	 */
	private void attachBrowserAccessServers(ServiceUnitParam serviceUnit, List<ApplicationServerParam> basServers,
			Integer currentUserId, String taskContextId) {

		if (basServers == null || basServers.isEmpty()) {
			return;
		}
		EntityManager em = JPASession.currentEntityManager();
		B1InstallationPackageRepository ipr = null;
		
		int[] bitnesses ={-1, -1};
		List<Integer> basIds32 = new ArrayList<Integer>();
		List<Integer> basIds64 = new ArrayList<Integer>();
		Iterator<ApplicationServerParam> iterator = basServers.iterator();		
		while(iterator.hasNext()){
			ApplicationServerParam bas = iterator.next();
			if(!isValidID(bas.getId()))
				continue;
			B1WebServer b1w = em.find(B1WebServer.class, bas.getId());
			if (b1w != null && b1w.getClientBitness() == 32 && !basIds32.contains(bas.getId())) {
				bitnesses[0] = 32;
				basIds32.add(bas.getId());
			} else if (b1w != null && b1w.getClientBitness() == 64 && !basIds64.contains(bas.getId())) {
				bitnesses[1] = 64;
				basIds64.add(bas.getId());
			}			
		}

		ipr = em.find(B1InstallationPackageRepository.class, serviceUnit
				.getSoftwareRepository().getId());
		String softwareFolder = ipr.getRootURI();
		if (!softwareFolder.endsWith(File.separator)) {
			softwareFolder = softwareFolder + File.separator;
		}
		boolean is92Version = false;
		for(int bitness : bitnesses){
			if(bitness != -1){
				String folder = null;
				// folder of setup.exe
				if (bitness == 32) {
					folder = softwareFolder + "SBOClientInstaller";
				} else if (bitness == 64) {
					folder = softwareFolder + "SBOClientInstaller64";
				}
				if (VersionHelper.compare(ipr.getVersion(), "920.000.00") >= 0) {
					if(bitness == 32){
						folder = softwareFolder + "\\UpgradeCD\\Packages\\Client";
					}else if(bitness == 64){
						folder = softwareFolder + "\\UpgradeCD\\Packages.x64\\Client";
					}
					is92Version = true;
				}
				SharedFolderDestination exeFolder = new SharedFolderDestination();
				exeFolder.setURI(folder);
				SharedFolderHandler exeFolderHandler = null;
				exeFolderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(exeFolder);
				try {
					exeFolderHandler.open();
					File folderFile = new File(exeFolderHandler.getReachablePathBySLDOS());
					if (!(new File(folderFile, "setup.exe")).exists()) {
						if (is92Version) {
							throw new ODataServiceException(
									2302, new Object[]{folder});
						}
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("ServiceUnitID", serviceUnit.getId()
								.toString());
						StringBuilder sb = new StringBuilder();
						for (Integer id : (bitness==32? basIds32 : basIds64)) {
							sb.append(id + ",");
						}
						sb.deleteCharAt(sb.length() - 1);
						params.put("BrowserAccessServerIDs", sb.toString());
						params.put("ClientBitness", String.valueOf(bitness));
						Object[] properties = { params, currentUserId };
						TaskManager.INSTANCE.createTaskInContext(ExtractSBOClientInstallerTask.class,
								properties, taskContextId);
					}
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod()+"software repository uniqueness check failed for path: "
							+ (folder == null ? "" : folder) + "::", e);
				} finally {
					if (exeFolderHandler != null) {
						exeFolderHandler.close();
					}
					exeFolder = null;
				}
			}
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("ServiceUnitID", serviceUnit.getId().toString());
		params.put("B1InstallationPackageRepositoryID", serviceUnit
				.getSoftwareRepository().getId().toString());
		params.put("LicenseServerID", serviceUnit.getLicenseServer().getId()
				.toString());
		params.put("Version", serviceUnit.getVersion());
		params.put("ServerType", serviceUnit.getServerType());

		ClientAgentServiceAccountParam serviceAccount = serviceUnit
				.getClientAgentServiceAccount();
		if (serviceAccount != null
				&& StringUtils.isNotBlank(serviceAccount.getUserName())) {
			params.put("ServiceUserName", serviceAccount.getUserName());
			params.put("ServicePassword", serviceAccount.getPassword());
		}
		List<Integer> basIds = basIds32;
		basIds.addAll(basIds64);
		Object[] properties = { params, basIds, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterMultiBrowserAccessServers.class,
				properties, taskContextId);
	
	}

	/**
	 * Acts only when a reference unit is named. Every non-builtin extension deployed on the
	 * reference unit's common database is copied, or, when the request lists extensions, only
	 * those with matching ids. The new common database id used here was allocated in
	 * createServiceUnit, since validation forbids a given one alongside a reference unit.
	 */
	private void deployExtensions(ServiceUnitParam serviceUnit,
			Integer currentUserId, String taskContextId) {
		EntityManager em = JPASession.currentEntityManager();
		if (serviceUnit.getReferenceServiceUnitID() != null) {
			SUnit refSU = em.find(SUnit.class,
					serviceUnit.getReferenceServiceUnitID());
			List<Extension> deployedExts = extensionDao
					.getDeployedExtensionList(refSU.getCommonDB());
			List<Extension> needDeployedExts = new ArrayList<Extension>();
			for (Extension ext : deployedExts) {
				if (ext.isBuiltin()) {
					continue;
				}
				if (serviceUnit.getExtensions() != null) {
					for (ExtensionParam ep : serviceUnit.getExtensions()) {
						if (ep.getId().equals(ext.getId())) {
							needDeployedExts.add(ext);
							break;
						}
					}
				} else {
					needDeployedExts.add(ext);
				}
			}

			if (!needDeployedExts.isEmpty()) {
				Object[] params = {
						serviceUnit.getCommonDatabase().getId(),
						needDeployedExts, currentUserId };
				TaskManager.INSTANCE.createTaskInContext(
						MultiExtensionDeploymentTask.class, params, taskContextId);
			}
		}
	}

	/**
	 * Customer groups are named from the customer id, for example "Customer_8_Group", and carry no
	 * domain group and no role.
	 */
	private static void registerCustomerGroupEntityTask(Integer grpId, CustomerParam customer,
			List<Integer> userIds, Integer currentUserId, String contextId) {
		String groupName = "Customer_" + customer.getId() + "_Group";
		registerGroupEntityTask(grpId, userIds, currentUserId, contextId, groupName, null, null);
	}

	/**
	 * Tenant groups always get role id 2 and the tenant's domain group name.
	 */
	private static void registerTenantGroupEntityTask(Integer grpId, TenantParam tenant,
			List<Integer> userIds, Integer currentUserId, String contextId, 
			String groupName, String domainGroupName ) {
		
		registerGroupEntityTask(grpId, userIds, currentUserId, contextId, groupName, domainGroupName, 2);
	}

	/**
	 * Builds the Grp registration map. DomainGroup is included only when non-blank, Roles only for
	 * a positive role id, and Users as a comma list without a trailing comma, for example [3, 8,
	 * 11] gives "3,8,11".
	 */
	private static void registerGroupEntityTask(Integer grpId, List<Integer> userIds,
			Integer currentUserId, String contextId, String groupName,
			String domainGroupName, Integer roleId) {
		
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("ID", Integer.toString(grpId));
		properties.put("Name", groupName);
		if(!StringUtils.isBlank( domainGroupName ))
		{
			properties.put("DomainGroup", domainGroupName);			
		}
		if (isValidID(roleId)) {
			properties.put("Roles", roleId.toString());
		}
		if (CollectionUtils.isNotEmpty(userIds)) {
			StringBuilder strBldr = new StringBuilder();
			int count = userIds.size();
			for (int i = 0; i < count; i++) {
				strBldr.append(userIds.get(i));
				if (i != (count - 1)) {
					strBldr.append(",");
				}
			}
			properties.put("Users", strBldr.toString());
		}

		Object[] params = { Grp.class, properties, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params,
				contextId);

	}

	/**
	 * ID, Name, Group and Type are always written, so customer id, name, group id and type must be
	 * set. The other fields appear only when non-blank or non-null.
	 */
	private static void registerCustomerEntityTask(CustomerParam customer, Integer groupId,
			Integer userId, String taskContextId) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("ID", customer.getId().toString());
		map.put("Name", customer.getName());
		map.put("Group", groupId.toString());
		map.put("Type", customer.getType());

		if (StringUtils.isNotBlank(customer.getInstallationNumber())) {
			map.put("InstallationNumber", customer.getInstallationNumber());
		}
		if (StringUtils.isNotBlank(customer.getStatus())) {
			map.put("Status", customer.getStatus());
		}
		if (StringUtils.isNotBlank(customer.getContactPerson())) {
			map.put("ContactPerson", customer.getContactPerson());
		}
		if (StringUtils.isNotBlank(customer.getCountry())) {
			map.put("Country", customer.getCountry());
		}
		if (StringUtils.isNotBlank(customer.getDescription())) {
			map.put("Description", customer.getDescription());
		}
		if (StringUtils.isNotBlank(customer.getEmail())) {
			map.put("Email", customer.getEmail());
		}
		if (customer.getEmployeeCount() != null) {
			map.put("EmployeeCount", customer.getEmployeeCount().toString());
		}
		if (StringUtils.isNotBlank(customer.getIndustry())) {
			map.put("Industry", customer.getIndustry());
		}
		if (StringUtils.isNotBlank(customer.getLocation())) {
			map.put("Location", customer.getLocation());
		}
		if (StringUtils.isNotBlank(customer.getPhone())) {
			map.put("Phone", customer.getPhone());
		}
		
		//Store the users storage in the customer entity. It is used in creating user folders.
		if(null != customer.getUsersStorageParam()
				&& null != customer.getUsersStorageParam().getId()
				&& 0 != customer.getUsersStorageParam().getId())
		{
			map.put("UsersStorage", customer.getUsersStorageParam().getId().toString());
		}
		
		Object[] params = { Customer.class, map, userId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params,
				taskContextId);
	}

	/**
	 * Registers a new relationship row, with its own generated id, linking the child group to its
	 * parent group.
	 */
	private static void registerGroupRelationshipsTask(Integer groupId, Integer parentGroupId,
			Integer currentUserId, String taskContextId) {
		Integer id = IdGenerator.getIdGenerator().getNextId(GroupRelationship.class);
		Map<String, String> map = new HashMap<String, String>();
		map.put("ID", id.toString());
		map.put("GroupID", groupId.toString());
		map.put("ParentGroup", parentGroupId.toString());

		Object[] params = { GroupRelationship.class, map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params,
				taskContextId);
	}

	/**
	 * Chooses the creation path from the creation option. Option 1 builds from a solution package:
	 * it is not allowed on a DBMServerType.HANA instance, needs a package file and validates the
	 * language. Option 2 restores from a backup and needs a backup file. Any other value creates a
	 * plain company database. Each path passes a positional parameter array to a named method of
	 * CreateCompanyAndRegisterTaskProvider.
	 */
	private static void createCompanyDBTask(TenantParam tenant,
			Integer currentUserId, String taskContextId, Boolean isDuplicate, String oldCompanyDBName, boolean companyDBAlreadyExists) {
		
		String packageFile = tenant.getCompanyDatabase().getPackageFile();
		String backupFile = tenant.getCompanyDatabase().getBackupFile();

		if (1 == tenant.getCompanyDatabase().getCreationOption()) {
			EntityManager em = JPASession.currentEntityManager();
			SUnit sunit = em.find(SUnit.class, tenant.getServiceUnit().getId());
			if (DBMServerType.HANA.getServerType().equalsIgnoreCase( sunit.getCommonDB().getDbSvrInstance().getServerType() ))
			{
				throw new ODataServiceException(3014);
			}
			if (StringUtils.isBlank(packageFile)) {
				throw new ODataServiceException(2107);
			}
			validateDefaultLanguage(tenant);
			Object[] companyDatabaseParams = { tenant.getCompanyDatabase().getId(),
					tenant.getCompanyDatabase().getCompanyName(),
					tenant.getCompanyDatabase().getName(), tenant.getId(),
					packageFile, tenant.getCompanyDatabase().getChartOfAccounts(),
					tenant.getCompanyDatabase().getPeriodCode(),
					tenant.getCompanyDatabase().getPeriodName(),
					tenant.getCompanyDatabase().getPeriodSubType(),
					tenant.getCompanyDatabase().getPeriodNumber(),
					tenant.getCompanyDatabase().getPeriodStartDate(),
					tenant.getCompanyDatabase().getPeriodEndDate(),
					tenant.getCompanyDatabase().getDefaultLang(),
					tenant.getServiceUnit().getId(), currentUserId, tenant
							.getCompanyDatabase().getTrialPeriod(), tenant
							.getCompanyDatabase().getIsTrustedConnection() };
			TaskManager.INSTANCE.createTaskInContext(
					CreateCompanyAndRegisterTaskProvider.class, "createFromSolutionPackage",
					companyDatabaseParams, taskContextId);
		} else if (2 == tenant.getCompanyDatabase().getCreationOption()) {
			if (StringUtils.isBlank(backupFile)) {
				throw new ODataServiceException(2108);
			}

			// The license file id is passed only when the request names one; otherwise the slot
			// stays null.
			Integer licenseId = null;
			if (tenant.getLicenseFile() != null) {
				licenseId = tenant.getLicenseFile().getId();
			}	
			EntityManager em = JPASession.currentEntityManager();
			SUnit sunit = em.find(SUnit.class, tenant.getServiceUnit().getId());
			if (DBMServerType.HANA.getServerType().equalsIgnoreCase( sunit.getCommonDB().getDbSvrInstance().getServerType() )){
				// On DBMServerType.HANA instances the database name is upper-cased in the request,
				// for example "sbodemo" becomes "SBODEMO". createShareFolder runs afterwards and
				// so uses the upper-cased name for the folders.
				String hanaDbName = tenant.getCompanyDatabase().getName().toUpperCase(); 
				tenant.getCompanyDatabase().setName(hanaDbName);
			}
			Object[] companyDatabaseParams = { tenant.getCompanyDatabase().getId(),
					backupFile, tenant.getCompanyDatabase().getName(),
					tenant.getCompanyDatabase().getCompanyName(),
					tenant.getId(), tenant.getCustomerID(),
					tenant.getServiceUnit().getId(),
					licenseId, currentUserId, tenant.getCompanyDatabase().getTrialPeriod(),
					isDuplicate, tenant.getCompanyDatabase().getIsTrustedConnection(), oldCompanyDBName,
							tenant.getCompanyDatabase().getStorageMountPoint(), tenant.getCompanyDatabase().getStorageUri()};
			TaskManager.INSTANCE.createTaskInContext(
					CreateCompanyAndRegisterTaskProvider.class, "createFromBackup",
					companyDatabaseParams, taskContextId);
		} else {
			
			// Without a trial period, an existing license file must be localized as "WW" or to the
			// database country, compared case-insensitively.
			if(tenant.getCompanyDatabase().getTrialPeriod() == null && null != tenant.getLicenseFile() )
			{
				Integer licFileId = tenant.getLicenseFile().getId();
				EntityManager em = JPASession.currentEntityManager();
				LicenseFile licFile = em.find(LicenseFile.class, licFileId);
				
				if(null != licFile && !licFile.getLocalization().equalsIgnoreCase("WW") 
						           && !licFile.getLocalization().equalsIgnoreCase( tenant.getCompanyDatabase().getCountry() ) )
					throw new ODataServiceException(3305);
			}
			validateDefaultLanguage(tenant);
			EntityManager em = JPASession.currentEntityManager();
			SUnit sunit = em.find(SUnit.class, tenant.getServiceUnit().getId());
			if (DBMServerType.HANA.getServerType().equalsIgnoreCase( sunit.getCommonDB().getDbSvrInstance().getServerType() )){
				String hanaDbName = tenant.getCompanyDatabase().getName().toUpperCase(); 
				tenant.getCompanyDatabase().setName(hanaDbName);
			}
			Object[] companyDatabaseParams = { tenant.getCompanyDatabase().getId(),
					tenant.getCompanyDatabase().getCompanyName(),
					tenant.getCompanyDatabase().getName(), tenant.getId(),
					tenant.getCompanyDatabase().getCountry(),
					tenant.getCompanyDatabase().getChartOfAccounts(),
					tenant.getCompanyDatabase().getPeriodCode(),
					tenant.getCompanyDatabase().getPeriodName(),
					tenant.getCompanyDatabase().getPeriodSubType(),
					tenant.getCompanyDatabase().getPeriodNumber(),
					tenant.getCompanyDatabase().getPeriodStartDate(),
					tenant.getCompanyDatabase().getPeriodEndDate(),
					tenant.getCompanyDatabase().getDefaultLang(),
					tenant.getServiceUnit().getId(), currentUserId, tenant
							.getCompanyDatabase().getTrialPeriod(), tenant
							.getCompanyDatabase().getIsTrustedConnection(), companyDBAlreadyExists};
			TaskManager.INSTANCE.createTaskInContext(
					CreateCompanyAndRegisterTaskProvider.class, "createCompanyDatabase",
					companyDatabaseParams, taskContextId);
		}
	}

	/**
	 * Needs the customer id, shared folder id and company database id already set on the request,
	 * because they are unboxed into the map; registerTenantAndCreateCompanyDBTask and
	 * createShareFolder set them.
	 */
	private static void registerTenantEntityTask(TenantParam tenant, Integer tenantGroupId,
			Integer currentUserId, String taskContextId) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("ID", tenant.getId().toString());
		map.put("Status", tenant.getStatus());
		map.put("Customer", tenant.getCustomerID().toString());
		map.put("Group", tenantGroupId.toString());
		map.put("SBOSharedFolder", tenant.getSboSharedFolder().getId().toString());
		if (null != tenant.getLicenseFile() && null != tenant.getLicenseFile().getId()) {
			map.put("LicenseFile", tenant.getLicenseFile().getId().toString());
		}
		map.put("ServiceUnit", tenant.getServiceUnit().getId().toString());
		map.put("CompanyDatabase", tenant.getCompanyDatabase().getId().toString());

		map.put("Purpose", tenant.getPurpose());
		if (StringUtils.isNotBlank(tenant.getContactPerson())) {
			map.put("ContactPerson", tenant.getContactPerson());
		}
		if (StringUtils.isNotBlank(tenant.getPhone())) {
			map.put("Phone", tenant.getPhone());
		}
		if (StringUtils.isNotBlank(tenant.getEmail())) {
			map.put("Email", tenant.getEmail());
		}
		if (StringUtils.isNotBlank(tenant.getDescription())) {
			map.put("Description", tenant.getDescription());
		}

		Object[] params = { Tenant.class, map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params,
				taskContextId);
	}

	/**
	 * Registers an existing B1SharedFolder to a tenant. A non-positive id or missing folder throws
	 * 3112, and a folder already linked to a tenant throws 3113.
	 */
	private static void attachShareFolder(Integer tenantId, Integer shareFolderId, Integer userId,
			String contextId) {

		if (isValidID(shareFolderId)) {
			B1SharedFolder sboShareFolder = JPASession.currentEntityManager().find(
					B1SharedFolder.class, shareFolderId);
			if (sboShareFolder == null) {
				throw new ODataServiceException(3112);
			}
			if (sboShareFolder.getTenant() != null) {
				throw new ODataServiceException(3113);
			}

			Map<String, String> shareFolderProperties = new HashMap<String, String>();
			shareFolderProperties.put("ID", sboShareFolder.getId().toString());
			shareFolderProperties.put("TenantID", tenantId.toString());

			Object[] params1 = { B1SharedFolder.class, shareFolderProperties, userId };
			TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params1,
					contextId);
		} else {
			throw new ODataServiceException(3112);
		}

	}
	
	/**
	 * Allocates a new B1SharedFolder id on the request, then creates a folder named after the
	 * company database under the unit's shared folder and under its tenants storage, both through
	 * the handlers' reachable paths. Any IOException, including a name that resolves outside the
	 * base, becomes error 3335. The registered URI is just the database name, relative to the
	 * shared folder.
	 */
	private static void createShareFolder(TenantParam tenantParam, Integer userId,
			String contextId) {
		tenantParam.setSboSharedFolder(new SBOSharedFolderParam());
		tenantParam.getSboSharedFolder().setId(
				IdGenerator.getIdGenerator().getNextId(B1SharedFolder.class));

		EntityManager em = JPASession.currentEntityManager();
		Integer tenantId = tenantParam.getId();
		Integer shareFolderId = tenantParam.getSboSharedFolder().getId();
	
		SUnit sunit = em.find(SUnit.class, tenantParam.getServiceUnit().getId());

		SharedFolder sharedFolder = sunit.getSharedFolder();
		if (sharedFolder == null) {
			throw new ODataServiceException(3312);
		}
		
		SharedFolderDestination folder = new SharedFolderDestination();
		folder.setURI(sharedFolder.getUri());
		SharedFolderHandler folderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folder);
		try {
			folderHandler.open();
			String sharefolderRealPath = folderHandler.getReachablePathBySLDOS();
			File forSharefolder = resolveChildFolder(sharefolderRealPath, tenantParam.getCompanyDatabase().getName());
			
			if (!forSharefolder.exists()) {
				forSharefolder.mkdirs();
			}
			
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod()+"error when open filehandler",e);
			throw new ODataServiceException(3335,e);
		} finally {
			// The handler is closed in finally, so an open share is released even when resolving
			// or creating the folder fails.
			if (folderHandler != null) {
				folderHandler.close();
			}
			folder = null;
		}
		
		
		TenantsStorage storage = sunit.getTenantsStorage();
		if(storage == null){
			throw new ODataServiceException(3316);
		}
		SharedFolderDestination storagefolder = new SharedFolderDestination();
		storagefolder.setURI(storage.getUri());
		SharedFolderHandler storageHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(storagefolder);
		try {
			storageHandler.open();
			String storageRealPath = storageHandler.getReachablePathBySLDOS();
			File forStoragefolder = resolveChildFolder(storageRealPath, tenantParam.getCompanyDatabase().getName());
			
			if (!forStoragefolder.exists()) {
				forStoragefolder.mkdirs();
			}
			
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod()+"error when open filehandler",e);
			throw new ODataServiceException(3335,e);
		} finally {
			if (storageHandler != null) {
				storageHandler.close();
			}
			storagefolder = null;
		}

		Map<String, String> shareFolderProperties = new HashMap<String, String>();
		shareFolderProperties.put("ID", shareFolderId.toString());
		shareFolderProperties.put("URI", tenantParam.getCompanyDatabase().getName());
		shareFolderProperties.put("TenantID", tenantId.toString());

		Object[] params1 = { B1SharedFolder.class, shareFolderProperties, userId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params1,
				contextId);
	}

	/**
	 * The child is appended to basePath as a plain string, so the path is expected to end with a
	 * separator. With "/share/" and "DB1" the target is "/share/DB1". With "/share" the result
	 * "/shareDB1" fails the element-wise Path.startsWith check, and so does a child such as
	 * "../x".
	 */
	private static File resolveChildFolder(String basePath, String child) throws IOException {
		File base = new File(basePath).getCanonicalFile();
		File target = new File(basePath + child).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Folder " + child + " is outside of " + basePath);
		}
		return target;
	}

	/**
	 * Resolves the requested user by id, by OS binding on the system username, or both, and writes
	 * the final user id back into ctUser. An unknown but valid domain user is created when
	 * allowed. The ownership rules depend on whether the user is added to a tenant or to a new
	 * customer, and the super-user flag is cleared with a warning for anyone who is not an
	 * operator or reseller.
	 */
	private void createUserTask(CustomerParam customer, UserParam ctUser,
			boolean createUserIfDoesNotExist,
			Integer currentUserId, String contextId, boolean createForTenant) {

		EntityManager em = JPASession.currentEntityManager();

		OSUserBinding osUserBinding = null;
		User user = null;
		// A given id must refer to an existing, non-deleted user.
		if (ctUser.getId() != null) {
			user = em.find(User.class, ctUser.getId());
			if (user == null) {
				throw new ODataServiceException(8202,
						new Object[]{ctUser.getId()});
			} else if (user.getDeleted()) {
				throw new ODataServiceException(
						4203, new Object[]{user.getId()});
			}
		}
		
		// The binding lookup ignores case and skips deleted users; with several matches the first
		// one wins.
		if (ctUser.getSystemUsername() != null) {
			final EntityManager em1 = em;
			final String systemUsername = ctUser.getSystemUsername();
			List<OSUserBinding> resultList = auth.doWithoutAccessControl(new IAction<List<OSUserBinding>>(){

				@Override
				public List<OSUserBinding> excute() {
					String querySql = "select o from OSUserBinding o left join FETCH o.user where lower(o.osUser) = lower(:username) and o.user.deleted=false";
					TypedQuery<OSUserBinding> query = em1.createQuery(querySql, OSUserBinding.class).setParameter("username",
							systemUsername);
					return query.getResultList();
				}
				
			});
			if (CollectionUtils.isNotEmpty(resultList)) {
				osUserBinding = resultList.get(0);
			}
		}
		// When both id and username are given, the binding must belong to the same user. An id
		// alone must have a binding, and a username alone takes its user from the binding.
		if (osUserBinding != null && user != null) {
			if (osUserBinding.getUser().getId().intValue() != user.getId().intValue()) {
				throw new ODataServiceException(4204);
			}
		} else if (user != null && osUserBinding == null) {
			final EntityManager em1 = em;
			final Integer userId = user.getId();
			List<OSUserBinding> resultList = auth.doWithoutAccessControl(new IAction<List<OSUserBinding>>(){

				@Override
				public List<OSUserBinding> excute() {
					String querySql = "select o from OSUserBinding o left join FETCH o.user where o.user.id = :id and o.user.deleted=false";
					TypedQuery<OSUserBinding> query = em1.createQuery(querySql, OSUserBinding.class).setParameter("id",
							userId);
					return query.getResultList();
				}
				
			});
			if (CollectionUtils.isEmpty(resultList)) {
				throw new ODataServiceException(4006);
			} else
				osUserBinding = resultList.get(0);
		} else if (user == null && osUserBinding != null) {
			user = osUserBinding.getUser();
		}
		// With no binding, creation must be allowed and a system username given. The SSO manager
		// must confirm the user is in the domain, and an SSOException counts as not found. Then a
		// new user id is allocated and user and binding registrations are queued.
		if (osUserBinding == null && createUserIfDoesNotExist == false) {
			throw new ODataServiceException(4000);
		} else if (osUserBinding == null && createUserIfDoesNotExist == true) {
			if (ctUser.getSystemUsername() == null) {
				throw new ODataServiceException(
						5003,
						new Object[]{"Request parameters is empty in user."});
			}

			boolean result = false;
			try{
				result=authService.getSSOMgr().userInDomain(ctUser.getSystemUsername());
			}
			catch(SSOException e)
			{
				throw new ODataServiceException(4005);
			}
			if (result) {
				ctUser.setId(IdGenerator.getIdGenerator().getNextId(User.class));
				registerUserEntityTask(ctUser, currentUserId, contextId);
				registerOSUserBindingEntityTask(ctUser, currentUserId, contextId);
				if(ctUser.getIsSuperSBOUser() != null && ctUser.getIsSuperSBOUser() == true) {
					msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(4110).getLocalizedMessage());
					ctUser.setIsSuperSBOUser(false);
				}
			
			} else {
				throw new ODataServiceException(4005);
			}

		} else {
			// For tenants, ordinary users must already belong to this customer. For a new
			// customer, operators, resellers and users owned by any customer are refused.
			boolean userIsOperator=userMgr.isOperator(user.getId(), em)||userMgr.isReseller(user.getId(), em);
			if(createForTenant) {
				if(!userIsOperator){
					Customer otherCustomer = userMgr.findCustomerByUser(osUserBinding.getOsUser(), em);
					if(otherCustomer == null) {
						throw new ODataServiceException(4022);
					} else if(otherCustomer.getId().intValue() != customer.getId().intValue()) { // if this user does not belong to this customer
						throw new ODataServiceException(4021);
					}
				}
			}
			else //createForCustomer
			{
				if(userMgr.isOperator(user.getId(), em)) {
					throw new ODataServiceException(4206);
				} else if(userMgr.isReseller(user.getId(), em)) {
					throw new ODataServiceException(4207);
				}
				Customer cust = userMgr.findCustomerByUser(osUserBinding.getOsUser(), em);
				if(cust != null) {
					throw new ODataServiceException(4021);
				}
			}
			if(!userIsOperator && ctUser.getIsSuperSBOUser() != null && ctUser.getIsSuperSBOUser() == true) {
				msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(4110).getLocalizedMessage());
				ctUser.setIsSuperSBOUser(false);
			}
			ctUser.setId(user.getId());
		}
	}
	

	/**
	 * Refuses duplication of trial tenants, tenants of offline or trial customers, an offline
	 * target, a target older than the source unit, or a target on another license server. A
	 * staging unit, if given, must be Online, have Staging purpose and match the target version
	 * exactly.
	 */
	private static void checkDuplicateTenant(Tenant source, SUnit stagingSU, SUnit targetSU)
	{
		if(null == source || null == source || null == targetSU)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		if(source.getPurpose().equals("Trial"))
		{
			throw new ODataServiceException(3320);
		}
		
		if(!source.getCustomer().getStatus().equals("Online")){
			throw new ODataServiceException(8208,new Object[]{source.getCustomer().getName()});
		}
		
		if(source.getCustomer().getType().equals("TrialCustomer")){
			throw new ODataServiceException(3319);
		}
		if(!"Online".equalsIgnoreCase(targetSU.getStatus())){
			throw new ODataServiceException(8007,new Object[]{targetSU.getId()});
		}
		if(VersionUtility.compareVersion(targetSU.getVersion(), source.getHostingUnit().getVersion())<0)
		{
			throw new ODataServiceException(3318);
		}
		if(source.getHostingUnit().getLicenseServer().getId().intValue() != targetSU.getLicenseServer().getId().intValue()){
			throw new ODataServiceException(8019);
		}
		if(null != stagingSU)
		{
			if(!"Online".equalsIgnoreCase(stagingSU.getStatus())){
				throw new ODataServiceException(8007,new Object[]{stagingSU.getId()});
			}	
			if(!"Staging".equalsIgnoreCase(stagingSU.getPurpose())){
				throw new ODataServiceException(8017,new Object[]{stagingSU.getId()});
			}
			if(VersionHelper.compare(targetSU.getVersion(), stagingSU.getVersion()) != 0){
				throw new ODataServiceException(8018);
			}
		}
	}

	/**
	 * Queues a backup of the source company database into the source unit's tenants storage, using
	 * a name suffix derived from the database instance. It then switches the target request to
	 * restore-from-backup, pointing at that relative backup file and the same storage URI and
	 * mount point.
	 */
	private static void createBackupCompanyDBTask(Tenant source, TenantParam target, Integer currentUserId,
			String taskContextId) {
		Map<String,String> backupTenant = new HashMap<String,String>();	
		DBServerInstance dbInstance = source.getHostingUnit().getCommonDB().getDbSvrInstance();
		String dbInstanceID = dbInstance.getId().toString();
		String dbNameSuffix = BackupFileHelper.CreateDBNameSuffix(dbInstance);
		TenantsStorage storage = source.getHostingUnit().getTenantsStorage();
		if(storage == null){
			throw new ODataServiceException(3316);
		}
		String tenantStorageID = storage.getId().toString();
		backupTenant.put("TenantID", String.valueOf(source.getId()));
		backupTenant.put("TenantsStorageID", tenantStorageID);
		backupTenant.put("DBServerInstanceID",dbInstanceID);
		backupTenant.put("DBNameSuffix", dbNameSuffix);
		Object[] params = { backupTenant, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(BackupTenantProvider.class, params, taskContextId);
		
		String backupFile = BackupFileHelper.ComposeBackupRelativeFile(source.getCompanyDB().getName(), dbNameSuffix);
		target.getCompanyDatabase().setCreationOption(2);
		target.getCompanyDatabase().setBackupFile(backupFile);
		target.getCompanyDatabase().setStorageUri(storage.getUri());
		target.getCompanyDatabase().setStorageMountPoint(storage.getMountPoint());
	}

	/**
	 * Both tasks get the same source and target tenant id map: one moves the tenant data, the
	 * other grants storage permissions.
	 */
	private static void MoveTenantDataToDuplicatedTenant(Tenant source, TenantParam target,
			Integer currentUserId, String taskContextId) {
		Map<String,String> moveTenant = new HashMap<String,String>();	

		moveTenant.put("SourceTenantID", String.valueOf(source.getId()));
		moveTenant.put("TargetTenantID", String.valueOf(target.getId()));
		Object[] params = { moveTenant, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(MoveDuplicateTenantTaskProvider.class, params, taskContextId);
		TaskManager.INSTANCE.createTaskInContext(GrantPermissionForStoragesProvider.class, params, taskContextId);
	}
	
	/**
	 * Added directly to the root composite rather than to a context, so it runs as its own child
	 * after the copy context. IsDuplicate is always "true".
	 */
	private static void createPreupgradeTenantTask(Integer tenantID, Integer targetSoftwareRepositoryID, Integer dbServerInstanceID,
			Integer companyDBID, Integer currentUserId, CompositeExecutorTask rootTask, String affinityGroupID){
		Map<String,String> preupgradeTenant = new HashMap<String,String>();	

		preupgradeTenant.put("TenantID", String.valueOf(tenantID));
		preupgradeTenant.put("B1InstallationPackageRepositoryID", targetSoftwareRepositoryID.toString());
		preupgradeTenant.put("DBServerInstanceID",dbServerInstanceID.toString());
		if(affinityGroupID != null){
			preupgradeTenant.put("AffinityGroupID", affinityGroupID);
		}
		preupgradeTenant.put("CompanyDBID", companyDBID.toString());
		preupgradeTenant.put("IsDuplicate", String.valueOf(true));		
		rootTask.addExecutorTask(ExecutorTask.newInstance(PreUpgradeTenantTask.class.getName(), preupgradeTenant, currentUserId));
	}
	
	/**
	 * Upgrade child for a duplicated tenant. The staging unit id and affinity group are passed
	 * only when present; the database id and name come from the new tenant's company database.
	 */
	private static void createDuplicateTenantUpgradeTask(Integer tenantID, Integer targetServiceUnitID, 
			Integer stagingServiceUnitID, Integer companyDBID, String companyDBName, Integer dbServerInstanceID, Integer currentUserId, CompositeExecutorTask rootTask, String affinityGroupID){
		Map<String,String> upgradeTenant = new HashMap<String,String>();
		 
		upgradeTenant.put("TenantID", tenantID.toString());
		upgradeTenant.put("TargetServiceUnitID", targetServiceUnitID.toString());
		upgradeTenant.put("DBServerInstanceID", dbServerInstanceID.toString());
		if(affinityGroupID != null){
			upgradeTenant.put("AffinityGroupID", affinityGroupID);
		}
		upgradeTenant.put("DBID", companyDBID.toString());
		upgradeTenant.put("DBName", companyDBName);
		upgradeTenant.put("IsDuplicate", String.valueOf(true));
		if(stagingServiceUnitID != null){
			upgradeTenant.put("StagingServiceUnitID", stagingServiceUnitID.toString());
		}			
		rootTask.addExecutorTask(ExecutorTask.newInstance(
				DuplicateTenantUpgradeRootTaskProvider.class.getName(), upgradeTenant, currentUserId));	
	}
	
	/**
	 * Per-user tenant resources. A database login is added when the connection is trusted or the
	 * unit version is at most "882.073.00". The SBO username must be non-blank and at most 8
	 * characters, so "accounting1" is rejected. A company binding is registered, licenses are
	 * assigned for non-trial tenants with an installation number, and the shared-folder permission
	 * is queued.
	 */
	private static void createUserRelatedResourceTask(TenantParam tenant,
			CustomerParam customer, UserParam user, Integer currentUserId,
			String contextId) {
		EntityManager em = JPASession.currentEntityManager();
		
		SUnit serviceUnit = null;
		if(tenant.getServiceUnit() != null){
			serviceUnit = em.find(SUnit.class, tenant.getServiceUnit().getId());
		}
		
		// The trusted-connection flag is unboxed, so callers set it before calling;
		// createTenantTask and duplicateTenant both do.
		if (tenant.getCompanyDatabase().getIsTrustedConnection() || 
			((serviceUnit != null) && (VersionHelper.compare(serviceUnit.getVersion(), "882.073.00") <= 0))) {
			addDatabaseLoginTask(tenant, user, currentUserId, contextId);
		}
		
		if (StringUtils.isBlank(user.getSboUsername())) {
			throw new ODataServiceException(
					4108, new Object[]{getUserName(user)});
		}

		if (user.getSboUsername().length() > 8) {
			throw new ODataServiceException(4107);
		}
			
		registerB1UserBindingEntityTask(user, tenant.getCompanyDatabase().getId(), currentUserId,
				contextId);

		// only assign license if not trial period and there is installation number
		if (!"Trial".equals(tenant.getPurpose())
				&& StringUtils.isNotBlank(customer.getInstallationNumber())) {
			
			List<LicModule> licModules = genLicModulesForUser(tenant, customer, user);
			// A null module list skips licensing entirely. An empty list still queues the license
			// operation, which then only removes the user's current licenses, and requires a
			// license file on the tenant.
			if(null != licModules)
			{
				createLicenseAssignments(customer.getInstallationNumber(),tenant.getLicenseFile().getId(),
						user.getSboUsername().toLowerCase(), licModules, currentUserId, contextId);
			}
		}
		setSBOSharedFolderPermission(tenant, user, currentUserId,contextId );
	}
	/**
	 * The user id is written as text, so a user without an id is written as the text "null".
	 */
	private static void addDatabaseLoginTask(TenantParam tenant, UserParam user,
			Integer currentUserId, String contextId) {
		Map<String,String> map = new HashMap<String,String>();
		map.put("CompanyDBID", Integer.toString(tenant.getCompanyDatabase().getId()));
		if (user != null)
			map.put("UserID", String.valueOf(user.getId()));
		Object[] params6 = { map, currentUserId };

		TaskManager.INSTANCE.createTaskInContext(AddDatabaseLoginTask.class, params6,
				contextId);
	}
	/**
	 * Builds a UNC path to the tenant folder by adding a leading double backslash and a trailing
	 * backslash as needed, for example "srv\share" plus "SBODEMO" gives "\\srv\share\SBODEMO". It
	 * creates the folder through a handler and queues a permission task for the user. Permission
	 * and inheritance are passed through as literal numbers.
	 */
	private static void setSBOSharedFolderPermission(TenantParam tenant,
			UserParam user, Integer currentUserId, String contextId) {
		Map<String,String> map = new HashMap<String,String>();
		EntityManager em = JPASession.currentEntityManager();
		SUnit unit = em.find(SUnit.class,tenant.getServiceUnit().getId());
		String path = unit.getSharedFolder().getUri();
		if (!path.startsWith("\\\\")) {
			path = "\\\\" + path;
		}
		if (!path.endsWith("\\")) {
			path += "\\";
		}
		path += tenant.getCompanyDatabase().getName();
		map.put("path", path );
		map.put("command", "setAccessPermission");
		map.put("permission", String.valueOf(270467583L) ); 
		map.put("inheritance", String.valueOf(3L));
		
		if (user.getSystemUsername() != null && !user.getSystemUsername().isEmpty()){
			map.put("user", user.getSystemUsername());
		}
		map.put("group", String.valueOf(false));
		
		SharedFolderHandler fileHandler = null;
		SharedFolderDestination folderDest = new SharedFolderDestination();
		folderDest.setURI(path);
		
		fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folderDest);
		try {
			fileHandler.open();
			fileHandler.mkdirs();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(fileHandler!= null)
				fileHandler.close();
		}
		
		Object[] params6 = { map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(GrantPermissionForStoragesProvider.class, params6, contextId);
	}
	/**
	 * The system username is stored lower-cased, matching the case-insensitive lookups elsewhere;
	 * Domain is added only when non-blank.
	 */
	private static void registerOSUserBindingEntityTask(UserParam user, Integer currentUserId,
			String contextId) {
		Map<String,String> map = new HashMap<String,String>();
		map.put("ID", Integer.toString(IdGenerator.getIdGenerator().getNextId(OSUserBinding.class)));
		map.put("User", user.getId().toString());
		map.put("SystemUser", user.getSystemUsername().toLowerCase());
		if (StringUtils.isNotBlank(user.getDomain())) {
			map.put("Domain", user.getDomain());
		}

		Object[] params = { OSUserBinding.class, map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params,
				contextId);
	}

	/**
	 * New users are registered as not deleted; Status is included only when non-blank.
	 */
	private static void registerUserEntityTask(UserParam user, Integer currentUserId, String contextId) {
		Map<String,String> map = new HashMap<String,String>();
		map.put("ID", user.getId().toString());
		if (StringUtils.isNotBlank(user.getStatus())) {
			map.put("Status", user.getStatus());
		}
		map.put("Deleted", String.valueOf(false));

		Object[] params = { User.class, map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params,
				contextId);
	}

	/**
	 * The SBO username is lower-cased, and unset super or power flags are written as false.
	 */
	private static void registerB1UserBindingEntityTask(UserParam user,
			Integer companyDatabaseId, Integer currentUserId, String contextId) {
		Integer buId = IdGenerator.getIdGenerator().getNextId(B1UserBinding.class);
		Map<String,String> map = new HashMap<String,String>();
		String b1Username = user.getSboUsername().toLowerCase();
		map.put("ID", buId.toString());
		map.put("SBOUsername", b1Username);
		map.put("IsSuperuser",  Boolean.toString(user.getIsSuperSBOUser() == null ? false
				: user.getIsSuperSBOUser()));
		map.put("IsPoweruser",  Boolean.toString(user.getIsPowerSBOUser() == null ? false
				: user.getIsPowerSBOUser()));
		map.put("User", user.getId().toString());
		map.put("CompanyDatabase", Integer.toString(companyDatabaseId));

		Object[] params = { B1UserBinding.class, map, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(RegisterEntityTaskProvider.class, params,
				contextId);
	}
	
	private static void createLicenseAssignments(String installationNo, Integer licenseFileId, String b1UserName,
				List<LicModule> licModules, Integer currentUserId, String contextId) {
		createLicenseAssignment(installationNo, licenseFileId, b1UserName, licModules, currentUserId, 
				contextId);
	}

	/**
	 * Asks the license server, inside a connection that is always disconnected, for the modules
	 * currently held by the user under the installation number. Each one becomes a LicRecede and
	 * each requested module a LicAssign, and both lists go to one LicenseOperationTaskProvider
	 * task. So existing assignments are removed and the requested ones applied together.
	 */
	private static void createLicenseAssignment(String installationNo, Integer licenseFileId, String b1UserName,
				List<LicModule> licModules, Integer currentUserId, String contextId)
	{
		List<LicAssign> licAssigns = new ArrayList<LicAssign>(); 
		List<LicRecede> licRecedes = new ArrayList<LicRecede>(); 
		
		//Remove all exist licenses of the user
		EntityManager em = JPASession.currentEntityManager();
		LicenseFile licenseFile = em.find(LicenseFile.class, licenseFileId);
		// get license server from license file
		LicenseServer licenseServer = licenseFile.getLicenseServer();
		
		LicenseManager lm = null;
		List<LicenseModule> lms =null;
		try{
	        lm = LicenseManager.getLicenseManager(licenseServer);
	        lms = lm.getLicenseModulesByUser(b1UserName, installationNo);
		}finally{
			if(null != lm)
			{
				lm.disconnect();
			}
		}
		
		if(null!=licModules && 0<licModules.size())
		{
			for(LicModule licModule : licModules)
			{
				LicAssign la = new LicAssign();
				la.setInstallNo(licModule.getInstallationNo());
				la.setLicenseTypeName( licModule.getLicenseType() );
				la.setSboUserCode( licModule.getSboUserName() );
				licAssigns.add( la );
			}
		}
		if(null!=lms && 0<lms.size())
		{
			for(LicenseModule licModule : lms)
			{
				LicRecede lr = new LicRecede();
				lr.setInstallNo( installationNo );
				lr.setLicenseTypeName( licModule.getType() );
				lr.setSboUserCode( b1UserName );
				licRecedes.add( lr );
			}
		}		
		
		Object[] params6 = { licenseServer.getId(), licAssigns, licRecedes, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(LicenseOperationTaskProvider.class, params6, contextId);
	}
	
	/**
	 * Maps each requested license module to the customer's installation number, the unit's license
	 * server, the module type and the lower-cased SBO username. A null module list returns null,
	 * which tells the caller to skip licensing.
	 */
	private static List<LicModule> genLicModulesForUser(TenantParam tenant,
			CustomerParam customer, UserParam user) {

		List<LicModule> licModules = new ArrayList<LicModule>();	
		if (user.getLicenseModules() != null) {
			for (LicenseModuleParam ctml : user.getLicenseModules()) {
				LicModule licModule = new LicModule();
				licModule.setInstallationNo(customer.getInstallationNumber());
				licModule.setLicenseServerId(tenant.getServiceUnit().getLicenseServer().getId());
				licModule.setLicenseType(ctml.getType()); 
				licModule.setSboUserName(user.getSboUsername().toLowerCase());
				licModules.add(licModule);
			}
		}else
		{	
			licModules =null;
		}
		return licModules;
	}
	

	/**
	 * Null, zero and negative ids are all treated as absent.
	 */
	private static boolean isValidID(Integer id) {
		return ((id != null) && (id.intValue() > 0));
	}

	private static void buildTaskProperties(Task task, Map<String, String> taskProperties) {
		for (String key : taskProperties.keySet()) {
			AddTaskProperty(task, key, taskProperties.get(key));
		}
	}

	/**
	 * Null keys or values are skipped. Each property gets a generated id, is persisted at once
	 * through the current entity manager and is added to the task's collection.
	 */
	private static void AddTaskProperty(Task task, String key, String val) {
		if (key != null && val != null) {
			TaskProperty taskProperty = new TaskProperty();
			taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
			taskProperty.setName(key);
			taskProperty.setValue(val);
			taskProperty.setTask(task);
			JPASession.currentEntityManager().persist(taskProperty);
			task.getTaskProperties().add(taskProperty);
		}
	}

	// private methods
	private boolean checkTrialTenantUserNumber(List<UserParam> users, EntityManager em) {
		if (users == null) {
			return true;
		}
		int size = users.size();
		if (size <= MAX_USER_OF_TRIAL) {
			return true;
		}
		int nomralUserCount = 0;
		boolean removed = false;
		for (int i = 0; i < size; i++) {
			UserParam ctUser = users.get(i);
			User user = null;
			if (ctUser.getId() != null) {
				user = em.find(User.class, ctUser.getId());
			} else {
				String querySql = "select o from OSUserBinding o left join FETCH o.user where lower(o.osUser) = lower(:username) and o.user.deleted=false";
				TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class)
						.setParameter("username", ctUser.getSystemUsername());
				List<OSUserBinding> resultList = query.getResultList();
				if (CollectionUtils.isNotEmpty(resultList)) {
					user = resultList.get(0).getUser();
				}

			}
			if (user == null || (!userMgr.isOperator(user.getId(), em) && !userMgr.isReseller(user.getId(),em))) {
				nomralUserCount++;
				if (nomralUserCount > MAX_USER_OF_TRIAL) {
					nomralUserCount--;
					// After a removal, size and i are both decremented, so the element that moved
					// into slot i is examined next.
					users.remove(i);
					size--;
					i--;
					msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(3125).getLocalizedMessage());
					removed = true;
				}
			}
		}
		return !removed;
	}

	/**
	 * Lists of two or fewer are returned untouched. Otherwise operators and resellers are removed
	 * with a 4206 warning, and ordinary users beyond the cap are removed with a 3125 warning, in
	 * list order.
	 */
	private boolean checkTrialCustomerUserNumber(List<UserParam> users, EntityManager em) {
		if (users == null) {
			return true;
		}
		int size = users.size();
		if (size <= MAX_USER_OF_TRIAL) {
			return true;
		}
		int nomralUserCount = 0;
		boolean removed = false;
		for (int i = 0; i < size; i++) {
			UserParam ctUser = users.get(i);
			User user = null;
			if (ctUser.getId() != null) {
				user = em.find(User.class, ctUser.getId());
			} else {
				String querySql = "select o from OSUserBinding o left join FETCH o.user where lower(o.osUser) = lower(:username) and o.user.deleted=false";
				TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class)
						.setParameter("username", ctUser.getSystemUsername());
				List<OSUserBinding> resultList = query.getResultList();
				if (CollectionUtils.isNotEmpty(resultList)) {
					user = resultList.get(0).getUser();
				}

			}
			if (user !=null && (userMgr.isOperator(user.getId(), em) || userMgr.isReseller(user.getId(),em))) {
				users.remove(i);
				size--;
				i--;
				msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(4206).getLocalizedMessage());
				removed = true;
			}
			else{
				nomralUserCount++;
				if (nomralUserCount > MAX_USER_OF_TRIAL) {
					nomralUserCount--;
					users.remove(i);
					size--;
					i--;
					msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(3125).getLocalizedMessage());
					removed = true;
				}
			}
		}
		return !removed;
	}
	
	/**
	 * The default language string is parsed as an integer and must be one of the values in the
	 * language map read from the unit's installation package repository.
	 */
	private static void validateDefaultLanguage(TenantParam tenant) {
		EntityManager em = JPASession.currentEntityManager();
		Integer suId = tenant.getServiceUnit().getId();
		SUnit su = em.find(SUnit.class, suId);
		Map<String, Integer> m = null;
		m = LanguageReader.getLanguages(su.getInstallationPackageRepository());
		Integer defaultLang = Integer.valueOf(tenant.getCompanyDatabase().getDefaultLang());
		if (!m.containsValue(defaultLang)) {
			throw new ODataServiceException(3307);
		}
	}
	
	/**
	 * Compares every pair. SBO usernames are compared ignoring case, for example "Manager" and
	 * "manager"; system usernames ignoring case when the first is set; and ids when the first is
	 * set.
	 */
	private static boolean checkDupliceUser(List<UserParam> users){
		int size = users.size();
		for(int i = 0;i<size;i++){
			for(int j = i+1;j<size;j++){
				if(users.get(i).getSboUsername().equalsIgnoreCase(users.get(j).getSboUsername())){
					return true;
				}
				else if(users.get(i).getSystemUsername()!=null && users.get(i).getSystemUsername().equalsIgnoreCase(users.get(j).getSystemUsername())){
					return true;
				}else if(users.get(i).getId() != null && users.get(i).getId().equals(users.get(j).getId())){
					return true;
				}
					
			}
		}
		return false;
	}

	/**
	 * A users storage id that is absent or zero means no folders are created. Otherwise one
	 * folder-and-permission task is queued per user under the storage URI.
	 */
	private static void createFolderForUser(CustomerParam customer,
			Integer customerGroupId, Integer currentUserId, String taskContextId) {
		List<UserParam> users = customer.getUsers();
		getUserIds(users);
		Integer usersStorageId = 0;
		if(null != customer.getUsersStorageParam()
				&& null != customer.getUsersStorageParam().getId()
				&& 0 != customer.getUsersStorageParam().getId())
		{
			usersStorageId = customer.getUsersStorageParam().getId();
		}
		if(0 == usersStorageId)
			return;
		
		EntityManager em = JPASession.currentEntityManager();
		String path = "";
		UsersStorage usersStorage = em.find(UsersStorage.class, usersStorageId);
		path = usersStorage.getUri();

		Iterator<UserParam> irterator = customer.getUsers().iterator();
		while(irterator.hasNext()){
			UserParam user = irterator.next();
			registerCreateFoldeForUserTask(path, user, currentUserId, taskContextId);
		}
		
	}
	
	/**
	 * Normalizes the storage path to UNC form and appends the system username. The folder is
	 * created immediately with File.mkdirs on the path as seen by this process, before the
	 * permission task is queued with the same literal permission and inheritance values as the
	 * shared-folder case.
	 */
	private static void registerCreateFoldeForUserTask(String path, 
			UserParam user, 
			Integer currentUserId, String contextId) {
		
		Map<String, String> permissionMap = new HashMap<String,String>();

		if (!path.startsWith("\\\\")) {
			path = "\\\\" + path;
		}
		if (!path.endsWith("\\")) {
			path += "\\";
		}
		path += user.getSystemUsername();
		if (user.getSystemUsername() != null && !user.getSystemUsername().isEmpty()){
			permissionMap.put("user", user.getSystemUsername());
		}
		
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		
		permissionMap.put("path", path);
		permissionMap.put("command", "setAccessPermission");
		permissionMap.put("permission", String.valueOf(270467583L));
		permissionMap.put("inheritance", String.valueOf(3L));
		permissionMap.put("group", String.valueOf(false));
		Object[] params6 = { permissionMap, currentUserId };
		TaskManager.INSTANCE.createTaskInContext(GrantPermissionForStoragesProvider.class, params6, contextId);
	}
	
	/**
	 * Falls back to the user id for messages when there is no system username.
	 */
	private static String getUserName(UserParam u) {
		String osname = u.getSystemUsername();
		if (osname != null && !osname.isEmpty()) {
			return osname;
		} else
			return u.getId().toString();
	}
	
	/**
	 * Passes the tenant request object itself, with its final user list, to the "create" method of
	 * AddTenantUsersToDomainGroupTask.
	 */
	private static void registerAddTenantUsersToDomainGroup(TenantParam tenant, String domainGroupName,
															Integer currentUserId, String taskContextId, PrivilegeAccount privAccount)
	{
		Object[] params = { tenant, domainGroupName, currentUserId, privAccount};
		TaskManager.INSTANCE.createTaskInContext(AddTenantUsersToDomainGroupTask.class, "create", params, taskContextId);

	}
}
