/*
 * Exposes company databases as OData functions and query filters. It covers pre-upgrade checks,
 * trial and license day counts, logon health bitmasks, active SQL sessions, per-user database and
 * share credentials, credential level and status changes, and backup operations. Most bound
 * functions first resolve the company's tenant with the same JPQL lookup on the current JPA
 * session and then decide from its Status and LifeCycleStatus strings. Backup functions resolve a
 * BackupService through the company's DB server instance and delegate to BackupServiceService.
 * Credential functions share one check for user binding and one step that encodes the password to
 * Base64 against the session ID.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.dbconnection.ExternalDBConnection;
import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.dboperation.companydb.PreUpgradeResult;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.binding.BackupLogResult;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.BackupServiceDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.LicenseFileDaoImpl;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.permission.CurrentUserInfo;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskprovider.PreUpgradeTenantTask;
import com.sap.businessone.sld.userManagement.SHRPathCredentials;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.SBOSharedFolderUtil;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.VersionHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceUnit;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.core4j.Predicate1;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose public methods are registered through the WebMethod and QueryInterceptor
 * annotations, so the OData layer calls them with entities it has already loaded.
 */
@Service("CompanyDatabaseService")
public final class CompanyDatabaseService {
    private static final Logger logger = LoggerFactory.getLogger(CompanyDatabaseService.class);

    /**
     * Optional injection, so this is null when no HTTP request is bound; DropDatabaseValidation
     * tests for that before reading request parameters.
     */
    @Autowired(required = false)
    HttpServletRequest request;

    @Autowired
    private CompanyDBOperationHelper companyhelper;

    @Autowired
    private MessageService msgService;

    @Autowired
    private LicenseFileService licenseFileService;

    @Autowired
    @Qualifier("LicenseFileDAO")
    private LicenseFileDaoImpl licenseFileDao;

    /**
     * Used only by getRemainingDays to get a transaction when no active one is found.
     */
    @PersistenceUnit
    protected EntityManagerFactory emf;

    @Autowired
    private DBMgrService dbMgr;

    @Autowired
    private CompanyDBCredentialDAOImpl credentialDAO;

    @Autowired
    @Qualifier("AuthenticationService")
    private AuthenticationService authService;

    @Autowired
    private SecurityConfigService configService;

    @Autowired
    private BackupServiceService backupServiceService;

    @Autowired
    private DBServerInstanceDaoImpl dbInstDao;
    @Autowired
    private CompanyDBDaoImpl companyDAO;
    @Autowired
    private BackupServiceDaoImpl backupServiceDao;

