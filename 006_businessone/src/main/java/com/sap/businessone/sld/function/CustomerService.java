/*
 * Provides customer-related OData actions and functions: creating customers through the
 * provisioning manager, adding and removing a customer's users, listing users, listing license
 * files a customer may move to, changing a customer's installation number, and maintaining
 * per-customer license quotas. License figures are read from a LicenseManager for the license
 * file's server. They are combined with tenant B1 user bindings and stored LicenseQuota rows into
 * a LicenseFileAssignmentParam, then narrowed for a reseller caller when the file is shared.
 * Installation-number changes fan work out to ExecutionManager tasks and join them with
 * CountDownLatch instances. Most license paths start with findLicenseFile, which throws when no
 * file matches.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.license.exception.LicenseServerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.annotation.ODataContext;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.ac.auth.impl.CurrentUserIdentityManager;
import com.sap.businessone.sld.ac.auth.impl.ResourceTypeService;
import com.sap.businessone.sld.businessmodel.CustomerLicenseParam;
import com.sap.businessone.sld.businessmodel.LicenseFileAssignmentParam;
import com.sap.businessone.sld.complextype.RoleParam;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.CustomerDaoImpl;
import com.sap.businessone.sld.dao.impl.DataAccessAuthDaoImpl;
import com.sap.businessone.sld.dao.impl.LicenseFileDaoImpl;
import com.sap.businessone.sld.dao.impl.LicenseQuotaDao;
import com.sap.businessone.sld.dao.impl.ResellerDaoImpl;
import com.sap.businessone.sld.dao.impl.TaskAuthDAOImpl;
import com.sap.businessone.sld.dao.impl.TenantDaoImpl;
import com.sap.businessone.sld.message.PermissionType;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseQuota;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskType;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.uiadapter.ProvisioningMgr;
import com.sap.businessone.sld.uiadapter.binding.CustomerParam;
import com.sap.businessone.sld.utils.ExecutionManager;
import com.sap.businessone.sld.utils.ListHelper;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.odataframework.ac.auth.IAction;
import com.sap.odataframework.dao.GenericDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Spring bean named CustomerService. Every field is an injected collaborator, so one instance
 * serves all requests without keeping any per-call state in its own fields.
 */
@Service("CustomerService")
public class CustomerService {

	private static final Logger logger = LoggerFactory.getLogger(CustomerService.class);

    /**
     * Injected through the OData context. addUser uses it to obtain the GenericDAO operators that
     * persist new User and OSUserBinding rows.
     */
    @ODataContext
    private ODataService oDataService;
	
	@Autowired
	private UserManager userMgr;
	
	@Autowired
	private ProvisioningMgr provision;
	
	@Autowired
	private TenantDaoImpl tenantDao;
	
	@Autowired
	private CustomerDaoImpl customerDao;

	@Autowired
	private CompanyDBOperationHelper companyhelper;
	
	@Autowired
	private ResourceTypeService resourceTypeService;
	
	@Autowired
	private DataAccessAuthDaoImpl dataAccessDao;
	
	@Autowired
	private AuthorizationServiceImpl auth;

	@Autowired
	private LicenseQuotaDao licenseQuotaDao;
	
	/**
	 * Resolved from the bean qualified as LicenseFileDAO; findLicenseFile reads license files by
	 * installation number through this field.
	 */
	@Autowired
	@Qualifier("LicenseFileDAO")
	private LicenseFileDaoImpl licenseFileDaoImpl;
	
	@Autowired
 	private B1UserBindingDaoImpl b1UserBindingDaoImpl;
	
	/**
	 * Same DAO type as customerDao. The cross-customer lookups in isSharedLicense and the
	 * license-figure builders go through this field.
	 */
	@Autowired
	private CustomerDaoImpl customerDaoImpl;
	
	@Autowired
	private ResellerDaoImpl resellerDaoImpl;
	
	@Autowired
	@Qualifier("LicenseFileDAO")
    private LicenseFileDaoImpl licenseDAO;
	
	@Autowired
    private TaskAuthDAOImpl taskAuthDao;
	
	/**
	 * Container-managed EntityManager. isSharedLicense and GetTenantUsersModuleListTask query
	 * through it, while the public methods mostly use JPASession.currentEntityManager() instead.
	 */
	@PersistenceContext
    private EntityManager em;
	
	/**
	 * Finds the first group of the current user whose type set contains RESELLER and loads the
	 * Reseller bound to that group. Returns null when the user has no such group or the DAO finds
	 * no reseller for it.
	 */
	private Reseller getCurrentReseller(){
		Reseller reseller = null;
		UserGroup resellerGroup = null;
		List<UserGroup> userGroupList =  UserInfoHelper.getUserInfo().getGroups();
		for(UserGroup group : userGroupList){
			if(group.getType().contains(UserGroup.GroupType.RESELLER)){
				resellerGroup = group;
				// The first reseller group found wins; any later reseller groups of the same user
				// are ignored.
				break;
			}
		}
		if(resellerGroup != null){
			reseller = resellerDaoImpl.findByGrp(resellerGroup);
		}
		return reseller;
	}

	
	/**
	 * Checks whether the current reseller is authorized to create customers.
	 */
	private boolean canCreateCustomer(){
		// Only resellers are restricted. For a reseller, the answer is whether an Authorized
		// task-auth record exists for the reseller's group and the task type built below.
		if (UserInfoHelper.getUserInfo().isReseller()) {
			Reseller reseller = getCurrentReseller();
			if (reseller != null) {
				// A TaskType carrying only its id is enough to serve as the lookup key for
				// taskAuthDao.
				TaskType taskType = new TaskType();
				taskType.setId(3);
				return taskAuthDao.isTaskAuthExist(taskType,
						reseller.getGrp(), PermissionType.Authorized);
			}
		}
		// Non-resellers, and resellers whose group has no Reseller row, fall through to true.
		return true;
	}
	
    /**
     * Starts customer provisioning and returns the provisioning task id at once, without waiting
     * for the task to finish. For a reseller that may create customers and gives a real
     * installation number ("-1" counts as none), the license file must exist (findLicenseFile
     * throws 1043) and must not be shared, or error 613 is thrown.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CreateCustomerAsync", entityType = Customer.class, parameters = "Customer", isBindable = true, isSideEffecting = true)
    public Integer createCustomer(CustomerParam customer) {
		if (customer == null){
    		throw new ODataServiceException(ErrorConstant.ParameterNotFound);
    	}
		// Check if installation number is shared-license.
		if (UserInfoHelper.getUserInfo().isReseller() && canCreateCustomer() && customer.getInstallationNumber() != null && !customer.getInstallationNumber().equals("-1")) {
			// license file check.
			LicenseFile licenseFile = findLicenseFile(customer.getInstallationNumber());
			// isSharedLicense can only return true here, because the caller has already been
			// checked to be a reseller.
			Boolean isShared = isSharedLicense(licenseFile);
			if (isShared) {
				throw new ODataServiceException(613);
			}
		}
		// ODataServiceException is rethrown unchanged so its error code reaches the client. Any
		// other failure is wrapped as 3115 with the cause attached.
		try {
			// Returns the id of the provisioning task.
			return this.provision.createCustomer(customer).getTaskId();
		} catch (ODataServiceException ode) {
			throw ode;
		} catch (Exception e) {
			throw new ODataServiceException(3115, e);
		}
    }
	
    /**
     * Synchronous form of customer creation. Tenants are cleared from the input, the same
     * provisioning task is started, the transaction is committed, and the method then blocks until
     * the task ends. It throws the task's error code if the task did not end in status
     * "Successful".
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CreateCustomer", entityType = Customer.class, parameters = "Customer", isBindable = true, isSideEffecting = true)
    public void createCustomerSync(CustomerParam customer) {
		if (customer == null){
    		throw new ODataServiceException(ErrorConstant.ParameterNotFound);
    	}
		try{
			// tenant is not an input for create customer.
			customer.setTenants(null);
			ExecutorTask executorTask = provision.createCustomer(customer);
			JPASession.commitTransaction();
	    	// c counts the waits. Together with the 500 ms wait below, 120 waits bound the loop to
	    	// roughly one minute before error 3115 is thrown.
	    	int c = 0;
	    	while (!TaskUtil.isTaskCompleted(executorTask.getTaskId())){
	    	// Object.wait must be called while holding the monitor, hence the synchronized block.
	    	// Here it serves as a timed pause between status checks that also releases the lock.
	    	synchronized (this) {
            		wait(500L);
            	}
				if (++c == 120){
					throw new ODataServiceException(3115);
				}
			}
            // Example: a task that finishes in status "Failed" leads to a refresh of the task
            // entity, and its errorCode (say "3120") is rethrown as that numeric code. A
            // non-numeric code makes Integer.valueOf throw, and the generic catch turns that into
            // 3115.
            if (!TaskUtil.isTaskInStatus(executorTask.getTaskId(), "Successful")) {
	    		Task task = executorTask.getTaskEntity();
	    		// The refresh reloads the Task from the database. Without it, the entity held by
	    		// this persistence context could still show the state it had before the task wrote
	    		// its error code.
	    		JPASession.currentEntityManager().refresh(task);
	    		String errCode = task.getErrorCode();
	    		throw new ODataServiceException(Integer.valueOf(errCode));
	    	}
		} catch (ODataServiceException ode) {
			throw ode;
		} catch (Exception e) {
			throw new ODataServiceException(3115, e);
		}
    }
    
    /**
     * Collects the customer's users through three query steps. Tenants give company ids, B1 user
     * bindings on those companies give the ids of non-deleted users, and OS user bindings of those
     * users give the UserParam rows. Company ids and user ids are both processed in parallel
     * batches, so the order of the returned list is not fixed.
     */
    public List<UserParam> getCustomerUsers(Customer customer) {
	    EntityManager em = JPASession.currentEntityManager();
	    List<Integer> cmpIDList = em
	            .createQuery("select t.companyDB.id from Tenant t where t.customer.id = :custID", Integer.class)
	            .setParameter("custID", customer.getId()).getResultList();
	    
	    // distinct collapses a user bound to several of the customer's companies into one id. Such
	    // a user still appears once per batch that returns it.
	    String getUsersJPQL = "select distinct b1user.user.id from B1UserBinding b1user where b1user.user.deleted=false and b1user.companydb.id IN :companyIDs";
	    String getOSUsersJPQL = "select distinct osuser from OSUserBinding osuser JOIN FETCH osuser.user where osuser.user.id IN :userIDs";
	    // Parallel-stream workers add to this container at the same time, so it must be a
	    // concurrent collection.
	    ConcurrentLinkedQueue<UserParam> userContainer = new ConcurrentLinkedQueue<>();
	    // Ids are cut into sublists with a size argument of 1000, and each sublist is bound as the
	    // IN list of one query.
	    List<List<Integer>> cmpIDLists = ListHelper.getSublists(cmpIDList, 1000);

	    Consumer<List<Integer>> cmpIDsConsumer = cmpIDs -> {
	        // Each worker asks JPASession for its own EntityManager instead of reusing the one
	        // fetched on the calling thread.
	        List<Integer> userIDs = JPASession.currentEntityManager()
	                .createQuery(getUsersJPQL, Integer.class)
	                .setParameter("companyIDs", cmpIDs)
	                .getResultList();
	        
	        List<List<Integer>> userIDsList = ListHelper.getSublists(userIDs, 1000);
	        
	        userIDsList.parallelStream().forEach(sinUserIDs -> {
	            List<OSUserBinding> osUsers = JPASession.currentEntityManager()
	            		.createQuery(getOSUsersJPQL, OSUserBinding.class)
	            		.setParameter("userIDs", sinUserIDs)
	            		.getResultList();
	            
	            osUsers.stream().forEach(sinOSUser -> {
	                UserParam user = new UserParam();
	                user.setSystemUsername(sinOSUser.getOsUser());
	                user.setStatus(sinOSUser.getUser().getStatus());
	                user.setId(sinOSUser.getUser().getId());
	                // A null flag on the binding is reported as false, so clients always receive a
	                // boolean.
	                user.setEnableSecurityCodeAuthentication(sinOSUser.getEnableSecurityCodeAuthentication() == null ? false : sinOSUser.getEnableSecurityCodeAuthentication());
	                user.setSecretKeyGenerated(sinOSUser.getSecretKeyGenerated() == null ? false : sinOSUser.getSecretKeyGenerated());
	                userContainer.add(user);
	            });
	        });
			
	    };
	    
	    cmpIDLists.parallelStream().forEach(cmpIDsConsumer);

	    // Copies the queue into a plain List for the caller.
	    return userContainer.stream().collect(Collectors.toList());

	}
	
