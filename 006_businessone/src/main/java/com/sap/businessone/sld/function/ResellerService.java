/*
 * Exposes reseller administration as OData operations: creating and removing resellers, granting
 * and revoking a reseller's access to resources, listing what a reseller can reach, and adding or
 * removing its users. Almost everything hangs off the reseller's Grp: task permissions, resource
 * authorizations and user membership all target that group, and AuthorizationServiceImpl is used
 * to grant, revoke, run queries as the group, or run them with access control off. createReseller
 * and addUserToReseller share addUser, which resolves or creates a User and its OSUserBinding,
 * links it to the group, creates a personal folder and queues a permission item. Each caller then
 * applies every queued item in one FolderPermissionManager call. Entity work uses the request's
 * current JPASession EntityManager.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.ac.auth.impl.ResourceTypeService;
import com.sap.businessone.sld.complextype.TaskAuthorizationParam;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.CustomerDaoImpl;
import com.sap.businessone.sld.dao.impl.DataAccessAuthDaoImpl;
import com.sap.businessone.sld.dao.impl.LicenseFileDaoImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.ResellerDaoImpl;
import com.sap.businessone.sld.dao.impl.RoleDAO;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.dao.impl.TaskAuthDAOImpl;
import com.sap.businessone.sld.dao.impl.UserDAOImpl;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.message.PermissionType;
import com.sap.businessone.sld.model.CompanyTemplateRepository;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.ImplementationRepository;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.TaskAuthorization;
import com.sap.businessone.sld.model.TaskType;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.uiadapter.binding.ResellerParam;
import com.sap.businessone.sld.uiadapter.binding.ResourceAssignmentParam;
import com.sap.businessone.sld.uiadapter.binding.ServiceUnitParam;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.odataframework.ac.auth.IAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose WebMethod-annotated public methods are the OData operations; WebInvoke sets
 * the HTTP method where one is given, and isBindable ties each operation to the named entity type.
 */
@Service("ResellerService")
public class ResellerService {

	private final static Logger logger = LoggerFactory.getLogger(ResellerService.class);

	@Autowired
	private UserManager userMgr;

	@Autowired
	private RoleDAO roleDAO;

	@Autowired
	private ResellerDaoImpl resellerDAO;

	@Autowired
	private TaskAuthDAOImpl taskAuthDAO;

	@Autowired
	private CustomerDaoImpl custDAO;

	@Autowired
	private DataAccessAuthDaoImpl dataAccessAuthDAO;
	
	@Autowired
	private AuthorizationServiceImpl auth;

	/**
	 * Maps a resource type string to its entity class; a null result means the type is unknown,
	 * which getAssigningResellers and checkLicenseFileIsShared reject before querying.
	 */
	@Autowired
	private ResourceTypeService annotService;

	@Autowired
	private UserDAOImpl odUserDAO;

	@Autowired
	private SUnitDaoImpl suDAO;

	@Autowired
	@Qualifier("LicenseFileDAO")
	private LicenseFileDaoImpl licenseDAO;

	@Autowired
	private OSUserBindingDaoImpl osUserBindingDAO;
	
	/**
	 * Same type as custDAO but a separate field; checkLicenseFileIsShared reads customers through
	 * this one.
	 */
	@Autowired
	private CustomerDaoImpl customerDaoImpl;
	
	@Autowired
	private MessageService msgService;
	
	/**
	 * Same type as resellerDAO; only checkResellerdata looks up resellers through this field.
	 */
	@Autowired
	private ResellerDaoImpl resellerDaoImpl;
	
	/**
	 * Returns whether the caller may go on. Cloud operators always pass and users with no groups
	 * always fail. Otherwise the groups are scanned in order and the first one that maps to a
	 * reseller decides: an Offline status, compared case-insensitively, clears the cached user
	 * info and yields false. A user whose groups match no reseller gets true.
	 */
	@WebInvoke(method = HttpMethod.GET)
	@WebMethod(name = "CheckResellerStatus", entityType = Reseller.class, isBindable = true, isSideEffecting = true)
	public Boolean checkStatus(){
		UserInfo userInfo = UserInfoHelper.getUserInfo();
		if (userInfo.isCloudOperator()) {
			return true;
		}
		List<UserGroup> grps = userInfo.getGroups();
		if (CollectionUtils.isEmpty(grps)) {
			return false;
		}
		Reseller reseller = null;
		for (UserGroup grp : grps) {
			// Stops at the first matching group, so with several reseller groups only the earliest
			// in getGroups() is checked.
			reseller = resellerDAO.findByGrp(grp);
			if (reseller != null) {
				break;
			}
		}
		if (reseller != null && reseller.getStatus().equalsIgnoreCase("Offline")) {
			// Cached user info is dropped before denying, so the Offline result is not reported
			// with the identity still cached.
			UserInfoHelper.clearUserInfo();
			return false;
		}
		return true;
	}
	
