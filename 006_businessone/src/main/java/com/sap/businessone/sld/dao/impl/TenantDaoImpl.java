/*
 * Guards and cascades tenant writes. persist fills in a missing creation date and blocks
 * trial-purpose changes on managed tenants. It then validates customer type, hosting unit and,
 * outside on-premise mode, shared-folder URI uniqueness. merge runs similar checks only in
 * on-demand mode. An on-demand delete unbinds users, removes the tenant and, unless configured not
 * to, drops the company database's logins. It then deletes the shared folder, group relationships,
 * group and company database, refreshes the server's company list and applies the collected folder
 * permission changes last. The other methods are JPQL lookups by company database, company name,
 * customer, installation number and bound company ids.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dbconnection.CommonDBClient;
import com.sap.businessone.dbconnection.CommonDBClientFactory;
import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.function.B1SharedFolderService;
import com.sap.businessone.sld.function.DBLoginService;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.function.HanaDBConnService;
import com.sap.businessone.sld.function.SqlServerConnServcie;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.GroupRelationship;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.IExtenalDBService;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("TenantDAO")
public class TenantDaoImpl extends GenericDAOImpl<Tenant> {
    private static final Logger logger = LoggerFactory.getLogger(TenantDaoImpl.class);
    
    @Autowired
    private B1SharedFolderDaoImpl b1SharedFolderDao;
    @Autowired
    private B1SharedFolderService b1SharedFolderService;
    @Autowired
    private CompanyDBDaoImpl companyDBDao;
    @Autowired
    private GrpDAOImpl grpDao;
    @Autowired
    private UserManager userMgr;
    @Autowired
    private CompanyDBCredentialDAOImpl companyDBCredentialDAOImpl;
    @Autowired
    private DBLoginService dbservice ;
    @Autowired
    private DBMgrService dbmgrservice;
    
    /**
     * Key read from /META-INF/configuration.properties; when its value parses as true, deleting a
     * tenant keeps the company database's logins.
     */
    private static final String NOTALLOW_REMOVE_DBLOGINS_WHEN_DELETE_TENANT = "DBLogins.not.allow.delete.onDeleteTenant";
  

    @Override
    public void persist(Tenant tenant) {
        if (null == tenant.getCreationDate()) {
            tenant.setCreationDate(new Date());
        }
        // The purpose check runs only for tenants the entity manager already manages, and
        // checkPurposeValue also returns early unless the object is an EntityProxy.
        if(em.contains(tenant)){
        	checkPurposeValue(tenant);
        }
     
        prePersist(tenant);
    	super.persist(tenant);
    }
    
    private void prePersist(Tenant tenant){
    	// A tenant whose customer type is TrialCustomer must have purpose Trial; a null customer
    	// skips this rule. Example: type TrialCustomer with any other purpose is rejected with
    	// code 3127.
    	if(tenant.getCustomer() != null && "TrialCustomer".equals(tenant.getCustomer().getType()) && !"Trial".equals(tenant.getPurpose()) ){
    		throw new ODataServiceException(3127);
    	}
    	
    	// HU is mandatory
        if (tenant.getHostingUnit() == null) {
            throw new ODataServiceException(3314);
        }
        // If OnPremise,  skip SharedFolder URI validation  
        if (SystemGlobalSetting.isOnPremise()) {
            return;
        }
        
        if(logger.isDebugEnabled()){
        	logger.debug("B1 sharefolder validation for OnDemand solution");
        }
    	
        // The URI uniqueness check runs only when the folder is not yet linked to this tenant (no
        // tenant, or a tenant with a different id), and the folder is linked to the tenant before
        // the check.
        B1SharedFolder b1SharedFolder = tenant.getB1SharedFolder();
		if(b1SharedFolder.getTenant() == null
				|| !b1SharedFolder.getTenant().getId().equals(tenant.getId())){
			b1SharedFolder.setTenant(tenant);
			b1SharedFolderService.checkURIUnique(b1SharedFolder);
		}
    }

    @Override
    public Tenant merge(Tenant tenant) {
    	// On-premise merges skip every check and go straight to the generic merge.
    	if(SystemGlobalSetting.isOnDemand()){
    		checkTenantBeforeMerge(tenant);
    		checkPurposeValue(tenant);
    	}
        return super.merge(tenant);
    }
    
    private void checkTenantBeforeMerge(Tenant tenant){
        if("TrialCustomer".equals(tenant.getCustomer().getType()) && !"Trial".equals(tenant.getPurpose())){
            throw new ODataServiceException(3127);
        }
    	
        // HU is mandatory
        if (tenant.getHostingUnit() == null) {
            throw new ODataServiceException(3314);
        }
        
        B1SharedFolder b1SharedFolder = tenant.getB1SharedFolder();
        if(b1SharedFolder.getTenant() == null
				|| !b1SharedFolder.getTenant().getId().equals(tenant.getId())){
			b1SharedFolder.setTenant(tenant);
			b1SharedFolderService.checkURIUnique(b1SharedFolder);
		}
    }
    
    // remove the tenant's extension assignments
    private void preRemove(Tenant tenant){
    	ExtensionManager.removeExtensionAssignments(tenant);
    }

    @Override
    public void delete(Tenant tenant) {
    	// On-premise deletion removes only the tenant row; none of the cleanup below happens.
    	if (SystemGlobalSetting.isOnPremise()) {
        super.delete(tenant);
     	return;
        }
    	// clean assignments to "ContentExtensions"
    	this.preRemove(tenant);
    	
        Grp tenantGroup = tenant.getGrp();
        CompanyDB companydb = tenant.getCompanyDB();
        B1SharedFolder shareFolder = tenant.getB1SharedFolder();
    
        // The loop below walks a copy of the group's user list, so changes made to the original
        // while unbinding do not affect the iteration.
        List<User> usersOfTenant = tenantGroup.getUsers();	
        usersOfTenant = convertList( usersOfTenant );
    
        // Permission changes are only collected into items while unbinding; changePermissions
        // applies them at the very end, after all deletions.
        FolderPermissionManager mgr = new FolderPermissionManager();
		List<PermissionItemPara> items = new ArrayList<PermissionItemPara>();
		// remove b1 bind from tenant
		for(User user : usersOfTenant){
			userMgr.unbindUserFromTenant(items, user, tenant, em);
		}
		
        // The tenant row is removed before the company database, group and shared folder it refers
        // to are deleted further down.
        super.delete(tenant);
        
        // remove external db logins 
        List<CompanyDBCredential> companyDBCredentialList = companyDBCredentialDAOImpl.credentialsOfCompany(companydb, null);
        DBServerInstance dbserver = companydb.getDbSvrInstance();
        
        boolean isNotAllow = isNotAllowDeleteDBLogins();
        if(!isNotAllow) {
           
            // For servers whose type does not match DBMServerType.HANA, the database is held in
            // single-user mode while sessions are ended and logins dropped. The finally block
            // returns it to multi-user mode even when a step fails. Any exception is logged, and
            // deletion continues with the shared folder and the later steps.
            try {
                // 1. set the company database to single user
                if( !DBMServerType.HANA.getServerType().equalsIgnoreCase(dbserver.getServerType())){
                    dbmgrservice.setSingleUser(dbserver, companydb.getName());
                }
                
                for( CompanyDBCredential oo : convertList( companyDBCredentialList)){
                    // For each login, its open sessions are ended before the account is dropped,
                    // using the connection service that matches the server type.
                    IExtenalDBService connservice =  this.getExternalDBService(dbserver);
                    connservice.killSession(companydb, oo.getUsername());
                    dbservice.removeDBAccount(companydb.getName(), dbserver, oo.getUsername());
                }  
                
            } catch (Exception e) {
                logger.error(LogUtils.getCurMethod() + "error removing tenant: " + companydb.getName() + "::", e);
            } finally {
                if(!DBMServerType.HANA.getServerType().equalsIgnoreCase(dbserver.getServerType())){
                    dbmgrservice.setMultiUser(dbserver, companydb.getName());
                }
            }
        }
        // 2. remove shared folder
        if (null != shareFolder) {
            b1SharedFolderDao.delete(shareFolder);
        }
        // 3. delete group relationships
        List<GroupRelationship> groupRelationships = em.createQuery("select g from GroupRelationship g where g.groupID = :groupID or g.parentGroup = :groupID", GroupRelationship.class).setParameter("groupID", tenantGroup.getId()).getResultList();
        if (CollectionUtils.isNotEmpty(groupRelationships)) {
            for (GroupRelationship gr : groupRelationships) {
                em.remove(gr);
            }
        }
        // 4. delete group
        grpDao.delete(tenantGroup);
        // 5. delete company database
        companyDBDao.delete(companydb);
        tenant = null;
        
        // Opens a client on the server's first common database to refresh its company list; an
        // SQLException is logged and does not stop the permission update that follows.
        try {
            CommonDBClient client = CommonDBClientFactory.createCommonDBClient(dbserver, dbserver.getCommonDBs().get(0).getName());
            client.refreshCompanyList();
        } catch (SQLException e) {
            logger.error(LogUtils.getCurMethod() + "error refreshing company list for DB server: " + dbserver.getName() + "::", e);
        }
        
        // Applies the permission changes collected while unbinding users, only after all database
        // cleanup has run.
        mgr.changePermissions(items);
    }
    
    /**
     * Reads the configuration file on every call. It returns false if loading fails (an absent
     * resource gives a null stream, which makes load throw), if the key is missing, or if the
     * trimmed value is not "true" ignoring case.
     */
    private boolean isNotAllowDeleteDBLogins(){
        Boolean isNotAllow = false;
        
        Properties config = new Properties();
        boolean success = false;
        try {
            config.load( TenantDaoImpl.class.getResourceAsStream( "/META-INF/configuration.properties" ) );
            success = true;
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "error loading config::", e);
        }
       
        if( success ) {
            String property = config.getProperty(NOTALLOW_REMOVE_DBLOGINS_WHEN_DELETE_TENANT);
            if(null != property){
                isNotAllow = Boolean.parseBoolean(property.trim());
            }
        }
        
        return isNotAllow;
    }
    
    /**
     * The HANA service is chosen by a case-insensitive match on the server type; every other type
     * gets SqlServerConnServcie.
     */
    private IExtenalDBService getExternalDBService( DBServerInstance dbserver ){
        return DBMServerType.HANA.getServerType().equalsIgnoreCase( dbserver.getServerType() ) 
                ? new HanaDBConnService() 
                        : new SqlServerConnServcie();
    }
    
    /**
     * Shallow copy into a new ArrayList; the elements themselves are shared with the source list.
     */
    private <T> List<T> convertList( List<T> list ){
        List<T> values = new ArrayList<T>();
        for( T o : list ){
            values.add( o );
        }
        return values;
    }
       
    
    /***
     * find tenant binding with the company database
     */
    public Tenant getByCompanyDB(CompanyDB companyDB) {
        // Returns the first matching tenant, or null for a null argument or when nothing matches.
        if (companyDB == null) {
            return null;
        }
        List<Tenant> tenants = em.createQuery("SELECT t FROM Tenant t WHERE t.companyDB.id =:id", Tenant.class).setParameter("id", companyDB.getId()).getResultList();
        if ((tenants != null) && (!tenants.isEmpty())) {
            return tenants.get(0);
        }
        return null;
    }

    /**
     * Matches the company name stored on the tenant's company database; with several matches the
     * first row returned wins, and no match gives null.
     */
    public Tenant getTenantByName(String name){
        Tenant tenant = null;
        List<Tenant> ts = em.createQuery("select t from Tenant t where t.companyDB.companyName =:name",Tenant.class)
                .setParameter("name", name)
                .getResultList();
        if(ts.size()>0){
            tenant = ts.get(0);
        }
        return tenant;
    }
    
    public List<Tenant> findTenantByCustomer(Customer customer){
        List<Tenant> ts;
        
        // The customer must be non-null, since its id is read directly to bind the query
        // parameter.
        ts = em.createQuery("select t from Tenant t where t.customer.id = :custid", Tenant.class).setParameter("custid", customer.getId()).getResultList();
        return ts;
    }
    
    public List<Tenant> findTenantsByInstallationNumber(String installationNumber){
        List<Tenant> ts;
        
        // Fetch-joins the customer so it is loaded together with each tenant.
        ts = em.createQuery("select t from Tenant t left join FETCH t.customer where t.customer.installationNumber = :installationNumber", Tenant.class).setParameter("installationNumber", installationNumber).getResultList();
        return ts;
    }
  
    public List<B1UserBinding> findB1UsersOfTenants(List<Integer> tenantsCompanyIDs){
        List<B1UserBinding> ts;
        // Returns bindings whose company database id appears in the given list.
        ts = em.createQuery("select b from B1UserBinding b where b.companydb.id IN :companyIDs", B1UserBinding.class).setParameter("companyIDs", tenantsCompanyIDs).getResultList();
        return ts;
    }
    
    public List<B1UserBinding> getB1UserBindings(Tenant tenant) {
    	List<B1UserBinding> b1UserBindings = null;
    	b1UserBindings = em.createQuery("select b from B1UserBinding b where b.companydb.id = :companyid", B1UserBinding.class).setParameter("companyid",
    			tenant.getCompanyDB().getId()).getResultList();
    	return b1UserBindings;
    }
    
    /**
     * An existing tenant's purpose may not move into or out of Trial, compared ignoring case; the
     * earlier value comes from the proxy's old entity. Example: old "trial", new "Production"
     * throws 3037 with the new purpose; old "Production", new "TRIAL" throws 3038 with the old
     * purpose.
     */
    private void checkPurposeValue(Tenant o){
		if (!(o instanceof EntityProxy))
			return;
		
		EntityProxy<Tenant> proxyEntity = (EntityProxy<Tenant>) o;
		 Tenant old = (Tenant)proxyEntity.getOldEntity();
		 if("Trial".equalsIgnoreCase(old.getPurpose()) && !"Trial".equalsIgnoreCase(o.getPurpose())){
			 throw new ODataServiceException(3037, new Object[]{o.getPurpose()});
		 }else if(!"Trial".equalsIgnoreCase(old.getPurpose()) && "Trial".equalsIgnoreCase(o.getPurpose())){
			 throw new ODataServiceException(3038, new Object[]{old.getPurpose()});
		 }
	}
}