	/**
	 * Binds a user to the customer's group, either an existing user or a newly created one. An
	 * existing user is identified by id, by system user name, or by both, and must not be an
	 * operator, a reseller or already tied to a customer. It also enforces the trial-customer user
	 * limit and prepares the user's folder under the customer's UsersStorage.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "AddUser", parameters = { "Customer", "User" },isBindable = true, 
				ignoreRowAccessControl = true, isSideEffecting = true)
	public void addUser(Customer customer, UserParam ctUser) {
		if (null == customer || null == ctUser) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		EntityManager em = JPASession.currentEntityManager();
		Grp grp = customer.getGrp();
		OSUserBinding osUserBinding = null;
		User user = null;
		
		// A supplied id must name an existing user (8202) that is not marked deleted (4203).
		if (ctUser.getId() != null) // check if user id exist.
		{
			user = em.find(User.class, ctUser.getId());
			if (null == user) {
				throw new ODataServiceException(8202, new Object[]{ctUser.getId()});
			}else if(user.getDeleted()){
				throw new ODataServiceException(4203, new Object[]{ctUser.getId()});
			}
		}
		// The name lookup ignores deleted users.
		if (ctUser.getSystemUsername() != null) // check if systemUsername exits.
		{                              
			final EntityManager em1 = em;
			final String systemUsername = ctUser.getSystemUsername();
			// The query lowercases the parameter and compares it with osUser, which new bindings
			// store in lowercase, so "JDoe" and "jdoe" find the same binding. Only the first match
			// is used.
			List<OSUserBinding> resultList = auth.doWithoutAccessControl(new IAction<List<OSUserBinding>>() {
				@Override
				public List<OSUserBinding> excute() {
					String querySql = "select o from OSUserBinding o left join FETCH o.user where o.osUser = lower(:username) and o.user.deleted=false";
					TypedQuery<OSUserBinding> query = em1.createQuery(querySql,OSUserBinding.class).setParameter("username", systemUsername);
	                return query.getResultList();
				}
			});
			if(CollectionUtils.isNotEmpty(resultList))
				osUserBinding=resultList.get(0);
		}
		// The four cases are handled as follows. With both id and name found, they must belong to
		// the same user, or 4204 is thrown. With only the id, the user must have a binding, or
		// 4006 is thrown. With only the name, its user is taken. With neither, a new user is
		// created below.
		if (osUserBinding != null && user != null) {// id,UserName go into
			if (osUserBinding.getUser().getId().intValue() != user.getId().intValue()) {
				throw new ODataServiceException(4204);
			}
		} else if (user != null && osUserBinding == null) {
			// id goes into condition
			final EntityManager em1 = em;
			final Integer userId = user.getId();
			List<OSUserBinding> resultList = auth.doWithoutAccessControl(new IAction<List<OSUserBinding>>() {
				@Override
				public List<OSUserBinding> excute() {
					String querySql = "select o from OSUserBinding o left join FETCH o.user where o.user.id = :id and o.user.deleted=false";
					TypedQuery<OSUserBinding> query = em1.createQuery(querySql,OSUserBinding.class).setParameter("id", userId);
	                return query.getResultList();
				}
			});
			if (CollectionUtils.isEmpty(resultList)) {
				throw new ODataServiceException(4006);
			}
			osUserBinding = resultList.get(0);
		} else if (user == null && osUserBinding != null) {
			// UserName goes into this condition
			user = osUserBinding.getUser();

		}
		// A binding is still null only when no id was supplied and the name matched nothing. The
		// new user's status defaults to "Active", and both ids come from IdGenerator.
		if (null == osUserBinding) {
			/* new user is created completely. */
			user = new User();
			user.setStatus(ctUser.getStatus() == null ? "Active" : ctUser.getStatus());
			user.setDeleted(false);
			Integer userId = IdGenerator.getIdGenerator().getNextId(User.class);
			user.setId(userId);
			GenericDAO<User> userDao = oDataService.getEntityOperator(User.class);
			userDao.persist(user);