	/**
	 * Builds and persists a Reseller from the parameter, then grants it task permissions, service
	 * units, an implementation repository and a company template repository, and finally adds its
	 * users. Problems with single task permissions or repositories only raise warnings through
	 * msgService and creation goes on. Service unit grants and user additions are not caught
	 * locally, so their failures end the whole call.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateReseller", entityType = Reseller.class, parameters = { "Reseller" }, isBindable = true, isSideEffecting = true)
	public void createReseller(ResellerParam resellerParam) {
		if (resellerParam == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		try {
			EntityManager em = JPASession.currentEntityManager();
			Reseller rs = new Reseller();
			rs.setName(resellerParam.getName());
			rs.setCp(resellerParam.getContactPerson());
			rs.setPhone(resellerParam.getPhone());
			rs.setEmail(resellerParam.getEmail());
			rs.setLoc(resellerParam.getLocation());
			rs.setCountry(resellerParam.getCountry());
			rs.setEmpNum(resellerParam.getEmployeeCount());
			rs.setStatus(resellerParam.getStatus());
			rs.setDescription(resellerParam.getDescription());
			// Get default user storage setting
			TypedQuery<UsersStorage> query2 = em.createQuery("select c from UsersStorage c", UsersStorage.class);
			List<UsersStorage> usersStorages = query2.getResultList();
			// Only the first UsersStorage row is used. With no row the reseller has no storage,
			// and addUser later skips folder creation for every user.
			if (!usersStorages.isEmpty()) {
				rs.setUsersStorage(usersStorages.get(0));
			}
			// Persisted before any assignment step; every later step grants to rs.getGrp().
			resellerDAO.persist(rs);

			// Assign Auths
			if (null != resellerParam.getAuths() && resellerParam.getAuths().size() > 0) {
				
				// All task types are loaded once and each requested id is matched by a linear
				// scan. Example: requested ids 2 and 9 against task types 1, 2 and 3 give one
				// TaskAuthorization for 2 and warning 13002 for 9.
				TypedQuery<TaskType> authQuery = em.createQuery("select s from TaskType s", TaskType.class);
				List<TaskType> authList = authQuery.getResultList();
				if(null != authList && authList.size() != 0){
					List<TaskAuthorizationParam> taList = resellerParam.getAuths();
					for (int i = 0; i < taList.size(); i++) {
						TaskAuthorizationParam param = taList.get(i);
						boolean flag = false;
						TaskType currentType = null;
						for(int j = 0; j < authList.size(); j++) {
							// Compared with intValue() so matching is by number, not by Integer
							// identity.
							if(param.getTaskTypeID().intValue() == authList.get(j).getId().intValue()) {
								flag = true;
								currentType = authList.get(j);
								break;
							}
						}
						if(flag && currentType != null) {
							// An unknown permission type only warns with 13003 and skips that
							// entry; the remaining entries are still processed.
							if(!PermissionType.contain(param.getPermissionType())){
								msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(13003, param.getPermissionType()).getLocalizedMessage());
							} else{
								TaskAuthorization ta = new TaskAuthorization();
								ta.setTaskType(currentType);
								ta.setGrp(rs.getGrp());
								ta.setPermissionType(param.getPermissionType());
								taskAuthDAO.persist(ta);
							}
						} else{
							msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(13002, param.getTaskTypeID()).getLocalizedMessage());
						}
					}
				} else{
					// No task types exist at all: one warning 13001 is raised and no task
					// permission is stored.
					msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(13001).getLocalizedMessage());
				}
			}
			
			// Assign SUnits
			if (null != resellerParam.getServiceUnits() && resellerParam.getServiceUnits().size() > 0) {
				// All service unit ids are granted in one authorize call with no attach data.
				Collection<Integer> suIds = new ArrayList<>();
				List<ServiceUnitParam> suParams = resellerParam.getServiceUnits();
				for (ServiceUnitParam sup : suParams) {
					suIds.add(sup.getId());
				}
				auth.authorize(SUnit.class, suIds, new UserGroup(rs.getGrp()), null);
			}
			
			//Assign Implementation Repository
			if(null != resellerParam.getImplementationRepository()){
				 Integer id = resellerParam.getImplementationRepository().getId();
				 // A missing repository warns with 3025; a failed grant is logged and turned into
				 // a warning. In both cases creation continues.
				 ImplementationRepository ip = em.find(ImplementationRepository.class, id);
				if(null != ip){
					try {
						auth.authorize(ip, id, new UserGroup(rs.getGrp()), null);	
					} catch (ODataServiceException ode) {
						msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());
						logger.warn(LogUtils.getCurMethod() + "authorization failed, implementation repository id: " + id + "::", ode);
					}
				}else{
					msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(3025,id).getLocalizedMessage());
				}
			}
			
			//Assign Company Template Repository
			if(null != resellerParam.getCompanyTemplateRepository()){
				 Integer id = resellerParam.getCompanyTemplateRepository().getId();
				 // Same handling as the implementation repository, with warning 3031 for a missing
				 // company template repository.
				 CompanyTemplateRepository cp = em.find(CompanyTemplateRepository.class, id);
				if(null != cp){
					try {
						auth.authorize(cp, id, new UserGroup(rs.getGrp()), null);	
					} catch (ODataServiceException ode) {
						msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());
						logger.warn(LogUtils.getCurMethod() + "authorization failed, company template repository id: " + id + "::", ode);
					}
				}else{
					msgService.warn(MessageCategory.APPLICATION,new ODataServiceException(3031,id).getLocalizedMessage());
				}
			}
			
			// Assign and Create user
			if (null != resellerParam.getUsers() && resellerParam.getUsers().size() > 0) {
				// Permission items from all users are gathered and applied once at the end. An
				// exception from addUser stops the loop, so later users are not added and no items
				// are applied.
				List<PermissionItemPara> items = new LinkedList<>();
				for (int i = 0; i < resellerParam.getUsers().size(); i++) {
					UserParam cup = resellerParam.getUsers().get(i);
					addUser(rs, cup, em, items);
				}
				FolderPermissionManager mgr = new FolderPermissionManager();
				mgr.changePermissions(items);
			}

		} catch (ODataServiceException ode) {
			logger.error(LogUtils.getCurMethod() + "creating reseller OData error::", ode);
			throw ode;
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "creating reseller failed::", e);
			throw new ODataServiceException(3036, e);
		}
	}

	/**
	 * Lists resellers whose groups hold a DataAccessAuth row for the given resource type and id.
	 * The queries run under the caller's normal access control, unlike checkLicenseFileIsShared. A
	 * group that appears in two rows contributes its resellers twice.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetAssigningResellers", entityType = Reseller.class, parameters = { "ResourceType",
			"ResourceID" }, isBindable = true, isSideEffecting = true)
	public List<Reseller> getAssigningResellers(String resourceType, Integer resourceId) {
		// If resource type does not exist.
		if (annotService.getClassByResourceType(resourceType) == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		List<Reseller> resultList = new ArrayList<Reseller>();

		EntityManager em = JPASession.currentEntityManager();
		// Get resellers from DataAccessAuth
		List<DataAccessAuth> items = em
				.createQuery(
						"select d from DataAccessAuth d where d.resourceType=:restype and d.resourceId=:resid",
						DataAccessAuth.class).setParameter("restype", resourceType)
				.setParameter("resid", resourceId).getResultList();
		
		if(items == null) {
			return resultList;
		}

		for (DataAccessAuth item : items) {
			// Each authorization row names a group, and that group is mapped back to resellers
			// through Reseller.grp.
			int grpId = item.getGrp_Id();
			List<Reseller> resultList2 = em
					.createQuery("select r from Reseller r where r.grp.id = :grpid",
							Reseller.class).setParameter("grpid", grpId).getResultList();
			if (!resultList2.isEmpty()) {
				resultList.addAll(resultList2);
			}
		}

		return resultList;
	}
	
	/**
	 * OData entry point; passes flag true, so a reseller caller only gets its own reseller back.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CheckLicenseFileIsShared", entityType = Reseller.class, parameters = { "ResourceID",
			"ResourceType" }, isBindable = true, isSideEffecting = true)
	public List<Reseller> checkLicenseFileIsShared(Integer  resourceId, String resourceType) {
		return checkLicenseFileIsShared(resourceId, resourceType, true);		
	}
	
	
	/**
	 * When flag is true and the caller is a reseller, the list is replaced by a new one holding
	 * only the reseller found for the caller's first group whose type includes RESELLER. Otherwise
	 * the list comes back unchanged.
	 */
	private List<Reseller> checkResellerdata(List<Reseller> resellers, Boolean flag){
		// if user is reseller, then should filter only the reseller;
		Reseller reseller = null;
		if(UserInfoHelper.getUserInfo().isReseller() && flag){
			UserGroup resellerGroup = null;
			List<UserGroup> userGroupList=UserInfoHelper.getUserInfo().getGroups();
			for(UserGroup group:userGroupList){
					if(group.getType().contains(UserGroup.GroupType.RESELLER)){
						resellerGroup = group;
						break;
					}
			}
			if(resellerGroup != null){
				reseller = resellerDaoImpl.findByGrp(resellerGroup);
			}
			
			resellers = new ArrayList<Reseller>();
			resellers.add(reseller);
			return resellers;
		}
		
		return resellers;
		
	}

