/*
 * Exposes tenant operations as bindable OData actions and functions. Asynchronous create,
 * register, duplicate, migrate and upgrade calls validate their input, hand the work to
 * ProvisioningMgr or the TaskManager, and return a task id. Synchronous calls edit tenant fields,
 * switch trusted-connection mode, and bind, unbind, list and license users. User membership is
 * kept in step across the JPA entities (Grp users, B1UserBinding, OSUserBinding), database logins,
 * shared-folder permissions gathered as PermissionItemPara lists and applied together, and the
 * company database through syncTenantUser. Domain-group work follows the
 * Global.DomainGroups.Management setting: "Off" skips it and "Impersonate" runs it under the
 * privileged account.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.dboperation.companydb.AddWindowsDBLogin;
import com.sap.businessone.dboperation.companydb.CompanyDBProxy;
import com.sap.businessone.dboperation.companydb.PreUpgradeResult;
import com.sap.businessone.dboperation.companydb.RemoveWindowsDBLogin;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.annotation.ODataContext;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.complextype.LicenseModuleParam;
import com.sap.businessone.sld.complextype.RoleParam;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.SettingsDao;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.TenantDaoImpl;
import com.sap.businessone.sld.ldap.LDAPServiceBuilder;
import com.sap.businessone.sld.ldap.LDAPServiceHandler;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.DKey;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.taskprovider.CreateDomainGroupDeleteRelationshipTask;
import com.sap.businessone.sld.taskprovider.CreateDomainGroupRelationshipTask;
import com.sap.businessone.sld.taskprovider.MigrateTenantTask;
import com.sap.businessone.sld.taskprovider.TenantUpgradeRootTask;
import com.sap.businessone.sld.taskprovider.UpgradeTenantTask;
import com.sap.businessone.sld.uiadapter.ProvisioningMgr;
import com.sap.businessone.sld.uiadapter.binding.TenantParam;
import com.sap.businessone.sld.uiadapter.binding.TenantUpgradeParam;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.utils.DBCredentialHelper;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.ExecutionManager;
import com.sap.businessone.sld.utils.IExtenalDBService;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.SBOSharedFolderUtil;
import com.sap.businessone.sld.utils.SecurityUtils;
import com.sap.businessone.sld.utils.StringUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.businessone.sld.utils.VersionHelper;
import com.sap.odataframework.Settings;
import com.sap.odataframework.dao.GenericDAO;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("TenantService")
public class TenantService {

    private final static Logger logger = LoggerFactory.getLogger(TenantService.class);

    /**
     * Used only by the private bindUser, which gets GenericDAO entity operators from it to persist
     * a newly created User and OSUserBinding.
     */
    @ODataContext
    private ODataService oDataService;

    @Autowired
    private UserManager userMgr;

    @Autowired
    private ProvisioningMgr provision;

    @Autowired
    private DBServerInstanceDaoImpl dbInstanceDao;

    @Autowired
    private CompanyDBOperationHelper companyhelper;
    @Autowired
    private B1UserBindingDaoImpl b1userDao;

    /**
     * Supplies the SSO manager's service principal name in updateUser; the separate qualified
     * field below is the one updateTenant asks for the domain name.
     */
    @Autowired
    private AuthenticationService authService;

    @Autowired
    private MessageService msgService;
    @Autowired
    private CompanyDBDaoImpl companydbdaoimpl;
    @Autowired
    private OSUserBindingDaoImpl osuserbindingdaoimpl;

    @Autowired
    private DBLoginService dbservice;

    @Autowired
    private CompanyDBCredentialDAOImpl companyDBCredentialDAOImpl;

    @Autowired
    private DBMgrService dbmgrservice;
    /**
     * Same type as authService but injected by the "AuthenticationService" qualifier; updateTenant
     * reads the domain name from it to build the "domain/osuser" session name it kills.
     */
    @Autowired
    @Qualifier("AuthenticationService")
    private AuthenticationService  authenticationservice;
    @Autowired
    private TenantDaoImpl tenantDao;

    @Autowired
    private LicenseFileService licenseFileService;
    @Autowired
    private DKeyBaseService dKeyBaseService;
    @Autowired
    private SecurityConfigService configService;
    @Autowired
    private SettingsDao settingsDao;
    /**
     * Container-injected entity manager, used directly only by generateTenantDynamicKey; the other
     * methods take JPASession.currentEntityManager() and several shadow this field with a local of
     * the same name.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Key read from /META-INF/configuration.properties by isEnableRegisterTenant; a missing key
     * leaves registration reported as disabled.
     */
    private static final String TENANT_REGISTER_ENABLE = "Tenant.register.enable";

    /**
     * Starts tenant creation through ProvisioningMgr, then calls inPlaceTenantUpgrade with the
     * same task id and false; registerTenant passes true at that spot. The client gets the task id
     * to follow progress. An ODataServiceException is rethrown unchanged so its own error code
     * reaches the caller; any other exception is wrapped with code 3014.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CreateTenantAsync",
            entityType = Tenant.class,
            parameters = {"Tenant"},
            isBindable = true, isSideEffecting = true)
    public Integer createTenant(TenantParam t) {

        if (t == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        try {
            Integer taskId = provision.createTenant(t).getTaskId();
            provision.inPlaceTenantUpgrade(t, taskId, false);
            return taskId;
        } catch (ODataServiceException ode) {
            throw ode;
        }catch(Exception e) {
            throw new ODataServiceException(3014,e);
        }
    }

    /**
     * Deletes the tenant entity first and only then removes its domain group, unless domain-group
     * management is "Off". A failed group removal is reported as an application warning and logged
     * but not thrown, so the tenant stays deleted even if the LDAP side fails. Other failures are
     * wrapped with code 3048.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "DeleteTenant",
            entityType = Tenant.class,
            parameters = {"Tenant"},
            isBindable = true, isSideEffecting = true)
    public void deleteTenant(Tenant t) {
        if (t == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        try {
            // The group name is read before tenantDao.delete so it is still at hand for the LDAP
            // step after the entity is gone.
            String tenantDomainGroup = t.getGrp().getDomainGroup();

            tenantDao.delete(t);

            String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
            if (!"Off".equals(domainGroupsManagementType)) {
                try {
                    LDAPServiceHandler handler;
                    // "Impersonate" runs the LDAP executor under the privileged account from
                    // UserInfoHelper; any value other than "Off" and "Impersonate" uses the
                    // executor without an account.
                    if ("Impersonate".equals(domainGroupsManagementType)) {
                        PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
                        handler = LDAPServiceBuilder.newDomainExecutor(privAccount);
                    } else {
                        handler = LDAPServiceBuilder.newDomainExecutor();
                    }
                    handler.deleteGroup(tenantDomainGroup);
                } catch (Exception e) {
                    msgService.warn(MessageCategory.APPLICATION,
                            String.format("Delete domain group %s failed. Error: %s",
                                    tenantDomainGroup,
                                    e.getLocalizedMessage()));
                    logger.warn(LogUtils.getCurMethod() + "deleting domain group failed for domaingroup: " + tenantDomainGroup + "::", e);
                }
            }

        } catch (ODataServiceException ode) {
            throw ode;
        }catch (Exception e) {
            throw new ODataServiceException(3048, e);
        }
    }

    /**
     * Reads the properties file on every call rather than caching it. Any load failure is logged
     * and yields false, as does a missing key. The value is trimmed and passed to
     * Boolean.parseBoolean, so " TRUE " gives true while "yes" or "1" give false.
     */
    @WebMethod(name = "IsEnableRegisterTenant",
            entityType = Tenant.class,
            isBindable = true, isSideEffecting = false)
    public Boolean isEnableRegisterTenant() {
        Boolean isEnable = false;
        Properties config = new Properties();
        boolean success = false;
        try {
            config.load(TenantService.class.getResourceAsStream("/META-INF/configuration.properties"));
            success = true;
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "loading config failed::", e);
        }
        if (success) {
            String property = config.getProperty(TENANT_REGISTER_ENABLE);
            if (null != property) {
                isEnable = Boolean.parseBoolean(property.trim());
            }
        }

        return isEnable;
    }

    /**
     * Same flow as createTenant but starts from ProvisioningMgr.registerTenant and passes true to
     * inPlaceTenantUpgrade; non-OData exceptions are wrapped with code 3357.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "RegisterTenantAsync",
            entityType = Tenant.class,
            parameters = {"Tenant"},
            isBindable = true,
            isSideEffecting = true)
    public Integer registerTenant(TenantParam t) {

        if (t == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        try {
            Integer taskId = provision.registerTenant(t).getTaskId();
            provision.inPlaceTenantUpgrade(t, taskId, true);
            return taskId;
        } catch (ODataServiceException ode) {
            throw ode;
        }catch(Exception e)
        {
            throw new ODataServiceException(3357,e);
        }
    }

    /**
     * Copies the non-null contact, purpose, phone, description, status and email fields from the
     * request onto the tenant and merges it. When the request also switches the company database's
     * trusted-connection flag on a hosting unit above version 882.073.00, it rebuilds the database
     * logins for the new mode while the database is held in single-user mode.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "UpdateTenant",
            entityType = Tenant.class,
            parameters = {"Tenant", "TenantParam"},
            isBindable = true,
            isSideEffecting = true)
    public void updateTenant(Tenant tenant, TenantParam t) {


        // A fresh copy of the company database is loaded by id; the new trust flag is set on this
        // copy and merged near the end, apart from the tenant's own reference.
        CompanyDB companydb = companydbdaoimpl.queryById(tenant.getCompanyDB().getId());
        Boolean authType = null;
        Boolean ischanged=false;
        // A switch is recorded only when the request carries a flag and the stored flag is
        // non-null and differs (compared with !=); authType then holds the requested mode and
        // ischanged guards the database work below.
        if (t != null && t.getCompanyDatabase() != null && t.getCompanyDatabase().getIsTrustedConnection() != null)
        {

            if (tenant.getCompanyDB().getIsTrustedConnection() != null && tenant.getCompanyDB().getIsTrustedConnection() != t.getCompanyDatabase().getIsTrustedConnection()) {
                ischanged = true;
                companydb.setIsTrustedConnection( t.getCompanyDatabase().getIsTrustedConnection() );
                authType = t.getCompanyDatabase().getIsTrustedConnection();
            }
        }else
        {
            logger.info( "the property isTrustedConnection is empty" );
        }
        DBServerInstance dbserver = companydb.getDbSvrInstance();
        String DBName = companydb.getName();
        Grp tenantGroup = tenant.getGrp();
        OSUserBinding osuser=null;
        List<CompanyDBCredential> companyDBCredentialList = null;
        SUnit serviceUnit = tenant.getHostingUnit();
        List<User> usersOfTenant = tenantGroup.getUsers();
        // convertList gives a plain ArrayList copy, so the loops below walk a snapshot rather than
        // the group's mapped collection.
        usersOfTenant = convertList( usersOfTenant );
        EntityManager em = JPASession.currentEntityManager();
        // Each field is overwritten only when the request supplies it; null leaves the stored
        // value untouched, so a partial update is possible.
        if(t.getContactPerson()!=null)
        {
            tenant.setCp( t.getContactPerson() );
        }
        if(null!=t.getPurpose())
        {
            tenant.setPurpose( t.getPurpose() );
        }
        if(t.getPhone()!=null)
        {
            tenant.setPhone( t.getPhone() );
        }
        if(t.getDescription()!=null)
        {
            tenant.setDescription( t.getDescription() );
        }
        if(t.getStatus()!=null)
        {
            tenant.setStatus( t.getStatus() );
        }
        if(t.getEmail()!=null)
        {
            tenant.setEmail( t.getEmail() );
        }
        // VersionHelper.compare above zero means the hosting unit is newer than 882.073.00; for
        // example 882.074.00 passes while 882.073.00 itself does not, and such older units only
        // get their tenant fields merged.
        if(ischanged && authType!=null && companydb !=null && serviceUnit!= null && VersionHelper.compare( serviceUnit.getVersion(), "882.073.00" )> 0)
        {
            IExtenalDBService connservice = this.getExternalDBService(dbserver);
            try {
                if(authType)
                {
                    // Switching to trusted mode: the database goes single-user, every stored
                    // credential has its session killed, its database account dropped and its
                    // entity removed, then each tenant user with an OS binding gets logins on the
                    // company database and SBO-COMMON, and addROCompanyDBCredential is called for
                    // SBO-COMMON.
                    dbmgrservice.setSingleUser( dbserver, DBName );
                    companyDBCredentialList = companyDBCredentialDAOImpl.credentialsOfCompany( companydb, null );
                    for (CompanyDBCredential oo : companyDBCredentialList) {
                        connservice.killSession( companydb, oo.getUsername());
                        dbservice.removeDBAccount(companydb.getName(),dbserver,oo.getUsername() );
                        em.remove( oo );
                    }
                    for (User user : usersOfTenant) {
                        osuser = osuserbindingdaoimpl.queryOSUserBindingbyUserId( user.getId() );
                        if (osuser != null) {
                            userMgr.addDBLogin( osuser.getOsUser(), dbserver, DBName );
                            userMgr.addDBLogin(osuser.getOsUser(), dbserver, "SBO-COMMON");
                        }

                    }
                    dbservice.addROCompanyDBCredential( companydb, dbserver, "SBO-COMMON", em, null );
                }else{
                    // Switching away from trusted mode: operators keep their logins; each other
                    // user with an OS binding has its "domain/osuser" session killed and
                    // company-database login removed. addDBLogin for the company database runs
                    // only when the tenant has users.
                    dbmgrservice.setSingleUser( dbserver, DBName );
                    if (CollectionUtils.isNotEmpty( usersOfTenant )) {
                        for (User user : usersOfTenant)
                        {
                            osuser = osuserbindingdaoimpl.queryOSUserBindingbyUserId( user.getId() );
                            if (!userMgr.isOperator( user.getId(), em ) && osuser != null)
                            {
                                connservice.killSession( companydb, authenticationservice.getDomainName() +"/"+osuser.getOsUser() );
                                userMgr.removeDBLogin(osuser.getOsUser(), dbserver, DBName );
                                // Finds other tenants (id different from this one) whose company
                                // database is still trusted and whose group holds a user bound to
                                // the same OS account. Example: an account in tenants 5 and 7,
                                // both trusted, with 5 switched off, returns a row for 7, so the
                                // SBO-COMMON login is kept.
                                List<OSUserBinding> bindings = em.createQuery( "SELECT ob FROM SUnit h join h.tenants t join t.companyDB c join t.grp g  join g.users u , OSUserBinding ob WHERE ob.user = u and ob.osUser = ?1 and c.isTrustedConnection=?2 and t.id<>?3", OSUserBinding.class )
                                                                     .setParameter( 1, osuser.getOsUser() )
                                                                     .setParameter( 2, true )
                                                                     .setParameter( 3, tenant.getId() ).getResultList();
                                if (bindings.size() == 0) {
                                    userMgr.removeDBLogin( osuser.getOsUser(), dbserver, "SBO-COMMON" );
                                }
                            }

                        }
                        dbservice.addDBLogin( companydb, dbserver, "SBO-COMMON", em );
                    }
                }

                // The new flag is persisted only after the logins were changed; an exception above
                // skips this merge and leaves the stored flag as before.
                companydbdaoimpl.merge( companydb );
            }catch (ODataServiceException e)
            {
                throw e;
            }finally {
                // Runs on success and on any exception so the database is never left in
                // single-user mode after the switch.
                dbmgrservice.setMultiUser( dbserver, DBName );
            }  }
        // The tenant's own field changes are merged whether or not a trust switch took place.
        tenantDao.merge(tenant);

    }

    /**
     * Chooses the session-killing helper by a case-insensitive match of the instance's server type
     * against the type string of DBMServerType.HANA; any other server type gets
     * SqlServerConnServcie.
     */
    private IExtenalDBService getExternalDBService ( DBServerInstance dbserver) {
        return DBMServerType.HANA.getServerType().equalsIgnoreCase(dbserver.getServerType()) ? new HanaDBConnService() : new SqlServerConnServcie();
    }

    /**
     * Shallow copy into a new ArrayList; the elements are the same entity instances, only the list
     * is new.
     */
    private <T> List<T> convertList(List<T> list){
        List<T> values = new ArrayList<T>();
        for(T o : list){
            values.add(o);
        }
        return values;
    }

    /**
     * Delegates to the company helper with the tenant's company database and returns its result
     * unchanged.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "SetIntegrationComponentUserPassword",
            parameters = {"Tenant", "Password"},
            isBindable = true,
            isSideEffecting = true)
    public boolean setB1iPassword(Tenant tenant, String password) {
        return companyhelper.SetB1iPassword(tenant.getCompanyDB(), password);
    }

    /**
     * Gives every stored credential of the company database a new generated password, provided the
     * trust flag is set (either value) and the hosting unit is above version 882.073.00. The
     * password is changed on the database server first and stored only after that succeeds; an
     * SQLException for one credential is logged and the loop moves on, so that credential keeps
     * the stored password the server still accepts. All updated credentials share one lastupdate
     * timestamp.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "RefreshCompanyDBCredentials",
            parameters = {"Tenant"},
            isBindable = true,
            isSideEffecting = true)
    public void refreshCompanyDBCredentials(Tenant tenant)
    {
        CompanyDB company = tenant.getCompanyDB();
        DBServerInstance dbserver = company.getDbSvrInstance();
        SUnit serviceUnit = tenant.getHostingUnit();
        if (company.getIsTrustedConnection()!=null && serviceUnit!=null && VersionHelper.compare(serviceUnit.getVersion(),"882.073.00")>0 ) {
            List<CompanyDBCredential> companyDBCredentialList = companyDBCredentialDAOImpl.credentialsOfCompany( tenant.getCompanyDB(), null );
            Date today = new Date( System.currentTimeMillis());
            for (CompanyDBCredential obj : companyDBCredentialList) {
                try {
                    String newPassword = DBCredentialHelper.generateDBPassword( 8, 128 );
                    dbservice.changeDBUserPassword( dbserver, obj.getUsername(), newPassword );
                    obj.setPassword( newPassword );
                    obj.setLastupdate( today );
                    companyDBCredentialDAOImpl.merge( obj );
                } catch (SQLException e) {
                    logger.error( "change DBUser password failed for dbserver: " + dbserver.getName() + "::", e );
                }
            }
        }
    }

    /**
     * Binds each requested OS user to one of two configured service logins
     * (odata4j.serviceUser.login1 and login2) in the tenant's company database. Bindings older
     * than the configured timeout are released first, logins held by other OS users are skipped,
     * and the chosen name is bound through the private bindUser as a support user. force and
     * suppressError default to true when omitted.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "BindServiceUser",
            parameters = {"Tenant", "Users", "Force", "SuppressError"},
            isBindable = true,
            isSideEffecting = true)
    public void bindServiceUser(Tenant tenant, List<UserParam> ctUsers, Boolean force, Boolean suppressError) {
        if (tenant == null || ctUsers == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        if (force == null) {
            force = true;
        }

        if (suppressError == null) {
            suppressError = true;
        }

        EntityManager em = JPASession.currentEntityManager();
        Grp grp = tenant.getGrp();
        CompanyDB companyDB = tenant.getCompanyDB();
        DBServerInstance dbInst = companyDB.getDbSvrInstance();
        CommonDB commonDB = tenant.getHostingUnit().getCommonDB();

        final String SERVICE_USER_1 = Settings.get("odata4j.serviceUser.login1");
        final String SERVICE_USER_2 = Settings.get("odata4j.serviceUser.login2");
        // Timeout in minutes, read from Settings on every call; Integer.parseInt throws
        // NumberFormatException if the setting is absent or not numeric.
        final int SERVICE_USER_TIMEOUT = Integer.parseInt(Settings.get("odata4j.serviceUser.timeout"));

        boolean isServiceUser1Used = false;
        boolean isServiceUser2Used = false;
        List<User> tenantUsers = grp.getUsers();
        List<User> unbindUsers = new ArrayList<>();

        List<UserParam> successUsers = new ArrayList<>();
        FolderPermissionManager mgr = new FolderPermissionManager();
        List<PermissionItemPara> items = new ArrayList<>();

        // For each requested user every tenant user is inspected, but only bindings that belong to
        // this company database and carry a timestamp count toward the decision.
        for (UserParam ctUser : ctUsers) {
            for (User tenantUser : tenantUsers) {
                List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class)
                        .setParameter("id", tenantUser.getId()).getResultList();
                if (osusers == null || osusers.isEmpty()) {
                    continue;
                }

                // Only the first OS binding found for a tenant user is compared with the requested
                // system user name.
                OSUserBinding osuserBind = osusers.get(0);
                List<B1UserBinding> b1UserBindings = tenantUser.getB1UserBindings();
                for (B1UserBinding b1UserBinding : b1UserBindings) {
                    if (!Objects.equals(b1UserBinding.getCompanydb().getId(), companyDB.getId())) {
                        continue;
                    }

                    Date timestamp = b1UserBinding.getBindingTimestamp();
                    if (timestamp == null) {
                        continue;
                    }

                    Date now = new Date();
                    String b1UserName = b1UserBinding.getB1UserName();
                    // minutes since the binding was created
                    long elapsed = (now.getTime() - timestamp.getTime()) / (60 * 1000);
                    // Example: with a timeout of 30, a binding made 45 minutes ago gives elapsed
                    // 45 > 30 and is timed out; because of integer division, 30 minutes 59 seconds
                    // gives 30, which is not timed out.
                    boolean isTimeout = elapsed > SERVICE_USER_TIMEOUT;
                    boolean isCurrentUser = osuserBind.getOsUser().equalsIgnoreCase(ctUser.getSystemUsername());
                    boolean isServiceUser = b1UserName.equalsIgnoreCase(SERVICE_USER_1) || b1UserName.equalsIgnoreCase(SERVICE_USER_2);
                    // The requesting OS user already holds a live service login, so the method
                    // returns at once; later requested users are not processed and no sync to the
                    // company database is made.
                    if (!isTimeout && isCurrentUser && isServiceUser) {
                        return;
                    }
                    // A timed-out service binding is released whoever holds it, which frees that
                    // login; a live binding held by another OS user marks its login as taken.
                    // Non-service names match neither login and change no flag.
                    if (isTimeout && isServiceUser) {
                        unbindUsers.add(tenantUser);
                    } else {
                        if (!isCurrentUser) {
                            if (b1UserName.equalsIgnoreCase(SERVICE_USER_1)) {
                                isServiceUser1Used = true;
                            } else if (b1UserName.equalsIgnoreCase(SERVICE_USER_2)) {
                                isServiceUser2Used = true;
                            }
                        }
                    }
                }
            }


            // The stale bindings are removed through unbindUser and flushed so the deletions are
            // written before the new binding for the same login name is persisted.
            if (!unbindUsers.isEmpty()) {
                for (User u : unbindUsers) {
                    unbindUser(tenant, u.getId());
                }
                em.flush();
            }

            // Example: login1 held live by another OS user and login2 free gives login2; both held
            // gives error 4210 and nothing is bound for this user.
            if (!isServiceUser1Used) {
                ctUser.setSboUsername(SERVICE_USER_1);
            } else if (isServiceUser1Used && !isServiceUser2Used) {
                ctUser.setSboUsername(SERVICE_USER_2);
            } else if (isServiceUser1Used && isServiceUser2Used) {
                throw new ODataServiceException(4210);
            }

            // This flag reaches the company database through syncTenantUser as the support-user
            // marker on the binding template.
            ctUser.setIsSupportSBOUser(true);

            // With suppressError the failure becomes a warning and the next user is tried; without
            // it, users that already succeeded are synced to the company database before the
            // exception is rethrown, so their bindings are not left out of step.
            try {
                bindUser(items, tenant, ctUser, grp, companyDB, dbInst, commonDB, em, force);
                mgr.changePermissions(items);
                successUsers.add(ctUser);
            } catch (ODataServiceException ode) {
                if (suppressError) {
                    msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());
                } else {
                    if (!successUsers.isEmpty()) {
                        syncTenantUser(tenant, successUsers, em);
                    }
                    throw ode;
                }
            }
        }

        syncTenantUser(tenant, successUsers, em);
    }

    /**
     * Hands the copy to ProvisioningMgr and returns its task id; stagingServiceUnitID is passed
     * through unchecked and may be null. Non-OData exceptions are wrapped with code 3317.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "DuplicateTenantAsync",
            parameters = {"Tenant", "DuplicateTenantParam", "StagingServiceUnitID"},
            isBindable = true,
            isSideEffecting = true)
    public Integer duplicateTenant(Tenant tenant, TenantParam duplicateTenantParam, Integer stagingServiceUnitID) {
        if (null == tenant || null == duplicateTenantParam) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        try {
            return provision.duplicateTenant(tenant, duplicateTenantParam, stagingServiceUnitID).getTaskId();
        } catch (ODataServiceException oex) {
            throw oex;
        } catch (Exception e) {
            throw new ODataServiceException(3317, e);
        }
    }

    /**
     * Binds each requested user through the private bindUser and, when domain-group management is
     * on, adds the user's system name to the tenant's domain group. A failure for one user, in
     * either step, is reported as a warning and logged but never stops the loop. Permission items
     * from all users are applied in one call afterwards and only the users whose binding succeeded
     * are synced to the company database.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "BindUser",
            parameters = {"Tenant", "Users", "Force"},
            isBindable = true,
            isSideEffecting = true)
    public void bindUser(Tenant tenant, List<UserParam> ctUsers, Boolean force) {
        if (tenant == null || ctUsers == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        if (force == null) {
            force = true;
        }
        EntityManager em = JPASession.currentEntityManager();
        Grp grp = tenant.getGrp();
        CompanyDB companyDB = tenant.getCompanyDB();
        DBServerInstance dbInst = companyDB.getDbSvrInstance();
        CommonDB commonDB = tenant.getHostingUnit().getCommonDB();

        LDAPServiceHandler handler = null;

        // The LDAP handler is built once before the loop and reused for every user;
        // handleDomainGroups stays false when the setting is "Off".
        Boolean handleDomainGroups = false;
        String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
        if (!"Off".equals(domainGroupsManagementType)) {
            if ("Impersonate".equals(domainGroupsManagementType)) {
                PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
                handler = LDAPServiceBuilder.newDomainExecutor(privAccount);
            } else {
                handler = LDAPServiceBuilder.newDomainExecutor();
            }

            handleDomainGroups = true;
        }

        List<UserParam> successUsers = new ArrayList<>();
        FolderPermissionManager mgr = new FolderPermissionManager();
        List<PermissionItemPara> items = new ArrayList<>();
        for (UserParam ctUser : ctUsers) {
            try {
                bindUser(items, tenant, ctUser, grp, companyDB, dbInst, commonDB, em, force);
                successUsers.add(ctUser);

                // The user is already bound at this point, so a failed group add leaves a bound
                // user outside the domain group, reported only as a warning.
                if (handleDomainGroups) {
                    try {
                        handler.groupAddUser(tenant.getGrp().getDomainGroup(), ctUser.getSystemUsername());
                    } catch (Exception e) {
                        msgService.warn(MessageCategory.APPLICATION,
                                String.format("Bind user %s to domain group %s failed. Error: %s",
                                        ctUser.getSystemUsername(),
                                        tenant.getGrp().getDomainGroup(),
                                        e.getLocalizedMessage()));
                        logger.error(LogUtils.getCurMethod() + "adding user to group failed. User: " + ctUser.getSystemUsername() + "; doainGroup: " + tenant.getGrp() + "::", e);
                    }
                }
            } catch (ODataServiceException ode) {
                msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());
                logger.error(LogUtils.getCurMethod() + "binding user to group failed. User: " + ctUser.getSystemUsername() + "; doainGroup: " + tenant.getGrp() + "::", ode);
            }
        }

        mgr.changePermissions(items);
        syncTenantUser(tenant, successUsers, em);
    }

    /**
     * Removes the user from the company database for every binding it has there (ids compared as
     * ints), detaches the user from the tenant through UserManager, applies the resulting
     * permission changes, then removes the user from the tenant's domain group if management is
     * on. Returns true whenever it does not throw; a missing user gives error 4000.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "UnbindUser",
            parameters = {"Tenant", "UserID"},
            isBindable = true,
            isSideEffecting = true)
    public boolean unbindUser(Tenant tenant, Integer id) {
        if (tenant == null || id == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        EntityManager em = JPASession.currentEntityManager();

        User user = em.find(User.class, id);
        if (user == null) {
            throw new ODataServiceException(4000);
        }
        CompanyDB company = tenant.getCompanyDB();
        List<B1UserBinding> b1users = user.getB1UserBindings();
        for (B1UserBinding b1user : b1users) {
            if (b1user.getCompanydb().getId().intValue() == company.getId().intValue()) {
                companyhelper.deleteUser(company, b1user);
            }
        }
        FolderPermissionManager mgr = new FolderPermissionManager();
        List<PermissionItemPara> items = new ArrayList<>();
        userMgr.unbindUserFromTenant(items, user, tenant, em);
        mgr.changePermissions(items);

        String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
        if (!"Off".equals(domainGroupsManagementType)) {
            LDAPServiceHandler handler = null;

            if ("Impersonate".equals(domainGroupsManagementType)) {
                PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
                handler = LDAPServiceBuilder.newDomainExecutor(privAccount);
            } else {
                handler = LDAPServiceBuilder.newDomainExecutor();
            }

            // Without an OS binding the domain-group step is skipped, since the group member is
            // named by the OS account; a failed removal is only warned and logged.
            OSUserBinding osUser = osuserbindingdaoimpl.queryOSUserBindingbyUserId(user.getId());
            if (osUser != null) {
                try {
                    handler.groupDeleteUser(tenant.getGrp().getDomainGroup(), osUser.getOsUser());
                } catch (Exception e) {
                    msgService.warn(MessageCategory.APPLICATION,
                            String.format("Unbind user %s from domain group %s failed. Error: %s",
                                    osUser.getOsUser(),
                                    tenant.getGrp().getDomainGroup(),
                                    e.getLocalizedMessage()));
                    logger.error(LogUtils.getCurMethod() + "unbinding user from group failed. User: " + osUser.getOsUser() + "; doainGroup: " + tenant.getGrp() + "::", e);

                }
            }
        }

        return true;
    }

    /**
     * Logs the milliseconds since startStamp, only when debug logging is on; for example a start
     * of 1000 with the clock at 1250 logs "250 milliseconds spent for" the action.
     */
    private void generatePerformanceLog(long startStamp, String action) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s milliseconds spent for %s", (System.currentTimeMillis() - startStamp), action));
        }
    }

    /**
     * Builds the tenant's user list for the client. The license lookup is submitted to
     * ExecutionManager first so it runs while SLD data is loaded into maps; users are then
     * converted to UserParam, and their super- and power-user flags are read from the company
     * database. Users without an OS binding, and users whose SBO name the company database does
     * not report, are left out of the result.
     */
    @WebMethod(name = "GetUsers",
            parameters = {"Tenant"},
            isBindable = true,
            isSideEffecting = false)
    public List<UserParam> getUsers(Tenant tenant) {
        if (tenant == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        CompanyDB company = tenant.getCompanyDB();
        if (company == null) {
            throw new ODataServiceException(2002);
        }

        List<User> tenantUsers = tenant.getGrp().getUsers();
        if (tenantUsers == null) {
            if (logger.isInfoEnabled()) {
                logger.info("No users found for tenant: " + tenant.getCompanyDB().getName());
            }
            return Collections.emptyList();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s users under tenant[ID:%s, Name: %s]", tenantUsers.size(), tenant.getId(), company.getName()));
        }

        // Trial tenants, a missing installation number or a null manager give an empty map; a
        // LicenseManagerException gives null, which later makes getUsers return an empty list. The
        // manager is disconnected in finally whenever one was obtained.
        Function<Tenant, Map<String, List<LicenseModule>>> getLicenseFunction = (tenantRef) -> {
            boolean notTrial = !"Trial".equals(tenantRef.getPurpose());
            String installNum = tenantRef.getCustomer().getInstallationNumber();
            LicenseManager lm = null;

            long start = System.currentTimeMillis();


            try {
                if (notTrial) {
                    lm = LicenseManager.getLicenseManager(tenantRef.getHostingUnit().getLicenseServer());
                    if (installNum != null && lm != null) {
                        return lm.getAllUsersLicenseInfo(installNum);
                    }
                }

                return Collections.emptyMap();
            } catch (LicenseManagerException e1) {
                logger.error("License Server is not online.", e1);
                return null;
            }
            finally {
                if (null != lm) {
                    lm.disconnect();
                }

                generatePerformanceLog(start, String.format("Retrieve all license modules for InstallationNumber[%s]", installNum));
            }
        };

        // Submitted before the database queries so the license server round-trip overlaps them
        // instead of adding to them.
        Future<Map<String, List<LicenseModule>>> getUserLicenseTask = ExecutionManager.getInstance()
                .submit(() -> getLicenseFunction.apply(tenant));

        EntityManager em = JPASession.currentEntityManager();

        long startStamp = System.currentTimeMillis();
        // Loads every OS binding in the SLD database, not only this tenant's, keyed "OSBinding_"
        // plus the user id; Collectors.toMap throws IllegalStateException if one user has two
        // bindings.
        List<OSUserBinding> osuserList = em.createQuery("select osuser from OSUserBinding osuser inner join fetch osuser.user", OSUserBinding.class).getResultList();
        Map<String, String> osUserBindings = osuserList.stream().collect(Collectors.toMap(osUser -> "OSBinding_" + osUser.getUser().getId(), osUser -> osUser.getOsUser()));
        generatePerformanceLog(startStamp, "fetching/populating OSUser binding from SLD DB");

        // One roles query per group is run up front so the per-user role search below reads a map
        // instead of querying for each user's groups.
        List<Grp> allGrps = em.createQuery("select grp from Grp grp", Grp.class).getResultList();
        Map<Integer, List<Role>> grpRoleMapping = new HashMap<>();
        for (Grp grp : allGrps) {
            List<Role> grpRoles = em.createQuery("select grp.roles from Grp grp where grp.id=:id", Role.class)
                    .setParameter("id", grp.getId()).getResultList();
            grpRoleMapping.put(grp.getId(), grpRoles);
        }

        startStamp = System.currentTimeMillis();
        // Keyed by user id for this company only; as with toMap above, a user with two bindings to
        // the same company would make the collect throw.
        List<B1UserBinding> b1Users4Company = em.createQuery("select binding from B1UserBinding binding where binding.companydb=:companydb", B1UserBinding.class)
                .setParameter("companydb", company).getResultList();
        Map<Integer, B1UserBinding> allB1UserBindings = b1Users4Company.stream().collect(Collectors.toMap(b1User -> b1User.getUser().getId(), b1User -> b1User));
        generatePerformanceLog(startStamp, "prepare B1 user binding mapping from SLD DB");

        Map<String, List<LicenseModule>> userLicenseInfoList = new HashMap<>();

        // Waits for the license task. A null result means the license server failed and the whole
        // call returns an empty list; any other exception is logged and the empty map stays, so
        // users are still listed, just without modules.
        try {
            //get user - license info
            //map key : sbousername, value - modulelist
            userLicenseInfoList = getUserLicenseTask.get();
            if (userLicenseInfoList == null) {
                logger.error("License server is not accessible");
                return Collections.emptyList();
            }
        } catch (Exception e) {
            logger.error("Error on GetUserLicense Task", e);
        }

        boolean notTrialTenant = !"Trial".equals(tenant.getPurpose());
        String installNo = tenant.getCustomer().getInstallationNumber();
        Map<String, List<LicenseModule>> userLicenseInfoListRef = userLicenseInfoList;

        // Turns one user into a UserParam, or null when the user has no OS binding. The single
        // role reported is the one with the lowest id across all the user's groups: roles 7 and 3
        // give role 3. roleId left at Integer.MAX_VALUE means no role was found and yields an
        // empty role list.
        Function<User, com.sap.businessone.sld.complextype.UserParam> sinUserHandler = (User user) -> {
            String osUser = osUserBindings.get("OSBinding_" + user.getId());
            if (osUser == null) {
                logger.debug(String.format("OSUserBinding not found for user[ID: %s]", user.getId()));
                return null;
            }

            List<Grp> userGrps = JPASession.currentEntityManager()
                    .createQuery("select user.grps from User user where user.id=:id", Grp.class)
                    .setParameter("id", user.getId()).getResultList();
            Role role = null;
            int roleId = Integer.MAX_VALUE;
            for (Grp userGrp : userGrps) {
                List<Role> grpRoles = grpRoleMapping.get(userGrp.getId());
                for (Role grpRole : grpRoles) {
                    if (grpRole.getId() < roleId) {
                        role = grpRole;
                        roleId = role.getId();
                    }
                }
            }

            B1UserBinding b1User = allB1UserBindings.get(user.getId());

            com.sap.businessone.sld.complextype.UserParam ctUser = new com.sap.businessone.sld.complextype.UserParam();
            ctUser.setId(user.getId());
            ctUser.setSystemUsername(osUser);
            ctUser.setStatus(user.getStatus());

            List<RoleParam> roles = new ArrayList<>();
            if (roleId != Integer.MAX_VALUE) {
                RoleParam roleJaon = new RoleParam();
                roleJaon.setId(roleId);
                roleJaon.setName(role.getName());
                roles.add(roleJaon);
            }
            ctUser.setRoles(roles);

            if (b1User != null) {
                String sboUserName = b1User.getB1UserName();
                ctUser.setSboUsername(sboUserName);

                // License modules are attached only for non-trial tenants with an installation
                // number and a license result; a user with no entry in that result gets an empty
                // module list rather than none.
                if (notTrialTenant && !StringUtils.isEmpty(installNo) && userLicenseInfoListRef != null) {
                    List<LicenseModuleParam> licenseModules = new LinkedList<>();
                    List<LicenseModule> lms = userLicenseInfoListRef.get(sboUserName);
                    if (lms != null) {
                        for (LicenseModule licenseModule : lms) {
                            LicenseModuleParam ctlm = new LicenseModuleParam();
                            ctlm.setDescription(licenseModule.getDescription());
                            ctlm.setType(licenseModule.getType());
                            licenseModules.add(ctlm);
                        }
                    }
                    ctUser.setLicenseModules(licenseModules);
                }
            }

            return ctUser;
        };

        // Applied per batch by ExecutionManager.executeBatch over the tenant users; null results
        // for users without an OS binding are dropped here.
        Function<List<User>, List<UserParam>> userBatchHandler = (userList) -> {
            List<UserParam> resultData = new LinkedList<>();
            for (User aUser : userList) {
                UserParam pUser = sinUserHandler.apply(aUser);
                if (pUser != null) {
                    resultData.add(pUser);
                }
            }

            return resultData;
        };
        //[User->UserParam]
        List<UserParam> userParamList = ExecutionManager.executeBatch(tenantUsers, 80, userBatchHandler);

        if (logger.isDebugEnabled()) {
            logger.debug(userParamList.size() + " UserParam after tenant user loop");
        }

        startStamp = System.currentTimeMillis();
        // Only non-empty SBO names are sent, so the company database is queried once for all users
        // instead of once per user.
        List<String> userCodes = userParamList.stream()
                .filter((pUser) -> (pUser != null && pUser.getSboUsername() != null && !pUser.getSboUsername().isEmpty()))
                .map(UserParam::getSboUsername)
                .collect(Collectors.toList());

        if (logger.isDebugEnabled()) {
            logger.debug(userCodes.size() + " b1 user codes used for fetching B1 user info from companyDB");
        }

        Map<String, Map<String, String>> b1UserDataInCompanyDB = companyhelper.getB1UserInfo(company, userCodes);
        generatePerformanceLog(startStamp, "retrieving B1 users info from company DB: " + company.getName());


        // Users with an SBO name missing from the company-database data are filtered out; users
        // with no SBO name are kept with both flags false. The parallel stream only mutates each
        // element on its own.
        startStamp = System.currentTimeMillis();
        //populate superUser/powerUser from the company DB
        List<UserParam> finalResult = userParamList.parallelStream()
                .filter((sinUser) -> {
                    if (sinUser.getSboUsername() != null && !sinUser.getSboUsername().isEmpty()) {
                        Map<String, String> perUserData = b1UserDataInCompanyDB.get(sinUser.getSboUsername());
                        if (perUserData == null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(sinUser.getSboUsername() + " not found in OUSR table of company " + company.getName());
                            }
                            return false;
                        }

                        sinUser.setIsSuperSBOUser(StringUtils.parseBoolean(perUserData.get("SuperUser")));
                        sinUser.setIsPowerSBOUser(StringUtils.parseBoolean(perUserData.get("PowerUser")));
                    } else {
                        sinUser.setIsPowerSBOUser(Boolean.FALSE);
                        sinUser.setIsSuperSBOUser(Boolean.FALSE);
                    }
                    return true;
                })
                .collect(Collectors.toList());
        generatePerformanceLog(startStamp, "isSuperUser/isPowerSBOUser judgement");

        return finalResult;
    }

    /**
     * Applies user changes to the tenant. Where a requested SBO name is already bound in this
     * company to a different user, that binding, group membership, database logins and
     * shared-folder permissions move from the old user to the requested one. License modules are
     * then collected, checked against the customer's totals and assigned, and all requested users
     * are synced to the company database. A missing or deleted user aborts with 4000; a failed
     * reassignment is only warned.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "UpdateUser",
            parameters = {"Tenant", "Users"},
            isBindable = true,
            isSideEffecting = true)
    public boolean updateUser(Tenant tenant, List<UserParam> ctUsers) {
        if (tenant == null || ctUsers == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        EntityManager em = JPASession.currentEntityManager();

        List<LicenseAssignment> las = null;
        LicenseServer licenseServer = null;
        LicenseManager lm = null;
        String installationNumber = null;
        boolean licenseChanged = false;

        // Only the first user with a non-null module list is examined: it decides licenseChanged
        // and, for a Trial tenant with modules, raises 3134. The license manager and installation
        // number are set up once for the whole call.
        for (UserParam ctUser : ctUsers) {
            List<LicenseModuleParam> licenseModules = ctUser.getLicenseModules();

            if (licenseModules == null)
                continue;

            if ("Trial".equals(tenant.getPurpose()) && CollectionUtils.isNotEmpty(ctUser.getLicenseModules()))
                throw new ODataServiceException(3134);

            licenseChanged = true;
            //need LicenseServer and Installation Number to start it up
            las = new ArrayList<>();
            licenseServer = tenant.getLicenseFile().getLicenseServer();
            lm = LicenseManager.getLicenseManager(licenseServer);
            installationNumber = tenant.getCustomer().getInstallationNumber();
            break;
        }

        List<B1UserBinding> b1UsersPerCompany = em.createQuery("select b1user from B1UserBinding b1user where b1user.companydb.id = :id", B1UserBinding.class)
                .setParameter("id", tenant.getCompanyDB().getId()).getResultList();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s B1UserBanding found for company %s", (b1UsersPerCompany != null ? b1UsersPerCompany.size() : 0), tenant.getCompanyDB().getName()));
        }

        Grp grp = tenant.getGrp();
        List<User> tenantUsers = grp.getUsers();
        //check this list is not null, sometimes JPA-mapping is not correct
        if (tenantUsers == null) {
            tenantUsers = new ArrayList<User>();
            grp.setUsers(tenantUsers);
        }
        List<User> customerUsers = tenant.getCustomer().getGrp().getUsers();

        List<PermissionItemPara> itemList = new ArrayList<PermissionItemPara>();
        String removePermission = "removeAccessPermission";
        String addPermission = "setAccessPermission";

        FolderPermissionManager mgr = new FolderPermissionManager();
        // A binding with the same SBO name (case-insensitive) that belongs to another user
        // triggers a reassignment; a binding already owned by this user needs no change. The break
        // after the first name match means at most one binding is touched per user.
        for (UserParam ctUser : ctUsers) {
            User userToBeUpdated = em.find(User.class, ctUser.getId());

            if (null!=userToBeUpdated && !userToBeUpdated.getDeleted()) {
                String sboUserName = ctUser.getSboUsername();
                for (B1UserBinding b1user : b1UsersPerCompany) {
                    if (b1user.getB1UserName().equalsIgnoreCase(sboUserName)) {
                        if (b1user.getUser().getId().intValue() != ctUser.getId().intValue()) {
                            try {
                                // ou is the user losing the binding; userToBeUpdated must have an
                                // OS binding (4000), must not already be in the tenant (4109),
                                // and, unless an operator, must belong to the customer (4022) and
                                // cannot keep the super-user flag, which is reset with a warning.
                                User ou = b1user.getUser();

                                List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class)
                                        .setParameter("id", userToBeUpdated.getId()).getResultList();
                                if (osusers == null || osusers.isEmpty()) {
                                    throw new ODataServiceException(4000);
                                }
                                OSUserBinding osuserBind = osusers.get(0);

                                if (tenantUsers.contains(userToBeUpdated)) {
                                    throw new ODataServiceException(4109, new Object[]{osuserBind.getOsUser()});
                                }
                                if (!userMgr.isOperator(userToBeUpdated.getId(), em)) {
                                    if (!customerUsers.contains(userToBeUpdated)) {
                                        throw new ODataServiceException(4022);
                                    } else {
                                        if (ctUser.getIsSuperSBOUser() != null && ctUser.getIsSuperSBOUser() == true) {
                                            msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(4110).getLocalizedMessage());
                                            ctUser.setIsSuperSBOUser(false);
                                        }
                                    }
                                }
                                tenantUsers.remove(ou);
                                tenantUsers.add(userToBeUpdated);

                                // Trial tenants allow at most two non-operator users; example: two
                                // in place and the swap bringing a third makes the count reach 3,
                                // the swap is reversed and 3138 is thrown.
                                if ("Trial".equals(tenant.getPurpose()) && tenantUsers != null && tenantUsers.size() > 2) {
                                    int nomralUserCount = 0;
                                    for (User u : tenantUsers) {
                                        if (!userMgr.isOperator(u.getId(), em)) {
                                            nomralUserCount++;
                                            if (nomralUserCount > 2) {
                                                tenantUsers.remove(userToBeUpdated);
                                                tenantUsers.add(ou);
                                                throw new ODataServiceException(3138);
                                            }
                                        }
                                    }
                                }

                                List<Grp> grps = ou.getGrps();
                                grps.remove(grp);
                                List<Grp> ugrps = userToBeUpdated.getGrps();
                                if (ugrps == null) {
                                    ugrps = new ArrayList<Grp>();
                                    userToBeUpdated.setGrps(ugrps);
                                }
                                ugrps.add(grp);
                                b1user.setUser(userToBeUpdated);
                                b1userDao.merge(b1user);

                                int id = ou.getId();
                                CompanyDB companydb = tenant.getCompanyDB();
                                DBServerInstance dbserver = companydb.getDbSvrInstance();
                                // The old user's common-database login is kept for operators and
                                // for users with a binding to another company on the same database
                                // server; example: old user also bound to company 12 on server 4,
                                // and this company on server 4, keeps the login.
                                boolean needRemoveCommon = true;
                                //if another binding on the same DB server uses the old user, only remove the companydb login
                                if (userMgr.isOperator(id, em)) {
                                    needRemoveCommon = false;  //can't remove common db
                                } else {
                                    List<B1UserBinding> b1userbings = ou.getB1UserBindings();
                                    if (CollectionUtils.isNotEmpty(b1userbings)) {
                                        for (B1UserBinding u : b1userbings) {
                                            if (u.getCompanydb().getId().intValue() != companydb.getId().intValue() && u.getCompanydb().getDbSvrInstance().getId().intValue() == dbserver.getId().intValue()) {
                                                needRemoveCommon = false;  //can't remove common db
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Database logins are rebuilt with the old OS account removed from
                                // the company database (and the common database when allowed) and
                                // the new account added to both.
                                List<OSUserBinding> oldosusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class).setParameter("id", id).getResultList();
                                if (oldosusers == null || oldosusers.isEmpty()) {
                                    throw new ODataServiceException(4000);
                                }
                                OSUserBinding oldosuserBind = oldosusers.get(0);

                                CompanyDBProxy companyProxy = new CompanyDBProxy(companydb);
                                ExternalDBOperation removeWindowsDBLogin = companyProxy.queryInterface("RemoveWindowsDBLogin");
                                ((RemoveWindowsDBLogin) removeWindowsDBLogin).removeDBLogin(oldosuserBind.getOsUser(), dbserver, companydb.getName());
                                if (needRemoveCommon) {
                                    ((RemoveWindowsDBLogin) removeWindowsDBLogin).removeDBLogin(oldosuserBind.getOsUser(), dbserver, tenant.getHostingUnit().getCommonDB().getName());
                                }
                                String path = SBOSharedFolderUtil.getSBOSharedFolderFullPath(tenant);
                                String principalName = this.authService.getSSOMgr().getServicePrincipalName();
                                // Paired permission items are queued: removal for the old account
                                // unless it is the service principal, and the grant with the same
                                // fixed mask values bindUser uses for the new account.
                                if (principalName.compareToIgnoreCase(oldosuserBind.getOsUser()) != 0) {
                                    //the service principal keeps its access permission
                                    PermissionItemPara removePermissionItem = new PermissionItemPara(path, oldosuserBind.getOsUser(), 0L, 0L, false, removePermission);
                                    itemList.add(removePermissionItem);
                                }
                                ExternalDBOperation addWindowsDBLogin = companyProxy.queryInterface("AddWindowsDBLogin");
                                ((AddWindowsDBLogin) addWindowsDBLogin).addDBLogin(osuserBind.getOsUser(), dbserver, companydb.getName());
                                ((AddWindowsDBLogin) addWindowsDBLogin).addDBLogin(osuserBind.getOsUser(), dbserver, tenant.getHostingUnit().getCommonDB().getName());
                                PermissionItemPara addPermissionItem = new PermissionItemPara(path, osuserBind.getOsUser(), 270467583L, 3L, false, addPermission);
                                itemList.add(addPermissionItem);
                            } catch (Exception ode) {
                                msgService.warn(MessageCategory.APPLICATION, ode.getLocalizedMessage());
                                logger.error(LogUtils.getCurMethod() + "updating user failed. sboUserName: " + sboUserName + "::", ode);
                            }
                        }
                        break;
                    }
                }
                //collect the new license assignments; an empty module list assigns an empty module type
                if (licenseChanged) {
                    // A user with an empty module list contributes one assignment with an empty
                    // module type; a user with a null list contributes none.
                    List<LicenseModuleParam> licenseModules = ctUser.getLicenseModules();
                    if (null != licenseModules) {
                        if (licenseModules.isEmpty()) {
                            LicenseAssignment la = new LicenseAssignment();
                            la.setB1UserName(sboUserName);
                            la.setModuleType("");
                            las.add(la);
                        } else {
                            for (LicenseModuleParam ctlm : licenseModules) {
                                LicenseAssignment la = new LicenseAssignment();
                                la.setB1UserName(sboUserName);
                                la.setModuleType(ctlm.getType());
                                las.add(la);
                            }
                        }
                    }
                }
            } else {
                throw new ODataServiceException(4000);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Permission change starts");
        }
        // Permission items from all users are applied in one call; after that
        // checkLicenseAssignments returns at once when las is null (no license change) and
        // otherwise may throw 608 before anything is assigned.
        mgr.changePermissions(itemList);

        if (logger.isDebugEnabled()) {
            logger.debug("Permission change ends");
        }

        //check the new assignments against the total license modules
        checkLicenseAssignments(las, tenant, lm);

        // The collected assignments are sent in one call; any failure is logged and wrapped with
        // 4015, and the manager is disconnected in finally either way.
        if (licenseChanged) {
            if (logger.isDebugEnabled()) {
                logger.debug("License module assignment starts");
            }
            try {
                lm.assignLicenseModule(las, installationNumber, true);
            } catch (Exception e) {
                logger.error(LogUtils.getCurMethod() + "assigning license module failed for installation number: " + installationNumber + "::", e);
                throw new ODataServiceException(4015, e);
            } finally {
                if (lm != null) {
                    lm.disconnect();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("License module assignment ends");
                }

            }
        }

        // All requested users are synced, including ones whose reassignment was only warned, and
        // the helper's result is returned.
        return syncTenantUser(tenant, ctUsers, em);
    }

    /**
     * Rejects a set of assignments that would exceed the customer's available modules. map holds
     * each user's current modules from the license server, map2 the requested types, and
     * duplicated the requests a user already holds, which are left out of the capacity test.
     * calculate puts the net change per type into map3. Example: type X with 1 available, two
     * users newly requesting X gives delta -2, and 1 + -2 < 0 throws 608.
     */
    private void checkLicenseAssignments(List<LicenseAssignment> las, Tenant tenant, LicenseManager lmInst) {
        if (las == null)
            return;

        Map<String, List<LicenseModule>> allUserLicense = lmInst.getAllUsersLicenseInfo(tenant.getLicenseFile().getInstallationNumber());

        List<LicenseModule> usedModuleList = new LinkedList<LicenseModule>();
        List<LicenseAssignment> oraginalLicenseAssignments = new LinkedList<LicenseAssignment>();
        List<LicenseAssignment> duplicatedLicenseAssignments = new LinkedList<LicenseAssignment>();
        Map<String, List<LicenseModule>> map = new HashMap<String, List<LicenseModule>>();
        Map<String, List<String>> map2 = new HashMap<String, List<String>>();
        Map<String, Integer> map3 = new HashMap<String, Integer>();
        for (LicenseAssignment la : las) {
            List<String> currentModules = map2.get(la.getB1UserName());
            if(currentModules==null)
            {
                currentModules=new LinkedList<String>();
            }
            currentModules.add(la.getModuleType());
            map2.put(la.getB1UserName(), currentModules);
            usedModuleList = map.get(la.getB1UserName());
            oraginalLicenseAssignments.add(la);
            // The license-server lookup is made once per user name; a user unknown to the server
            // is treated as holding nothing.
            if (usedModuleList == null) {
                usedModuleList = allUserLicense.get(la.getB1UserName());
                if(null ==usedModuleList)
                {
                    usedModuleList=new LinkedList<LicenseModule>();
                }
                map.put(la.getB1UserName(), usedModuleList);
            }
            for (LicenseModule lm : usedModuleList) {
                if (la.getModuleType().equalsIgnoreCase(lm.getType())) {
                    duplicatedLicenseAssignments.add(la);
                }
            }


        }
        calculate( map, map2, map3 );
        List<LicenseModule> totalModuleList = licenseFileService.getLicenseModulesPerCustomer(tenant.getLicenseFile(), tenant.getCustomer().getId());
        // Only new assignments whose type appears in the customer's total module list are tested;
        // an unknown type passes without a check.
        oraginalLicenseAssignments.removeAll(duplicatedLicenseAssignments);

        for (LicenseAssignment la : oraginalLicenseAssignments) {
            for (LicenseModule lm : totalModuleList) {
                if (la.getModuleType().equalsIgnoreCase(lm.getType())) {
                    if (null == map3.get( la.getModuleType() )) {
                        map3.put( la.getModuleType(), 0 );
                    }
                    //all assigned license correct and not exceed total license amount
                    if (lm.getAvailable() + map3.get( la.getModuleType() ) < 0) {
                        throw new ODataServiceException(608);
                    }
                }
            }
        }
    }

    /**
     * Fills map3 with a net count per module type: minus one for each requested type a user does
     * not hold yet, plus one for each held type the user no longer requests. Example: a user
     * holding [A, B] who requests [B, C] gives C -1 and A +1. Every user in map2 is also a key in
     * map1, as checkLicenseAssignments fills both together.
     */
    private void calculate(Map<String, List<LicenseModule>> map1, Map<String, List<String>> map2, Map<String, Integer> map3)
    {
        List<String> serverUserModules = new ArrayList<String>();
        List<String> currentUserModules = new ArrayList<String>();
        List<LicenseModule> serverModules = new ArrayList<LicenseModule>();
        Map<String, List<String>> licenseserverModules = new HashMap<String, List<String>>();

        for (Map.Entry<String, List<LicenseModule>> entry : map1.entrySet()) {
            serverModules = map1.get( entry.getKey() );
            List<String> moduleNameList=new ArrayList<String>();
            for(LicenseModule module:serverModules)
            {
                moduleNameList.add( module.getType() );
            }
            licenseserverModules.put( entry.getKey(), moduleNameList );
        }
        //count newly requested license modules
        for (Map.Entry<String, List<String>> entry : map2.entrySet()) {
            // A requested type missing from the user's server list is a new seat and decrements
            // the count; a type already held changes nothing.
            serverUserModules = licenseserverModules.get( entry.getKey() );
            currentUserModules = entry.getValue();
            for (String module : currentUserModules) {
                if (serverUserModules.contains( module )) {

                } else {
                    Integer num = map3.get( module );
                    if(num ==null)
                    {
                        num=0;
                    }
                    num = num - 1;
                    map3.put( module, num );
                }
            }
        }
        //calculate existing license modules
        for (Map.Entry<String, List<String>> entry : map2.entrySet()) {
            // A held type missing from the request is released and increments the count, so freed
            // seats offset new ones within the same call.
            serverUserModules = licenseserverModules.get( entry.getKey() );
            currentUserModules = entry.getValue();
            for (String module : serverUserModules) {
                if (currentUserModules.contains( module )) {

                } else {
                    Integer num = map3.get( module );
                    if(num ==null)
                    {
                        num=0;
                    }
                    num = num + 1;
                    map3.put( module, num );
                }
            }
        }

    }
    /**
     * Validates a move of the tenant to another service unit and submits a MigrateTenantTask. The
     * checks run in a fixed order, so the first failing one decides the error code: tenant Online
     * and Running, hosting unit present and Online, target present, different and Online, equal
     * versions, target not Staging, both license servers present and the same server, current one
     * Online, target with an installation package repository.
     */
    @WebInvoke
    @WebMethod(name = "MigrateTenantAsync", parameters = { "Tenant",
            "TargetServiceUnitID" }, isBindable = true, isSideEffecting = true)
    public Integer migrateTenantAsync(Tenant tenant, Integer targetSUID) {

        if (tenant == null || targetSUID == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        EntityManager em = JPASession.currentEntityManager();

        Integer tenantID = tenant.getId();

        if (!"Online".equalsIgnoreCase(tenant.getStatus())) {
            throw new ODataServiceException(
                    8013, new Object[]{tenantID});
        }
        if (!"Running".equalsIgnoreCase(tenant
                .getLifeCycleStatus())) {
            throw new ODataServiceException(
                    3022, new Object[]{tenantID});
        }
        SUnit sunit = tenant.getHostingUnit();
        if (sunit == null) {
            throw new ODataServiceException(
                    8014, new Object[]{tenantID});
        }
        if (!"Online".equalsIgnoreCase(sunit.getStatus())) {
            throw new ODataServiceException(
                    8007,
                    new Object[]{sunit.getId()});
        }

        SUnit target = em.find(SUnit.class, targetSUID);
        if (target == null) {
            throw new ODataServiceException(
                    8006,
                    new Object[]{targetSUID});
        }

        if (target.getId().intValue() == sunit.getId().intValue()) {
            throw new ODataServiceException(
                    8024);
        }

        if (!"Online".equalsIgnoreCase(target.getStatus())) {
            throw new ODataServiceException(
                    8007,
                    new Object[]{targetSUID});
        }

        if (VersionHelper.compare(target.getVersion(), sunit.getVersion()) != 0) {
            throw new ODataServiceException(
                    8023);
        }

        if ("Staging".equalsIgnoreCase(target.getPurpose())) {
            throw new ODataServiceException(
                    8015,
                    new Object[]{target.getId()});
        }

        LicenseServer lsCurrent = sunit.getLicenseServer();
        if (lsCurrent == null) {
            throw new ODataServiceException(
                    8012,
                    new Object[]{sunit.getId()});
        }
        if (!"Online".equalsIgnoreCase(lsCurrent.getStatus())) {
            throw new ODataServiceException(
                    8008,
                    new Object[]{sunit.getId()});
        }

        LicenseServer lsTarget = target.getLicenseServer();
        if (lsTarget == null) {
            throw new ODataServiceException(
                    8012,
                    new Object[]{targetSUID});
        }
        if (lsTarget.getId().intValue() != lsCurrent.getId().intValue()) {
            throw new ODataServiceException(
                    8019);
        }

        B1InstallationPackageRepository iprTarget = target
                .getInstallationPackageRepository();
        if (iprTarget == null) {
            throw new ODataServiceException(
                    8020,
                    new Object[]{targetSUID});
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("TenantID", tenantID.toString());
        params.put("TargetServiceUnitID", targetSUID.toString());

        BaseUser user = getSessionUser();
        ExecutorTask exeTask = ExecutorTask.newInstance(
                MigrateTenantTask.class.getName(), params, user.getId());
        // The event is logged against the tenant with the executor's task id and its id stored on
        // the task, tying the event log to the task.
        Integer eventId = EventLogger.logEvent(Tenant.class, tenantID,
                EventLogger.Category.Migrating, "Migrate Tenant.",
                user.getId(), exeTask.getTaskId());
        exeTask.setEventId(eventId);

        String domainGroupName = tenant.getGrp().getDomainGroup();
        String parentDomainGroup = sunit.getGrp().getDomainGroup();
        String targetDomainGroup = target.getGrp().getDomainGroup();

        String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
        // Domain groups are moved only when management is on and both the current parent group and
        // the target's group are non-empty; otherwise the migration runs without any group step.
        if (!"Off".equals(domainGroupsManagementType) && targetDomainGroup != null && !StringUtils.isEmpty(targetDomainGroup)
                && parentDomainGroup != null && !StringUtils.isEmpty(parentDomainGroup)) {
            PrivilegeAccount privAccount = null;
            if ("Impersonate".equals(domainGroupsManagementType)) {
                privAccount = UserInfoHelper.getPrivAccount();
            }

            UserInfo currentUser = UserInfoHelper.getUserInfo();
            Integer currentUserId = currentUser.getId();

            // Both tasks run in a context of their own, committed as the migration's last child, with the
            // delete-relationship task (the old parent) registered first.
            String taskContextId = TaskManager.INSTANCE.createTaskContext("Migrate domain groups", currentUserId);
            // The delete task is registered before the create task, so removing the old parent
            // relationship comes first in the shared context.
            registerDomainGroupDeleteRelationshipTask(currentUserId, taskContextId,
                    domainGroupName, parentDomainGroup, privAccount);
            registerDomainGroupRelationshipTask(currentUserId, taskContextId,
                    domainGroupName, targetDomainGroup, privAccount);
            // The committed context is added as a child of the migrate task, so this relies on the
            // task being a CompositeExecutorTask; reflection failures from the commit are logged
            // and reported as 3017.
            try {
                ((CompositeExecutorTask) exeTask).addExecutorTask(TaskManager.INSTANCE.commitTaskContext(taskContextId));
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                logger.error(LogUtils.getCurMethod() + "::", e);
                throw new ODataServiceException(3017);
            }
        }

        // Submitted only after the domain-group child is attached, so that step runs as part of
        // this task.
        TaskManager.INSTANCE.submitExecutorTask(exeTask);

        Task taskEntity = exeTask.getTaskEntity();
        return taskEntity.getId();
    }

    public Integer upgradeTenantAsync(Tenant tenant,
                                      TenantUpgradeParam upgradeParam) {
        if (tenant == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        Integer tenantID = tenant.getId();
        SUnit sunit = tenant.getHostingUnit();
        if (sunit == null) {
            throw new ODataServiceException(
                    8014, new Object[]{tenantID});
        }

        checkTenantUpgrade(tenant, sunit, null, upgradeParam);

        Map<String, String> params = new HashMap<String, String>();
        params.put("TenantID", tenantID.toString());

        BaseUser user = getSessionUser();
        ExecutorTask exeTask = ExecutorTask.newInstance(
                UpgradeTenantTask.class.getName(), params, user.getId());
        Integer eventId = EventLogger.logEvent(Tenant.class, tenantID,
                EventLogger.Category.Upgrading, "Upgrade Tenant.",
                user.getId(), exeTask.getTaskId());
        exeTask.setEventId(eventId);

        TaskManager.INSTANCE.submitExecutorTask(exeTask);

        Task taskEntity = exeTask.getTaskEntity();
        return taskEntity.getId();
    }

    /**
     * Creates a CreateDomainGroupRelationshipTask in the given context with the parameters {map,
     * currentUserId}; when impersonating, the privileged account and password are encrypted with
     * SecurityUtils and stored as Param1 and Param2.
     */
    private static void registerDomainGroupRelationshipTask(Integer currentUserId, String taskContextId,
                                                           String domainGroupName, String parentDomainGroup,
                                                           PrivilegeAccount privAccount) {
        Map<String, String> map = new HashMap<String, String>();

        map.put("DomainGroup", domainGroupName);
        map.put("ParentDomainGroup", parentDomainGroup);

        if (privAccount != null) {
            map.put("Param1", SecurityUtils.encrypt(privAccount.getAccount()));
            map.put("Param2", SecurityUtils.encrypt(privAccount.getPassword()));
        }

        Object[] params = {map, currentUserId};
        TaskManager.INSTANCE
                .createTaskInContext(CreateDomainGroupRelationshipTask.class, params, taskContextId);
    }

    /**
     * Same map and encryption as registerDomainGroupRelationshipTask but creates a
     * CreateDomainGroupDeleteRelationshipTask; migrateTenantAsync passes the old parent group here
     * and the target's group to the other method.
     */
    private static void registerDomainGroupDeleteRelationshipTask(Integer currentUserId, String taskContextId,
                                                                  String domainGroupName, String parentDomainGroup,
                                                                  PrivilegeAccount privAccount) {
        Map<String, String> map = new HashMap<String, String>();

        map.put("DomainGroup", domainGroupName);
        map.put("ParentDomainGroup", parentDomainGroup);

        if (privAccount != null) {
            map.put("Param1", SecurityUtils.encrypt(privAccount.getAccount()));
            map.put("Param2", SecurityUtils.encrypt(privAccount.getPassword()));
        }

        Object[] params = {map, currentUserId};
        TaskManager.INSTANCE.createTaskInContext(CreateDomainGroupDeleteRelationshipTask.class, params,
                taskContextId);
    }

    /**
     * Validates an upgrade of the tenant onto a target service unit, with an optional staging
     * unit, through checkTenantUpgrade and submits a TenantUpgradeRootTask. Optional parameters
     * are added to the task map only when present, and UpgradeSimulation only as "true" when
     * requested, so the task sees a missing key as not set.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "TenantUpgradeAsync",
            parameters = {"Tenant", "TargetServiceUnitID", "StagingServiceUnitID",
                    "TenantUpgradeParam"},
            isBindable = true,
            isSideEffecting = true)
    public Integer tenantUpgradeAsync(Tenant tenant,
                                      Integer targetSUID,
                                      Integer stagingSUID,
                                      TenantUpgradeParam upgradeParam) {
        logger.info("TenantUpgradeAsync");

        if (tenant == null || targetSUID == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        EntityManager em = JPASession.currentEntityManager();

        Integer tenantID = tenant.getId();
        logger.info("TenantID: " + tenantID + " TargetServiceUnitID: " + targetSUID +
                " StagingServiceUnitID: " + stagingSUID + " TenantUpgradeParam: " + upgradeParam);

        SUnit target = em.find(SUnit.class, targetSUID);
        if (target == null) {
            throw new ODataServiceException(
                    8006,
                    new Object[]{targetSUID});
        }
        SUnit staging = null;
        if (stagingSUID != null) {
            staging = em.find(SUnit.class, stagingSUID);
            if (staging == null) {
                throw new ODataServiceException(
                        8006,
                        new Object[]{stagingSUID});
            }
        }

        checkTenantUpgrade(tenant, target, staging, upgradeParam);

        Map<String, String> params = new HashMap<String, String>();

        params.put("TenantID", tenantID.toString());
        params.put("TargetServiceUnitID", targetSUID.toString());
        if (stagingSUID != null) {
            params.put("StagingServiceUnitID", stagingSUID.toString());
        }
        if (upgradeParam!=null && upgradeParam.getNewCompanyDBName()!=null) {
            params.put("NewCompanyDBName", upgradeParam.getNewCompanyDBName());
        }
        if (upgradeParam!=null && upgradeParam.getExtraData()!=null) {
            params.put("ExtraData", upgradeParam.getExtraData());
        }
        if (upgradeParam!=null && Boolean.TRUE.equals(upgradeParam.getUpgradeSimulation())) {
            params.put("UpgradeSimulation", "true");
        }

        BaseUser user = getSessionUser();
        ExecutorTask exeTask = ExecutorTask.newInstance(
                TenantUpgradeRootTask.class.getName(), params, user.getId());
        Integer eventId = EventLogger.logEvent(Tenant.class, tenantID,
                EventLogger.Category.Upgrading, "Upgrade Tenant.",
                user.getId(), exeTask.getTaskId());
        exeTask.setEventId(eventId);

        TaskManager.INSTANCE.submitExecutorTask(exeTask);

        Task taskEntity = exeTask.getTaskEntity();
        return taskEntity.getId();
    }

    /**
     * Checks run in a fixed order and the first failure decides the error. A Staging target is
     * accepted only for a simulation or when it is the hosting unit itself. The company database
     * version must be lower than the target's (cmp >= 0 gives 8016), and the database name, or the
     * requested new name, must not exist on the target's database server (8028).
     */
    private void checkTenantUpgrade(Tenant tenant, SUnit target, SUnit staging,
                                    TenantUpgradeParam upgradeParam) {
        if (tenant == null || target == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        boolean bIsUpgradeSimulation = upgradeParam!=null && Boolean.TRUE.equals(upgradeParam.getUpgradeSimulation());

        Integer tenantID = tenant.getId();

        if (!"Online".equalsIgnoreCase(tenant.getStatus())) {
            throw new ODataServiceException(
                    8013, new Object[]{tenantID});
        }

        if (!"Running".equalsIgnoreCase(tenant
                .getLifeCycleStatus())) {
            throw new ODataServiceException(
                    3022, new Object[]{tenantID});
        }

        SUnit sunit = tenant.getHostingUnit();
        if (sunit == null) {
            throw new ODataServiceException(
                    8014, new Object[]{tenantID});
        }
        if (!"Online".equalsIgnoreCase(sunit.getStatus())) {

            throw new ODataServiceException(
                    8007,
                    new Object[]{sunit.getId()});
        }
        if (sunit.getSharedFolder() == null) {
            throw new ODataServiceException(
                    3312);
        }
        if (sunit.getTenantsStorage() == null) {
            throw new ODataServiceException(
                    3316);
        }

        Integer targetSUID = target.getId();
        if (!"Online".equalsIgnoreCase(target.getStatus())) {
            throw new ODataServiceException(
                    8007,
                    new Object[]{targetSUID});
        }
        // A Staging target is allowed in simulation mode, since a simulated upgrade is not meant
        // to leave the tenant on the target.
        if (!bIsUpgradeSimulation && "Staging".equalsIgnoreCase(target.getPurpose())  && targetSUID.intValue()!=sunit.getId().intValue()) {
            throw new ODataServiceException(
                    8015,
                    new Object[]{targetSUID});
        }
        if (target.getSharedFolder() == null) {
            throw new ODataServiceException(
                    3312);
        }
        if (target.getTenantsStorage() == null) {
            throw new ODataServiceException(
                    3316);
        }
        if (target.getId().intValue() == sunit.getId().intValue()) {
            throw new ODataServiceException(
                    8024);
        }

        int cmp = VersionHelper.compareCompanyHostingUnit(tenant.getCompanyDB()
                .getVersion(), target.getVersion());
        if (cmp >= 0) {
            throw new ODataServiceException(
                    8016);
        }

        LicenseServer lsCurrent = sunit.getLicenseServer();
        if (lsCurrent == null) {
            throw new ODataServiceException(
                    8012,
                    new Object[]{sunit.getId()});
        }
        if (!"Online".equalsIgnoreCase(lsCurrent.getStatus())) {
            throw new ODataServiceException(
                    8008,
                    new Object[]{sunit.getId()});
        }

        LicenseServer lsTarget = target.getLicenseServer();
        if (lsTarget == null) {
            throw new ODataServiceException(
                    8012,
                    new Object[]{targetSUID});
        }
        if (lsTarget.getId().intValue() != lsCurrent.getId().intValue()) {
            throw new ODataServiceException(
                    8019);
        }

        B1InstallationPackageRepository iprTarget = target
                .getInstallationPackageRepository();
        if (iprTarget == null) {
            throw new ODataServiceException(
                    8020,
                    new Object[]{targetSUID});
        }

        String companyDBName = tenant.getCompanyDB().getName();
        if (upgradeParam!=null && upgradeParam.getNewCompanyDBName()!=null) {
            companyDBName = upgradeParam.getNewCompanyDBName();
        }
        if (dbInstanceDao.checkDatabaseExist(target.getCommonDB()
                .getDbSvrInstance(), companyDBName)) {
            throw new ODataServiceException(8028,
                    new Object[]{companyDBName});
        }

        // Real upgrades need the last pre-upgrade check for the target version: none gives 8025,
        // any error 8026, and each warning's test id must appear in confirmWarnings. Example:
        // warnings 12 and 15 with confirmWarnings [12] gives 8027.
        if (!bIsUpgradeSimulation) {
            PreUpgradeResult result = companyhelper.getLastPreUpgradeResult(
                    tenant.getCompanyDB(), target.getVersion(), true);
            if (result == null) {
                throw new ODataServiceException(8025);
            }
            if (CollectionUtils.isNotEmpty(result.getErrors())) {
                throw new ODataServiceException(8026);
            }
            if (CollectionUtils.isNotEmpty(result.getWarnings())) {
                List<Integer> confirmWarnings = upgradeParam != null ? upgradeParam.getConfirmWarnings() : null;
                if (confirmWarnings == null) {
                    throw new ODataServiceException(8027);
                }
                for (PreUpgradeResult.Detail warning : result.getWarnings()) {
                    int id = warning.getTestID();
                    if (!confirmWarnings.contains(id)) {
                        logger.error("Need Confirm: " + warning);
                        throw new ODataServiceException(8027);
                    }
                    logger.info("Confirmed: " + warning);
                }
            }
        }

        // A staging unit must be Online, marked Staging, have a shared folder, tenant storage and
        // package repository, and match the target's version; staging combined with a simulation
        // is refused with 3359 after all those checks.
        if (staging != null) {
            Integer stagingSUID = staging.getId();
            if (!"Online".equalsIgnoreCase(staging.getStatus())) {
                throw new ODataServiceException(
                        8007,
                        new Object[]{stagingSUID});
            }
            if (!"Staging"
                    .equalsIgnoreCase(staging.getPurpose())) {
                throw new ODataServiceException(
                        8017, new Object[]{stagingSUID});
            }
            if (staging.getSharedFolder() == null) {
                throw new ODataServiceException(
                        3312);
            }
            if (staging.getTenantsStorage() == null) {
                throw new ODataServiceException(
                        3316);
            }
            if (VersionHelper.compare(target.getVersion(),
                    staging.getVersion()) != 0) {
                throw new ODataServiceException(
                        8018);
            }
            B1InstallationPackageRepository iprStaging = staging
                    .getInstallationPackageRepository();
            if (iprStaging == null) {
                throw new ODataServiceException(
                        8020,
                        new Object[]{stagingSUID});
            }
            if(bIsUpgradeSimulation){
                throw new ODataServiceException(
                        3359
                );
            }
        }
    }

    /**
     * Binds one requested user to the tenant and adds its permission items to items; the caller
     * applies them later. It resolves the User and OSUserBinding from the id and/or system name,
     * checks customer rules, joins the user to the tenant's and maybe the customer's group,
     * persists a time-stamped B1UserBinding, and adds database logins. It writes the resolved id
     * and system name back into ctUser so later steps and the sync use them.
     */
    private void bindUser(List<PermissionItemPara> items, Tenant tenant, UserParam ctUser, Grp grp, CompanyDB companyDB, DBServerInstance dbInst, CommonDB commonDB, EntityManager em, Boolean force) {

        if (tenant == null || ctUser == null || grp == null || companyDB == null
                || dbInst == null || commonDB == null || em == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        OSUserBinding osUserBinding = null;
        User user = null;

        //Find User By ID
        if (ctUser.getId() != null) {
            // A given id must name an existing, non-deleted user (8202, 4203).
            user = em.find(User.class, ctUser.getId());
            if (user == null) {
                throw new ODataServiceException(8202, new Object[]{ctUser.getId()});
            }
            if (user.getDeleted()) {
                throw new ODataServiceException(4203, new Object[]{ctUser.getId()});
            }
        }

        //Find User By UserAccount
        if (ctUser.getSystemUsername() != null) {
            //Use lower() to ignore case
            String querySql = "select o from OSUserBinding o left join FETCH o.user where lower(o.osUser) = lower(:username) and o.user.deleted=false";
            // The system-name match ignores case and skips deleted users; only the first matching
            // binding is used.
            TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class).setParameter("username", ctUser.getSystemUsername());
            List<OSUserBinding> resultList = query.getResultList();

            if (CollectionUtils.isNotEmpty(resultList)) {
                osUserBinding = resultList.get(0);
            }
        }

        // both user and OS user binding found
        if (osUserBinding != null && user != null) {
            // Check if they're the same
            if (osUserBinding.getUser().getId().intValue() != user.getId().intValue()) {
                // Reached when id and system name were both given and resolve to different users.
                throw new ODataServiceException(4204);
            }
        } else if (user != null && osUserBinding == null) { // only user found
            // Find OS User binding of the user
            List<OSUserBinding> resultList;
            // Only the id resolved: the user's OS binding is required (4006) and its system name
            // is copied back into ctUser.
            String querySql = "select o from OSUserBinding o left join FETCH o.user where o.user.id = :id and o.user.deleted=false";
            TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class).setParameter("id", user.getId());
            resultList = query.getResultList();
            if (CollectionUtils.isEmpty(resultList)) {
                throw new ODataServiceException(4006);
            }
            osUserBinding = resultList.get(0);
            //notify the entity
            ctUser.setSystemUsername(osUserBinding.getOsUser());

        } else if (user == null && osUserBinding != null) { // only OS user binding found
            // Notify the entity
            user = osUserBinding.getUser();
            // Only the system name resolved: the user comes from the binding and its id is copied
            // back into ctUser.
            ctUser.setId(user.getId());
        }

        // neither found
        if (null == osUserBinding) {
            // If the option force not set do not create the user
            if (!force) {
                // Neither resolved: without force nothing is created; with force a new User
                // (status defaulting to "Active") and an OSUserBinding for the given system name
                // are persisted with ids from IdGenerator.
                throw new ODataServiceException(4000);
            }

            user = new User();
            user.setStatus(ctUser.getStatus() == null ? "Active" : ctUser.getStatus());
            user.setDeleted(false);
            Integer userId = IdGenerator.getIdGenerator().getNextId(User.class);
            user.setId(userId);
            GenericDAO<User> userDao = oDataService.getEntityOperator(User.class);
            userDao.persist(user);

            //create default OSUserBinding
            osUserBinding = new OSUserBinding();
            osUserBinding.setOsUser(ctUser.getSystemUsername());
            osUserBinding.setUser(user);
            int ouId = IdGenerator.getIdGenerator().getNextId(OSUserBinding.class);
            osUserBinding.setId(ouId);
            osUserBinding.setUser(user);
            GenericDAO<OSUserBinding> osUserBindingDao = oDataService.getEntityOperator(OSUserBinding.class);
            osUserBindingDao.persist(osUserBinding);

        } else {

            //check status
            if (ctUser.getStatus() != null && !ctUser.getStatus().equals(user.getStatus())) {
                // A requested status must match the existing user's; bindUser cannot change a
                // status.
                throw new ODataServiceException(4205);
            }


            int userId = user.getId();
            boolean userIsOperator = userMgr.isOperator(userId, em);

            Customer customer = tenant.getCustomer();

            List<User> customerUsers = customer.getGrp().getUsers();

            //Operators and resellers can bind to a tenant without being bound to the customer
            if (!userIsOperator && !userMgr.isReseller(user.getId(), em)) {
                // Without force the user must already be in the customer's group (3200); with or
                // without force, a user linked to another customer is refused (4021).
                if (!force) {
                    if (customerUsers == null || !customerUsers.contains(user)) {
                        throw new ODataServiceException(3200, new Object[]{userMgr.getName(user, em), customer.getName()});
                    }
                }
                int currentCustomerID = customer.getId();
                Customer cust = userMgr.findCustomerByUser(osUserBinding.getOsUser(), em);
                boolean userBelongsToOtherCustomer = (cust != null && (cust.getId().intValue() != currentCustomerID));
                if (userBelongsToOtherCustomer) {
                    throw new ODataServiceException(4021);
                }

            }
        }

        //b1 user logic
        String b1UserName = ctUser.getSboUsername();
        // An SBO name is required (4108) and may be at most 8 characters (4107); for example a
        // nine-character name is rejected.
        if (b1UserName == null) {
            throw new ODataServiceException(4108, new Object[]{osUserBinding.getOsUser()});
        }
        if (b1UserName.length() > 8) {
            throw new ODataServiceException(4107);
        }

        List<User> users = grp.getUsers();
        if (users == null)  //check this list is not null, sometimes JPA-mapping is not correct
        {
            users = new ArrayList<User>();
            grp.setUsers(users);
        }
        // A user already in the tenant group gives 4109; otherwise the user is added at once, and
        // the trial check below takes it out again if it fails.
        if (users.contains(user)) {
            throw new ODataServiceException(4109, new Object[]{osUserBinding.getOsUser()});
        }
        users.add(user);

        // Trial tenants allow two normal users; example: two already bound and this one added
        // makes the count reach 3, so the user is removed and 3138 is thrown.
        if ("Trial".equals(tenant.getPurpose()) && users != null && users.size() > 2) {
            int nomralUserCount = 0;
            for (User u : users) {
                if (!userMgr.isOperator(u.getId(), em) && !userMgr.isReseller(u.getId(),em)) {
                    nomralUserCount++;
                    if (nomralUserCount > 2) {
                        users.remove(user);
                        throw new ODataServiceException(3138);
                    }
                }
            }
        }
        List<Grp> grps = user.getGrps();
        //check this list is not null, sometimes JPA-mapping is not correct
        if (grps == null) {
            grps = new ArrayList<Grp>();
            user.setGrps(grps);
        }
        grps.add(grp);

        // Recomputed here because a user created above has no earlier role check.
        boolean userIsOperator = userMgr.isOperator(user.getId(), em);
        boolean userIsReseller = userMgr.isReseller(user.getId(),em);

        // With force, a normal user not yet in the customer's group is added to it; a
        // TrialCustomer already holding two users refuses (3125) and the tenant-group changes made
        // above are undone.
        if (force && !userIsOperator && !userIsReseller) {
            Grp customerGrp = tenant.getCustomer().getGrp();
            List<User> customerUsers = customerGrp.getUsers();
            //check this list is not null, sometimes JPA-mapping is not correct
            if (customerUsers == null) {
                customerUsers = new ArrayList<User>();
                customerGrp.setUsers(customerUsers);
            }
            if (!customerUsers.contains(user)) {
                if ("TrialCustomer".equals(tenant.getCustomer().getType()) && customerUsers.size() >= 2) {
                    users.remove(user);
                    grps.remove(grp);
                    throw new ODataServiceException(3125);
                }
                customerUsers.add(user);
                grps.add(customerGrp);
            }
        }

        // Only operators and resellers may be bound as super users.
        if (!userIsOperator && !userIsReseller && (ctUser.getIsSuperSBOUser() != null) && ctUser.getIsSuperSBOUser()) {
            throw new ODataServiceException(4110);
        }

        B1UserBinding b1UserBinding = new B1UserBinding();
        Integer b1ubId = IdGenerator.getIdGenerator().getNextId(B1UserBinding.class);
        b1UserBinding.setId(b1ubId);
        b1UserBinding.setB1UserName(b1UserName);

        b1UserBinding.setIsSuperUser(ctUser.getIsSuperSBOUser() == null ? false : ctUser.getIsSuperSBOUser());
        b1UserBinding.setIsPowerUser(ctUser.getIsPowerSBOUser() == null ? false : ctUser.getIsPowerSBOUser());
        b1UserBinding.setUser(user);
        b1UserBinding.setCompanydb(companyDB);
        b1UserBinding.setBindingTimestamp(new Date());
        // The binding timestamp set above is what bindServiceUser measures its timeout against.
        b1userDao.persist(b1UserBinding);
        // Add login to the company and common databases.
        if (companyDB.getIsTrustedConnection()==null || companyDB.getIsTrustedConnection() || VersionHelper.compare(tenant.getHostingUnit().getVersion(),"882.073.00")<=0 )
        {
            // Logins are added when the trust flag is null or true, or the hosting unit is at or
            // below 882.073.00; an untrusted company on a newer unit gets none here.
            userMgr.addDBLogin(osUserBinding.getOsUser(), dbInst, companyDB.getName());
            userMgr.addDBLogin(osUserBinding.getOsUser(), dbInst, commonDB.getName());
        }
        String action = "setAccessPermission";
        if (userIsOperator || userIsReseller) {
            String path = "";
            UsersStorage usersStorage = tenant.getCustomer().getUsersStorage();
            if (usersStorage != null) {
                path = usersStorage.getUri();
                if (!path.endsWith("\\")) {
                    path = path + "\\";
                }
                path = path + ctUser.getSystemUsername();
                SharedFolderDestination folderDest = new SharedFolderDestination();
                folderDest.setURI(path);
                SharedFolderHandler fileHandler = null;
                try {
                    fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folderDest);
                    fileHandler.open();
                    //only in the event if the folder does not exist, should we create it here.
                    fileHandler.mkdirs();

                    PermissionItemPara item = new PermissionItemPara(path, ctUser.getSystemUsername(), 270467583L, 3L, false, action);
                    items.add(item);
                } catch (Exception ex) {
                    logger.error(LogUtils.getCurMethod() + "setting access permission failed for path: " + path + "; system user: " + ctUser.getSystemUsername() + "::", ex);
                } finally {
                    if (fileHandler != null) {
                        fileHandler.close();
                    }
                }
            }
        }

        // Every bound user gets an item for the tenant's shared folder, with the same action
        // string as the personal folder.
        PermissionItemPara item = new PermissionItemPara(SBOSharedFolderUtil.getSBOSharedFolderFullPath(tenant),
                ctUser.getSystemUsername(), 270467583L, 3L, false, action);
        items.add(item);
    }

    /**
     * Builds unsaved B1UserBinding templates holding each user's SBO name and the super, power and
     * support flags (null becomes false) and hands them to the company helper; a null or empty
     * list sends an empty list. The helper's result is returned as is.
     */
    private boolean syncTenantUser(Tenant tenant, List<UserParam> ctUsers, EntityManager em) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("SyncTanantUser for tenant %s starts", tenant.getCompanyDB().getName()));
        }

        CompanyDB companyDB = tenant.getCompanyDB();
        List<B1UserBinding> tmpb1users = new ArrayList<B1UserBinding>();
        if (ctUsers != null && !ctUsers.isEmpty()) {
            for (UserParam b1user : ctUsers) {
                B1UserBinding tmpb1user = new B1UserBinding();
                String b1Username = b1user.getSboUsername();
                tmpb1user.setB1UserName(b1Username);
                tmpb1user.setIsSuperUser(b1user.getIsSuperSBOUser() == null ? false : b1user.getIsSuperSBOUser());
                tmpb1user.setIsPowerUser(b1user.getIsPowerSBOUser() == null ? false : b1user.getIsPowerSBOUser());
                tmpb1user.setIsSupportUser(b1user.getIsSupportSBOUser() == null ? false : b1user.getIsSupportSBOUser());

                tmpb1users.add(tmpb1user);
            }
        }

        boolean result = companyhelper.syncUsersTo(companyDB, tmpb1users);

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("SyncTanantUser for tenant %s ends", tenant.getCompanyDB().getName()));
        }

        return result;
    }

    /**
     * Casts the current UserInfo to BaseUser; the id of this user owns the tasks and events these
     * methods create.
     */
    private BaseUser getSessionUser() {
        return (BaseUser) UserInfoHelper.getUserInfo();
    }

    /**
     * Creates a key with the configured algorithm for the company database and returns its guid.
     * The flush writes pending changes, including the new key, before the company database is
     * pointed at that guid as its current key.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GenerateTenantDynamicKey",
            parameters = {"Tenant"},
            isBindable = true, isSideEffecting = true)
    public String generateTenantDynamicKey(Tenant tenant)
    {
        CompanyDB companydb = tenant.getCompanyDB();
        DKey dKey = dKeyBaseService.newDKey(configService.getAlgorithm(),companydb);
        em.flush();
        if(companydb!=null)
        {
            companydb.setCurrentDkeyId( dKey.getGuid() );
            companydbdaoimpl.merge(companydb);
        }

        return dKey.getGuid();
    }

    /**
     * Returns the company helper's list for the tenant's company database unchanged.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "LoadTenantUsers",
            parameters = {"Tenant"},
            isBindable = true, isSideEffecting = false)
    public List<B1UserBinding> LoadTenantUsers( Tenant tenant)
    {
        return companyhelper.loadCompanyUsers(tenant.getCompanyDB());
    }

    /**
     * Cancels a task tree: each direct subtask, then each of their subtasks (two levels deep),
     * then the root last. A transaction is begun only when none is active; an exception rolls it
     * back and returns false, otherwise finally commits.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "TenantTaskKill",
            entityType = Task.class,
            parameters = {"TenantTask"},
            isBindable = true,
            isSideEffecting = true)
    public Boolean tenantTaskKill(Task tenantTask) {
        Boolean result = true;
        EntityManager em = JPASession.currentEntityManager();
        Task rootTask = em.find(Task.class, tenantTask.getId());
        List<Task> subTasks = rootTask.getSubTasks();
        EntityTransaction et = em.getTransaction();
        try {
            if (!et.isActive())
                et.begin();
            for (Task t : subTasks) {
                // removeCommand runs first, so every task is cancelled even after an earlier
                // stop failed; result only records whether all stops succeeded.
                result = removeCommand(t, em) && result;
                if (!t.getSubTasks().isEmpty()) {
                    for (Task subt : t.getSubTasks()) {
                        result = removeCommand(subt, em) && result;
                    }
                }
            }
            // The root is cancelled after its children, and its result is combined with theirs the
            // same way.
            result = removeCommand(rootTask, em) && result;

        } catch (Exception e) {
            if (et.isActive())
                et.rollback();
            result = false;
            return result;
        } finally {
            if (et.isActive())
                et.commit();
        }
        return result;
    }

    /**
     * Acts only on Processing or Pending tasks. With AgentHostName and AgentID properties it finds
     * the workstation and sends "stop" for the command whose id matches CommandID; a reply not
     * starting with "done", or any exception, sets the result to false. The task's database is
     * removed and the task marked Cancelled whatever the stop outcome; the result only chooses the
     * description text.
     */
    private Boolean removeCommand(Task t, EntityManager em) {
        Boolean result = true;
        if (t.getStatus().equals("Processing") || t.getStatus().equals("Pending")) //find processing only, exclude scheduled
        {
            TaskProperty logicalMachineId = TaskUtil.findTaskProperty(t, "AgentHostName");
            TaskProperty agentId = TaskUtil.findTaskProperty(t, "AgentID");
            if (logicalMachineId != null && agentId != null) {
                Workstation ws = WorkstationManager.INSTANCE.getWorkstation(Integer.parseInt(logicalMachineId.getValue()), Integer.parseInt(agentId.getValue()));
                TaskProperty commandId = TaskUtil.findTaskProperty(t, "CommandID");

                try {
                    Collection<Command> cmds = ws.retrieveCommands();
                    for (Command cmd : cmds) {
                        if (cmd.getId() == Integer.parseInt(commandId.getValue())) {
                            CommandService cmdService = new CommandService();
                            cmd.setCmd("stop");
                            Map<String, String> stationProperty = new HashMap<String, String>();
                            stationProperty.put("LogicalMachineID", logicalMachineId.getValue());
                            logger.info("Stopping tenant task operation");
                            // The station is addressed by the LogicalMachineID taken from the
                            // AgentHostName property.
                            String sessionRawData = cmdService.insertCommand(stationProperty, cmd, false, 25000L);
                            logger.info(sessionRawData);
                            if (sessionRawData == null || sessionRawData.isEmpty() || !sessionRawData.startsWith("done")) {
                                result = false;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    result = false;
                } catch (Exception e) {
                    result = false;

                }
            }
            // removeDB's return value is not used; the task is marked Cancelled even if the
            // database drop fails.
            removeDB(t, em);
            if (result) {
                t.setResultDescription("Operation " + t.getDescription() + " cancelled by user");
            } else {
                t.setResultDescription("Operation " + t.getDescription() + " cancelled by user, unable to stop all processes");
            }
            t.setStatus("Cancelled");
            em.merge(t);
        }
        return result;
    }


    /**
     * Finds the database a task may have left by the prefix of its task type. Create uses
     * CompanyDBName and takes the instance from the ServiceUnitID unit's common database; Upgrade
     * uses CompanyDBID and DBServerInstanceID; Duplicate uses CompanyDBName and
     * DBServerInstanceID. Other types, or missing properties, delete nothing. Failures are logged
     * as warnings and give false.
     */
    private Boolean removeDB(Task t, EntityManager em) {
        Boolean result = true;
        TaskProperty companyDBprop = null;
        TaskProperty serviceUnitIdprop = null;
        DBServerInstance dbInstance = null;
        String companyDBName = null;
        try {
            if (t.getTaskType().startsWith("Create")) {
                companyDBprop = TaskUtil.findTaskProperty(t, "CompanyDBName");
                serviceUnitIdprop = TaskUtil.findTaskProperty(t, "ServiceUnitID");

                if (companyDBprop != null && serviceUnitIdprop != null) {
                    companyDBName = companyDBprop.getValue();
                    SUnit sunit = em.find(SUnit.class, Integer.parseInt(serviceUnitIdprop.getValue()));
                    dbInstance = sunit.getCommonDB().getDbSvrInstance();
                }

            } else if (t.getTaskType().startsWith("Upgrade")) {
                companyDBprop = TaskUtil.findTaskProperty(t, "CompanyDBID");

                TaskProperty dbInstanceprop = TaskUtil.findTaskProperty(t, "DBServerInstanceID");
                if (companyDBprop != null && dbInstanceprop != null) {
                    companyDBName = em.find(CompanyDB.class, Integer.parseInt(companyDBprop.getValue())).getName();
                    dbInstance = em.find(DBServerInstance.class, Integer.parseInt(dbInstanceprop.getValue()));
                }
            } else if (t.getTaskType().startsWith("Duplicate")) {
                companyDBprop = TaskUtil.findTaskProperty(t, "CompanyDBName");
                TaskProperty dbInstanceprop = TaskUtil.findTaskProperty(t, "DBServerInstanceID");

                if (companyDBprop != null && dbInstanceprop != null) {
                    companyDBName = companyDBprop.getValue();
                    dbInstance = em.find(DBServerInstance.class, Integer.parseInt(dbInstanceprop.getValue()));
                }
            }

            if (companyDBName != null && dbInstance != null) {
                logger.info("Removing tenant DB: " + companyDBName + " from DB Instance " + dbInstance.getName());
                result = dbmgrservice.deleteDatabase(dbInstance, companyDBName);
                logger.info("Removing tenant DB result:" + result);
            }
        } catch (NullPointerException e) {
            logger.warn(LogUtils.getCurMethod() + " removing DB for tenant task failed. A task property is null. Task No.: " + t.toString() + "::", e);
            result = false;
        } catch (Exception e) {
            logger.warn(LogUtils.getCurMethod() + " removing DB for tenant task failed. Task No.: " + t.toString() + "::", e);
            result = false;
        }

        return result;
    }
}