    /**
     * Row filter for CompanyDB queries. When SSO is off, or the current user is an administrator,
     * every company passes. Otherwise a company is kept only if the user has a B1UserBinding on
     * it; the binding's confirmed flag is not checked here.
     */
    @QueryInterceptor(CompanyDB.class)
    public Predicate1<CompanyDB> filterCompanyDB() {
        return new Predicate1<CompanyDB>() {
            @Override
            public boolean apply(CompanyDB instance) {
                if (CompanyDatabaseService.this.configService.isSSOEnabled()) {
                    User user = CompanyDatabaseService.this.authService.getCurrentUser();
                    if (!UserBaseService.isAdministrator(user)) {
                        return B1UserBindingDaoImpl.b1userBindingOfUserOnCompany(user, instance) != null;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Enriches each Tenant row as it is read rather than filtering it, since apply always returns
     * true; the enrichment runs only in on-demand mode.
     */
    @QueryInterceptor(Tenant.class)
    public Predicate1<Tenant> filterSBOSharedFolderForTenant() {
        return new Predicate1<Tenant>() {
            @Override
            public boolean apply(Tenant input) {
                if (SystemGlobalSetting.isOnDemand()) {
                    // Replaces the shared folder URI on the entity with the full path computed
                    // from the current entity manager.
                    input.getB1SharedFolder().setUri(SBOSharedFolderUtil.getFullPath(JPASession.currentEntityManager(), input.getB1SharedFolder()));
                    CompanyDB companyDB = input.getCompanyDB();
                    if (null != companyDB) {
                        // Calls the GetRemainingDays logic once per tenant row, so reading tenants
                        // can also write a license expiration date.
                        Integer remainingDays = getRemainingDays(companyDB);
                        input.setRemainingDays(remainingDays);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Returns the last pre-upgrade result as text, or an empty string while the tenant is
     * upgrading or when the helper has no result; a null FilterFlag counts as false.
     */
    @WebGet
    @WebMethod(name = "GetLastPreUpgradeResult", parameters = {"CompanyDatabase", "TargetVersion", "FilterFlag"}, isBindable = true, isSideEffecting = false)
    public String getLastPreUpgradeResult(CompanyDB companyDB, String targetVersion, Boolean filterFlag) {
        if (filterFlag == null)
            filterFlag = false;

        if (companyDB == null) {
            throw new ODataServiceException(503, "companyDatabase", "companyDatabase");
        }

        EntityManager em = JPASession.currentEntityManager();

        // check tenant status: Running/Upgrading
        List<Tenant> tenants = em.createQuery("select tenant from Tenant tenant where tenant.companyDB.id=:companyId", Tenant.class)
        .setParameter("companyId", companyDB.getId())
        .getResultList();
        // Only the first tenant bound to this company is consulted.
        Tenant tenant = tenants.get(0);
        if ("Upgrading".equalsIgnoreCase(tenant.getLifeCycleStatus())) {
            return "";
        }

        PreUpgradeResult result = companyhelper.getLastPreUpgradeResult(companyDB, targetVersion, filterFlag);
        if (result == null) {
            return "";
        }

        return result.toString();
    }

    /**
     * Days left before the company's trial or license expires, never below zero, except for the -1
     * returned for a trial tenant that is not online and running. Throws 8201 when no tenant
     * references the company.
     */
    @WebInvoke
    @WebMethod(name = "GetRemainingDays", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = true)
    public int getRemainingDays(CompanyDB companyDB) {

        Integer companyRemaining = null;
        List<Tenant> tenants = JPASession.currentEntityManager().createQuery("select tenant from Tenant tenant where tenant.companyDB.id = :id", Tenant.class)
        .setParameter("id", companyDB.getId())
        .getResultList();

        if (tenants == null || tenants.isEmpty()) {
            throw new ODataServiceException(8201, companyDB.getId());
        }

        Tenant tenant = tenants.get(0);

        // Trial tenants ask the helper. A trial tenant whose Status is not Online or whose
        // LifeCycleStatus is not Running returns -1 directly, skipping the clamp to zero at the
        // end. A helper failure only warns and logs, leaving the value null so the result becomes
        // 0.
        if ("Trial".equals(tenant.getPurpose())) {
            // only check license of trial status online and running tenant
            if (!"Online".equalsIgnoreCase(tenant.getStatus()) ||
                    !"Running".equalsIgnoreCase(tenant.getLifeCycleStatus()))
                return -1;
            try {
                companyRemaining = companyhelper.getRemainingDays(companyDB);
            } catch (Exception e) {
                this.msgService.warn(MessageCategory.APPLICATION, e.getLocalizedMessage());
                logger.error(LogUtils.getCurMethod() + "getting company remaining days failed::", e);
            }
        } else {
            // Non-trial tenants use the license file's expiration date; with no license file,
            // expiration stays null and the result is 0.
            LicenseFile input = tenant.getLicenseFile();
            Date expiration = null;

            if (null != input) {
                expiration = input.getExpirationDate();
                // When the file has no stored expiration, the first license module's date is used
                // and written back onto the license file. A null date is written back too when
                // there are no modules.
                if (null == expiration) {

                    List<LicenseModule> lms = this.licenseFileService.getLicenseModules(input);
                    if (CollectionUtils.isNotEmpty(lms)) {
                        expiration = lms.get(0).getExpirationDate();
                    }

                    input.setExpirationDate(expiration);

                    EntityTransaction tx = this.emf.createEntityManager().getTransaction();
                    boolean localTran = false;
                    if (!tx.isActive()) {
                        tx.begin();
                        localTran = true;
                    }

                    this.licenseFileDao.merge(input);

                    if (localTran)
                        tx.commit();
                }
            }

            if (null != expiration) {
                // Both timestamps are cut to whole days since the epoch (86,400,000 ms each)
                // before subtracting, so the result counts UTC day boundaries crossed. For
                // example, now on epoch day 100 and expiration on epoch day 103 gives 3, whatever
                // the hours.
                companyRemaining = (int) ((expiration.getTime() / (1000 * 60 * 60 * 24)) -
                        (System.currentTimeMillis() / (1000 * 60 * 60 * 24)));
            }
        }


        // Null (no date, helper failure) and past expirations both report 0.
        if (null == companyRemaining || 0 > companyRemaining) {
            companyRemaining = 0;
        }
        return companyRemaining.intValue();
    }

    /**
     * Looks the company up by its database name and runs logonCheck on it; returns -1 unless
     * exactly one company has that name.
     */
    @WebMethod(name = "CheckServerStatus", parameters = {"CompanyDBName"})
    public Long checkServerStatus(String companyDBName) {
        if (companyDBName == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        EntityManager em = JPASession.currentEntityManager();
        List<CompanyDB> companies = em.createQuery("select company from CompanyDB company where company.name=:companyDBName", CompanyDB.class)
        .setParameter("companyDBName", companyDBName)
        .getResultList();
        // Zero or several companies with the same name both fall through to -1.
        if (null != companies && companies.size() == 1) {
            CompanyDB company = companies.get(0);
            return logonCheck(company);
        }
        return -1L;
    }

    /**
     * Builds a status bitmask for the company. 0 means everything is online. -1 means the company
     * is null or does not have exactly one tenant. Bits: 0x1 tenant, 0x2 customer, 0x4 hosting
     * unit, 0x8 common DB, 0x10 license server, 0x20 DB server instance, 0x80 reseller offline.
     * For example, an offline tenant with no license server yields 0x1|0x10 = 17.
     */
    @WebMethod(name = "LogonCheck", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = false)
    public Long logonCheck(CompanyDB company) {
        Long result = 0L;

        EntityManager em = JPASession.currentEntityManager();

        // check tenant status first
        if (company == null) {
            return -1L;
        }

        List<Tenant> tenants = em.createQuery("select tenant from Tenant tenant where tenant.companyDB.id=:companyId", Tenant.class)
        .setParameter("companyId", company.getId())
        .getResultList();
        // Every check below runs independently, so several bits can be set in one result.
        if (null != tenants && tenants.size() == 1) {
            Tenant tenant = tenants.get(0);
            if (tenant == null) {
                return -1L;
            }
            // tenant status
            if (!"Online".equalsIgnoreCase(tenant.getStatus())) {
                // A tenant in Maintenance leaves bit 0x1 clear only for a current user who both
                // holds a role ID of 1 and is a reseller; any other non-Online status always sets
                // it.
                if ("Maintenance".equalsIgnoreCase(tenant.getStatus())) {
                    boolean IsOperator = false;
                    CurrentUserInfo info = new CurrentUserInfo();
                    UserInfo userInfo = info.getCurrentUser();
                    Integer[] roleId = userInfo.getRoleId();
                    // Unboxes each role ID, so the role array must not hold nulls.
                    for (int id : roleId) {
                        if (id == 1) {
                            IsOperator = true;
                            break;
                        }
                    }
                    if (!IsOperator || !(userInfo.isReseller()))
                        result |= 0x1;
                } else {
                    result |= 0x1;
                }
            }


            // customer status
            Customer customer = tenant.getCustomer();
            // A missing customer counts as not online; the reseller check below then sees no
            // reseller.
            if (customer == null || !"Online".equalsIgnoreCase(customer.getStatus())) {
                result |= 0x2;
            }

            // reseller status
            Reseller reseller = customer != null ? customer.getReseller() : null;
            // Unlike the other checks, this one sets its bit only when the status is exactly
            // Offline (ignoring case); a missing reseller or any other status leaves 0x80 clear.
            if (null != reseller && "Offline".equalsIgnoreCase(reseller.getStatus())) {
                result |= 0x80;
            }

            // hosting unit status
            SUnit sunit = tenant.getHostingUnit();
            if (sunit == null || !"Online".equalsIgnoreCase(sunit.getStatus())) {
                result |= 0x4;
            }

            // common db status
            CommonDB common = sunit != null ? sunit.getCommonDB() : null;
            if (common == null || !"Online".equalsIgnoreCase(common.getStatus())) {
                result |= 0x8;
            }

            // license server status
            LicenseServer licenseServer = sunit != null ? sunit.getLicenseServer() : null;
            if (licenseServer == null || !"Online".equalsIgnoreCase(licenseServer.getStatus())) {
                result |= 0x10;
            }

            // The DB server is read from the company itself, not from the tenant or hosting unit.
            DBServerInstance dbServerInstance = company.getDbSvrInstance();
            // db server status
            if (dbServerInstance == null || !"Online".equalsIgnoreCase(dbServerInstance.getStatus())) {
                result |= 0x20;
            }
            return result;
        }
        return -1L;
    }

    /**
     * Lists client sessions on the company's SQL Server database as comma-joined strings of client
     * address, company name, trimmed login name and program name.
     */
    @WebMethod(name = "GetActiveConnectionList", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = false)
    public List<String> getActiveConnectionList(CompanyDB companyDB) {
        if (companyDB == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        List<String> activeConnectionList = new ArrayList<String>();
        DBServerInstance dbServer = companyDB.getDbSvrInstance();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Connects to the server's master database, with Windows trusted authentication or
            // with the stored user name and password depending on the instance flag.
            ExternalDBConnection edbc = new ExternalDBConnection(dbServer.getName(), "master", dbServer.getUserName(),
                   dbServer.getPassword());
           if (dbServer.getIsTrustedConnection()) {
               conn = edbc.connectTrustedDB();
           } else {
               conn = edbc.connectDB();
           }
           // Keeps only processes with a non-blank host name whose current database name equals
           // the company's database name. Rows are sorted by login and then program, which fixes
           // the order of the returned list.
           ps = conn.prepareStatement(
                   "SELECT c.client_net_address, p.loginame, p.program_name, p.spid FROM sys.sysprocesses p JOIN sys.dm_exec_connections c ON p.spid = c.session_id WHERE isnull(p.hostname, ' ') <> ' ' AND db_name(p.dbid) = ? ORDER BY p.loginame, p.program_name");
           ps.setNString(1, companyDB.getName());
           rs = ps.executeQuery();

           String companyName = companyDB.getCompanyName();
           while (rs.next()) {
               String address = rs.getString(1);
               // Connections made on the server itself report this literal instead of an address,
               // so the server name is substituted.
               if ("<local machine>".equals(address)) {
                    address = dbServer.getName();
               }
               activeConnectionList.add(address + "," + companyName + "," + rs.getString(2).trim() + "," + rs.getString(3));
           }

       } catch (Exception e) {
           // Any failure, from connecting through reading rows, is raised as error 2301 with the
           // database name and the exception text.
           throw new ODataServiceException(2301, companyDB.getName(), e.toString());
       } finally {
           // Runs on both success and error so the connection, statement and result set are always
           // released.
           JDBCUtils.close(conn, ps, rs);
       }

       return activeConnectionList;
    }

    /**
     * Starts an asynchronous pre-upgrade of the company's tenant to the repository version given
     * and returns the task entity ID. The repository must exist, the tenant must be Online and
     * Running, and its hosting unit must exist and be Online. Either argument null gives
     * ParameterNotFound.
     */
    @WebInvoke
    @WebMethod(name = "PreUpgradeTestingAsync", parameters = {"CompanyDatabase", "TargetVersionSoftwareRepositoryID"}, isBindable = true, isSideEffecting = true)
    public Integer preUpgradeTesting(CompanyDB company, Integer targetVersionIPR) {
        if (company != null && targetVersionIPR != null) {

            EntityManager em = JPASession.currentEntityManager();
            B1InstallationPackageRepository b1ipr = em.find(B1InstallationPackageRepository.class,
                    targetVersionIPR);

            if (b1ipr == null) {
                throw new ODataServiceException(8001, targetVersionIPR);
            }

            List<Tenant> tenants = em.createQuery("select tenant from Tenant tenant where tenant.companyDB.id=:companyId", Tenant.class)
            .setParameter("companyId", company.getId())
            .getResultList();
            Tenant tenant = tenants.get(0);
            int tenantID = tenant.getId();

            if (!"Online".equalsIgnoreCase(tenant.getStatus()))
                throw new ODataServiceException(8013, tenantID);

            // check tenant status: Running/Upgrading
            if (!"Running".equalsIgnoreCase(tenant.getLifeCycleStatus())) {
                throw new ODataServiceException(3022, tenantID);
            }

            SUnit sunit = tenant.getHostingUnit();
            if (sunit == null) {
                throw new ODataServiceException(8014, tenantID);
            }

            if (!"Online".equalsIgnoreCase(sunit.getStatus()))
                throw new ODataServiceException(8007, sunit.getId());

            // check version
            if (VersionHelper.compare(b1ipr.getVersion(), sunit.getVersion()) <= 0) {
                // Raised when the target version compares equal to or lower than the hosting
                // unit's version; only a strictly newer target is accepted.
                throw new ODataServiceException(8016);
            }

            // The task receives its input only through these two string parameters, keyed by name.
            Map<String, String> params = new HashMap<>();
            params.put("TenantID", String.valueOf(tenantID));
            params.put("B1InstallationPackageRepositoryID", targetVersionIPR.toString());

            BaseUser user = this.getSessionUser();
            ExecutorTask exeTask = ExecutorTask.newInstance(PreUpgradeTenantTask.class.getName(), params, user.getId());

            //write event
            Integer eventId = EventLogger.logEvent(Tenant.class,
                    Integer.valueOf(tenantID),
                    EventLogger.Category.Upgrading, "Pre-upgrade Tenant.", user.getId(), exeTask.getTaskId());
            // The event is logged with the task ID and linked back to the task before submission,
            // so the task carries its event from the start.
            exeTask.setEventId(eventId);

            TaskManager.INSTANCE.submitExecutorTask(exeTask);
            return exeTask.getTaskEntity().getId();
        }
        throw new ODataServiceException(ErrorConstant.ParameterNotFound);
    }

    /**
     * Returns the helper's trial period, or -1 when the first tenant is not both Online and
     * Running; a null company gives error 502.
     */
    @WebMethod(name = "GetTrialPeriod", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = false)
    public Integer getTrialPeriod(CompanyDB companyDB) {
        if (companyDB == null) {
            throw new ODataServiceException(502);
        }

        EntityManager em = JPASession.currentEntityManager();

        // check tenant status: Running/Upgrading
        List<Tenant> tenants = em.createQuery("select tenant from Tenant tenant where tenant.companyDB.id=:companyId", Tenant.class)
        .setParameter("companyId", companyDB.getId())
        .getResultList();
        Tenant tenant = tenants.get(0);
        if (!"Online".equalsIgnoreCase(tenant.getStatus()) || !"Running".equalsIgnoreCase(tenant.getLifeCycleStatus())) {
            return -1;
        }
        return companyhelper.getTrialPeriod(companyDB);
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "SetTrialPeriod", parameters = {"CompanyDatabase", "ExtendTrialPeriod"}, isBindable = true, isSideEffecting = true)
    public boolean setTrialPeriod(CompanyDB companyDB, Integer extendTrialPeriod) {
        // Rejects a current user whose ID is 0 with error 500 before delegating the extension to
        // the helper.
        CurrentUserInfo info = new CurrentUserInfo();
        UserInfo userInfo = info.getCurrentUser();
        if (userInfo.getId() == 0) {
            throw new ODataServiceException(500);
        }
        return companyhelper.extendTrialPeriod(companyDB, extendTrialPeriod);
    }

    /**
     * Casts whatever UserInfoHelper returns to BaseUser; the pre-upgrade flow needs its ID for the
     * task and the event.
     */
    private BaseUser getSessionUser() {
        return (BaseUser) UserInfoHelper.getUserInfo();
    }

    /**
     * Drops the named database on the named instance only when the current request carries
     * DeleteDB=true (ignoring case). A failed drop is logged and posted as a system warning rather
     * than thrown.
     */
    public void DropDatabaseValidation(String instanceName, String databaseName) {
        if (null != request) {
            if ("true".equalsIgnoreCase(request.getParameter("DeleteDB"))) {
                DBServerInstance dbInst = this.dbInstDao.get(instanceName);
                if (!this.dbMgr.deleteDatabase(dbInst, databaseName)) {
                    logger.warn("Delete database " + databaseName + " on " + instanceName + " failed");
                    msgService.warn(MessageCategory.SYSTEM, "Delete database " + databaseName + " on " + instanceName + " failed");
                }
            }
        }
    }

    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "IsTrialLicense", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = true)
    public boolean IsTrialLicense(CompanyDB companyDB) {
        // The decision is left to the trial license handler chosen for this company.
        return CompanyTrialLicenseHandlerBuilder.getTrialLicenseHandler(companyDB).isTrialLicense();
    }

    /**
     * Returns the database credential for the current user on this company. The password is
     * encoded against the session ID, and the result is a new object, so the stored credential
     * entity is not given back. Non-administrators need a confirmed binding on the company, or
     * they get error 1006; no current user gives error 200.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetNotitiaMandatum", parameters = {"CompanyDatabase", "Readonly"}, isBindable = true, isSideEffecting = true)
    public CompanyDBCredential getCompanyDatabaseCredential(CompanyDB companyDB, Boolean readonly) {

        User user = this.authService.getCurrentUser();
        if (user == null) {
            throw new ODataServiceException(200);
        }

        // A null Readonly flag is treated as false.
        if (null == readonly) {
            readonly = false;
        }

        DBServerInstance dbServerInstance = companyDB.getDbSvrInstance();

        CompanyDBCredential cred = null;

        B1UserBinding b1userBinding = null;

        if (!UserBaseService.isAdministrator(user)) {
            b1userBinding = B1UserBindingDaoImpl.b1userBindingOfUserOnCompany(user, companyDB);
            if (b1userBinding == null || !b1userBinding.getConfirmed()) {
                throw new ODataServiceException(1006);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("B1UserBinding %s for company %s", b1userBinding, companyDB.getName()));
            }
        }

        // Trusted connections need no stored password, so a fresh credential with ID 0, the
        // current time and the requested read-only flag is returned without touching the DAO.
        if (dbServerInstance.getIsTrustedConnection()) {
            cred = new CompanyDBCredential();
            cred.setId(0);
            cred.setLastupdate(new Date(System.currentTimeMillis()));
            cred.setReadonly(readonly);
            return cred;
        }

        // Administrators have no binding, so the DAO is given a null B1 user name;
        // non-administrators pass their bound B1 user name.
        cred = this.credentialDAO.getAndUpdateCredentialByCredentialLevel(companyDB, b1userBinding != null ? b1userBinding.getB1UserName() : null, readonly);

        CompanyDBCredential credCopy = new CompanyDBCredential();

        // The stored password is read as UTF-8 bytes and sent through marshallToBase64 with the
        // session ID and the configured algorithm. Any failure is logged and blanks the password
        // instead of failing the call.
        String base64cipher = cred.getPassword();
        if (!StringUtils.isEmpty(base64cipher)) {
            try {
                base64cipher = DKeyBaseService.marshallToBase64(
                        base64cipher.getBytes(CharacterSet.UTF8.toString()),
                        AuthenticationService.getSessionID(),
                        this.configService.getAlgorithm());
            } catch (Exception e) {
                logger.error(e.getMessage());
                base64cipher = "";
            }
        }

        // Only these five fields are copied into the object returned.
        credCopy.setLastupdate(cred.getLastupdate());
        credCopy.setId(cred.getId());
        credCopy.setPassword(base64cipher);
        credCopy.setUsername(cred.getUsername());
        credCopy.setReadonly(cred.getReadonly());

        return credCopy;
    }

    /**
     * Returns the DB server instance's share path, share user, log flag and share password,
     * checking access the same way as GetNotitiaMandatum.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetShrPathCredentials", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = true)
    public SHRPathCredentials getCompanyShrPathCredential(CompanyDB companyDB) {

        User user = this.authService.getCurrentUser();
        if (user == null) {
            throw new ODataServiceException(200);
        }

        B1UserBinding b1userBinding = null;
        if (!UserBaseService.isAdministrator(user)) {
            b1userBinding = B1UserBindingDaoImpl.b1userBindingOfUserOnCompany(user, companyDB);
            if (b1userBinding == null || !b1userBinding.getConfirmed()) {
                throw new ODataServiceException(1006);
            }
        }

        DBServerInstance dbServerInstance = companyDB.getDbSvrInstance();
        SHRPathCredentials cred = new SHRPathCredentials();
        cred.setB1ShrLogsEnabled(dbServerInstance.getB1ShrLogsEnabled());
        cred.setB1ShrPath(dbServerInstance.getB1ShrPath());
        cred.setB1ShrUser(dbServerInstance.getB1ShrUser());

        // The share password goes through the same session-bound encoding as the database
        // credential; an empty password stays empty, and an encoding failure blanks it.
        String base64cipher = dbServerInstance.getB1ShrPwd();
        if (!StringUtils.isEmpty(base64cipher)) {
            try {
                base64cipher = DKeyBaseService.marshallToBase64(
                        base64cipher.getBytes(CharacterSet.UTF8.toString()),
                        AuthenticationService.getSessionID(),
                        this.configService.getAlgorithm());
            } catch (Exception e) {
                logger.error(e.getMessage());
                base64cipher = "";
            }
        }

        cred.setB1ShrPwd(base64cipher);

        return cred;
    }

    /**
     * Changes the company's credential level and reports whether the request was accepted. A
     * negative level becomes 1. A level equal to the current one returns true at once. A
     * trusted-connection instance returns false.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "SetupNotitiaMandatum", parameters = {"CompanyDatabase", "Level"}, isBindable = true, isSideEffecting = true)
    public boolean setUpCompanyDatabaseCredential(CompanyDB companyDB, int level) {

        // For example, level -5 is treated as 1.
        if (level < 0) {
            level = 1;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Target credential levle: %s, current credential level for company %s: %s", CompanyDBCredential.getCredentialLevelNameByID(level),
                    companyDB.getName(), CompanyDBCredential.getCredentialLevelNameByID(companyDB.getCredentialLevel())));
        }

        if (companyDB.getCredentialLevel() == level) {
            return true;
        }

        DBServerInstance dbServerInstance = null;

        dbServerInstance = companyDB.getDbSvrInstance();

        if (dbServerInstance.getIsTrustedConnection()) {
            logger.info(String
                    .format("Skip setting credential for company %s, since DB %s is using NT trust connection",
                            companyDB.getName(), dbServerInstance.getName()));
            return false;
        }

        // Only levels 0 to 2 are stored; 3 or higher passes the checks and returns true without
        // persisting anything.
        if (level >= 0 && level < 3) {
            companyDB.setCredentialLevel(level);
            this.companyDAO.persist(companyDB);
        }

        return true;
    }

    /**
     * Switches the company status between V and L only. Setting the current value again does
     * nothing. A current status other than V or L raises 5007, and a target other than V or L
     * raises 5008.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "UpdateCompanyStatus", parameters = {"CompanyDatabase", "Status"}, isBindable = true, isSideEffecting = true)
    public void updateCompanyStatus(CompanyDB companyDB, final String status) {
        if (Objects.equals(status, companyDB.getCompanyStatus())) {
            return;
        }

        // The outer switch checks the status the company has now; the inner switch checks the
        // status asked for.
        switch (companyDB.getCompanyStatus()) {
        case "V":
        case "L":
            switch (status) {
            case "V":
            case "L":
                this.companyDAO.updateStatus(companyDB, status);
                break;
            default:
                throw new ODataServiceException(5008, status);
            }
            break;
        default:
            throw new ODataServiceException(5007, companyDB.getCompanyStatus());
        }

        return;
    }

    /**
     * Asks the backup service of the company's DB server instance whether sessions are open. If
     * there is none, error 601 with the host name is raised.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CheckOpenSessions", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = true)
    public boolean checkOpenSessions(CompanyDB companyDB) throws IOException {
        BackupService backupService = findBackupServiceByCompanyDB(companyDB);
        if (null == backupService) {
            throw new ODataServiceException(601, "", companyDB.getDbSvrInstance().getLogicalMachine().getHostnameOnly());
        }
        return backupServiceService.checkOpenSessions(companyDB, backupService);
    }

    /**
     * Starts a backup through the instance's backup service. If none is registered, error 15001
     * with the host name is raised.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CreateBackup", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = true)
    public boolean createBackup(CompanyDB companyDB) throws IOException {
        BackupService backupService = findBackupServiceByCompanyDB(companyDB);
        if (null == backupService) {
            throw new ODataServiceException(15001, companyDB.getDbSvrInstance().getLogicalMachine().getHostnameOnly());
        }
        backupServiceService.createBackup(companyDB, backupService);
        return true;
    }

    /**
     * Like CreateBackup but passes the KillOtherSessions flag on, and raises error 601 when no
     * backup service exists.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CreateBackupKillOtherSessions", parameters = {"CompanyDatabase", "KillOtherSessions"}, isBindable = true, isSideEffecting = true)
    public boolean createBackupKillOtherSessions(CompanyDB companyDB, boolean killOtherSessions) throws IOException {
        BackupService backupService = findBackupServiceByCompanyDB(companyDB);
        if (null == backupService) {
            throw new ODataServiceException(601, "", companyDB.getDbSvrInstance().getLogicalMachine().getHostnameOnly());
        }
        backupServiceService.createBackup(companyDB, backupService, killOtherSessions);
        return true;
    }

    /**
     * Restores the backup identified by timestamp under renameName through the instance's backup
     * service; both strings are passed on unchanged.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "RestoreBackup", parameters = {"CompanyDatabase", "timestamp", "renameName"}, isBindable = true, isSideEffecting = true)
    public boolean restoreBackup(CompanyDB companyDB, String timestamp, String renameName) throws IOException {
        BackupService backupService = findBackupServiceByCompanyDB(companyDB);
        if (null == backupService) {
            throw new ODataServiceException(15001, companyDB.getDbSvrInstance().getLogicalMachine().getHostnameOnly());
        }
        backupServiceService.restoreBackup(companyDB, backupService, timestamp, renameName);
        return true;
    }

    /**
     * Reports whether the backup service holds any backup for this company.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "IsAnyBackup", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = true)
    public boolean isAnyBackup(CompanyDB companyDB) throws IOException {
        BackupService backupService = findBackupServiceByCompanyDB(companyDB);
        if (null == backupService) {
            throw new ODataServiceException(15001, companyDB.getDbSvrInstance().getLogicalMachine().getHostnameOnly());
        }
        return backupServiceService.isAnyBackup(companyDB, backupService);
    }

    /**
     * Returns the backup list as the string produced by the backup service.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetBackupsList", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = true)
    public String getBackupsList(CompanyDB companyDB) throws IOException {
        BackupService backupService = findBackupServiceByCompanyDB(companyDB);
        if (null == backupService) {
            throw new ODataServiceException(15001, companyDB.getDbSvrInstance().getLogicalMachine().getHostnameOnly());
        }
        return backupServiceService.getBackupsList(companyDB, backupService);
    }

    /**
     * Validates and stores a backup cron on the company, then asks the backup service to schedule
     * it. A blank cron skips validation and clears the stored value.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "ScheduleBackup", parameters = {"CompanyDatabase", "BackupCron"}, isBindable = true, isSideEffecting = true)
    public boolean scheduleBackup(CompanyDB companyDB, String backupCron) throws IOException {
        if (StringUtils.isNotBlank(backupCron)
                && !isValidCronString(backupCron)) {
            throw new ODataServiceException(15000, backupCron);
        }

        // Blank input is stored as null, but the original string, possibly blank, is what
        // scheduleBackup receives below.
        companyDB.setBackupCron(StringUtils.isBlank(backupCron) ? null : backupCron);
        companyDAO.merge(companyDB);

        // The cron has already been merged at this point, so it is written before a missing backup
        // service raises 15001.
        BackupService backupService = findBackupServiceByCompanyDB(companyDB);
        if (null == backupService) {
            throw new ODataServiceException(15001, companyDB.getDbSvrInstance().getLogicalMachine().getHostnameOnly());
        }
        backupServiceService.scheduleBackup(companyDB, backupCron, backupService);
        return true;
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetBackupLog", parameters = {"CompanyDatabase"}, isBindable = true, isSideEffecting = true)
    public String getBackupLog(CompanyDB companyDB) {
        BackupService backupService = findBackupServiceByCompanyDB(companyDB);
        if (null == backupService) {
            throw new ODataServiceException(15001, companyDB.getDbSvrInstance().getLogicalMachine().getHostnameOnly());
        }
        BackupLogResult backupLogResult = backupServiceService.getBackupLog(companyDB, backupService);
        // An absent log result or log content yields an empty string instead of null.
        String backupLog = "";
        if (backupLogResult != null
                &&  backupLogResult.getLogContent() != null) {
            backupLog = backupLogResult.getLogContent();
        }
        return backupLog;
    }

    /**
     * Each DB server instance maps to at most one backup service; null means none is registered,
     * which every caller turns into an error.
     */
    private BackupService findBackupServiceByCompanyDB(CompanyDB companyDB) {
        return backupServiceDao.getBackupServiceByDBInstance(companyDB.getDbSvrInstance());
    }

    /**
     * Accepts five-field cron strings of numbers or asterisks only, with no ranges, lists or
     * steps. Fields are minute 0-59, hour 0-23, day of month 1-31, month 1-12 and day of week 0-6.
     */
    private boolean isValidCronString(String cron) {
        Pattern p = Pattern.compile("^((\\d{1,2}|\\*)\\s){4}(\\d{1,2}|\\*)$");
        Matcher m = p.matcher(cron);
        if (!m.matches()) {
            return false;
        }

        // Splits on single spaces to line fields up with the bounds arrays by position.
        String[] cron_split = cron.split(" ");
        int[] minval = {0,0,1,1,0};
        int[] maxval = {59,23,31,12,6};

        Integer v = null;
        for (int i=0; i<cron_split.length; i++) {
            if (!cron_split[i].equals("*")) {
                try {
                    v = Integer.valueOf(cron_split[i]);
                } catch (NumberFormatException e) {
                    logger.error(LogUtils.getCurMethod() + "Number format invalid::", e);
                    return false;
                }

                // Each numeric field must fall within its bounds; for example "60 * * * *" fails
                // at the minute field, and "0 0 0 * *" fails because day of month starts at 1.
                if (v == null || v.intValue() < minval[i] || v.intValue() > maxval[i]) {
                    return false;
                }
            }
        }
        return true;
    }
}