	/**
	 * Finds the resellers assigned to a resource and marks whether the license is shared. Both
	 * queries run without access control so resellers the caller cannot see still count. The
	 * license is then looked up by resourceId and its customers by installation number. Cases:
	 * customers but no reseller gives an empty list; one named reseller is shared only if some
	 * customer has no reseller; more than one reseller are all shared; no customers marks a single
	 * reseller not shared. Every case except the last fallthrough passes through
	 * checkResellerdata.
	 */
	public List<Reseller> checkLicenseFileIsShared(Integer resourceId, String resourceType, Boolean flag) {
		// If resource type does not exist.
		if (annotService.getClassByResourceType(resourceType) == null) {
			// An unknown resource type fails with 502 here, whereas getAssigningResellers uses
			// ParameterNotFound.
			throw new ODataServiceException(502);
		}
		List<Reseller> resultList = new ArrayList<Reseller>();

		final EntityManager em = JPASession.currentEntityManager();
		// Get resellers from DataAccessAuth
		List<DataAccessAuth> items = auth.doWithoutAccessControl(new IAction<List<DataAccessAuth>>() {
			@Override
			public List<DataAccessAuth> excute() {
				return em
						.createQuery(
								"select d from DataAccessAuth d where d.resourceType=:restype and d.resourceId=:resid",
								DataAccessAuth.class).setParameter("restype", resourceType)
						.setParameter("resid", resourceId).getResultList();
			}
		});
		
		if(items == null) {
			return resultList;
		}

		for (DataAccessAuth item : items) {
			final int grpId = item.getGrp_Id();
			List<Reseller> resultList2 = auth.doWithoutAccessControl(new IAction<List<Reseller>>() {
				@Override
				public List<Reseller> excute() {
					return em
							.createQuery("select r from Reseller r where r.grp.id = :grpid",
									Reseller.class).setParameter("grpid", grpId).getResultList();
				}
			});
			if (!resultList2.isEmpty()) {
				resultList.addAll(resultList2);
			}
		}
		
		// resourceId is read as a license file id whatever resourceType says; a missing file
		// leaves the customer list empty.
		final LicenseFile file = licenseDAO.findLicenseFileById(resourceId);
		List<Customer> customers = new ArrayList<Customer>();
		if(file != null) {
			customers =  auth.doWithoutAccessControl(new IAction<List<Customer>>() {
				@Override
				public List<Customer> excute() {
					return customerDaoImpl.getCustomerByInstallationNumber(file.getInstallationNumber());
				}
			});
		}
		
		//If customers use this license's installation number but no reseller is assigned
		Boolean isShared = false;
		if(customers != null && CollectionUtils.isNotEmpty(customers) && resultList.size() == 0) {
			isShared = false;
			return checkResellerdata(resultList, flag);
		}
		
		//If exactly one reseller is assigned, it is shared when an operator customer uses the same installation number
		int OperatorCustomer = 0;
		if(customers != null && CollectionUtils.isNotEmpty(customers) && resultList.size() == 1 && resultList.get(0).getName() != null ) {
			for(Customer customer : customers) {
				if(customer.getReseller() == null) {
					OperatorCustomer++;
				}
			}
			
			if(OperatorCustomer > 0) {
				isShared = true;
			} else {
				isShared = false;
			}
			
			resultList.get(0).setIsShared(isShared);
			return checkResellerdata(resultList, flag);
		} 
		
		// Reached with two or more resellers whatever the customer list holds; every one of them
		// is marked shared.
		if(resultList.size() > 1) {
			isShared = true;
			for(Reseller reseller : resultList) {
				reseller.setIsShared(isShared);
			}
			return checkResellerdata(resultList, flag);
		}
		
		//If there is no customer in this license files
		if(customers != null && CollectionUtils.isEmpty(customers)) {
			isShared = false;
			if(resultList.size() > 1) {
				for(Reseller reseller : resultList) {
					reseller.setIsShared(true);
				}
			}else if(resultList.size() == 1) {
				resultList.get(0).setIsShared(false);
			}
			return checkResellerdata(resultList, flag);
		} 
		// Reached only when no case above applied, for example one reseller with a null name and a
		// non-empty customer list; the list is returned without flag narrowing.
		return resultList;
	}
	
