/*
 * Manages how platform users are attached to and detached from customers, resellers and tenants,
 * using JPA queries on the caller's EntityManager. Removing a user from a customer unbinds them
 * from each of its tenants. For each tenant it deletes the B1 user bindings for that company
 * database and removes license modules unless another tenant of the same customer or installation
 * number still uses the same B1 name. It drops the common DB login when no other company on the
 * same DB server needs it, and queues shared-folder permission removals that the caller applies in
 * one batch. When a Task is given, the removed license assignments are saved as a JSON task
 * property, which syncUserOfCustomer later reads back to reassign the modules while re-adding DB
 * logins. Non-operator users are then soft-deleted by deleteUser, while operators keep their
 * account.
 */
package com.sap.businessone.sld.utils;

import com.google.gson.Gson;
import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.taskframework.jpa.EntityManagerProxy;
import com.sap.odataframework.ac.auth.IAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("UserManagerService")
public final class UserManager extends BaseUserManager {
	private final Logger logger = LoggerFactory.getLogger(UserManager.class);

	/**
	 * Supplies the SSO manager whose service principal name is never deleted and never loses
	 * shared-folder access here.
	 */
	@Autowired
	private AuthenticationService authService;
	
	/**
	 * Deletes B1 user bindings when the EntityManager passed in is not an EntityManagerProxy.
	 */
	@Autowired
	private B1UserBindingDaoImpl b1userDao;
	
	/**
	 * Wraps the customer lookups and, for operators, the OS-binding lookup in
	 * doWithoutAccessControl.
	 */
	@Autowired
	private AuthorizationServiceImpl auth;

	public UserManager() {
		super();
	}

	/**
	 * Returns the first customer whose group is one of the groups of a non-deleted user bound to
	 * this OS name, or null when there is none; a null or empty name or a null EntityManager
	 * throws ParameterNotFound.
	 */
	public Customer findCustomerByUser(final String osname, final EntityManager em) {
		if (osname == null || osname.isEmpty() || em == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound); // internal error: invalid
													// parameter
		}

		// lower() is applied to the parameter only, so stored osUser values match only when they
		// equal the lower-cased input.
		List<Customer> customers = auth.doWithoutAccessControl(new IAction<List<Customer>>() {

			@Override
			public List<Customer> excute() {
				return em
						.createQuery(
								"select c from Customer c where c.grp in (select o.user.grps from OSUserBinding o where o.osUser=lower(:osname) and o.user.deleted=false)",
								Customer.class).setParameter("osname", osname)
						.getResultList();
			}
		});

		if (CollectionUtils.isEmpty(customers)) {
			return null;
		}

