/*
 * Stores and removes customers under a few checks, and reacts when a customer is authorized to, or
 * unauthorized from, a group that belongs to a reseller. Saving requires a group, and a new
 * customer's name must not already be used; deletion fails once tenants exist, and the customer's
 * group is dismantled first. The authorize hooks check that the target group can see every license
 * file and hosting unit the customer uses, then attach its reseller. The unauthorize hooks undo
 * that link and strip tenant access records, license assignments, quotas and reseller user
 * bindings.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.ac.auth.impl.ResourceTypeService;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.function.CustomerService;
import com.sap.businessone.sld.function.GroupService;
import com.sap.businessone.sld.function.TenantService;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.od.TrialRequest;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.odataframework.ac.auth.IAction;
import com.sap.odataframework.ac.auth.IActionWithoutReturn;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Registered under the name "CustomerDAO" and also called back by the authorization service
 * through the four before/after hooks.
 */
@Repository("CustomerDAO")
public class CustomerDaoImpl extends GenericDAOImpl<Customer> implements
		IAuthorizationEvent<Customer> {

	@Autowired
	@Qualifier("UserDAO")
	private UserDAOImpl userDao;

	@Autowired
	@Qualifier("UserManagerService")
	private UserManager userMgr;

	@Autowired
	private AuthorizationServiceImpl auth;

	@Autowired
	private ResellerDaoImpl resellerDao;

	@Autowired
	private SUnitDaoImpl suDAO;

	@Autowired
	@Qualifier("LicenseFileDAO")
	private LicenseFileDaoImpl licenseDAO;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private ResourceTypeService resourceTypeService;

	@Autowired
	private DataAccessAuthDaoImpl dataAccessDao;

	@Autowired
	private CustomerService customerService;

	@Autowired
	private GroupService grpService;

	@Autowired
	private MessageService msgService;

	@Autowired
	private LicenseQuotaDao licenseQuotaDao;

	@Autowired
	private TenantDaoImpl tenantDao;

	@Override
	public void persist(Customer cust) {
		// A creation date given by the caller is kept; only a missing one is filled with the
		// current time.
		if (null == cust.getCreationDate()) {
			cust.setCreationDate(new Date());
		}
		this.validate(cust);
		// Runs after validate, so a customer missing its group reports 3137 before any name clash
		// is checked; any existing customer with the same name gives 3117.
		Query query = em.createQuery("SELECT c FROM Customer c WHERE c.name = :name").setParameter("name",
				cust.getName());
		if (query.getResultList().size() >= 1) {
			throw new ODataServiceException(3117, new Object[] { cust.getName() });
		}
		super.persist(cust);
	}

	@Override
	public Customer merge(Customer cust) {
		// Unlike persist, merge does not check for duplicate names; only the group is required.
		this.validate(cust);
		return super.merge(cust);
	}

	/**
	 * preRemove and the authorization code read the group without a null check, so saving without
	 * one is rejected here.
	 */
	public void validate(Customer cust) {
		if (cust.getGrp() == null) {
			throw new ODataServiceException(3137, new Object[] { cust.getName() });
		}
	}

	@Override
	public void delete(Customer cust) {
		// The group and its users are taken apart before the tenant check below is made.
		this.preRemove(cust);
		// A customer with any tenant cannot be deleted and fails with 3207.
		List<Tenant> tenants = em.createQuery("select t from Tenant t where t.customer.id=:id", Tenant.class)
				.setParameter("id", cust.getId()).getResultList();
		if (CollectionUtils.isNotEmpty(tenants)) {
			throw new ODataServiceException(3207, new Object[] { cust.getName() });
		}
		List<TrialRequest> trialRequests = em
				.createQuery("select t from TrialRequest t where t.customer.id=:id", TrialRequest.class)
				.setParameter("id", cust.getId()).getResultList();
		// Trial requests are detached rather than deleted, so they outlive the customer.
		for (TrialRequest t : trialRequests) {
			t.setCustomer(null);
		}
		super.delete(cust);
	}

	/**
	 * Makes a shallow copy in the same order, so the caller can change the source list while
	 * looping over the copy.
	 */
	private <T> List<T> convertList(List<T> list) {
		List<T> values = new ArrayList<T>();
		for (T o : list) {
			values.add(o);
		}
		return values;
	}

	public void preRemove(Customer cust) {
		Grp g = cust.getGrp();
		List<User> users = g.getUsers();
		// copy so that the group's user list can change while iterating
		users = convertList(users);
		// Every user loses membership in the group; operators are kept, all other members are
		// deleted.
		for (User u : users) {
			u.getGrps().remove(g);
			if (this.userMgr.isOperator(u.getId(), em))
				continue;
			this.userDao.delete(u);
		}
		// Copied into a final local so the anonymous action below can use it.
		final int grpid = g.getId().intValue();
		// Removes the relationship rows where this group is either the child or the parent, with
		// access control turned off; the bulk delete runs straight against the database.
		this.auth.doWithoutAccessControl(new IActionWithoutReturn() {

			@Override
			public void execute() {
				CustomerDaoImpl.this.em
						.createQuery(
								"delete from GroupRelationship g where g.groupID = :groupID or g.parentGroup = :groupID")
						.setParameter("groupID", grpid).executeUpdate();
			}
		});
		// The group is removed only after its memberships and relationships are gone.
		em.remove(g);
	}

	@Override
	public void beforeAuthorize(Customer instance, Integer targetGroupId, String params) {

		// A group that holds only the id is used as the lookup key; targets that are not reseller
		// groups need no checks.
		UserGroup grp = new UserGroup();
		grp.setId(targetGroupId);
		Reseller reseller = resellerDao.findByGrp(grp);
		if (null == reseller) {
			return;
		}
		// A customer already owned by a different reseller's group is refused with 10006; the same
		// reseller passes.
		if (null != instance.getReseller()
				&& !Objects.equals(instance.getReseller().getGrp().getId(), targetGroupId)) {
			throw new ODataServiceException(10006);
		}
		// params supplies an installation number only when the customer has none yet.
		if (null == instance.getInstallationNumber() && null != params) {
			String installationNumber = params;
			this.customerService.changeInstallationNumber(instance, installationNumber);
		}
		// actAs runs each query as the target group, so both lists hold only what that group can
		// see.
		List<LicenseFile> licenseFiles = auth.actAs(new IAction<List<LicenseFile>>() {

			@Override
			public List<LicenseFile> excute() {
				return CustomerDaoImpl.this.licenseDAO.findAll();
			}
		}, targetGroupId);

		List<SUnit> serviceUnits = auth.actAs(new IAction<List<SUnit>>() {

			@Override
			public List<SUnit> excute() {
				return CustomerDaoImpl.this.suDAO.findAll();
			}
		}, targetGroupId);

		List<Tenant> tenants = em.createQuery("select t from Tenant t where t.customer.id=:customerId", Tenant.class)
				.setParameter("customerId", instance.getId()).getResultList();
		// License checks apply only to an installation number that is set and is not "-1"; the
		// hosting unit check further down applies in every case.
		if (null != instance.getInstallationNumber()
				&& !"-1".equals(instance.getInstallationNumber())) {
			List<LicenseFile> allLicenseFiles = em
					.createQuery("select l from LicenseFile l where l.installationNumber=:installationNumber",
							LicenseFile.class)
					.setParameter("installationNumber", instance.getInstallationNumber()).getResultList();
			// Every license file with the customer's installation number must be visible to the
			// group; for example, if files 5 and 7 exist and the group sees only 5, file 7 raises
			// 10007.
			if (CollectionUtils.isNotEmpty(allLicenseFiles)) {
				if (CollectionUtils.isEmpty(licenseFiles)) {
					throw new ODataServiceException(10007);
				}
				for (LicenseFile allLf : allLicenseFiles) {
					boolean isVisible = false;
					for (LicenseFile lf : licenseFiles) {
						if (allLf.getId().intValue() != lf.getId().intValue())
							continue;
						isVisible = true;
						break;
					}
					if (isVisible)
						continue;
					throw new ODataServiceException(10007);
				}
			}
			// Tenants without a license file are skipped; every other tenant's file must be among
			// the visible ones.
			if (CollectionUtils.isNotEmpty(tenants)) {
				if (CollectionUtils.isEmpty(licenseFiles)) {
					throw new ODataServiceException(10007);
				}
				for (Tenant t : tenants) {
					if (null == t.getLicenseFile())
						continue;
					boolean isVisible = false;
					for (LicenseFile lf : licenseFiles) {
						if (t.getLicenseFile().getId().intValue() != lf.getId().intValue())
							continue;
						isVisible = true;
						break;
					}
					if (isVisible)
						continue;
					throw new ODataServiceException(10007);
				}
			}
		}
		// Every tenant's hosting unit must be one of the service units the target group sees,
		// otherwise 10008.
		if (CollectionUtils.isNotEmpty(tenants)) {
			if (CollectionUtils.isEmpty(serviceUnits)) {
				throw new ODataServiceException(10008);
			}
			for (Tenant t : tenants) {
				boolean isVisible = false;
				for (SUnit su : serviceUnits) {
					if (t.getHostingUnit().getId().intValue() != su.getId()
							.intValue())
						continue;
					isVisible = true;
					break;
				}
				if (isVisible)
					continue;
				throw new ODataServiceException(10008);
			}
		}

	}

	@Override
	public void afterAuthorize(Customer instance, Integer targetGroupId, String params) {
		UserGroup grp = new UserGroup();
		grp.setId(targetGroupId);
		Reseller reseller = resellerDao.findByGrp(grp);
		if (null == reseller) {
			return;
		}
		// Runs once authorization is done and links the customer to the reseller of the target
		// group.
		instance.setReseller(reseller);
	}

	@Override
	public void beforeUnauthorize(Customer instance, Integer targetGroupId) {
		UserGroup grp = new UserGroup();
		grp.setId(targetGroupId);
		Reseller reseller = resellerDao.findByGrp(grp);
		if (null == reseller) {
			return;
		}
		// Unauthorizing from a reseller group requires that the customer has a reseller, else
		// 10010.
		if (null != instance && null == instance.getReseller()) {
			throw new ODataServiceException(10010);
		}
	}

	@Override
	public void afterUnauthorize(Customer instance, Integer targetGroupId) {
		Customer cus;
		UserGroup grp = new UserGroup();
		grp.setId(targetGroupId);
		Reseller reseller1 = resellerDao.findByGrp(grp);
		if (null == reseller1) {
			return;
		}
		// Nothing is undone for a customer no longer in the database.
		if (null == (cus = this.em.find(Customer.class, instance.getId()))) {
			return;
		}
		if (null != instance && null != instance.getReseller()) {
			List<Tenant> tenants = em.createQuery("select t from Tenant t where t.customer.id=:customerId", Tenant.class)
					.setParameter("customerId", instance.getId()).getResultList();
			Reseller reseller = instance.getReseller();
			// Members of the reseller's group, used below to tell reseller staff apart from the
			// customer's own tenant users.
			List<UserParam> resellerUsers = this.grpService.getAllUsers(reseller.getGrp());
			if (CollectionUtils.isNotEmpty(tenants)) {
				for (Tenant t : tenants) {
					String resourceType = this.resourceTypeService.getResourceType(Tenant.class);
					// The tenant's data access record is removed when one exists.
					DataAccessAuth daa = this.dataAccessDao.findById(resourceType, t.getId());
					if (null != daa) {
						this.dataAccessDao.delete(daa);
					}
					// For each non-reseller tenant user, license assignments are cleared and the
					// customer's quota is deleted; this repeats once per such user.
					if (null != instance.getInstallationNumber()) {
						List<User> tenantUsers = t.getGrp().getUsers();
						if (CollectionUtils.isNotEmpty(tenantUsers)) {
							List<Integer> userIds = new ArrayList<Integer>();
							for (User tenantUser : tenantUsers) {
								boolean isResellerUser = false;
								if (CollectionUtils.isNotEmpty(resellerUsers)) {
									for (UserParam resellerUser : resellerUsers) {
										if (tenantUser.getId().intValue() != resellerUser.getId().intValue())
											continue;
										isResellerUser = true;
										break;
									}
								}
								// Reseller users are gathered and unbound only after the scan of
								// the tenant's users finishes.
								if (isResellerUser) {
									userIds.add(tenantUser.getId());
									continue;
								}
								this.clearLicenseAssignments(t, tenantUser.getId());
								this.clearLicenseAllocation(instance);
							}
							for (Integer userId : userIds) {
								this.tenantService.unbindUser(t, userId);
							}
						}
					}
					// The tenant's license file link is dropped; tenants without one keep going.
					if (null == t.getLicenseFile())
						continue;
					t.setLicenseFile(null);
				}
			}
			// The reseller link is always cleared, but the installation number is cleared only
			// when it is not "-1".
			instance.setReseller(null);
			if (null != instance.getInstallationNumber()
					&& !"-1".equals(instance.getInstallationNumber())) {
				instance.setInstallationNumber(null);
			}
			this.msgService.warn(MessageCategory.APPLICATION,
					"The customer and owned tenants were unavailable, because the customer has already without license.");
		}
	}

	/**
	 * userId only decides whether work happens, since the user must exist; the removal then covers
	 * every B1 user binding of the tenant, not just this user.
	 */
	private void clearLicenseAssignments(Tenant tenant, Integer userId) {
		List<LicenseModule> lms;
		List<LicenseAssignment> lasOfUser;
		LicenseAssignment la;
		User user = this.em.find(User.class, userId);
		if (null == user) {
			return;
		}
		if (null != tenant.getCustomer().getInstallationNumber()
				&& !"-1".equals(tenant.getCustomer().getInstallationNumber())) {
			List<B1UserBinding> b1users = this.tenantDao.getB1UserBindings(tenant);
			if (CollectionUtils.isNotEmpty(b1users)) {
				LicenseServer ls = tenant.getHostingUnit().getLicenseServer();
				LicenseManager lm = null;
				try {
					// The license manager comes from the license server of the tenant's hosting
					// unit.
					lm = LicenseManager.getLicenseManager(ls);
					for (B1UserBinding b1user : b1users) {
						String b1Username = b1user.getB1UserName();
						// A new list for each binding, so each call removes only that B1 user's
						// modules.
						lasOfUser = new ArrayList<LicenseAssignment>();
						// Each module currently assigned to the B1 user under the customer's
						// installation number becomes one removal entry.
						lms = lm.getLicenseModulesByUser(b1Username,
								tenant.getCustomer().getInstallationNumber());
						for (LicenseModule lmou : lms) {
							la = new LicenseAssignment();
							la.setB1UserName(b1Username);
							la.setModuleType(lmou.getType());
							lasOfUser.add(la);
						}
						lm.assignLicenseModule(lasOfUser, tenant.getCustomer().getInstallationNumber(),
								Enums.OP_TYPE.REMOVE);
					}
				} finally {
					// The disconnect also runs when a call fails; lm stays null if getting the
					// manager itself failed.
					if (null != lm) {
						lm.disconnect();
					}
				}
			}
		}
	}

	private void clearLicenseAllocation(Customer customer) {
		// Removes the license quota kept for this customer.
		this.licenseQuotaDao.deleteQuotaByCustomerId(customer);
	}

	/**
	 * Returns a list, possibly empty, because this query does not require installation numbers to
	 * be unique.
	 */
	public List<Customer> getCustomerByInstallationNumber(String installationNumber) {
		TypedQuery<Customer> query = em.createQuery(
				"select t from Customer t where t.installationNumber = :installationNumber", Customer.class);
		return query.setParameter("installationNumber", installationNumber).getResultList();
	}

	/**
	 * Returns a list with zero or one customer instead of null when the id is not found.
	 */
	public List<Customer> getCustomerById(Integer customerId) {
		TypedQuery<Customer> query = em.createQuery("select t from Customer t where t.id = :id", Customer.class);
		return query.setParameter("id", customerId).getResultList();
	}

	/**
	 * Matches on the reseller's id, so only that field of the given reseller is used.
	 */
	public List<Customer> getCustomersByReseller(Reseller reseller) {
		TypedQuery<Customer> query = em.createQuery(
				"select t from Customer t where t.reseller.id = :resellerId", Customer.class);
		return query.setParameter("resellerId", reseller.getId()).getResultList();
	}

}