	/**
	 * Revokes the Reseller authorization held by the reseller's own group, then deletes the
	 * reseller. A failure in unauthorize stops the call before the delete.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RemoveReseller", parameters = { "Reseller" }, isBindable = true, isSideEffecting = true)
	public void removeReseller(Reseller reseller) {
		if (reseller == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		try {
			auth.unauthorize(Reseller.class, reseller.getId(), new UserGroup(reseller.getGrp()));
			resellerDAO.delete(reseller);
		} catch (ODataServiceException ode) {
			logger.error(LogUtils.getCurMethod() + "removing reseller OData error::", ode);
			throw ode;
		}
	}

	/**
	 * Grants the listed resources of one allowed type to the reseller's group. The type must be
	 * ServiceUnit, Customer, License, CompanyTemplateRepository or ImplementationRepository,
	 * compared case-insensitively, and the id list must not be empty. Always returns true when no
	 * exception is thrown.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "AssignResources", parameters = { "Reseller", "ResourceType", "ResourceIDs",
			"ResourceAssignmentParams" }, isBindable = true, isSideEffecting = true)
	public boolean AssignResources(Reseller reseller, String resourceType, List<Integer> resourceIDs, List<ResourceAssignmentParam> resourceParams) {
		// Check parameter
		if (reseller == null
				|| ((!resourceType.equalsIgnoreCase("ServiceUnit")
						&& !resourceType.equalsIgnoreCase("Customer") 
						&& !resourceType.equalsIgnoreCase("License")
						&& !resourceType.equalsIgnoreCase("CompanyTemplateRepository"))
						&& !resourceType.equalsIgnoreCase("ImplementationRepository"))
				|| resourceIDs.size() == 0) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		
		UserGroup resellerGroup = new UserGroup(reseller.getGrp());
		// Attach data keyed by resource id. If an id appears twice in resourceParams, the later
		// attach data replaces the earlier one.
		Map<Integer, String> rps = new HashMap<Integer, String>();
		if(CollectionUtils.isNotEmpty(resourceParams)){
			for(ResourceAssignmentParam rap : resourceParams){
				rps.put(rap.getResourceID(), rap.getAttachData());
			}
		}
		auth.authorize(annotService.getClassByResourceType(resourceType), resourceIDs, resellerGroup, rps);

		return true;
	}


	/**
	 * Revokes the listed resources from the reseller's group. There is no check on the type or the
	 * ids here. Non-OData failures are wrapped in a plain RuntimeException, not in an
	 * ODataServiceException.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "UnassignResources", parameters = { "Reseller", "ResourceType", "ResourceIDs" }, isBindable = true, isSideEffecting = true)
	public boolean UnassignResources(Reseller reseller, String resourceType, List<Integer> resourceIDs) {
		// Check parameter
		if (reseller == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		try {
			auth.unauthorize(annotService.getClassByResourceType(resourceType), resourceIDs, new UserGroup(reseller.getGrp()));
		} catch (ODataServiceException ode) {
			logger.error(LogUtils.getCurMethod() + "unauthorize error::", ode);
			throw ode;
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "unauthorize error::", e);
			throw new RuntimeException(e);
		}
		
		return true;
	}

	/**
	 * Single-resource form of AssignResources. A null resourceParam passes a null list, which
	 * AssignResources treats as no attach data because isNotEmpty(null) is false.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "AssignResource", parameters = { "Reseller", "ResourceType", "ResourceID", "ResourceAssignmentParam" }, isBindable = true, isSideEffecting = true)
	public boolean AssignResource(Reseller reseller, String resourceType, Integer resourceID, ResourceAssignmentParam resourceParam) {
		List<ResourceAssignmentParam> params = null;
		if(resourceParam != null){
			params = Arrays.asList(resourceParam);
		}
		return AssignResources(reseller, resourceType, Arrays.asList(resourceID), params);
	}

	/**
	 * Single-resource form of UnassignResources.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "UnassignResource", parameters = { "Reseller", "ResourceType", "ResourceID" }, isBindable = true, isSideEffecting = true)
	public boolean UnassignResource(Reseller reseller, String resourceType, Integer resourceID) {
		return UnassignResources(reseller, resourceType, Arrays.asList(resourceID));
	}

	/**
	 * findAll runs through auth.actAs with the reseller's group id, so the service units returned
	 * depend on that group, not on the caller.
	 */
	@WebMethod(name = "GetServiceUnitsOfReseller", parameters = { "Reseller" }, isBindable = true, isSideEffecting = false)
	public List<SUnit> getServiceUnits(Reseller reseller) {
		List<SUnit> suList= auth.actAs(new IAction<List<SUnit>>(){
			@Override
			public List<SUnit> excute() {
				return suDAO.findAll();
			}	
		}, reseller.getGrp().getId());
		return suList;
	}