			osUserBinding = new OSUserBinding();
			// Lowercasing keeps this value matchable by the lowercase comparison in the name
			// lookup above.
			osUserBinding.setOsUser(ctUser.getSystemUsername().toLowerCase()); // store systemUserName lowercase
			osUserBinding.setUser(user);
			int ouId = IdGenerator.getIdGenerator().getNextId(OSUserBinding.class);
			osUserBinding.setId(ouId);
			osUserBinding.setUser(user);
			osUserBinding.setDomain(ctUser.getDomain());
			GenericDAO<OSUserBinding> osUserBindingDao = oDataService.getEntityOperator(OSUserBinding.class);
			osUserBindingDao.persist(osUserBinding);
		} else {
			// For an existing user, a status given in the request must equal the stored one
			// (4205). Otherwise this call could be read as a status change that it does not
			// perform.
			if (ctUser.getStatus() != null && !ctUser.getStatus().equals(user.getStatus())) {
				throw new ODataServiceException(4205);
			}
			int userId = user.getId();
			// Operators (4206), resellers (4207) and users already belonging to a customer (4021)
			// cannot be added. The last check also rejects re-adding a user to the same customer.
			boolean userIsOperator = userMgr.isOperator(userId, em);
			if (userIsOperator) {
				throw new ODataServiceException(4206);
			}
			boolean isReseller = userMgr.isReseller(userId, em);
			if(isReseller){
				throw new ODataServiceException(4207);
			}
			
			Customer cust = userMgr.findCustomerByUser(osUserBinding.getOsUser(), em);
			if (cust != null) {
				throw new ODataServiceException(4021);
			}
		}

		// A group with no users yet may return null. The new list is attached to the group before
		// the user is added, so the addition is kept.
		List<User> users = grp.getUsers();
		if (users == null) {
			users = new ArrayList<User>();
			grp.setUsers(users);
		}

		// The user is added in memory before the trial limit is checked. If the check then throws,
		// the exception ends the call.
		users.add(user);

		// trial customer can only have two users.
		if ("TrialCustomer".equals(customer.getType()) && users != null && users.size() > 2) {
			// we have to verify here the maximum user number by roles of users, operator and reseller user may be not count in maximum.
			int nomralUserCount = 0;
			// Only users who are neither operators nor resellers count toward the trial limit of
			// two. Example: one operator plus two normal users passes, but adding a third normal
			// user brings the count to 3 and throws 3125.
			for(User u : users){
				if(userMgr.isOperator(u.getId(), em)){
					continue;
				}
				if(userMgr.isReseller(u.getId(), em)){
					continue;
				}
				nomralUserCount++;
				if(nomralUserCount > 2){
					throw new ODataServiceException(3125);
				}
			}
		}

		// The group is also recorded on the user's side of the relation, and a null list is
		// replaced in the same way as for the group.
		List<Grp> grps = user.getGrps();
		if (grps == null) {
			grps = new ArrayList<Grp>();
			user.setGrps(grps);
		}
		grps.add(grp);

		// The path stays empty, and no folder work happens, when the customer has no UsersStorage.
		String path = "";
		UsersStorage usersStorage = null;
		//set the folder and permission for customer's folder for external user.
		if (customer.getUsersStorage() != null) {
			usersStorage = customer.getUsersStorage();
			path = usersStorage.getUri();
			// Names with a "." or ".." segment are rejected before they are appended to the
			// storage path, so the folder cannot land outside the user's own subfolder.
			if (hasRelativePathSegment(ctUser.getSystemUsername())) {
				throw new ODataServiceException(ErrorConstant.ParameterNotFound);
			}
			if (!path.endsWith("\\")) {
				path += "\\";
			}
			path += ctUser.getSystemUsername();
			
			SharedFolderDestination folderDest = new SharedFolderDestination();
			folderDest.setURI(path);
			SharedFolderHandler fileHandler = null;
			// Folder and permission errors are only logged. The user stays added to the group, and
			// the handler is closed in finally whether or not open succeeded.
			try {
				fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folderDest);
				fileHandler.open();
				// create folder
				fileHandler.mkdirs();
				// grant permission for external user.
				FolderPermissionManager mgr = new FolderPermissionManager();
				// Grants the external user access to the new folder, using the permission values
				// passed in this call.
				mgr.addAccessPermission(path, 270467583L, 3L, ctUser.getSystemUsername(), false);
			} catch (Exception ex) {
				logger.error(LogUtils.getCurMethod() + "error setting permission. Path: " + path + "; OsUser: " + 
						(ctUser == null ? "": ctUser.getSystemUsername()) + "::" , ex);
			} finally{
				// The null check covers the case where the builder itself threw before a handler
				// existed.
				if(fileHandler != null){
					fileHandler.close();
				}
			}

		}

	}

	
	/**
	 * Checks whether the given name contains a "." or ".." path segment.
	 */
	private static boolean hasRelativePathSegment(String name) {
		// Splits on both backslash and slash and trims each segment. Example: "a/../b" yields
		// "..", so the result is true, while "a..b" stays one segment and gives false. A null name
		// counts as having no such segment.
		if (name == null) {
			return false;
		}
		for (String segment : name.split("[\\\\/]")) {
			String trimmed = segment.trim();
			if (trimmed.equals(".") || trimmed.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes a user who belongs to the customer's group. Lookup order: the user must exist
	 * (4000), must not be assigned to any of the customer's tenants (4104 with user name and
	 * tenant id), and must be in the customer's group (3200). The tenant check comes first, so a
	 * user still in use by a tenant is never deleted. The result is whatever userMgr.deleteUser
	 * reports.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RemoveUser", parameters = { "Customer", "UserID" }, isBindable = true, isSideEffecting = true)
	public boolean removeUser(Customer customer, Integer id) {
		if (customer == null || id == null){
    		throw new ODataServiceException(ErrorConstant.ParameterNotFound);
    	}
		
		EntityManager em = JPASession.currentEntityManager();
		User user = em.find(User.class, id);
		if (user == null){
    		throw new ODataServiceException(4000);
    	}
		List<Tenant> tenants = em
	            .createQuery("select t from Tenant t where t.customer.id = :custId", Tenant.class)
	            .setParameter("custId", customer.getId()).getResultList();
		if (CollectionUtils.isNotEmpty(tenants)) {
			for(Tenant nant : tenants){
				List<User> users = nant.getGrp().getUsers();
				if (users != null && users.contains(user)){
					throw new ODataServiceException(4104, new Object[]{userMgr.getName(user, em), nant.getId()});
				}
			}
		}

		Grp customerGrp = customer.getGrp();
		List<User> users = customerGrp.getUsers();
		if (!users.contains(user)){
    		throw new ODataServiceException(3200, new Object[]{userMgr.getName(user, em), customer.getName()});
    	}
		
		
		return userMgr.deleteUser(user, em);
	}
	
	/**
	 * Lists license files the customer could switch to, excluding the current installation number.
	 * It returns 502 for a null customer and 1042 when the number is "-1". Candidate files are
	 * then filtered by tenant license server and localization, and finally, for a reseller's
	 * customer, by the reseller's data access rights.
	 */
	@WebMethod(name = "RetrieveAvailableLicenseFiles", parameters = { "Customer" }, isBindable = true, isSideEffecting = false)
	public List<LicenseFile> retrieveAvailableLicenseFiles(Customer customer){
		List<LicenseFile> lfs = new ArrayList<LicenseFile>();
		if(null == customer){
			throw new ODataServiceException(502);
		}
		if(null != customer.getInstallationNumber() 
				&& customer.getInstallationNumber().equals("-1")){
			throw new ODataServiceException(1042);
		}
		EntityManager em = JPASession.currentEntityManager();
		// Tenants decide which license server and localization apply. A customer without tenants
		// may choose from every file except its current one.
		List<Tenant> tenants = em
	            .createQuery("select t from Tenant t where t.customer.id = :custId", Tenant.class)
	            .setParameter("custId", customer.getId()).getResultList();
		
		if (CollectionUtils.isEmpty(tenants)) {
			if(null == customer.getInstallationNumber()){
				lfs = em.createQuery("select l from LicenseFile l", LicenseFile.class).getResultList();
			} else {
				lfs = em
						.createQuery("select l from LicenseFile l where l.installationNumber <> :installationNumber", LicenseFile.class)
						.setParameter("installationNumber", customer.getInstallationNumber()).getResultList();
			}
		} else {
			// One pass over the tenants does four things. It collects their distinct
			// localizations, counts trial tenants, takes the license file of the first non-trial
			// tenant, and notes whether every tenant uses the same license server as the first
			// one.
			LicenseServer ls = null;
			boolean sameLicenseServer = true;
			Integer trialCount = 0;
			LicenseFile lf = null;
			List<String> tenantLocalizations = new LinkedList<String>();
			for(Tenant tenant : tenants){
				String tenantLocalization = tenant.getCompanyDB().getLocalization();
				if(!tenantLocalizations.contains(tenantLocalization)){
					tenantLocalizations.add(tenantLocalization);
				}
				if(tenant.getPurpose().equals("Trial")){
					trialCount++;
				} else if(null == lf){
					lf = tenant.getLicenseFile();
				}
				
				if(null == ls){
					ls = tenant.getHostingUnit().getLicenseServer();
				} else if(ls.getId() != tenant.getHostingUnit().getLicenseServer().getId()){
					sameLicenseServer = false;
				}
			}
			String licenseFileLocalization = null;
			if(null != lf){
				licenseFileLocalization = lf.getLocalization();
			}
			// When tenants span more than one license server, no query runs and lfs stays empty,
			// so nothing is offered.
			if(sameLicenseServer){
				// With only trial tenants, no current license file constrains localization, so any
				// file on the shared server qualifies.
				if(trialCount == tenants.size()){
					if(null == customer.getInstallationNumber()){
						lfs = em
				  				.createQuery("select l from LicenseFile l where l.licenseServer.id=:lsId", LicenseFile.class)
				  				.setParameter("lsId", ls.getId()).getResultList();
					} else {
						lfs = em
				  				.createQuery("select l from LicenseFile l where l.installationNumber <> :installationNumber and l.licenseServer.id=:lsId", LicenseFile.class)
				  				.setParameter("installationNumber", customer.getInstallationNumber())
				  				.setParameter("lsId", ls.getId()).getResultList();
					}
				} else {
					// The current file is worldwide (WW). With a single tenant localization, WW
					// files or files of that localization qualify. With several tenant
					// localizations, only WW files qualify.
					if(null != licenseFileLocalization && licenseFileLocalization.equals("WW")){
						if(tenantLocalizations.size() == 1){
							if(null == customer.getInstallationNumber()){
								lfs = em
						  				.createQuery("select l from LicenseFile l where l.licenseServer.id=:lsId and (l.localization=:localization1 or l.localization=:localization2)", LicenseFile.class)
						  				.setParameter("lsId", ls.getId())
						  				.setParameter("localization1", "WW")
						  				.setParameter("localization2", tenantLocalizations.get(0)).getResultList();
							} else {
								// AU and NZ are treated as one group. Example: a customer with AU
								// tenants, a WW file and an installation number may pick AU, NZ or
								// WW files other than its current one.
								if(tenantLocalizations.get(0).equals("AU") 
										|| tenantLocalizations.get(0).equals("NZ")){
									lfs = em
							  				.createQuery("select l from LicenseFile l where l.installationNumber <> :installationNumber and l.licenseServer.id=:lsId and (l.localization=:localization1 or l.localization=:localization2 or l.localization=:localization3)", LicenseFile.class)
							  				.setParameter("installationNumber", customer.getInstallationNumber())
							  				.setParameter("lsId", ls.getId())
							  				.setParameter("localization1", "AU")
							  				.setParameter("localization2", "NZ")
							  				.setParameter("localization3", "WW").getResultList();
								} else {
									lfs = em
							  				.createQuery("select l from LicenseFile l where l.installationNumber <> :installationNumber and l.licenseServer.id=:lsId and (l.localization=:localization1 or l.localization=:localization2)", LicenseFile.class)
							  				.setParameter("installationNumber", customer.getInstallationNumber())
							  				.setParameter("lsId", ls.getId())
							  				.setParameter("localization1", "WW")
							  				.setParameter("localization2", tenantLocalizations.get(0)).getResultList();
								}	
							}
						} else {
							if(null == customer.getInstallationNumber()){
								lfs = em
						  				.createQuery("select l from LicenseFile l where l.licenseServer.id=:lsId and l.localization=:localization", LicenseFile.class)
						  				.setParameter("lsId", ls.getId())
						  				.setParameter("localization", "WW").getResultList();
							} else {
								lfs = em
						  				.createQuery("select l from LicenseFile l where l.installationNumber <> :installationNumber and l.licenseServer.id=:lsId and l.localization=:localization", LicenseFile.class)
						  				.setParameter("installationNumber", customer.getInstallationNumber())
						  				.setParameter("lsId", ls.getId())
						  				.setParameter("localization", "WW").getResultList();
							}
						}
					} else {
						// The current file is not WW. Without an installation number, the tenant
						// localization (if only one) or WW decides. With one, the current file's
						// localization plus WW decides, and AU and NZ again count as one group.
						if(null == customer.getInstallationNumber()){
							if(tenantLocalizations.size() == 1){
								lfs = em
						  				.createQuery("select l from LicenseFile l where l.licenseServer.id=:lsId and (l.localization=:localization1 or l.localization=:localization2)", LicenseFile.class)
						  				.setParameter("lsId", ls.getId())
						  				.setParameter("localization1", tenantLocalizations.get(0))
						  				.setParameter("localization2", "WW").getResultList();
							} else {
								lfs = em
						  				.createQuery("select l from LicenseFile l where l.licenseServer.id=:lsId and (l.localization=:localization1)", LicenseFile.class)
						  				.setParameter("lsId", ls.getId())
						  				.setParameter("localization1", "WW").getResultList();
							}
						} else {
							if(licenseFileLocalization.equals("AU") 
									|| licenseFileLocalization.equals("NZ")){
								
								lfs = em
						  				.createQuery("select l from LicenseFile l where l.installationNumber <> :installationNumber and l.licenseServer.id=:lsId and (l.localization=:localization1 or l.localization=:localization2 or l.localization=:localization3)", LicenseFile.class)
						  				.setParameter("installationNumber", customer.getInstallationNumber())
						  				.setParameter("lsId", ls.getId())
						  				.setParameter("localization1", "AU")
						  				.setParameter("localization2", "NZ")
						  				.setParameter("localization3", "WW").getResultList();
							} else {
								lfs = em
						  				.createQuery("select l from LicenseFile l where l.installationNumber <> :installationNumber and l.licenseServer.id=:lsId and (l.localization=:localization1 or l.localization=:localization2)", LicenseFile.class)
						  				.setParameter("installationNumber", customer.getInstallationNumber())
						  				.setParameter("lsId", ls.getId())
						  				.setParameter("localization1", licenseFileLocalization)
						  				.setParameter("localization2", "WW").getResultList();
							}
						}
					}
				}
			}
		}
		
		// A customer managed by a reseller keeps only files on which the reseller's group holds a
		// DataAccessAuth record. Files of customers without a reseller pass unfiltered.
		List<LicenseFile> list = new ArrayList<LicenseFile>();
		boolean hasAssigned = false;
		if(null != customer.getReseller()){
			hasAssigned = true;
		}
		String resourceType = resourceTypeService.getResourceType(LicenseFile.class);
		for(LicenseFile lf : lfs){
			if(hasAssigned){
				DataAccessAuth daa = dataAccessDao.findBy(resourceType, lf.getId(), customer.getReseller().getGrp().getId());
				if(null != daa){
					list.add(lf);
				}
			} else {
				list.add(lf);
			}
		}
		return list;
	}
	
	/**
	 * Computes license figures for one installation number on an ExecutionManager thread. The
	 * caller's UserInfo is captured on the request thread and passed in, and adjustResellerView
	 * uses it in place of UserInfoHelper.getUserInfo() when it is not null.
	 */
	private class GetCustomerLicenseParamsTask implements Callable<LicenseFileAssignmentParam>{
		private CountDownLatch cdLatch;
		private String instNum;
		private UserInfo userInfo;
		private GetCustomerLicenseParamsTask(CountDownLatch cdLatch,
				String instNum, UserInfo userInfo) {
			super();
			this.cdLatch = cdLatch;
			this.instNum = instNum;
			this.userInfo = userInfo;
		}

		@Override
		public LicenseFileAssignmentParam call() throws Exception {
			long startMillis = System.currentTimeMillis();
			try{
				return getCustomerLicenseParams(instNum, userInfo);
			} finally {
				// Counting down in finally releases the latch even when the computation throws.
				// Otherwise cdLatch.await() in changeInstallationNumber would block forever. The
				// exception still reaches the caller through Future.get as an ExecutionException.
				cdLatch.countDown();
				if(logger.isDebugEnabled()){
					logger.debug((System.currentTimeMillis() - startMillis) + " milliseconds for GetTenantUsersModuleListTask by installNum: " + instNum);
				}
			}
		}
		
	}
	
	/**
	 * Gathers the distinct license modules, under the given installation number, held by any B1
	 * user of the given tenants. It reads bindings per tenant company and looks each user up in
	 * the userLicense map taken from the license server.
	 */
	private class GetTenantUsersModuleListTask implements Callable<List<LicenseModule>>{
		private CountDownLatch cdLatch;
		private Integer custID;
		private String instNum;
		private Map<String, List<LicenseModule>> userLicense;
		private List<Tenant> tenantList;
		
		private GetTenantUsersModuleListTask(CountDownLatch cdLatch,
				Integer custID, String instNum, Map<String, List<LicenseModule>> userLicense,
				List<Tenant> tenantList) {
			super();
			this.cdLatch = cdLatch;
			this.custID = custID;
			this.instNum = instNum;
			this.userLicense = userLicense;
			this.tenantList = tenantList;
		}

		@Override
		public List<LicenseModule> call() throws Exception {
			long startMillis = System.currentTimeMillis();
			List<LicenseModule> tenantUsersModuleList = new ArrayList<>();
			try{
				for(Tenant t : tenantList){
					List<B1UserBinding> userList = em.createQuery("select u from B1UserBinding u where u.companydb.id = :companyDbId", B1UserBinding.class)
		          			.setParameter("companyDbId", t.getCompanyDB().getId()).getResultList();
			          
					for(B1UserBinding u : userList){
						List<LicenseModule> licenseModulesList = getFilteredUserlicenseModules(
								userLicense, u.getB1UserName(), instNum);
						if(licenseModulesList != null){
							for(LicenseModule licm : licenseModulesList){
	                   			// Deduplication relies on LicenseModule.equals through a linear
	                   			// List.contains. The list keeps the order in which modules were
	                   			// first seen.
	                   			if(!tenantUsersModuleList.contains(licm)){
	                   				tenantUsersModuleList.add(licm);
	                   			}
	                   		}
						
						}
					}
				}
			} finally {
				// Counted down in finally, for the same reason as in GetCustomerLicenseParamsTask.
				cdLatch.countDown();
				if(logger.isDebugEnabled()){
					logger.debug((System.currentTimeMillis() - startMillis)  + " milliseconds for GetTenantUsersModuleListTask by customer ID: " + custID);
				}
			}	
			return tenantUsersModuleList;
        }
	}
	
	/**
	 * Returns the user's license modules that belong to the given installation number,
	 * or null if the user has no license modules.
	 */
	private List<LicenseModule> getFilteredUserlicenseModules(
			Map<String, List<LicenseModule>> userLicense, String userName, String instNum) {
		// Users absent from the map yield null, which the caller skips. A user present with no
		// module for this number yields an empty list.
		List<LicenseModule> licenseModulesList = userLicense.get(userName);
		if(licenseModulesList == null){
			return null;
		}
		List<LicenseModule> result = new LinkedList<>();
		for(LicenseModule licm : licenseModulesList){
       			// The installation number is compared case-insensitively, so "abc1" matches
       			// "ABC1".
       			if(!licm.getInstallationNumber().equalsIgnoreCase(instNum)){
       				continue;
       			}
       			result.add(licm);
       		}
		return result;
	}
	
	/**
	 * Moves one tenant from the old installation number to the new one. It is configured through
	 * setters before submission and never throws from call(). It returns null on success, or a
	 * logged error message, so the coordinator can report failures after all tenants finish.
	 */
	private class ChangeInstallNumberPerTenantTask implements Callable<String>{
		private CountDownLatch cdLatch;
		private Tenant tenant;
		private LicenseFile licenseFile;
		private LicenseManager lm;
		private String installationNumber;
		private String oldInstallationNumber;
		private Collection<LicenseModule> newLicenseModules;
		private Map<String, List<LicenseModule>> oldUserLicenseModulesMapping;
		
		private void setOldInstallationNumber(String oldInstallNumber) {
			this.oldInstallationNumber = oldInstallNumber;
		}
		
		private void setCountDownLatch(CountDownLatch cdLatch) {
			this.cdLatch = cdLatch;
		}
		
		private void setLicenseFile(LicenseFile licenseFile) {
			this.licenseFile = licenseFile;
		}

		private void setLm(LicenseManager lm) {
			this.lm = lm;
		}

		private void setInstallationNumber(String installationNumber) {
			this.installationNumber = installationNumber;
		}

		private void setNewLicenseModules(Collection<LicenseModule> newLicenseModules) {
			this.newLicenseModules = newLicenseModules;
		}
		
		private void setOldLicenseModules(Map<String, List<LicenseModule>> oldUserLicenseModulesMapping) {
			this.oldUserLicenseModulesMapping = oldUserLicenseModulesMapping;
		}

		void setTenant(Tenant tenant) {
			this.tenant = tenant;
		}

		/**
		 * The steps run in order. First the tenant's users' assignments under the old number are
		 * cleared, while each user's old modules are kept. Then the same module types are assigned
		 * under the new number, and finally the tenant points to the new license file and its
		 * company is synced to the new number.
		 */
		@Override
		public String call()  {
			try{
				Map<String, List<LicenseModule>> oldLicenseAssignments = new HashMap<String, List<LicenseModule>>();
				long startingMilliseconds = System.currentTimeMillis();
				// A customer with no old installation number has nothing to clear, and since
				// oldLicenseAssignments then stays empty, nothing is reassigned either.
				if (null != oldInstallationNumber) { // remove old license assignments
					List<String> b1UserList4Remove = new LinkedList<String>();
					CompanyDB companydb = tenant.getCompanyDB();
					List<B1UserBinding> userBindings = b1UserBindingDaoImpl
							.b1userBindingsOfCompany(companydb);
					for (B1UserBinding binding : userBindings) {
						List<LicenseModule> modules = oldUserLicenseModulesMapping.get(binding
								.getB1UserName());
						if (null != modules && modules.size() > 0) {
							oldLicenseAssignments.put(binding.getB1UserName(), modules);
						}
						// Every B1 user of the company is queued for clearing, including users who
						// held no module under the old number.
						b1UserList4Remove.add(binding.getB1UserName());
					}

					if (!b1UserList4Remove.isEmpty()) {
						List<LicenseAssignment> licenseAssignments = new LinkedList<LicenseAssignment>();
						for (String user4Remove : b1UserList4Remove) {
							LicenseAssignment assignment = new LicenseAssignment();
							assignment.setB1UserName(user4Remove);
							// Each queued user gets one entry with an empty module type, sent
							// against the old installation number.
							assignment.setModuleType("");
							licenseAssignments.add(assignment);
						}
						lm.assignLicenseModule(licenseAssignments, oldInstallationNumber,
								false);
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug(getPerformanceLogContent("tenants remove license",
							startingMilliseconds));
				}

				startingMilliseconds = System.currentTimeMillis();
				List<LicenseAssignment> newLicenseAssignments = new LinkedList<LicenseAssignment>();
				// For each user, every new module with available above 0 whose type matches one of
				// the user's old modules adds one assignment. Example: old modules A and B, new
				// module A with 5 available, B with 0 and C with 3 give only an assignment for A.
				for (Map.Entry<String, List<LicenseModule>> entry : oldLicenseAssignments.entrySet()) {
					String b1UserName = entry.getKey();
					List<LicenseModule> oldModules = entry.getValue();

					for (LicenseModule newModule : newLicenseModules) {
						Integer available = newModule.getAvailable();
						if (available <= 0) {
							continue;
						}
						for (LicenseModule oldModule : oldModules) {
							if (newModule.getType().equals(oldModule.getType())) {
								available--;
								LicenseAssignment la = new LicenseAssignment();
								la.setB1UserName(b1UserName);
								la.setModuleType(newModule.getType());
								newLicenseAssignments.add(la);
							}
						}
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug(getPerformanceLogContent("calculate license in thread",
							startingMilliseconds));
				}

				startingMilliseconds = System.currentTimeMillis();
				// The license server is called only when at least one assignment was built.
				if (!CollectionUtils.isEmpty(newLicenseAssignments)) {
					lm.assignLicenseModule(newLicenseAssignments, installationNumber, false);
				}

				if (logger.isDebugEnabled()) {
					logger.debug(getPerformanceLogContent("update to new license in thread",
							startingMilliseconds));
				}

				startingMilliseconds = System.currentTimeMillis();

				// Change tenant's license to new installation number.
				tenant.setLicenseFile(licenseFile);
				// The tenant row is merged before companyhelper pushes the new installation number
				// to the company database.
				tenantDao.merge(tenant);

				// Changes b1 users' license to new install number
				companyhelper.syncLicenseTo(tenant.getCompanyDB(), licenseFile.getInstallationNumber());
				
				if(logger.isDebugEnabled()){
					logger.debug(getPerformanceLogContent("update and sync in thread", startingMilliseconds));
				}
				
				
			} catch(Exception e) {
				// Any failure in the steps above is turned into a message naming the tenant id and
				// company database name, logged with its cause, and returned instead of thrown.
				String errorMsg = String.format("Changing installNum for tenant[ID:%s, CompanyDB Name: %s] failed; nested exception: %s", tenant.getId(), tenant.getCompanyDB().getName(), e.getMessage());
				logger.error(errorMsg, e);
				return errorMsg;
			} finally {
                // The latch is optional here, so a task run without one does not fail in finally.
                if(cdLatch != null){
				    cdLatch.countDown();
				}
				
			}
			return null;
		}
	}

	/**
	 * Produces text such as "Time spent for calculate license in thread :12 milliseconds".
	 */
	private String getPerformanceLogContent(String actionName, long startingMilliseconds) {
		return "Time spent for " + actionName + " :" + (System.currentTimeMillis() - startingMilliseconds) + " milliseconds";
	}
	
	/*
	 * changeInstallationNumber
	 * 
	 * Changes the customer's installation number and moves the licenses
	 * of the customer's non-trial tenants to the new license file.
	 */

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ChangeInstallationNumber", parameters = { "Customer", "InstallationNumber" }, isBindable = true, isSideEffecting = true, ignoreRowAccessControl = true)
	public void changeInstallationNumber(Customer customer, String installationNumber){
		
		// Rejects a null customer and a blank or "-1" number with ParameterNotFound. The target
		// license file must then exist (1043) and, for a reseller caller, must not be shared
		// (612).
		if (null == customer || StringUtils.isBlank(installationNumber)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (installationNumber.equals("-1")) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		// The debug text shows the new number next to the customer's current one.
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
					"Ready to assing new installationNumber %s to Customer[ID:%s,installationNumber: %s]",
					installationNumber, customer.getId(), customer.getInstallationNumber()));
		}
		// license file check
		LicenseFile licenseFile = findLicenseFile(installationNumber);
		// installationNumber shared-license check
		if (isSharedLicense(licenseFile)) {
			throw new ODataServiceException(612);
		}
		// Initial values
		CountDownLatch cdLatch = new CountDownLatch(3); // 3: two license param tasks and one
														// tenant users module task
		long startingMilliseconds = System.currentTimeMillis();
		// The LicenseManager is opened for the new file's license server and is used for both the
		// old and the new number, including the current assignments read below. It is disconnected
		// in finally.
		LicenseManager lm = null;
		try {
			// get current license assignment info.
			lm = LicenseManager.getLicenseManager(licenseFile.getLicenseServer());
			// Maps B1 user name to modules under the customer's current number. It feeds both the
			// tenant module task and every per-tenant task.
			Map<String, List<LicenseModule>> userLicense = lm
					.getAllUsersLicenseInfo(customer.getInstallationNumber());
			if (logger.isDebugEnabled()) {
				logger.debug(getPerformanceLogContent("getAllUsersLicenseInfo(customer.getInstallationNumber())", startingMilliseconds));
			}
			Collection<LicenseModule> newLicenseModules = null;

			// Get related tenants
			List<Tenant> tenants = tenantDao.findTenantByCustomer(customer);
			// A customer without tenants still gets its installation number changed.
			if (tenants == null) {
				// No need to throw exception when customer has no tenants, but having license to be changed.
				tenants = Collections.<Tenant> emptyList();
			}
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("%s tenants found for Customer[ID:%s, Name: %s]", tenants.size(), 
						customer.getId(), customer.getName()));
			}

			// The license validations need a current number to compare against. A customer without
			// one goes straight to the operator check and the tenant loop.
			if (customer.getInstallationNumber() != null) {
				
				// Captured on the request thread so the worker tasks can use it.
				UserInfo user = UserInfoHelper.getUserInfo();
				Future<LicenseFileAssignmentParam> oldLicenseTask = ExecutionManager
						.getInstance().submit(new GetCustomerLicenseParamsTask(cdLatch,	customer.getInstallationNumber(), user));
				
				Future<LicenseFileAssignmentParam> newLicenseTask = ExecutionManager
						.getInstance().submit(new GetCustomerLicenseParamsTask(cdLatch,	installationNumber, user));
				
				Future<List<LicenseModule>> tenantUserModuleTask = ExecutionManager
						.getInstance().submit(new GetTenantUsersModuleListTask(cdLatch, customer.getId(), customer.getInstallationNumber(), userLicense, tenants));
				
				// Waits for all three tasks, each of which counts down in finally. If one failed,
				// its get() throws ExecutionException, which the catch below logs, and the method
				// returns without changing the customer.
				cdLatch.await();
				
				LicenseFileAssignmentParam oldLicenseParam = oldLicenseTask.get();
				LicenseFileAssignmentParam newLicenseParam = newLicenseTask.get();
				newLicenseModules = newLicenseParam.getLicenseModules();
				
				/*
				 * Modules currently used by the users of the customer's tenants
				 */
				List<LicenseModule> tenantUsersModuleList = tenantUserModuleTask.get();
				logger.debug("Start to perform license assignment validation");
				startingMilliseconds = System.currentTimeMillis();
				
				// Sized so that the expected entries stay under the default 0.75 load factor.
				// Example: 6 modules give an initial capacity of 9.
				Map<String,String> map = new HashMap<String,String>((int)(tenantUsersModuleList.size() / 0.75f + 1)); 
				for(LicenseModule module: tenantUsersModuleList){
					map.put(module.getType(), module.getDescription());
				}
				
				/*
				 * validate the number of licenses
				 */
				for(LicenseModule module: newLicenseModules){
					// After removing the types the new file offers, the map holds only in-use
					// types the new file lacks.
					map.remove(module.getType());
				}
				// Such a type blocks the change with 610 while any of it is assigned under the old
				// file. Example: total 10 and available 7 means 3 are assigned, so the change is
				// refused.
				for(Map.Entry<String,String> entry: map.entrySet()){
					if(oldLicenseParam.getModuleAvailable(entry.getKey()) < oldLicenseParam.getModuleTotal(entry.getKey())){
						throw new ODataServiceException(610, new Object[]{entry.getValue()});
					}
				}
				
				// Checks that the new file can carry what the customer needs. The need per module
				// is the customer's quota if set, else its assigned count. The new file can spare
				// total minus total quota minus dynamic assigned. Example: quota 4 against total
				// 10, quotas 5 and dynamic 3 leaves 2 < 4, so 1045 is thrown.
				for(LicenseModule oldModule: oldLicenseParam.getLicenseModules()){
					int customerNeed = 0;
					Integer customerQuota = oldLicenseParam.getCustomerModuleQuota(customer.getId(), oldModule.getType());
					if(null == customerQuota){
						Integer customerAssigned = oldLicenseParam.getCustomerModuleAssigned(customer.getId(), oldModule.getType());
						customerNeed = customerAssigned;
					} else {
						customerNeed = customerQuota;
					}
					int remaining = 0;
					boolean found = false;
					for(LicenseModule newModule: newLicenseModules){
						if(oldModule.getType().equals(newModule.getType())){
							found = true;
							int total = newModule.getTotal();
							int totalQuota = newLicenseParam.getModuleTotalQuota(newModule.getType());
							int totalDynamicAssiged = newLicenseParam.getModuleDynamicAssigned(newModule.getType());
							remaining = total - totalQuota - totalDynamicAssiged;
						}
					}
					
					// Types missing from the new file were already handled by the 610 check above.
					if(found && remaining < customerNeed){
						throw new ODataServiceException(1045, new Object[]{oldModule.getType()});
					}
				}
			}

			//Verify the validation of b1 users
			checkOperatorValidation4SameLicenseFile(customer, tenants, installationNumber);
			
			if (logger.isDebugEnabled()) {
				logger.debug(getPerformanceLogContent("getAllUsersLicenseInfo(customer.getInstallationNumber())",	startingMilliseconds));
			}

			// Futures are kept so that each task's error message can be read after the latch
			// opens.
			Queue<Future<String>> tenantTaskResult = new ConcurrentLinkedQueue<>();
			// One count per tenant. Trial tenants count down directly below, and every other
			// tenant counts down in its task's finally, so await returns only when every tenant is
			// settled.
			cdLatch = new CountDownLatch(tenants.size());
			startingMilliseconds = System.currentTimeMillis();
			// This localization check runs before a tenant's task is submitted. Throwing here
			// stops the loop and the method.
			for (Tenant tenant : tenants) {
				// For some type of zone, we can only put them in tenant which localization is the same 
				if(!licenseFile.getLocalization().equals("WW")){
					// A WW file fits any tenant. An AU or NZ file fits AU or NZ tenants, and any
					// other file needs an exact match. Example: an NZ file with an AU tenant
					// passes, while a DE file with an AT tenant gives 1046.
					if ((licenseFile.getLocalization().equals("AU")
							|| licenseFile.getLocalization().equals("NZ")) 
							&& (!tenant.getCompanyDB().getLocalization().equals("AU") 
									&& !tenant.getCompanyDB().getLocalization().equals("NZ"))) {
						throw new ODataServiceException(1046);
					} else if ((!licenseFile.getLocalization().equals("AU") && !licenseFile.getLocalization().equals("NZ")) 
							&& !licenseFile.getLocalization().equals(tenant.getCompanyDB().getLocalization())) {
						throw new ODataServiceException(1046);
					}
				}
				// Trial tenant does not get real module licenses
				if (tenant.getPurpose().equals("Trial")) {
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Skip tenant[ID:%s, CompanyDB Name: %s] when its purpose is Trial",
								tenant.getId(), tenant.getCompanyDB().getName()));

					}
					// Trial tenants keep no real module licenses, so they are only counted off the
					// latch and never get a task.
					cdLatch.countDown();
					continue;
				}

				// All tasks share the same LicenseManager, new module collection and old user
				// mapping, so these objects are used concurrently.
				ChangeInstallNumberPerTenantTask tenantTask = new ChangeInstallNumberPerTenantTask();
				
				tenantTask.setOldInstallationNumber(customer.getInstallationNumber());
				tenantTask.setInstallationNumber(installationNumber);
				tenantTask.setLicenseFile(licenseFile);
				tenantTask.setLm(lm);
				tenantTask.setNewLicenseModules(newLicenseModules);
				tenantTask.setOldLicenseModules(userLicense);
				tenantTask.setTenant(tenant);
				tenantTask.setCountDownLatch(cdLatch);
				tenantTaskResult.add(ExecutionManager.getInstance().submit(tenantTask));
			}

			// Returns only after every tenant has counted down.
			cdLatch.await();

			if (logger.isDebugEnabled()) {
				logger.debug(getPerformanceLogContent(tenants.size() + " tenants update", startingMilliseconds));
			}
			
			// check the execute result of each task
			while(!tenantTaskResult.isEmpty()){
				// Per-tenant failures are logged only. The customer is still updated below even
				// when some tenants failed.
				Future<String> result = tenantTaskResult.poll();
				if(result != null){
					String errorMsg = result.get();
					if(errorMsg != null){
						logger.error(errorMsg);
					}
				}
			}
			
			/*
			 * store the new installation number on the customer
			 */
			customer.setInstallationNumber(installationNumber);
			// The new number is stored on the customer only after every tenant has been processed.
			customerDao.merge(customer);
			
		} catch (InterruptedException | ExecutionException e) {
			// Interruption and task failures are logged and not rethrown, so the caller sees a
			// normal return. Validation errors thrown as ODataServiceException are not caught here
			// and do reach the caller.
			logger.error(e.getMessage(), e);
		} finally {
			// Disconnects whether the change succeeded or not.
			if (null != lm) {
				lm.disconnect();
			}
		}
	}

	/**
	 * Checks that the B1 users of the customer's non-trial tenants are not used
	 * by other customers with the same installation number.
	 */
	private void checkOperatorValidation4SameLicenseFile(Customer customer, List<Tenant> tenants,
			String installationNumber) {
		// Does nothing for a null customer, an empty number or no tenants. Trial tenants are
		// skipped, and each other tenant's B1 user names are checked as a separate list.
		if(null != customer && StringUtils.isNotEmpty(installationNumber)){
			if(CollectionUtils.isNotEmpty(tenants)){
				EntityManager em = JPASession.currentEntityManager();
				for(Tenant tenant : tenants){
					if (tenant.getPurpose().equals("Trial")) {
						// trial tenant don't has the user bindings.
						continue;
					}
				
		    		List<B1UserBinding> b1UserBindings = tenantDao.getB1UserBindings(tenant);
		    		if(CollectionUtils.isNotEmpty(b1UserBindings)){
		    			List<String> b1UserCodes = new ArrayList<String>();
		    			for(B1UserBinding b1UserBinding : b1UserBindings){
		    				b1UserCodes.add(b1UserBinding.getB1UserName());
		    			}
		    			if(CollectionUtils.isNotEmpty(b1UserCodes)){
		    				checkOperatorValidation(b1UserCodes, customer, installationNumber, em);
		    			}
		    		}
				}
			}
		}
	}
	
	/**
	 * Throws if any of the given B1 user codes is bound to a non-trial tenant of another
	 * customer with the same installation number.
	 */
	private void checkOperatorValidation(List<String> b1UserCodes, Customer customer, String installationNumber, EntityManager em) {
		//this is to find which customer has same fields of installationNumber.
		List<Customer> customers = customerDao.getCustomerByInstallationNumber(installationNumber);
		// Only other customers are checked, by comparing int values of the ids. A user name bound
		// on a non-trial tenant of another customer with the same number throws 614, naming the
		// user, company database and customer.
		if(CollectionUtils.isNotEmpty(customers)){
			for(Customer cust : customers){
				if(cust.getId().intValue() != customer.getId().intValue()){
					List<Tenant> tenants = tenantDao.findTenantByCustomer(cust);
					if(CollectionUtils.isNotEmpty(tenants)){
						for(Tenant tenant : tenants){
							if (tenant.getPurpose().equals("Trial")) {
								// trial tenant don't has the user bindings.
								continue;
							}
							List<B1UserBinding> b1UserBindings = tenantDao.getB1UserBindings(tenant);
							if(CollectionUtils.isNotEmpty(b1UserBindings)){
								for(B1UserBinding b1User : b1UserBindings){
									// Names are compared exactly and case-sensitively through
									// List.contains.
									if(b1UserCodes.contains(b1User.getB1UserName())){
										throw new ODataServiceException(614, 
												new Object[]{b1User.getB1UserName(), tenant.getCompanyDB().getName(), cust.getName()});
									}
								}
							}
						}
					}	
				}
			}
		}
		
		
	}

	/**
	 * Judge whether the license file is shared, checked only for a reseller.
	 * @param licenseFile
	 * @return
	 */
	private boolean isSharedLicense(LicenseFile licenseFile) {
		// A null file throws 502 for every caller. Non-resellers always get false. For a reseller,
		// the file counts as shared when more than one reseller has access to it, or when exactly
		// one does and any customer on its installation number has no reseller.
		if (licenseFile == null) {
			throw new ODataServiceException(502);
		}

		List<Reseller> resellerList = null;
		List<Customer> customers = null;
		if (UserInfoHelper.getUserInfo().isReseller()) {
			// Resellers are found through DataAccessAuth rows of resource type "License" for this
			// file's id.
			resellerList = auth
					.doWithoutAccessControl(new IAction<List<Reseller>>() {
						@Override
						public List<Reseller> excute() {
							return em
								.createQuery(
										"select r from Reseller r where r.grp.id IN (select d.grp_Id from DataAccessAuth d where d.resourceType=:restype and d.resourceId=:resid)",
										Reseller.class)
								.setParameter("restype", "License")
								.setParameter("resid", licenseFile.getId())
								.getResultList();
						}
					});
			customers = auth.doWithoutAccessControl(new IAction<List<Customer>>() {
				@Override
				public List<Customer> excute() {
					return customerDaoImpl
							.getCustomerByInstallationNumber(licenseFile
									.getInstallationNumber());
				}
			});
		} else {
			return false;
		}

		boolean isShared = false;
		// Example: one reseller with access and two customers on the number, one of them without a
		// reseller, gives OperatorCustomer = 1, so the file is shared.
		if (resellerList.size() > 1) {
			isShared = true;
		} else if (resellerList.size() == 1) {
			int OperatorCustomer = 0;
			for (Customer customer : customers) {
				if(customer.getReseller() == null)
					OperatorCustomer++;
			}
			if(OperatorCustomer>0)
				isShared = true;
		    else
		    	isShared = false;
	    } else if(resellerList.size() == 0){
	    	isShared = false;
	    }
		return isShared;
	}
	
	/**
	 * The result depends on the caller. A cloud operator gets the users of the first group holding
	 * the role with id 1, plus the users of the customer's reseller group when customerID > 0. A
	 * reseller gets the users of all groups holding the role with id 5. Anyone else gets an empty
	 * list.
	 */
	@WebMethod(name = "GetOperatorDetailsByCustomer", entityType = Customer.class, parameters = "CustomerID", isBindable = true, isSideEffecting = false)
	public List<UserParam> getOperatorDetailsByCustomer(Integer customerID)
	{
		List<UserParam> users = new ArrayList<>();
		EntityManager em =  JPASession.currentEntityManager();
		List<User> us = new ArrayList<>();
		List<User> resellerUsers = new ArrayList<>();
		Role role = new Role();
		
		// role keeps a fresh empty Role when the caller matches neither branch, and us stays
		// empty.
		if(new CurrentUserIdentityManager().isCloudOperator())
		{
			role = em.find(Role.class, Integer.valueOf(1));
			List<Grp> grps = em.createQuery("select g from Grp g LEFT JOIN g.roles r where r.id=:id", Grp.class)
							   .setParameter("id", role.getId())
							   .getResultList();
			// Only the first group returned for the role is used.
			Grp grp = grps.get(0);
			us = grp.getUsers();
			
			// Get reseller users if current user is operator
			if(customerID != null && customerID > 0)
			{
				// A missing customer or one without a reseller simply adds no reseller users.
				final Customer customer = em.find(Customer.class, customerID);
				
				if(customer != null && customer.getReseller() != null)
				{
					Reseller reseller = customer.getReseller();
					resellerUsers.addAll(reseller.getGrp().getUsers());
				}
			}
		}
		else if(new CurrentUserIdentityManager().isReseller())
		{
			role = em.find(Role.class, Integer.valueOf(5));
			List<Grp> grps = em.createQuery("select g from Grp g LEFT JOIN g.roles r where r.id=:id", Grp.class)
							   .setParameter("id", role.getId())
							   .getResultList();
			
			for(Grp g : grps)
				us.addAll(g.getUsers());
		}
		
		UserParam ctuser;
		for(User u : us)
		{
			//remove deleted user
			if(u.getDeleted())
				continue;
			
			// Users with no OS user binding are left out of the result.
			List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class)
					.setParameter("id", u.getId())
					.getResultList();
			
			if(osusers != null && !osusers.isEmpty())
			{
				// The first binding supplies the system user name, and each entry carries exactly
				// one role, the one loaded above.
				OSUserBinding osuserBind = osusers.get(0);
				ctuser = new UserParam();
				ctuser.setId(u.getId());
				ctuser.setSystemUsername(osuserBind.getOsUser());
				ctuser.setStatus(u.getStatus());
				RoleParam r = new RoleParam();
				r.setId(role.getId());
				r.setName(role.getName());
				List<RoleParam> roles = new ArrayList<>();
				roles.add(r);
				ctuser.setRoles(roles);
				users.add(ctuser);
			}
		}
		
		//Add the users of the customer's reseller
		if(CollectionUtils.isNotEmpty(resellerUsers))
		{
			// Reseller users are listed with the role loaded by id 5, whatever role set the caller
			// matched.
			Role resellerRole = em.find(Role.class, Integer.valueOf(5));
			
			for(User u : resellerUsers) {
				//remove deleted user
				if(u.getDeleted())
					continue;
				
				List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class)
						.setParameter("id", u.getId())
						.getResultList();
				
				if(osusers != null && !osusers.isEmpty())
				{
					OSUserBinding osuserBind = osusers.get(0);
					ctuser = new UserParam();
					ctuser.setId(u.getId());
					ctuser.setSystemUsername(osuserBind.getOsUser());
					ctuser.setStatus(u.getStatus());
					RoleParam r = new RoleParam();
					r.setId(resellerRole.getId());
					r.setName(resellerRole.getName());
					List<RoleParam> roles = new ArrayList<>();
					roles.add(r);
					ctuser.setRoles(roles);
					users.add(ctuser);
				}
			}
		}
		
		return users;
	}

	/**
	 * Removes the first quota row for the customer and module, if one exists. From then on,
	 * getCustomerLicenseParams treats the customer as quota-less and lets it share the file's
	 * dynamic pool.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ResetQuota", entityType = Customer.class, parameters = { "Customer", "ModuleName" }, isBindable = true, isSideEffecting = true)
	public void resetQuota(Customer customer, String moduleName) {
		List<LicenseQuota> licenseQuotaList = licenseQuotaDao.findQuotaByCustomer(customer, moduleName);
		if(CollectionUtils.isNotEmpty(licenseQuotaList)){
			licenseQuotaDao.delete(licenseQuotaList.get(0));
		}
	}

	/**
	 * Creates or updates a customer's quota for one module. The new value is checked against the
	 * figures computed by getCustomerLicenseParams for the customer's current installation number.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "UpdateQuota", entityType = Customer.class, parameters = { "Customer", "ModuleName", "QuotaNumber" },isBindable = true, isSideEffecting = true)
	public void updateLicenseQuota(Customer customer, String moduleName, Integer quotaNumber){
		// All three arguments are required, otherwise 502 is thrown.
		if(customer == null || StringUtils.isEmpty(moduleName) || quotaNumber == null){
			throw new ODataServiceException(502);
		}
		String installationNumber = customer.getInstallationNumber();
		// A customer without an installation number makes getCustomerLicenseParams throw 502.
		LicenseFileAssignmentParam licenseParam = getCustomerLicenseParams(installationNumber);
		Integer selfused = licenseParam.getCustomerModuleAssigned(customer.getId(), moduleName);
		Integer oldQuota = licenseParam.getCustomerModuleQuota(customer.getId(), moduleName);
		Integer available = licenseParam.getCustomerModuleAvailable(customer.getId(),
				moduleName);
		Integer availableOfFile = licenseParam.getModuleAvailable(moduleName);
		
		
		// Reusing the existing row's id makes the later merge update that row instead of adding a
		// second quota.
		LicenseQuota quota = new LicenseQuota();
		List<LicenseQuota> quotaList = licenseQuotaDao.findQuotaByCustomer(customer, moduleName);
		if(CollectionUtils.isNotEmpty(quotaList)){
			quota.setId(quotaList.get(0).getId());
		}
		quota.setCustomer(customer);
		quota.setModuleName(moduleName);
		quota.setQuotaNumber(quotaNumber);
		
		// A quota below the customer's current use is refused with 607.
		if(quotaNumber < selfused){
			throw new ODataServiceException(607);
		}
		// Without an existing quota, the ceiling is current use plus what the customer may still
		// take from the dynamic pool. Example: 3 used and 4 available give 7, so asking for 8
		// throws 606 with 3 and 7.
		if(oldQuota == null)// there is no quota part.
		{
			int quotaMax = selfused + available;
			if(quotaNumber > quotaMax){
				throw new ODataServiceException(606, new Object[]{selfused, quotaMax});
			}
			licenseQuotaDao.persist(quota);
		}
		else{
			// With an existing quota, the ceiling is the old quota plus what the file still has
			// free. Example: old quota 5 and file available 2 give a maximum of 7.
			int quotaMax = oldQuota + availableOfFile;
			if(quotaNumber > quotaMax){
				throw new ODataServiceException(606, new Object[]{selfused, quotaMax});
			}
			
			licenseQuotaDao.merge(quota);
		}
	}
	
	/**
	 * Counts, per module type, the assignments held by B1 users of this one customer's tenants.
	 * Keys join user name and module type in uppercase, so an assignment ("Mgr", "pro") matches
	 * binding "mgr" with module "PRO".
	 */
	private Map<String,Integer> getLicenseAssignmentNumber(Customer customer, List<LicenseModule> licenseModuleList, List<LicenseAssignment> licenseAssignmentList)
	{
		Map<String,Integer> results = new HashMap<>();
		
		List<B1UserBinding> b1usersOfCustomer = new ArrayList<B1UserBinding>();
		
		
		// The final copy is captured by the anonymous IAction below.
		final Customer param = customer;
		List<Tenant> tenants = auth.doWithoutAccessControl(new IAction<List<Tenant>>() {
			@Override
			public List<Tenant> excute() {
				return tenantDao.findTenantByCustomer(param);
			}
		});
		for(Tenant tenant : tenants){
			final CompanyDB companydb = tenant.getCompanyDB();
			List<B1UserBinding> b1usersOfTenant = auth.doWithoutAccessControl(new IAction<List<B1UserBinding>>() {
				@Override
				public List<B1UserBinding> excute() {
					return b1UserBindingDaoImpl
							.b1userBindingsOfCompany(companydb);
				}
			});
			b1usersOfCustomer.addAll(b1usersOfTenant);
		}
		Set<String> bindUsers = new HashSet<>();
		for(LicenseModule licenseModule : licenseModuleList){
			for(B1UserBinding b1UserBinding : b1usersOfCustomer){
				bindUsers.add((b1UserBinding.getB1UserName() + licenseModule.getType()).toUpperCase());
			}
			// Every module starts at 0, so the increment below always finds an entry for any key
			// built from these modules.
			results.put(licenseModule.getType(),0);
		}
		
		// Each matching assignment adds 1 to its module's count.
		for(LicenseAssignment assign : licenseAssignmentList){
			String key = (assign.getB1UserName() + assign.getModuleType()).toUpperCase();
			if(bindUsers.contains(key))
    		{
    			results.put(assign.getModuleType(),results.get(assign.getModuleType())+1);
    		}
		}
		return results;
	}
	
	private Map<String,AtomicInteger> getLicenseAssignments(List<B1UserBinding> b1usersOfCustomers, final List<LicenseModule> licenseModuleList, final List<LicenseAssignment> licenseAssignmentList)
	{
		// With no bindings, an empty immutable map is returned and callers treat every count as 0.
		if(b1usersOfCustomers == null || b1usersOfCustomers.isEmpty())
			return Collections.<String, AtomicInteger> emptyMap();
		if(logger.isDebugEnabled())
			logger.debug(String.format("b1usersOfCustomers: %s,licenseModuleList: %s, licenseAssignmentList: %s", b1usersOfCustomers.size(), licenseModuleList.size(), licenseAssignmentList.size()));
		
		// Both loops below run as parallel streams, so the map, the key set and the counters are
		// concurrent types and are incremented atomically.
		final Map<String,AtomicInteger> resultsData = new ConcurrentHashMap<>();
		final ConcurrentSkipListSet<String> bindUsers = new ConcurrentSkipListSet<>();
			

		// Same key scheme as getLicenseAssignmentNumber, built here over all bindings passed in at
		// once.
		licenseModuleList.parallelStream().forEach(licenseModule -> { 
			
			
			for(B1UserBinding b1UserBinding : b1usersOfCustomers)
				bindUsers.add((b1UserBinding.getB1UserName() + licenseModule.getType()).toUpperCase()); 
			
			resultsData.put(licenseModule.getType(), new AtomicInteger(0));
			
		});
		
		licenseAssignmentList.parallelStream().forEach(assign -> {
			
			String key = (assign.getB1UserName() + assign.getModuleType()).toUpperCase();
			if(bindUsers.contains(key))
    		{
				AtomicInteger value = resultsData.get(assign.getModuleType());
				// The counter is null only for a module type absent from licenseModuleList.
				if(value != null)
					value.incrementAndGet();
    		} 
			
		});
		
		return resultsData;
	}
	
	/**
	 * @param installationNumber
	 * @return license assignment figures of the license file and its customers
	 */
	public LicenseFileAssignmentParam getCustomerLicenseParams(final String installationNumber) {
		// Passing null makes adjustResellerView fall back to the current request's user.
		return getCustomerLicenseParams(installationNumber, null);
	}
	
	/**
	 * @param installationNumber
	 * @param userInfo
	 * @return
	 */
	private LicenseFileAssignmentParam getCustomerLicenseParams(final String installationNumber, UserInfo userInfo) {
		// Builds file-level and per-customer figures for one installation number. Modules and
		// assignments come from the license server, and quotas from LicenseQuota rows. Reseller
		// narrowing is applied last. A null number throws 502, and an unknown number throws 1043
		// from findLicenseFile.
		if(installationNumber == null){
			throw new ODataServiceException(502);
		}
		
		LicenseFileAssignmentParam result = new LicenseFileAssignmentParam();
		result.setInstallationNumber(installationNumber);

		//Get LicenseFile
		LicenseFile licenseFile = findLicenseFile(installationNumber);
		 
		// Get LicenseFile's total number;
		LicenseServer ls = licenseFile.getLicenseServer();
		LicenseManager lm = null;
		List<LicenseModule> licenseModules = null;
		List<LicenseAssignment> licenseAssignmentList = null;
		try {
			// Both reads happen on one connection, which is closed in finally even if a read
			// throws.
			lm = LicenseManager.getLicenseManager(ls);
			licenseModules = lm.getAllLicenseModules(installationNumber);
			licenseAssignmentList = lm.getAllLicenseAssignments(installationNumber);
		} finally {
			if(null != lm){
				lm.disconnect();
			}
		}
		
		// With no modules, the result carries only the installation number and no reseller
		// adjustment is made.
		if(CollectionUtils.isEmpty(licenseModules)){
			return result;
		}
		
		// A null assignment list is treated as no assignments.
		if(licenseAssignmentList == null){
			licenseAssignmentList = new ArrayList<LicenseAssignment>();
		}
 
		if (logger.isDebugEnabled()){
			logger.debug("Prepare for calculation");
		}
		
		Map<String, Integer> totalAssignedMap = new HashMap<String, Integer>();
		Map<String, Integer> totalQuotaAssignedMap = new HashMap<String, Integer>();
		
		// Every module starts with zero quota and dynamic totals, so the additions below always
		// have a base value.
		for(LicenseModule licenseModule : licenseModules){
			String moduleName = licenseModule.getType();
			result.addLicenseModule(moduleName, licenseModule);
			result.setModuleTotal(moduleName, licenseModule.getTotal());
			result.setModuleTotalQuota(moduleName, 0);
			result.setModuleDynamicAssigned(moduleName, 0);
			
			totalAssignedMap.put(moduleName, 0);
			totalQuotaAssignedMap.put(moduleName, 0);
		}

		if (logger.isDebugEnabled()){
			logger.debug("Get assignments");
		}
		// Each assignment counts once toward its module's total assigned, whichever customer holds
		// it.
		for(LicenseAssignment assign : licenseAssignmentList){
			String moduleName = assign.getModuleType();
			totalAssignedMap.put(moduleName, totalAssignedMap.get(moduleName)+1);
		}
		
		if (logger.isDebugEnabled()){
			logger.debug("Get customers");
		}
		List<Customer> customers = auth.doWithoutAccessControl(new IAction<List<Customer>>() {
			@Override
			public List<Customer> excute() {
				return customerDaoImpl.getCustomerByInstallationNumber(installationNumber);
			}
		});
		if (logger.isDebugEnabled()){
			logger.debug("Get customerAssignmentMap");
		}
		// The customer's own assignment counts come from its tenants' B1 users.
		for(Customer customer : customers ){
			Map<String, Integer> customerAssignmentMap = getLicenseAssignmentNumber(customer, licenseModules, licenseAssignmentList);
			if (logger.isDebugEnabled()){
				logger.debug("Calculating customer assignment for a customer: " + customer.getName());
			}
			for(LicenseModule licenseModule : licenseModules){
				String moduleName = licenseModule.getType();
				Integer assignedNum = customerAssignmentMap.get(moduleName);
				if(assignedNum == null){
					//no assignment for a specific customer.
					assignedNum = 0;
				}
				
				CustomerLicenseParam param = new CustomerLicenseParam();
				result.addCustomerLicenseModule(customer.getId(), moduleName, param);
				
				param.setCustomerId(customer.getId());
				param.setLicenseModule(moduleName);
				param.setAssignedNum(assignedNum);
				List<LicenseQuota> licenseQuotaList = licenseQuotaDao.findQuotaByCustomer(customer, moduleName);
				// A quota customer gets total = quota and available = quota − assigned. Example:
				// quota 5 with 2 assigned gives 3 available. Its quota and its assignments are
				// added to the module's quota totals.
				if(CollectionUtils.isNotEmpty(licenseQuotaList)){
					int quota = licenseQuotaList.get(0).getQuotaNumber();
					param.setQuota(quota);
					param.setTotal(quota);
					param.setAvailableNum(quota - param.getAssignedNum());
					
					result.setModuleTotalQuota(moduleName, result.getModuleTotalQuota(moduleName) + quota);
					totalQuotaAssignedMap.put(moduleName, totalQuotaAssignedMap.get(moduleName) + assignedNum);
				} else {
					// Quota-less customers are filled in after the file-level pass, because their
					// figures depend on it.
					param.setQuota(null);
					param.setTotal(null);
					param.setAvailableNum(null);
				}
			}
		}
		
		if (logger.isDebugEnabled()){
			logger.debug("Calculate license file");
		}
		// Example: total 20, quotas 5 + 3 = 8, and 10 assigned of which 4 are held by quota
		// customers. That gives dynamic 10 − 4 = 6 and available 20 − 8 − 6 = 6.
		for(LicenseModule licenseModule : licenseModules){
			String moduleName = licenseModule.getType();
			int totalAssignedNum = totalAssignedMap.get(moduleName);
			int totalQuotaAssignedNum = totalQuotaAssignedMap.get(moduleName);
			int totalDynamicAssignedNum = totalAssignedNum - totalQuotaAssignedNum;
			int availableNum = result.getModuleTotal(moduleName) - result.getModuleTotalQuota(moduleName) - totalDynamicAssignedNum;
			result.setModuleDynamicAssigned(moduleName, totalDynamicAssignedNum);
			result.setModuleAvailable(moduleName, availableNum);
		}

		if (logger.isDebugEnabled()){
			logger.debug("Calculate total and available number for no quota customer");
		}
		// Quota-less customers share one pool. In the example above, each gets total 20 − 8 = 12
		// and available 12 − 6 = 6.
		for(CustomerLicenseParam param : result.getCustomerLicenseParams()){
			if(param.getQuota() == null){
				String moduleName = param.getLicenseModule();
				int total = result.getModuleTotal(moduleName);
				int totalQuotaNum = result.getModuleTotalQuota(moduleName);
				int dynamicCustomerTotal = total - totalQuotaNum;
				int totalDynamicAssignedNum = result.getModuleDynamicAssigned(moduleName);
				int dynamicCustomerAvailable = dynamicCustomerTotal - totalDynamicAssignedNum;
				
				param.setTotal(dynamicCustomerTotal);
				param.setAvailableNum(dynamicCustomerAvailable);
			}
		}

		if (logger.isDebugEnabled()){
			logger.debug("Adjust license file view for reseller");
		}
		// Runs last because it overwrites file-level totals that the per-customer figures above
		// were computed from.
		adjustResellerView(result, userInfo);
		
		
		return result;
	}
	
	/**
	 * Debug log of the elapsed time since startStamp for the named action.
	 */
	private void generatePerformanceLog(long startStamp, String action)
	{
		if(logger.isDebugEnabled())
			logger.debug(String.format("%s milliseconds spent for %s", (System.currentTimeMillis() - startStamp), action));
	}
	
	/**
	 * Variant of getCustomerLicenseParams for the same installation number. Assignments are
	 * fetched on an ExecutionManager thread while modules are read here. Counts are taken over the
	 * B1 users of all tenants found for the number, and reseller narrowing uses the current
	 * request's user.
	 */
	public LicenseFileAssignmentParam getLicenseParamsPerCustomer(final String installationNumber) {
		if(installationNumber == null){
			throw new ODataServiceException(502);
		}
		
		LicenseFileAssignmentParam result = new LicenseFileAssignmentParam();
		result.setInstallationNumber(installationNumber);
		
		LicenseManager lm = LicenseManager.getLicenseManager(findLicenseFile(installationNumber).getLicenseServer());
		// get license assignment using multiple thread.
		Future<List<LicenseAssignment>> licesneAssignmentTask = ExecutionManager.getInstance().submit(()-> {
			// A LicenseServerException yields an empty list, so the Future completes normally and
			// counting proceeds with no assignments.
			try{
				return lm.getAllLicenseAssignments(installationNumber);
			}catch(LicenseServerException e){
				logger.error("Error on retrieving license assignment for installationNum " + installationNumber, e);
				return Collections.emptyList();
			}});
		
		// An empty module list returns the bare result right away.
		List<LicenseModule> licenseModules = lm.getAllLicenseModules(installationNumber);
		if(CollectionUtils.isEmpty(licenseModules)){
			return result;
		}
 
		Map<String, Integer> totalAssignedMap = new HashMap<String, Integer>();
		Map<String, Integer> totalQuotaAssignedMap = new HashMap<String, Integer>();
		
		for(LicenseModule licenseModule : licenseModules){
			String moduleName = licenseModule.getType();
			result.addLicenseModule(moduleName, licenseModule);
			result.setModuleTotal(moduleName, licenseModule.getTotal());
			result.setModuleTotalQuota(moduleName, 0);
			result.setModuleDynamicAssigned(moduleName, 0);
			
			totalAssignedMap.put(moduleName, 0);
			totalQuotaAssignedMap.put(moduleName, 0);
		}

		
		List<Customer> customers = auth.doWithoutAccessControl(new IAction<List<Customer>>() {
			@Override
			public List<Customer> excute() {
				return customerDaoImpl.getCustomerByInstallationNumber(installationNumber);
			}
		});
		if (logger.isDebugEnabled()){
			logger.debug(String.format("%s customers under installation number[%s]", customers != null ? customers.size() : "0",
					installationNumber));
		}
		//get the tenants and their B1 users under the installation number.
		List<Tenant> tenants = auth.doWithoutAccessControl(new IAction<List<Tenant>>() {
			@Override
			public List<Tenant> excute() {
				return tenantDao.findTenantsByInstallationNumber(installationNumber);
			}
		});
		// Company ids of every tenant under this installation number, used to load all of their B1
		// users in one query.
		List<Integer> tenantsCompanyIDs = new LinkedList<Integer>();
		for (Tenant tenant : tenants) {
			tenantsCompanyIDs.add(tenant.getCompanyDB().getId());
		}
		if (logger.isDebugEnabled()){
			logger.debug(String.format("%s companies under installation number[%s]", tenantsCompanyIDs != null ? tenantsCompanyIDs.size() : "0",
					installationNumber));
		}
        List<B1UserBinding> b1usersOfCustomers = null;
		// Without companies the bindings stay null, and getLicenseAssignments then returns an
		// empty map.
		if(!tenantsCompanyIDs.isEmpty()){
			b1usersOfCustomers = auth.doWithoutAccessControl(new IAction<List<B1UserBinding>>() {
				@Override
				public List<B1UserBinding> excute() {
					return tenantDao.findB1UsersOfTenants(tenantsCompanyIDs);
				}
			});
        }
		// If get() fails, the failure is logged and this empty list stands in as the assignment
		// list.
		List<LicenseAssignment> licenseAssignmentList = new LinkedList<LicenseAssignment>();
		try{
			licenseAssignmentList = licesneAssignmentTask.get();
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		licenseAssignmentList.parallelStream().forEach(assign -> {
			String moduleName = assign.getModuleType();
			totalAssignedMap.put(moduleName, totalAssignedMap.get(moduleName)+1);});
		
		long startStamp = System.currentTimeMillis();
		// Counts are keyed by module type only.
		Map<String, AtomicInteger> customerAssignmentMap = getLicenseAssignments(b1usersOfCustomers, licenseModules, licenseAssignmentList);
		generatePerformanceLog(startStamp, "calculating assignments for all customers");
		
		startStamp = System.currentTimeMillis();
		for(Customer customer : customers ){
			for(LicenseModule licenseModule : licenseModules){
				String moduleName = licenseModule.getType();
				// A module with no counter contributes 0 assigned.
				AtomicInteger value = customerAssignmentMap.get(moduleName);
				Integer assignedNum = 0;
				if(value != null)
					assignedNum = value.get();
				
				CustomerLicenseParam param = new CustomerLicenseParam();
				result.addCustomerLicenseModule(customer.getId(), moduleName, param);
				
				param.setCustomerId(customer.getId());
				param.setLicenseModule(moduleName);
				param.setAssignedNum(assignedNum);
				List<LicenseQuota> licenseQuotaList = licenseQuotaDao.findQuotaByCustomer(customer, moduleName);
				if(CollectionUtils.isNotEmpty(licenseQuotaList)){
					int quota = licenseQuotaList.get(0).getQuotaNumber();
					param.setQuota(quota);
					param.setTotal(quota);
					param.setAvailableNum(quota - param.getAssignedNum());
					
					result.setModuleTotalQuota(moduleName, result.getModuleTotalQuota(moduleName) + quota);
					totalQuotaAssignedMap.put(moduleName, totalQuotaAssignedMap.get(moduleName) + assignedNum);
				} else {
					param.setQuota(null);
					param.setTotal(null);
					param.setAvailableNum(null);
				}
			}
		} 
		generatePerformanceLog(startStamp, "customers loop");
		
		startStamp = System.currentTimeMillis();
		// Same file-level arithmetic as in getCustomerLicenseParams: dynamic = total assigned −
		// quota-assigned, and available = total − total quota − dynamic.
		for(LicenseModule licenseModule : licenseModules){
			String moduleName = licenseModule.getType();
			int totalAssignedNum = totalAssignedMap.get(moduleName);
			int totalQuotaAssignedNum = totalQuotaAssignedMap.get(moduleName);
			int totalDynamicAssignedNum = totalAssignedNum - totalQuotaAssignedNum;
			int availableNum = result.getModuleTotal(moduleName) - result.getModuleTotalQuota(moduleName) - totalDynamicAssignedNum;
			result.setModuleDynamicAssigned(moduleName, totalDynamicAssignedNum);
			result.setModuleAvailable(moduleName, availableNum);
		}
		generatePerformanceLog(startStamp, "license file calculation");
		
		startStamp = System.currentTimeMillis();
		// Quota-less customers receive the shared pool figures, computed the same way as in
		// getCustomerLicenseParams.
		for(CustomerLicenseParam param : result.getCustomerLicenseParams()){
			if(param.getQuota() == null){
				String moduleName = param.getLicenseModule();
				int total = result.getModuleTotal(moduleName);
				int totalQuotaNum = result.getModuleTotalQuota(moduleName);
				int dynamicCustomerTotal = total - totalQuotaNum;
				int totalDynamicAssignedNum = result.getModuleDynamicAssigned(moduleName);
				int dynamicCustomerAvailable = dynamicCustomerTotal - totalDynamicAssignedNum;
				
				param.setTotal(dynamicCustomerTotal);
				param.setAvailableNum(dynamicCustomerAvailable);
			}
		}
		generatePerformanceLog(startStamp, "calculating total and available number for no quota customer");
		
		startStamp = System.currentTimeMillis();
		// Applied last, since it replaces the file-level totals.
		adjustResellerView(result);
		generatePerformanceLog(startStamp, "adjusting license file view for reseller");
		
		return result;
	}
	
	/** Adjust the reseller view for the license file
	 * This method will adjust the value of total and available, total_quota for current user which is a reseller.
	 * @param param
	 */
	private void adjustResellerView(LicenseFileAssignmentParam param){
		// Uses the current request's user.
		adjustResellerView(param, null);
	}
	
	/**
	 * @param param
	 * @param userInfo
	 */
	private void adjustResellerView(LicenseFileAssignmentParam param, UserInfo userInfo) {
		// Narrows file-level figures to what a reseller caller may see. It returns early with
		// param unchanged for non-resellers, for files that are not shared, and when the reseller
		// cannot be resolved.
		if(param == null){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		// A non-null userInfo takes the place of the request's user in the reseller test.
		UserInfo user = UserInfoHelper.getUserInfo();
		if(userInfo != null){
			user = userInfo;
		}
		boolean isReseller = user.isReseller();
		if(!isReseller){
			return; 
		}
		LicenseFile licenseFile = findLicenseFile(param.getInstallationNumber());
		boolean isShared = isSharedLicense(licenseFile);
		if(!isShared){
			return;
		}
		Reseller reseller = getCurrentReseller();
		if(reseller == null){
			return;
		}
		 
		Collection<LicenseModule> licenseModules = param.getLicenseModules();
		for(LicenseModule licenseModule : licenseModules){
			String moduleName = licenseModule.getType();
			Integer resellerQuota = 0;
			boolean hasDynamic = false;
			// The customer list is loaded again for every module.
			List<Customer> customers = customerDao.getCustomerByInstallationNumber(param.getInstallationNumber());
			for(Customer customer : customers){
				if(customer.getReseller() != null && customer.getReseller().getId() == reseller.getId()){
					Integer quota = param.getCustomerModuleQuota(customer.getId(), moduleName);
					if(quota ==null){
						hasDynamic = true;
					}else{
						resellerQuota += quota;
					}
				}
			}
			
			// If any of the reseller's customers is quota-less, the reseller sees the whole
			// dynamic pool plus its own quotas. Example: file total 20, total quota 8 and reseller
			// quotas 3 give total 15 and total quota 3.
			if(hasDynamic){
				int totalOfFile = param.getModuleTotal(moduleName);
				int totalQuotaOfFile = param.getModuleTotalQuota(moduleName);
				int resellerTotal = totalOfFile - totalQuotaOfFile + resellerQuota;
				
				param.setModuleTotalQuota(moduleName, resellerQuota);
				param.setModuleTotal(moduleName, resellerTotal);
			}else{
				// With only quota customers, the reseller sees just its own quotas, with nothing
				// available and nothing dynamically assigned.
				param.setModuleTotal(moduleName, resellerQuota);
				param.setModuleTotalQuota(moduleName, resellerQuota);
				param.setModuleAvailable(moduleName, 0);
				param.setModuleDynamicAssigned(moduleName, 0);
			} 
 		}
 	}

	/**
	 * Resolves the license file for an installation number, or throws 1043 carrying the number.
	 */
	private LicenseFile findLicenseFile(String installationNumber) {
		//license file check
		LicenseFile licenseFile = null;
		// Only the first match is used when several files share the number.
		List<LicenseFile> licenseFileList = licenseFileDaoImpl.findByInstallationNumber(installationNumber);
		if(CollectionUtils.isNotEmpty(licenseFileList))
			licenseFile = licenseFileList.get(0);
		if(licenseFile == null)
		{
			throw new ODataServiceException(1043, new Object[]{installationNumber});
		}
		return licenseFile;
	}
}
