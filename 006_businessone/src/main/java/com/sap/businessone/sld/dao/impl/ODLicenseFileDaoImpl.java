/*
 * Checks and cleans up license-file withdrawals for reseller user groups; it runs as the
 * authorization event hook for LicenseFile. Each hook first resolves the reseller that owns the
 * target group and stops when there is none. Before a withdrawal, it rejects the change with error
 * 10013 if any of the reseller's customers carries the file's installation number or has a tenant
 * bound to the file. After a withdrawal, it walks those customers' tenants and removes license
 * assignments for every tenant user who is also a member of the reseller's group.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.function.GroupService;
import com.sap.businessone.sld.function.TenantService;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.Tenant;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository(value = "ODLicenseFileDAO")
public class ODLicenseFileDaoImpl extends LicenseFileDaoImpl implements IAuthorizationEvent<LicenseFile> {
	
	@Autowired
	private ResellerDaoImpl resellerDao;
	
	@Autowired
	private GroupService grpService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private SUnitDaoImpl suDAO;
	
	@Autowired
	private AuthorizationServiceImpl auth;
	
	@Override
	public void beforeAuthorize(LicenseFile instance, Integer targetGroupId, String params) {
		// The UserGroup carries only the id, which is all findByGrp is given to match on.
		UserGroup grp = new UserGroup();
		grp.setId(targetGroupId);
		Reseller reseller = resellerDao.findByGrp(grp);
		if(null==reseller){
			return;
		}
	}

	@Override
	public void afterAuthorize(LicenseFile instance, Integer targetGroupId, String params) {
	}

	@Override
	public void beforeUnauthorize(LicenseFile instance, Integer targetGroupId) {
		// When no reseller is found for the target group, the withdrawal proceeds with no checks
		// at all.
		UserGroup grp = new UserGroup();
		grp.setId(targetGroupId);
		Reseller reseller = resellerDao.findByGrp(grp);
		if(null==reseller){
			return;
		}
		//check the tenants of this customer.
		List<Customer> customers =
				em.createQuery("select c from Customer c where c.reseller.id=:id",Customer.class)
				.setParameter("id", reseller.getId())
				.getResultList();
		if(CollectionUtils.isNotEmpty(customers)){
			for(Customer customer:customers){
				// Null and "-1" installation numbers are skipped. A customer whose number equals
				// the file's number blocks the withdrawal even when no tenant uses the file.
				if(null!=customer.getInstallationNumber() && 
				!"-1".equals(customer.getInstallationNumber()) && 
				instance.getInstallationNumber().equals(customer.getInstallationNumber()))
				{
					//now that there is one customer using this licfile.
					throw new ODataServiceException(10013);
				}
				
				List<Tenant> tenants =
						em.createQuery("select t from Tenant t where t.customer.id=:customerId",Tenant.class)
						.setParameter("customerId", customer.getId())
						.getResultList();
				
				// The flag is reset for each customer, so one customer's tenants never affect the
				// next check.
				boolean isUsed=false;
				if(CollectionUtils.isNotEmpty(tenants)){
					for(Tenant tenant:tenants){
						// Ids are compared through intValue, because comparing the Integer objects
						// with == would test identity, not value.
						if(null!=tenant.getLicenseFile() && tenant.getLicenseFile().getId().intValue()==instance.getId().intValue()){
							isUsed=true; 
							break;
						}
					}
				}
				if(isUsed==true){
					//now that there is one customer using this licfile.
					throw new ODataServiceException(10013);
				}
			}
		}
		
	}

	@Override
	public void afterUnauthorize(LicenseFile instance, Integer targetGroupId) {
		UserGroup grp = new UserGroup();
		grp.setId(targetGroupId);
		Reseller reseller = resellerDao.findByGrp(grp);
		if(null==reseller){
			return;
		}
		//check the tenants of this customer.
		List<Customer> customers =
				em.createQuery("select c from Customer c where c.reseller.id=:id",Customer.class)
				.setParameter("id", reseller.getId())
				.getResultList();
		
		// Only users of the reseller's own group are candidates for losing assignments.
		List<UserParam> resellerUsers =this.grpService.getAllUsers(reseller.getGrp());
		
		// A null or empty user list ends the hook early, because there is nothing to remove.
		if(!CollectionUtils.isNotEmpty(resellerUsers)){
			return;
		}
		
		if(CollectionUtils.isNotEmpty(customers)){
			for(Customer customer:customers){
				// Customers without a real installation number are skipped, because the removal
				// call needs that number.
				if(null!=customer.getInstallationNumber() && 
				!"-1".equals(customer.getInstallationNumber())) 
				{
					List<Tenant> tenants =
							em.createQuery("select t from Tenant t where t.customer.id=:customerId",Tenant.class)
							.setParameter("customerId", customer.getId())
							.getResultList();
					if(CollectionUtils.isNotEmpty(tenants)){
						for(Tenant tenant:tenants){
							// Each tenant gets the LicenseManager of its hosting unit's license
							// server.
							LicenseServer ls = tenant.getHostingUnit().getLicenseServer();
							LicenseManager lm = LicenseManager.getLicenseManager(ls);
							List<UserParam> tenantUsers =this.tenantService.getUsers(tenant);
							if(CollectionUtils.isNotEmpty(tenantUsers)){
								for(UserParam tenantUser:tenantUsers){
									for(UserParam resellerUser:resellerUsers){
										// Users are matched by id. For example, with reseller
										// users 5 and 7 and tenant users 7 and 9, only user 7's
										// assignments under this customer's installation number
										// are removed, looked up by its SBO user name.
										if(tenantUser.getId().intValue()==resellerUser.getId().intValue()){
											lm.removeLicenseAssignmentsForB1User(tenantUser.getSboUsername(), customer.getInstallationNumber());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
	}

}