	/**
	 * The JPQL itself selects every customer; any narrowing to this reseller comes from running it
	 * under actAs with the reseller's group id.
	 */
	@WebMethod(name = "GetCustomersOfReseller", parameters = { "Reseller" }, isBindable = true, isSideEffecting = false)
	public List<Customer> getCustomerOfReseller(Reseller reseller) {
		List<Customer> cuList = auth.actAs(new IAction<List<Customer>>(){
			@Override
			public List<Customer> excute() {
				return JPASession.currentEntityManager().createQuery(
						"select c from Customer c",
						Customer.class).getResultList();
			}
		},reseller.getGrp().getId());
		return cuList;
	}

	/**
	 * Same actAs pattern as the two methods above, applied to license files.
	 */
	@WebMethod(name = "GetLicensesOfReseller", parameters = { "Reseller" }, isBindable = true, isSideEffecting = false)
	public List<LicenseFile> getLicenseOfReseller(Reseller reseller) {
		List<LicenseFile> lcList = auth.actAs(new IAction<List<LicenseFile>>(){
			@Override
			public List<LicenseFile> excute() {
				return licenseDAO.findAll();
			}
		},reseller.getGrp().getId());
		return lcList;
	}

	/**
	 * Resolves the user named by ctUser, either by id, by system username or both, reusing an
	 * existing User and OSUserBinding or creating new ones. It adds the user to the reseller's
	 * group on both sides of the link. If the reseller has user storage, it creates the user's
	 * folder there and appends one permission item to items. Applying that item is left to the
	 * caller.
	 */
	private void addUser(Reseller reseller, UserParam ctUser, EntityManager em,
			List<PermissionItemPara> items) {
		Grp grp = reseller.getGrp();
		
		OSUserBinding osUserBinding = null;
		User user = null;
		// An id must name an existing user (8202) that is not deleted (4203) and not an operator
		// (10003).
		if (ctUser.getId() != null) {
			user = odUserDAO.find(User.class, ctUser.getId());
			if (user == null) {
				throw new ODataServiceException(8202, ctUser.getId());
			}
			if (user.getDeleted())
				throw new ODataServiceException(4203, ctUser.getId());

			if (userMgr.isOperator(user.getId(), em)) {
				throw new ODataServiceException(10003);
			}
		}
		// A username already tied to a customer fails with 4205, and one tied to another reseller
		// fails with 10004. Its binding is looked up among non-deleted users only.
		if (ctUser.getSystemUsername() != null) {
			if (userMgr.findCustomerByUser(ctUser.getSystemUsername(), em) != null) {
				throw new ODataServiceException(4205);
			}
			
			Reseller resl;
			resl = userMgr.findResellerByUser(ctUser.getSystemUsername(), em);
			if(resl != null && !Objects.equals(resl.getId(), reseller.getId())) {
				throw new ODataServiceException(10004);
			}
			// Bindings are stored lower-cased when they are created, and the parameter is
			// lower-cased in the query, so the lookup ignores case.
			String querySql = "select o from OSUserBinding o left join FETCH o.user where o.osUser = lower(:username) and o.user.deleted=false";
			TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class).setParameter("username",
					ctUser.getSystemUsername());

			List<OSUserBinding> resultList = query.getResultList();
			if (CollectionUtils.isNotEmpty(resultList)) {
				osUserBinding = resultList.get(0);
			}

		}