		// Several customers can match when the user is in several groups; the query has no ORDER
		// BY, so which one comes first is not fixed.
		return customers.get(0);
	}

	/**
	 * Same lookup through NamedUserBinding, matching the username exactly with no lower-casing.
	 */
	public Customer findCustomerByNamedUser(final String username,
			final EntityManager em) {
		if (username == null || username.isEmpty() || em == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound); // internal error: invalid
													// parameter
		}

		List<Customer> customers = auth
				.doWithoutAccessControl(new IAction<List<Customer>>() {

					@Override
					public List<Customer> excute() {
						return em
								.createQuery(
										"select c from Customer c where c.grp in (select o.user.grps from NamedUserBinding o where o.username=:username and o.user.deleted=false)",
										Customer.class)
								.setParameter("username", username)
								.getResultList();
					}
				});
		if (CollectionUtils.isEmpty(customers)) {
			return null;
		}

		return customers.get(0);
	}

	public Reseller findResellerByUser(String osname, EntityManager em) {
		if (osname == null || osname.isEmpty() || em == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound); // internal error: invalid
													// parameter
		}
		// Unlike the customer lookups, this query runs under the normal access control rather than
		// inside doWithoutAccessControl.
		List<Reseller> resellers = em
				.createQuery(
						"select r from Reseller r where r.grp in (select o.user.grps from OSUserBinding o where o.osUser=lower(:osname) and o.user.deleted=false)",
						Reseller.class).setParameter("osname", osname)
				.getResultList();
		if (resellers == null || resellers.isEmpty()) {
			return null;
		}
		return resellers.get(0);
	}

	/**
	 * Without a task, removed license assignments are not recorded, so syncUserOfCustomer has
	 * nothing to reassign.
	 */
	public boolean removeUserFromCustomer(User user, Customer customer,
			EntityManager em) {
		return this.removeUserFromCustomer(user, customer, em, null, null);
	}

	public boolean removeUserFromCustomer(User user, Customer customer,
			EntityManager em, Task task, EntityManager taskEntityManager) {
		if (user == null || customer == null || em == null) {
			// internal error: invalid parameter
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		// Operators skip the membership check and are never deleted, but they are still unbound
		// from the customer's tenants below.
		boolean isOperator = isOperator(user.getId(), em);
		if (!isOperator) {
			Grp customerGrp = customer.getGrp();
			List<User> users = customerGrp.getUsers();
			if (users == null || !users.contains(user)) {
				// Error 3200 carries the user's OS name (or id, see getName) and the customer
				// name.
				throw new ODataServiceException(3200, getName(user, em),
						customer.getName());
			}
			users.remove(user);
		}

		List<Tenant> tenants = em
				.createQuery(
						"select t from Tenant t where t.customer.id = :custId",
						Tenant.class).setParameter("custId", customer.getId())
				.getResultList();

		if (CollectionUtils.isNotEmpty(tenants)) {
			// Permission items from every tenant are collected in one list and applied in a single
			// changePermissions call.
			FolderPermissionManager mgr = new FolderPermissionManager();
			List<PermissionItemPara> items = new ArrayList<PermissionItemPara>();
			for (Tenant nant : tenants) {
				// Tenants whose group does not contain the user return false here and add no
				// permission item.
				this.unbindUserFromTenant(items, user, nant, em, task,
						taskEntityManager);
			}
			mgr.changePermissions(items);
		}
		// deleteUser runs only after the unbinding, because it rejects with 4104 a user who still
		// belongs to a tenant group.
		if (!isOperator) {
			return this.deleteUser(user, em);
		} else
			return true;
	}

	public boolean removeUserFromReseller(User user, Reseller reseller,
			EntityManager em) {
		return this.removeUserFromReseller(user, reseller, em, null, null);
	}

	/**
	 * Unlike the customer case, membership is checked for operators too, and no tenant, license or
	 * DB-login cleanup happens.
	 */
	public boolean removeUserFromReseller(User user, Reseller reseller,
			EntityManager em, Task task, EntityManager taskEntityManager) {
		if (user == null || reseller == null || em == null) {
			// internal error: invalid parameter
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		Grp resellerGrp = reseller.getGrp();
		List<User> users = resellerGrp.getUsers();
		if (users == null || !users.contains(user)) {
			throw new ODataServiceException(3200, getName(user, em),
					reseller.getName());
		}
		users.remove(user);
		if (!this.isOperator(user.getId(), em)) {
			return this.deleteUser(user, em);
		} else {
			return true;
		}
	}

	/**
	 * Throws 4103 when the user is not in the tenant's group; the permission items it adds must be
	 * applied by the caller.
	 */
	public boolean unbindUserFromTenant(List<PermissionItemPara> items,
			User user, Tenant tenant, EntityManager em) {
		Grp tenantGrp = tenant.getGrp();
		List<User> users = tenantGrp.getUsers();
		if (users == null || !users.contains(user)) {
			throw new ODataServiceException(4103, getName(user, em),
					tenant.getId());
		}

		return this.unbindUserFromTenant(items, user, tenant, em, null, null);
	}

	/**
	 * Returns false without changes when the user is not in the tenant's group; the caller decides
	 * whether that is an error.
	 */
	private boolean unbindUserFromTenant(List<PermissionItemPara> items,
			User user, final Tenant tenant, final EntityManager em, Task task,
			EntityManager taskEntityManager) {
		final int id = user.getId();
		int tenantID = tenant.getId();
		Grp tenantGrp = tenant.getGrp();
		List<User> users = tenantGrp.getUsers();
		if (users == null || !users.contains(user)) {
			return false;
		}
		users.remove(user);
		
		CompanyDB companydb = tenant.getCompanyDB();
		DBServerInstance dbserver = companydb.getDbSvrInstance();
		// keep the common DB login if the user still has another company on the same DB server
		boolean needRemoveCommon = true;
		// Example: a user bound to company DB 7 (being removed) and DB 9, both on DB server 3,
		// keeps the common login; if DB 9 were on server 4 it would be removed.
		if(isOperator(id, em))
		{
			needRemoveCommon = false;
		}
		else
		{
			List<B1UserBinding> b1userbings = user.getB1UserBindings();
			if (CollectionUtils.isNotEmpty(b1userbings)) {
				for (B1UserBinding b1user : b1userbings) {
					// Bindings to the company DB being removed are skipped, so only other
					// companies on the same server keep the common login.
					if(b1user.getCompanydb().getId().intValue() == companydb.getId().intValue()) continue;
					if(b1user.getCompanydb().getDbSvrInstance().getId().intValue() == dbserver.getId().intValue()){
						needRemoveCommon = false;
						break;
					}
				}
			}
		}
		
		List<B1UserBinding> b1users = user.getB1UserBindings();
		if (CollectionUtils.isNotEmpty(b1users)) {
			for (B1UserBinding b1user : b1users) {
				// Only bindings for this tenant's company DB are deleted; bindings to other
				// company DBs stay.
				if(!Objects.equals(b1user.getCompanydb().getId(), companydb.getId())) continue;

				String plainName = b1user.getB1UserName();
				// The encrypted form is what the later query compares against stored b1UserName
				// values.
				String ciphername = this.encrypt(plainName);
				if (em instanceof EntityManagerProxy) {
					em.remove(b1user);
				} else {
					b1userDao.delete(b1user);
				}
				
				boolean needRemoveLicenseAssignment = true;
				String installationNumber = tenant.getCustomer().getInstallationNumber();
				// A blank installation number means no license work at all for this binding.
				if (org.apache.commons.lang.StringUtils.isBlank(installationNumber)) {
					needRemoveLicenseAssignment = false;
				}else{
					List<B1UserBinding> sameb1users = em
							.createQuery("select ub from B1UserBinding ub where ub.b1UserName = :sboname", B1UserBinding.class)
							.setParameter("sboname", ciphername).getResultList();
					if (CollectionUtils.isNotEmpty(sameb1users)) {
						int customerID = tenant.getCustomer().getId();
						for(B1UserBinding sameb1user : sameb1users)
						{
							// Each matching binding's company DB is mapped to its first tenant;
							// bindings without a tenant, or pointing at this same tenant, do not
							// count.
							List<Tenant> tenants = em.createQuery(
									"select tenant from Tenant tenant where tenant.companyDB.id = :id", Tenant.class)
									.setParameter("id", sameb1user.getCompanydb().getId()).getResultList();
							if (CollectionUtils.isEmpty(tenants)) {
								continue;
							}
							Tenant nant = tenants.get(0);
							if (nant.getId().intValue() == tenantID) {
								continue;
							}
							
							Customer customer = nant.getCustomer();
							// Example: the same B1 name used by a tenant of customer 4, while
							// customer 4 is being cleaned, or by any customer with the same
							// installation number, keeps the license.
							if (customerID == customer.getId().intValue() 
									|| installationNumber.equals(customer.getInstallationNumber())) {
								needRemoveLicenseAssignment = false;
								break;
							}
						}
					}
				}
				
				if(needRemoveLicenseAssignment)
				{
					LicenseServer ls = tenant.getHostingUnit().getLicenseServer();
					LicenseManager lm = null;
					List<LicenseAssignment> lasOfUser = new ArrayList<LicenseAssignment>();
					// The finally block disconnects the license manager even when reading or
					// removing modules throws.
					try{
						lm = LicenseManager.getLicenseManager(ls);
										
						List<LicenseModule> lms = lm.getLicenseModulesByUser(plainName, installationNumber);
						for(LicenseModule lmou : lms){
							LicenseAssignment la = new LicenseAssignment();
							la.setB1UserName(plainName);
							la.setModuleType(lmou.getType());
							lasOfUser.add(la);
						}
						lm.assignLicenseModule(lasOfUser, installationNumber, Enums.OP_TYPE.REMOVE);
					}finally{
						if(null != lm){
							lm.disconnect();
						}
					}
					
					// taskEntityManager must be non-null whenever task is; the property is
					// committed at once in its own transaction, separate from em.
					if(task != null)
					{
						TaskProperty tp = new TaskProperty();
						tp.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
						tp.setDescription("remove license");
						tp.setName("LicenseInfo");
						
						LicenseInfo li = new LicenseInfo();
						li.installNo = installationNumber;
						li.las = lasOfUser;
						li.liceseServerID = ls.getId();
						
						// This JSON is what syncUserOfCustomer parses back into LicenseInfo to
						// reassign the modules.
						tp.setValue(new Gson().toJson(li));
						tp.setTask(task);
						
						taskEntityManager.getTransaction().begin();
						taskEntityManager.persist(tp);
						taskEntityManager.getTransaction().commit();	
					}
				}	
			}
		}
		
		List<OSUserBinding> osusers = em
				.createQuery(
						"select osuser from OSUserBinding osuser where osuser.user.id=:id",
						OSUserBinding.class).setParameter("id", id)
				.getResultList();
		// For operators the lookup is repeated without access control and its result replaces the
		// first one.
		if(isOperator(id, em)){
			osusers = auth.doWithoutAccessControl(new IAction<List<OSUserBinding>>(){
				@Override
				public List<OSUserBinding> excute() {
					return 	em
							.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id",OSUserBinding.class)
							.setParameter("id", id)
							.getResultList();
				}});
		}
		// A user with no OS binding cannot be unbound and gets error 4000.
		if (osusers == null || osusers.isEmpty()) {
			throw new ODataServiceException(4000);
		}
		OSUserBinding osuserBind = osusers.get(0);

		// The common DB login is dropped for trusted or unset connections, or hosting units at
		// version 882.073.00 or lower, and only when needRemoveCommon is still true.
		if ((companydb.getIsTrustedConnection() == null
				|| companydb.getIsTrustedConnection() == true || VersionHelper
				.compare(tenant.getHostingUnit().getVersion(), "882.073.00") <= 0)
				&& needRemoveCommon) {
			removeDBLogin(osuserBind.getOsUser(), dbserver, tenant
					.getHostingUnit().getCommonDB().getName());
		}

		/* remove access rights */
		String path = SBOSharedFolderUtil.getSBOSharedFolderFullPath(tenant);
		String principalName = this.authService.getSSOMgr()
				.getServicePrincipalName();
		// The service principal is compared case-insensitively and never gets a removal item.
		if (principalName.compareToIgnoreCase(osuserBind.getOsUser()) != 0) {
			items.add(new PermissionItemPara(path, osuserBind.getOsUser(),
					270467583L, 3L, false,
					"removeAccessPermission"));
		}
		return true;
	}

	/**
	 * Re-adds DB logins for every tenant of the customer that still has the user in its group,
	 * then, when a task is given, reassigns license modules from each of its LicenseInfo
	 * properties.
	 */
	public boolean syncUserOfCustomer(User user, Customer customer,
			EntityManager em, Task task) {
		List<Tenant> tenants = em
				.createQuery(
						"select t from Tenant t where t.customer.id = :custId",
						Tenant.class).setParameter("custId", customer.getId())
				.getResultList();
		if (CollectionUtils.isNotEmpty(tenants)) {
			for (Tenant nant : tenants) {
				this.syncUserOfTenant(user, nant, em);
			}
		}
		
		if(task == null)
		{
			return true;
		}
		
		List<TaskProperty> propList = task.getTaskProperties();
		for (TaskProperty tp : propList) {
			// Property names match case-insensitively, so each LicenseInfo entry recorded during
			// unbinding is replayed with ASSIGN.
			if (tp.getName().equalsIgnoreCase("LicenseInfo")) {
				LicenseInfo li = new Gson().fromJson(tp.getValue(), LicenseInfo.class);
				
				LicenseServer ls = em.find(LicenseServer.class, li.liceseServerID);
				LicenseManager lm = LicenseManager.getLicenseManager(ls);
				lm.assignLicenseModule(li.las, li.installNo, Enums.OP_TYPE.ASSIGN);
				lm.disconnect();
			}
		}

		return true;
	}

	/**
	 * Returns false when the user is not in the tenant's group or has no OS binding; otherwise
	 * adds logins and returns true.
	 */
	private boolean syncUserOfTenant(User user, Tenant tenant, EntityManager em) {
		if (!tenant.getGrp().getUsers().contains(user)) {
			return false;
		}

		int id = user.getId();
		List<OSUserBinding> osusers = em
				.createQuery(
						"select osuser from OSUserBinding osuser where osuser.user.id=:id",
						OSUserBinding.class).setParameter("id", id)
				.getResultList();
		if (osusers == null || osusers.isEmpty()) {
			return false;
		}
		OSUserBinding osuserBind = osusers.get(0);

		CompanyDB companydb = tenant.getCompanyDB();
		DBServerInstance dbserver = companydb.getDbSvrInstance();
		// Same connection and version test as removal, but without the other-company check, and it
		// adds both the company DB and the common DB login.
		if (companydb.getIsTrustedConnection() == null
				|| companydb.getIsTrustedConnection() == true
				|| VersionHelper.compare(tenant.getHostingUnit().getVersion(),
						"882.073.00") <= 0) {
			this.addDBLogin(osuserBind.getOsUser(), dbserver,
					companydb.getName());

			this.addDBLogin(osuserBind.getOsUser(), dbserver, tenant
					.getHostingUnit().getCommonDB().getName());
		}
		return true;
	}

	/**
	 * Soft-deletes a user: a null user or missing OS binding gives 4000, the service principal
	 * gives 4101, and membership in any tenant group gives 4104.
	 */
	public boolean deleteUser(User user, EntityManager em) {
		if (user == null) {
			throw new ODataServiceException(4000);
		}

		// An already deleted user returns true with no further checks or changes.
		if (user.getDeleted())
			return true;

		int id = user.getId();
		List<OSUserBinding> osusers = em
				.createQuery(
						"select osuser from OSUserBinding osuser where osuser.user.id=:id",
						OSUserBinding.class).setParameter("id", id)
				.getResultList();
		if (osusers == null || osusers.isEmpty()) {
			throw new ODataServiceException(4000);
		}

		OSUserBinding osuserBind = osusers.get(0);

		String principaName = this.authService.getSSOMgr()
				.getServicePrincipalName();
		if (osuserBind.getOsUser().equalsIgnoreCase(principaName)) {
			throw new ODataServiceException(4101);
		}

		List<Tenant> tenants = em
				.createQuery(
						"select t from Tenant t where t.grp IN (SELECT u.grps FROM User u WHERE u.id = :id)",
						Tenant.class).setParameter("id", id).getResultList();
		// The message lists the company DB names, for example "DB1;DB2;", with a trailing
		// semicolon.
		if (CollectionUtils.isNotEmpty(tenants)) {
			String tenantIds = "";
			for (Tenant tenant : tenants) {
				tenantIds += tenant.getCompanyDB().getName() + ";";
			}
			throw new ODataServiceException(4104, osuserBind.getOsUser(),
					tenantIds);
		}

		// The user is taken out of each group's user list on both sides before the flags are set.
		List<Grp> grps = user.getGrps();
		if (grps != null) {
			for (Grp grp : grps) {
				grp.getUsers().remove(user);
			}
		}

		// The row is kept; deleted=true and status "Inactive" mark it, and both entities are
		// merged into em.
		user.setGrps(null);
		user.setDeleted(true);
		user.setStatus("Inactive");
		em.merge(user);
		em.merge(osuserBind);
		return true;
	}

	/**
	 * Operator means role id 1 for userHasRole.
	 */
	public boolean isOperator(Integer userId, EntityManager em) {
		return userHasRole(1, userId, em);
	}

	/**
	 * Reseller means role id 5 for userHasRole.
	 */
	public boolean isReseller(Integer userId, EntityManager em) {
		return userHasRole(5, userId, em);
	}
	
	/**
	 * Returns whether a B1 user name may be bound for this OS user and installation number; false
	 * means another user under the same installation number already holds it.
	 */
	public boolean checkSBOUser(String b1UserName, String osUserName, String installationNumber, Integer customerID, EntityManager em) 
	{
		if(b1UserName == null || osUserName == null || installationNumber == null) 
		{
			throw new ODataServiceException(ErrorConstant.ParameterNotFound); //internal error: invalid parameter
		}
		
		// A known customer with a different installation number is rejected with 4105; an unknown
		// customer id is ignored.
		if(customerID != null)
		{
			 Customer cus = em.find(Customer.class, customerID);
			 if((cus != null) && (!installationNumber.equals(cus.getInstallationNumber())))
			 {
				 throw new ODataServiceException(4105, customerID);
			 }
		}
		
		// Installation number "-1" skips all checks.
		if ("-1".equals(installationNumber)) {
			return true;
		}
		
		// The name is lower-cased before encryption, so the check matches bindings stored from the
		// lower-cased form.
		b1UserName = b1UserName.toLowerCase();

		List<OSUserBinding> osusers = em
				.createQuery("select osuser from OSUserBinding osuser where lower(osuser.osUser) = lower(:osname) and osuser.user.deleted=false", OSUserBinding.class)
				.setParameter("osname", osUserName).getResultList();
		
		// With no live OS binding, userId stays -1 and the caller is neither operator nor
		// reseller, so any same-installation binding leads to false.
		int userId = -1;
		boolean isOperator = false;
		boolean isReseller = false;
		if (CollectionUtils.isNotEmpty(osusers)) {
			userId = osusers.get(0).getUser().getId();
			isOperator = this.isOperator(userId, em);
			isReseller = this.isReseller(userId, em);
		}

		b1UserName = this.encrypt(b1UserName);
		
		List<B1UserBinding> b1users = em
				.createQuery("select ub from B1UserBinding ub where ub.b1UserName = :sboname", B1UserBinding.class)
				.setParameter("sboname", b1UserName).getResultList();
		
		// A name with no bindings anywhere is free to use.
		if(CollectionUtils.isEmpty(b1users)){
			return true;
		}
		
		for(B1UserBinding b1user : b1users)
		{
			List<Tenant> tenants = em.createQuery(
					"select tenant from Tenant tenant where tenant.companyDB.id = :id", Tenant.class)
					.setParameter("id", b1user.getCompanydb().getId()).getResultList();
			if (CollectionUtils.isEmpty(tenants)) {
				continue;
			}
			
			Customer customer = tenants.get(0).getCustomer();
			// Bindings under other installation numbers never block the name.
			if (!installationNumber.equals(customer.getInstallationNumber())) {
				continue;	
			}else{
				// Example: a binding owned by user 12 under customer 4 passes when the caller
				// resolves to user 12 and customerID is 4, or when user 12 is an operator or
				// reseller; if the caller is user 15 and not an operator or reseller, the method
				// returns false.
				if ((customerID != null && customerID == customer.getId().intValue() && b1user.getUser().getId().intValue() == userId) ||
						((isOperator || isReseller) && b1user.getUser().getId().intValue() == userId)) 
				{
					continue;
				}else{
					return false;
				}
			}				
		}
		
		return true;
	}
	
	/**
	 * Uses a new CipherHandler per call and turns any encryption failure into error 4012.
	 */
	private String encrypt(String plaintext) {
		CipherAdapter<String, String> cipher = new CipherHandler();
		try {
			return cipher.encrypt(plaintext);
		} catch (Exception e) {
			throw new ODataServiceException(4012, e);
		}
	}

	/**
	 * Returns the OS user name of the first binding, or the numeric id as text (for example "42")
	 * when there is no binding or its name is empty.
	 */
	public String getName(User user, EntityManager em) {
		if (user == null || em == null) {
			// internal error: invalid parameter
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		OSUserBinding osuserBind = null;
		List<OSUserBinding> osusers = em
				.createQuery(
						"select osuser from OSUserBinding osuser where osuser.user.id=:id",
						OSUserBinding.class).setParameter("id", user.getId())
				.getResultList();
		if (osusers != null && !osusers.isEmpty()) {
			osuserBind = osusers.get(0);
		}

		if (osuserBind != null && osuserBind.getOsUser() != null
				&& !osuserBind.getOsUser().isEmpty()) {
			return osuserBind.getOsUser();
		} else {
			return String.valueOf(user.getId());
		}
	}
}