		// Reconciles the two lookups. If both are found they must be the same user (4204). A user
		// without a binding fails with 4006. A binding alone supplies the user.
		if (osUserBinding != null && user != null) {
			if(osUserBinding.getUser().getId().intValue() != user.getId().intValue()){
				throw new ODataServiceException(4204);
			}
		} else if (user != null && osUserBinding == null) {
			String querySql = "select o from OSUserBinding o left join FETCH o.user where o.user.id = :id and o.user.deleted=false";
			TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class).setParameter("id",
					user.getId());

			List<OSUserBinding> resultList = query.getResultList();
			if (CollectionUtils.isEmpty(resultList)) {
				throw new ODataServiceException(4006);
			} else {
				osUserBinding = resultList.get(0);
			}
		} else if (user == null && osUserBinding != null) {
			user = osUserBinding.getUser();
		}

		// Reached when no binding exists, which means no id was given. This branch needs a system
		// username, because it is lower-cased into the new binding. The new User defaults to
		// status Active, and both ids come from IdGenerator.
		if (null == osUserBinding) {
			user = new User();
			user.setStatus(ctUser.getStatus() == null ? "Active" : ctUser.getStatus());
			user.setDeleted(false);
			Integer userId = IdGenerator.getIdGenerator().getNextId(User.class);
			user.setId(userId);
			odUserDAO.persist(user);

			osUserBinding = new OSUserBinding();
			osUserBinding.setOsUser(ctUser.getSystemUsername().toLowerCase());
			osUserBinding.setUser(user);
			int ouId = IdGenerator.getIdGenerator().getNextId(OSUserBinding.class);
			osUserBinding.setId(ouId);
			osUserBinding.setUser(user);
			osUserBinding.setDomain(ctUser.getDomain());
			osUserBindingDAO.persist(osUserBinding);

		} else {
			// Extra checks for an existing binding. A requested status must equal the stored one
			// (4205). Operators (4206) and customer users (4205) are refused, and so is a user
			// already in this reseller (10016).
			user = osUserBinding.getUser();
			if (ctUser.getStatus() != null && !ctUser.getStatus().equals(user.getStatus())) {
				throw new ODataServiceException(4205);
			}
			if (userMgr.isOperator(user.getId(), em)) {
				throw new ODataServiceException(4206);
			}
			if (userMgr.findCustomerByUser(ctUser.getSystemUsername(), em) != null) {
				throw new ODataServiceException(4205);
			}

			int userId = user.getId();
            int currentResellerID = reseller.getId();
			Reseller resl = userMgr.findResellerByUser(osUserBinding.getOsUser(), em);
			
			if(resl != null && resl.getId() == currentResellerID) {
                throw new ODataServiceException(10016);
            }
			
			// A user from another reseller fails with 10004 unless isOperator is true, in which
			// case the user is first removed from that reseller.
			boolean userBelongsToOtherReseller = resl != null && resl.getId() != currentResellerID;
			boolean userIsOperator = userMgr.isOperator(userId, em);
			if (userBelongsToOtherReseller) {
				if(!userIsOperator) {
					throw new ODataServiceException(10004);
				} else {
					userMgr.removeUserFromReseller(user, resl, em);
				}
			}
		}

		// The group-user link is kept on both entities, and each list is created if absent, so
		// both sides agree within this session.
		List<User> users = grp.getUsers();
		if (users == null) {
			users = new ArrayList<User>();
			grp.setUsers(users);
		}
		users.add(user);

		List<Grp> grps = user.getGrps();
		if (grps == null) {
			grps = new ArrayList<Grp>();
			user.setGrps(grps);
		}
		grps.add(grp);
		
		String path = "";
		UsersStorage usersStorage = reseller.getUsersStorage();
		// Without user storage the user is linked but gets no folder and no permission item.
		if (usersStorage == null) {
			return;
		} else {
			path = usersStorage.getUri();
			if (!path.endsWith("\\")) {
				path += "\\";
			}
			// Checked before the username is added to the path, so the folder always sits directly
			// under the storage root.
			if (!isSingleFolderName(ctUser.getSystemUsername())) {
				throw new ODataServiceException(ErrorConstant.ParameterNotFound);
			}
			path = path + ctUser.getSystemUsername();
		}

		SharedFolderDestination folderDest = new SharedFolderDestination();
		folderDest.setURI(path);

		SharedFolderHandler fileHandler = null;
		try {
			fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folderDest);
			fileHandler.open();

			// create a folder
			fileHandler.mkdirs();

			// The numeric arguments are passed as they stand; the item is only recorded here and
			// applied later through FolderPermissionManager.
			PermissionItemPara permissionItemPara = new PermissionItemPara(path, ctUser.getSystemUsername(),
					270467583L, 3L, false, "setAccessPermission");
			items.add(permissionItemPara);

		} catch (Exception ex) {
			logger.error(
					LogUtils.getCurMethod() + "setting access permission failed, path: " + path + "; user: " + ctUser.getSystemUsername() + "::", ex);
			return;
		} finally {
			if (fileHandler != null)
				fileHandler.close();
		}
	}
	
	/**
	 * Accepts only a single non-empty path segment: not . or .., and with no backslash, slash or
	 * colon. Example: user1 passes; ..\x and C:x are rejected.
	 */
	private static boolean isSingleFolderName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('\\') < 0 && name.indexOf('/') < 0 && name.indexOf(':') < 0;
	}
	
	/**
	 * Adds one user to an existing reseller and applies its permission item right away. OData
	 * errors pass through unchanged; other failures become 10015.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "AddUserToReseller", parameters = { "Reseller", "User" }, isBindable = true, isSideEffecting = true)
	public void addUserToReseller(Reseller reseller, UserParam ctUser) {
		if (reseller == null || ctUser == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		try {
			EntityManager em = JPASession.currentEntityManager();
			List<PermissionItemPara> items = new LinkedList<PermissionItemPara>();
			addUser(reseller, ctUser, em, items);
			FolderPermissionManager mgr = new FolderPermissionManager();
			mgr.changePermissions(items);
		} catch (ODataServiceException ode) {
			logger.error(LogUtils.getCurMethod() + "adding user to reseller failed, reseller: " + reseller.getName()
					+ "; user: " + ctUser.getSystemUsername() + "::", ode);
			throw ode;
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "adding user to reseller failed, reseller: " + reseller.getName()
					+ "; user: " + ctUser.getSystemUsername() + "::", e);
			throw new ODataServiceException(10015, e);
		}
	}
	
	/**
	 * Loads the User by ctUser's id and deletes it through odUserDAO. The reseller is only checked
	 * for null and used in log and error text. Non-OData failures become 10021 with the username
	 * and reseller name, and the cause is only logged.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RemoveUserFromReseller", parameters = { "Reseller", "User" }, isBindable = true, isSideEffecting = true)
	public void removeUserFromReseller(Reseller reseller, UserParam ctUser) {
		
		if (reseller == null || ctUser == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		try {
			User user = odUserDAO.find(User.class, ctUser.getId());
            odUserDAO.delete(user);
		} catch (ODataServiceException ode) {
			logger.error(LogUtils.getCurMethod() + "removing user from reseller failed, reseller: " + reseller.getName()
					+ "; user: " + ctUser.getSystemUsername() + "::", ode);
			throw ode;
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "removing user from reseller failed, reseller: " + reseller.getName()
					+ "; user: " + ctUser.getSystemUsername() + "::", e);
			throw new ODataServiceException(10021, ctUser.getSystemUsername(), reseller.getName());
		}
	}

	/**
	 * Accessors for the injected collaborators. A setter replaces the field the operations above
	 * read, so the new value applies from the next call on.
	 */
	public RoleDAO getRoleDAO() {
		return roleDAO;
	}

	public void setRoleDAO(RoleDAO roleDAO) {
		this.roleDAO = roleDAO;
	}

	public ResellerDaoImpl getResellerDAO() {
		return resellerDAO;
	}

	public void setResellerDAO(ResellerDaoImpl resellerDAO) {
		this.resellerDAO = resellerDAO;
	}

	public CustomerDaoImpl getCustDAO() {
		return custDAO;
	}

	public void setCustDAO(CustomerDaoImpl custDAO) {
		this.custDAO = custDAO;
	}

	public DataAccessAuthDaoImpl getDataAccessAuthDAO() {
		return dataAccessAuthDAO;
	}

	public void setDataAccessAuthDAO(DataAccessAuthDaoImpl dataAccessAuthDAO) {
		this.dataAccessAuthDAO = dataAccessAuthDAO;
	}

	/**
	 * Returns odUserDAO, the DAO that addUser and removeUserFromReseller use for User records.
	 */
	public UserDAOImpl getUserDAO() {
		return odUserDAO;
	}

	public void setOdUserDAO(UserDAOImpl odUserDAO) {
		this.odUserDAO = odUserDAO;
	}

	public SUnitDaoImpl getSuDAO() {
		return suDAO;
	}

	public void setSuDAO(SUnitDaoImpl suDAO) {
		this.suDAO = suDAO;
	}

	public OSUserBindingDaoImpl getOsUserBindingDAO() {
		return osUserBindingDAO;
	}

	public void setOsUserBindingDAO(OSUserBindingDaoImpl osUserBindingDAO) {
		this.osUserBindingDAO = osUserBindingDAO;
	}

	public LicenseFileDaoImpl getLicenseDAO() {
		return licenseDAO;
	}

	public void setLicenseDAO(LicenseFileDaoImpl licenseDAO) {
		this.licenseDAO = licenseDAO;
	}
	
	/**
	 * Replaces the AuthorizationServiceImpl behind every grant, revoke, actAs and
	 * doWithoutAccessControl call in this class.
	 */
	public void setAuthorizationService(AuthorizationServiceImpl auth) {
		this.auth = auth;
	}
	

}
