/*
 * Exposes OData functions that register, update, test and delete database server instances, and
 * list the company databases, tenants and backups that hang off them. Most entry points check
 * their string arguments, look up the stored DBServerInstance by name through the DAO, and then
 * hand off to DAOs, SBOLandscape, SBOAuthenticationManager or the backup and security services,
 * often ending with a merge or persist. The entities form a tree (logical machine, server, common
 * DBs, company DBs, credentials, user bindings, service units, tenants), and the create and delete
 * paths walk it in a fixed parent-child order. Credentials shown to clients are masked or
 * re-encoded by the query interceptor, and SQL Server style login and user setup is done with
 * direct JDBC inside one transaction.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dbconnection.ExternalDBConnection;
import com.sap.businessone.dbconnection.ExternalDatabaseClient;
import com.sap.businessone.dbconnection.ExternalDatabaseClientFactory;
import com.sap.businessone.dboperation.DBOperationFactory;
import com.sap.businessone.dboperation.DBUserOperation;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sbo.SBOAuthenticationManager;
import com.sap.businessone.sbo.SBOLandscape;
import com.sap.businessone.sbo.dag.LightDAG;
import com.sap.businessone.sbo.enums.Column;
import com.sap.businessone.sbo.enums.Table;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.accesscontrol.param.SBOLoginInfoParam;
import com.sap.businessone.sld.binding.BackupLogResult;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.BackupServiceDaoImpl;
import com.sap.businessone.sld.dao.impl.CommonDBBaseDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.dao.impl.ServiceUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.TenantDaoImpl;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.BindingCopyResult;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.NamedUserBinding;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.ServiceUserBinding;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.sharedFolder.ShareFolderParam;
import com.sap.businessone.sld.permission.CurrentUserInfo;
import com.sap.businessone.sld.system.DBConnectionManager;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.ExecutionManager;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.odataframework.ac.auth.IAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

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
 * Spring singleton. It keeps no request state of its own; each call works only from its arguments,
 * the injected DAOs and services, the current web session and the JPA session, so it can be shared
 * across concurrent requests.
 */
@Service
public final class DBInstanceService {
    private static final Logger logger = LoggerFactory.getLogger(DBInstanceService.class);
    @Autowired
    private DBMgrService dbMgr;
    @Autowired
    private UserManager userMgr;
    @Autowired
    private CompanyDBCredentialDAOImpl credentialDAO;
    @Autowired
    private CompanyDBDaoImpl companyDAO;
    @Autowired
    private B1UserBindingDaoImpl b1userDAO;
    @Autowired
    private SecurityConfigService configService;
    /**
     * The qualifier picks the bean named "AuthenticationService". Its getCurrentUser result
     * decides which companies an SSO user may see in getCompanyDB.
     */
    @Autowired
    @Qualifier("AuthenticationService")
    private AuthenticationService authService;
    /**
     * Used here only to run the NamedUserBinding lookup in getTenantForCurrentUser outside access
     * control, so that a user can resolve their own binding whatever their entity permissions are.
     */
    @Autowired
    private AuthorizationServiceImpl auth;
    @Autowired
    private LogicalMachineDaoImpl machineDAO;
    @Autowired
    private DBServerInstanceDaoImpl dbserverDAO;
    @Autowired
    private TenantDaoImpl tenantDAO;
    @Autowired
    private SUnitDaoImpl sunitDAO;
    @Autowired
    private OSUserBindingDaoImpl osuserDAO;
    @Autowired
    private ServiceUserBindingDAOImpl serviceUserBindingDao;
    @Autowired
    private CommonDBBaseDaoImpl commonDAO;
    @Autowired
    private SInfoDAOImpl sinfoDao;
    @Autowired
    private BackupServiceDaoImpl backupServiceDao;
    @Autowired
    private BackupServiceService backupServiceService;
    @Autowired
    private ModelPackageService modelPackageService;
    @Autowired
    private LandscapeRepositoryService landscapeRepositoryService;

    /**
     * Removes a server and everything that depends on it, children first: DB users and
     * credentials, B1 user bindings, company DBs, service units, common DBs, then the server row.
     * It returns true both after deleting and when no server of that name exists, so repeating the
     * call is harmless.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "DeleteDatabaseInstance", parameters = {"DBInstance"})
    public boolean deleteDBInstance(String serverName) {
        if (StringUtils.isEmpty(serverName)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        // An unknown server name is not an error. The method reports success because there is
        // nothing left to remove.
        Optional<DBServerInstance> dbResult = Optional.ofNullable(this.dbserverDAO.get(serverName));
        if (!dbResult.isPresent()) {
            return true;
        }
        final DBServerInstance dbinstance = dbResult.get();
        // The common DB list is read before any deletion. Its first entry is the database where
        // each company credential's user is dropped as well, so a server with company DBs but no
        // common DB would fail at get(0).
        final List<CommonDB> commonDBs = dbinstance.getCommonDBs();
        List<CompanyDB> companyDBs = this.companyDAO.companiesOnDB(dbinstance);
        if (companyDBs != null) {
            // One DBUserOperation is built for the server and reused for every company and
            // credential below.
            DBUserOperation dbOperation = DBOperationFactory.createDBUserOperation(dbinstance);
            for (CompanyDB companyDB : companyDBs) {
                List<CompanyDBCredential> credentials = this.credentialDAO.credentialsOfCompany(companyDB, null);
                for (CompanyDBCredential credential : credentials) {
                    // Dropping the database users is best effort. A failure is only logged, and
                    // the credential record is deleted anyway, so the stored metadata is cleaned
                    // up even when the server cannot be reached.
                    try {
                        dbOperation.deleteDBUser(dbinstance, companyDB.getName(), credential.getUsername());
                        dbOperation.deleteDBUser(dbinstance, commonDBs.get(0).getName(),
                                credential.getUsername());
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                    this.credentialDAO.delete(credential);
                }
                // Bindings point at the company, so they are removed before the company row
                // itself.
                this.b1userDAO.b1userBindingsOfCompany(companyDB).forEach(this.b1userDAO::delete);
                this.companyDAO.delete(companyDB);
            }
        }
        // Each common DB's service unit is deleted before the common DB, because the unit is
        // looked up by the common DB's id.
        commonDBs.forEach(db -> {
            SUnit sunit = sunitDAO.getServiceUnitByCommonDB(db.getId());
            if (sunit != null) {
                sunitDAO.delete(sunit);
            }
            commonDAO.delete(db);
        });
        // The server row goes last, once nothing above references it.
        this.dbserverDAO.delete(dbinstance);
        return true;
    }

    /**
     * Read-only lookup of every B1 user code in one company DB on one server. Missing arguments,
     * an unknown server and an unknown company each raise their own error code before any query
     * against the company database runs.
     */
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetAllSBOUserCodes", entityType = B1UserBinding.class, isBindable = true, isSideEffecting = false, parameters = {
            "DBInstance", "CompanyDB"})
    public List<String> getAllSBOUserCode(String dbserverName, String companyDBName) {
        if (StringUtils.isEmpty(dbserverName) || StringUtils.isEmpty(companyDBName)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        DBServerInstance dbServer = this.dbserverDAO.get(dbserverName);
        if (dbServer == null) {
            throw new ODataServiceException(ErrorConstant.DBInstanceNotExists);
        }
        CompanyDB companyDB = this.companyDAO.companyOnDB(dbServer, companyDBName);
        if (companyDB == null) {
            throw new ODataServiceException(2002);
        }
        try {
            // A database failure while listing users is wrapped with error 806, keeping the
            // SQLException as its cause.
            return SBOAuthenticationManager.getAllSBOUsers(dbServer, companyDB);
        } catch (SQLException e) {
            throw new ODataServiceException(806, e);
        }
    }

    /**
     * Copies B1 user bindings from one company DB to another, possibly on another server. It
     * always returns which bindings could be carried over and which B1 users are missing in the
     * target. Bindings are written only when OnlyCheckNoCopy is explicitly false.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CopySBOUserBindings", entityType = CompanyDB.class, isBindable = true, isSideEffecting = true, parameters = {
            "FromServer", "FromCompany", "ToServer", "ToCompany", "OnlyCheckNoCopy"})
    public BindingCopyResult copySBOUserBindings(String fromServerName, String fromCompanyName, String toServerName,
            String toCompanyName, Boolean onlyCheck) {
        if (StringUtils.isEmpty(fromServerName) || StringUtils.isEmpty(fromCompanyName)
                || StringUtils.isEmpty(toServerName) || StringUtils.isEmpty(toCompanyName)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        DBServerInstance fromServer = this.dbserverDAO.get(fromServerName);
        DBServerInstance toServer = this.dbserverDAO.get(toServerName);
        if ((fromServer == null) || (toServer == null)) {
            throw new ODataServiceException(ErrorConstant.DBInstanceNotExists);
        }
        CompanyDB fromCompany = this.companyDAO.companyOnDB(fromServer, fromCompanyName);
        CompanyDB toCompany = this.companyDAO.companyOnDB(toServer, toCompanyName);
        // Copying a company onto itself is refused, because the ids are compared as well as the
        // existence of both companies.
        if ((fromCompany == null) || (toCompany == null) || Objects.equals(fromCompany.getId(), toCompany.getId())) {
            throw new ODataServiceException(2002);
        }
        List<B1UserBinding> fromBindings = this.b1userDAO.b1userBindingsOfCompany(fromCompany);
        List<B1UserBinding> toBindings = this.b1userDAO.b1userBindingsOfCompany(toCompany);

        // The source bindings are indexed twice, by platform user id and by B1 user name, so that
        // a target binding that clashes on either key can be found in constant time.
        Map<Integer, B1UserBinding> fromBindingsUserIdMap = new HashMap<>();
        Map<String, B1UserBinding> fromBindingsUsernameMap = new HashMap<>();
        for (B1UserBinding binding : fromBindings) {
            fromBindingsUserIdMap.put(binding.getUser().getId(), binding);
            fromBindingsUsernameMap.put(binding.getB1UserName(), binding);
        }
        // A missing flag is treated as "only check"
        boolean doCopy = Boolean.FALSE.equals(onlyCheck);
        // Before copying, every target binding whose user id or B1 user name also occurs in the
        // source is deleted. This keeps the target from ending up with two bindings for the same
        // user or the same B1 name.
        if (doCopy) {
            for (B1UserBinding binding : toBindings) {
                if (fromBindingsUserIdMap.containsKey(binding.getUser().getId())) {
                    this.b1userDAO.delete(binding);
                }
                if (fromBindingsUsernameMap.containsKey(binding.getB1UserName())) {
                    this.b1userDAO.delete(binding);
                }
            }
        }

        List<String> willSyncUser = new LinkedList<>();
        List<String> missingUser = new LinkedList<>();
        for (B1UserBinding binding : fromBindings) {
            OSUserBinding osuser = this.osuserDAO.osuserBindingOfUser(binding.getUser());
            String info = osuser.getDomain() + "\\" + osuser.getOsUser() + " <-> " + binding.getB1UserName();
            // Whether the B1 user exists is checked live against the target server. In check-only
            // mode this query still runs, but nothing is written.
            if (SBOAuthenticationManager.userExists(toServer, toCompanyName, binding.getB1UserName())) {
                willSyncUser.add(info);
                if (doCopy) {
                    // The new binding targets the destination company and keeps the source's
                    // platform user, B1 name and confirmed flag. The setters below restate those
                    // values on the object before it is persisted.
                    B1UserBinding b1user = UserBaseService.newB1UserWithoutPersist(binding.getB1UserName(), toCompany,
                            binding.getUser());
                    b1user.setB1UserName(binding.getB1UserName());
                    b1user.setConfirmed(binding.getConfirmed());
                    b1user.setUser(binding.getUser());
                    this.b1userDAO.persist(b1user);
                }
            } else {
                missingUser.add(info);
            }
        }
        BindingCopyResult result = new BindingCopyResult();
        result.setUserMissing(missingUser);
        result.setUserCopied(willSyncUser);
        return result;
    }

    /**
     * Registers a new database server, or merges into an existing one when EnableMerge is "true".
     * The actual import is delegated to SecurityConfigService.importOneDB. TLS settings are then
     * stored on the result, and the company list, backup status and landscape are refreshed from
     * the first common DB.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "AddDatabaseInstance", parameters = {"DBInstance", "ServerType", "Username", "Password",
            "CommonDB", "BackupFilePath", "B1ShrLogsEnabled", "B1ShrPath", "B1ShrUser", "B1ShrPwd", "IsTLSEnabled",
            "TLSKey", "EnableMerge"})
    public DBServerInstance addDatabaseInstance(String serverName, String serverType, String username, String password,
            String commonDBName, String backupFilePath, String shrLogEnabled, String shrPath, String shrUser,
            String shrPassword, String isTLSEnabled, String tlsKey, String enableMerge) {
        if (StringUtils.isEmpty(serverName) || StringUtils.isEmpty(serverType)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        boolean isHANADB = "HANADB".equalsIgnoreCase(serverType);
        // For HANADB a name without a colon gets ":30015" appended. So "dbhost" is stored as
        // "dbhost:30015", while "dbhost:30013" is kept as is. The lookup and everything after it
        // use the adjusted name.
        if (isHANADB && !serverName.contains(":")) {
            serverName = serverName + ":30015";
        }
        DBServerInstance dbinstance = this.dbserverDAO.get(serverName);
        // An already registered server is accepted only when EnableMerge parses as true.
        // Boolean.parseBoolean accepts only "true" in any case, so "yes" or "1" still raise 506.
        if (null != dbinstance && !Boolean.parseBoolean(enableMerge)) {
            throw new ODataServiceException(506);
        }

        // TLS is only considered for HANADB, and the flag is read leniently through isTrueValue.
        // For any other server type tlsFlag is false and tlsKey is stored as passed.
        boolean tlsFlag = isHANADB && this.isTrueValue(isTLSEnabled);
        if (tlsFlag) {
            if (StringUtils.isEmpty(tlsKey)) {
                throw new ODataServiceException(ErrorConstant.ParameterNotFound);
            }

            // A connection with the given credentials and TLS key is tried before anything is
            // imported. The keystore is rebuilt and removed on exit so that a trial key does not
            // linger. With TLS on, username must not be null, because it is trimmed here.
            LogicalMachine lm = LogicalMachine.newLogicalMachine(serverName);
            if (dbinstance == null || !Boolean.parseBoolean(enableMerge)) {
                dbinstance = new DBServerInstance();
            }
            dbinstance.setLogicalMachine(lm);
            dbinstance.setName(serverName);
            dbinstance.setIsTrustedConnection(false);
            dbinstance.setUserName(username.trim());
            dbinstance.setPassword(password);
            dbinstance.setServerType(serverType);
            dbinstance.enableTLS(true);
            dbinstance.setTlsKey(tlsKey);
            dbinstance.setRefreshKeyStore(true);
            dbinstance.setDeleteKeyStoreOnExit(true);

            // A failed TLS handshake or login aborts the import with 818, before any row is
            // written.
            boolean isValid = this.verifyTLSConnection(dbinstance);
            if (!isValid) {
                throw new ODataServiceException(818, new Object[]{"", dbinstance.getName()});
            }
        }

        ShareFolderParam shrParam = new ShareFolderParam();
        shrParam.setLogEnabled(shrLogEnabled);
        shrParam.setPath(shrPath);
        shrParam.setUserName(shrUser);
        shrParam.setUserPassword(shrPassword);

        // The instance returned by the security service replaces the local one. TLS is then set
        // from tlsFlag and tlsKey, so with TLS off the flag is stored as false and the key as
        // passed, and the result is merged.
        dbinstance = this.configService.importOneDB(serverName, username, password, "", "", serverType, commonDBName,
                backupFilePath, shrParam);
        dbinstance.enableTLS(tlsFlag);
        dbinstance.setTlsKey(tlsKey);
        this.dbserverDAO.merge(dbinstance);

        // The refresh needs a common DB. When the import produced none, the instance is returned
        // without a company list.
        Optional<CommonDB> common = dbinstance.getCommonDBs().stream().findFirst();
        if (common.isPresent()) {
            List<CompanyDB> companies = this.dbserverDAO.refreshCompanyList(dbinstance, common.get());
            this.dbserverDAO.refreshBackupStatus(companies, dbinstance);
            SBOLandscape.refreshLandscapeList(dbinstance, companies);
        }
        return dbinstance;
    }

    /**
     * Callback after a common DB deployment reports its status for the server on the given logical
     * machine. It assumes the server exists and has at least one common DB, and it updates only
     * the first one.
     */
    public void afterCreateCommonDB(Integer MachineId, String status) {
        DBServerInstance dbInstance = this.dbserverDAO.getByLogicalMachine(MachineId);
        List<CommonDB> commons = dbInstance.getCommonDBs();
        CommonDB cdb = commons.get(0);
        String previousStatus = cdb.getStatus();
        cdb.setStatus(status);
        this.dbserverDAO.merge(dbInstance);
        // A common DB still "Deploying" is persisted as new once it reports "Online", and any
        // other outcome drops it from the server's list. A common DB in any other previous status
        // is simply merged with the new status.
        if (previousStatus.equals("Deploying")) {
            if (status.equals("Online")) {
                this.commonDAO.persist(cdb);
            } else {
                commons.remove(cdb);
                dbInstance.setCommonDBs(commons);
            }
        } else {
            this.commonDAO.merge(cdb);
        }
        // Reaching "Online" always triggers creation of the default service unit, whatever the
        // previous status was.
        if (status.equals("Online")) {
            this.configService.createDefaultSU(dbInstance);
        }
    }

    /**
     * Callback for a company DB deployment: it stores the reported status on the company found by
     * id. An unknown id fails when setStatus is called on null.
     */
    public void afterCreateCompanyDB(Integer companyId, String status) {
        CompanyDB company = this.companyDAO.queryById(companyId);
        company.setStatus(status);
        this.companyDAO.merge(company);
    }

    /**
     * Turns TLS on or off for a stored HANADB server, or changes its key. Every enable or key
     * change is verified with a live connection before it is persisted, and a failed check raises
     * 818 with the server name.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "enableTLSConnection", parameters = {"DatabaseInstance", "enableFlag", "keyInBase64"}, isBindable = true, isSideEffecting = false)
    public boolean enableTLSConnection(DBServerInstance dbServer, String enableFlag, String keyInBase64) {
        if ((dbServer == null) || (enableFlag == null)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        // Other server types are left untouched and the call returns false instead of raising an
        // error.
        if (!dbServer.getServerType().equalsIgnoreCase("HANADB")) {
            if (logger.isInfoEnabled()) {
                logger.info("ONLY supports TLS configuration on HANA DB");
            }
            return false;
        }
        boolean isEnabled = this.isTrueValue(enableFlag);
        // Any value that isTrueValue does not accept, such as "no" or "0", counts as disabling.
        // The key is cleared together with the flag.
        if (!isEnabled) {
            dbServer.enableTLS(false);
            dbServer.setTlsKey(null);
            this.dbserverDAO.persist(dbServer);
            return true;
        }

        // First-time enable: the flag and key are set on the entity, and it is persisted only if
        // the connection test passes.
        if (!dbServer.isTLSEnabled()) {
            dbServer.enableTLS(true);
            dbServer.setTlsKey(keyInBase64);

            boolean isValid = this.verifyTLSConnection(dbServer);
            if (isValid) {
                this.dbserverDAO.persist(dbServer);
                return true;
            }

            throw new ODataServiceException(818, new Object[]{dbServer.getName()});
        }

        // Already enabled: resubmitting the stored key is a no-op that returns true. A different
        // key forces a keystore refresh and a new test before it is saved. This branch assumes the
        // stored key is not null.
        String oldKey = dbServer.getTlsKey();
        if (oldKey.equals(keyInBase64)) {
            logger.debug("Provided key is as same as stored one");
            return true;
        }
        dbServer.setRefreshKeyStore(true);
        dbServer.setTlsKey(keyInBase64);
        boolean isValid = this.verifyTLSConnection(dbServer);
        if (isValid) {
            this.dbserverDAO.persist(dbServer);
            return true;
        }

        throw new ODataServiceException(818, new Object[]{dbServer.getName()});
    }

    /**
     * Sets the backup path of a server. An unknown server is created through this class's own
     * importOneDB, with empty read-only credentials and share-folder values, while a known one is
     * updated through the security service. Both paths end with the same company, backup and
     * landscape refresh from the first common DB.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "AddBackupPathToDatabaseInstance", parameters = {"DBInstance", "ServerType", "Username",
            "Password", "CommonDB", "BackupFilePath"})
    public DBServerInstance addBackupPathToDatabaseInstance(String serverName, String serverType, String username,
            String password, String commonDBName, String backupFilePath) {
        if (StringUtils.isEmpty(serverName) || StringUtils.isEmpty(serverType)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        DBServerInstance dbinstance = this.dbserverDAO.get(serverName);
        if (dbinstance == null) {
            dbinstance = importOneDB(serverName, username, password, "", "", serverType, commonDBName, backupFilePath,
                    "", "", "", "");
        } else {
            dbinstance = this.configService.addBackupPathToDbServerInstance(serverName, username, password, "", "",
                    serverType, commonDBName, backupFilePath);
        }
        // Both branches must leave the server with at least one common DB, or get(0) throws.
        List<CompanyDB> companies = this.dbserverDAO.refreshCompanyList(dbinstance,
                dbinstance.getCommonDBs().get(0));
        this.dbserverDAO.refreshBackupStatus(companies, dbinstance);
        SBOLandscape.refreshLandscapeList(dbinstance, companies);
        return dbinstance;
    }

    /**
     * Overwrites the connection and share-folder settings of a stored server. Unlike the add paths
     * it changes no TLS or common DB data, and an unknown name is rejected with 500.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "UpdateDatabaseInstance", parameters = {"DBInstance", "ServerType", "Username", "Password",
            "BackupFilePath", "B1ShrLogsEnabled", "B1ShrPath", "B1ShrUser", "B1ShrPwd"})
    public DBServerInstance updateDatabase(String serverName, String serverType, String username, String password,
            String backupFilePath, String shrLogEnabled, String shrPath, String shrUser, String shrPassword) {
        if (StringUtils.isEmpty(serverName) || StringUtils.isEmpty(serverType)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        DBServerInstance dbinstance = this.dbserverDAO.get(serverName);
        if (dbinstance == null) {
            throw new ODataServiceException(500);
        }
        // An empty username switches the server to a trusted connection and blanks the stored
        // credentials. The password argument is then ignored.
        if (StringUtils.isEmpty(username)) {
            dbinstance.setIsTrustedConnection(true);
            dbinstance.setUserName("");
            dbinstance.setPassword("");
        } else {
            username = username.trim();
            dbinstance.setUserName(username);
            dbinstance.setPassword(password);
        }
        dbinstance.setBackupFilePath(backupFilePath);
        dbinstance.setB1ShrLogsEnabled(shrLogEnabled);
        dbinstance.setB1ShrPath(shrPath);
        dbinstance.setB1ShrUser(shrUser);
        dbinstance.setB1ShrPwd(shrPassword);
        this.dbserverDAO.merge(dbinstance);
        return dbinstance;
    }

    /**
     * Opens a connection to the named common DB and reads the share path from the first SINF row.
     * Any failure, including an empty SINF table, is rethrown as 806.
     */
    private String retrieveCommonDBShrPath(DBServerInstance server, String commonName) {
        String shrPath = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DBConnectionFactory.createConnection(server, commonName, DBConnectionFactory.DEFAULT_TIMEOUT);

            LightDAG dag = new LightDAG(conn);

            List<Column> fields = new ArrayList<>();
            fields.add(Column.SINF_SHRPATH);
            List<HashMap<Column, String>> result = dag.select(fields, Table.SINF, null);
            shrPath = result.get(0).get(Column.SINF_SHRPATH);
        } catch (Exception e) {
            throw new ODataServiceException(806, e);
        } finally {
            JDBCUtils.close(conn, stmt);
        }

        return shrPath;
    }

    /**
     * Builds a LogicalMachine whose hostname is the part of the server name before the first
     * backslash. The id comes from the generator, and the entity is not persisted.
     */
    private LogicalMachine newMachineWithoutPersist(String serverName) {
        serverName = serverName.trim();
        // The split limit of 2 cuts only at the first backslash. For example " srv\inst " is
        // trimmed to "srv\inst" and gives hostname "srv", while "srv:30015" has no backslash and
        // is used whole.
        String[] uris = serverName.split("\\\\", 2);
        String hostname = serverName;
        if (uris.length > 1) {
            hostname = uris[0];
        }
        LogicalMachine lm = new LogicalMachine();
        lm.setHostname(hostname);
        lm.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));

        return lm;
    }

    /**
     * Creates a common DB with a fresh id, attached to the server. The server's whole common DB
     * list is replaced by a one-element list holding it, and nothing is persisted here.
     */
    public CommonDB newCommonDBWithoutPersist(DBServerInstance dbServer, String commonName) {
        CommonDB commonDB = new CommonDB();

        commonDB.setDbSvrInstance(dbServer);
        commonDB.setId(IdGenerator.getIdGenerator().getNextId(CommonDB.class));
        // An empty name leaves the name unset rather than storing an empty string.
        if (StringUtils.isNotEmpty(commonName)) {
            commonDB.setName(commonName);
        }

        List<CommonDB> commonDBs = new ArrayList<>();
        commonDBs.add(commonDB);
        dbServer.setCommonDBs(commonDBs);

        return commonDB;
    }

    /**
     * Builds an unsaved server entity. It returns null only when no logical machine is given. New
     * servers always start in status "Online".
     */
    private DBServerInstance newDBServerWithoutPersist(LogicalMachine lm, String serverName, String username,
            String password, String usernameRO, String passwordRO, String serverType, String backupFilePath,
            String shrLogEnabled, String shrPath, String shrUser, String shrPassword) {
        if (lm == null) {
            return null;
        }
        DBServerInstance dbServer = new DBServerInstance();
        dbServer.setId(IdGenerator.getIdGenerator().getNextId(DBServerInstance.class));
        dbServer.setLogicalMachine(lm);
        dbServer.setName(serverName);
        if (StringUtils.isEmpty(username)) {
            dbServer.setIsTrustedConnection(true);
            dbServer.setUserName("");
            dbServer.setPassword("");
        } else {
            dbServer.setIsTrustedConnection(false);
            username = username.trim();
            dbServer.setUserName(username);
            dbServer.setPassword(password);
        }
        // A null read-only username becomes empty and is trimmed, while the read-only password is
        // stored as given.
        if (usernameRO == null) {
            usernameRO = "";
        }
        usernameRO = usernameRO.trim();
        dbServer.setRousername(usernameRO);
        dbServer.setRopassword(passwordRO);
        dbServer.setStatus("Online");
        dbServer.setServerType(serverType);
        dbServer.setB1ShrLogsEnabled(shrLogEnabled);
        dbServer.setB1ShrPath(shrPath);
        dbServer.setB1ShrUser(shrUser);
        dbServer.setB1ShrPwd(shrPassword);
        // A blank backup path leaves the field at its default instead of storing whitespace.
        if (StringUtils.isNotBlank(backupFilePath)) {
            dbServer.setBackupFilePath(backupFilePath);
        }

        return dbServer;
    }

    /**
     * Creates or updates a server together with its logical machine and first common DB, then
     * creates the default service unit for that common DB. New servers are built in order:
     * machine, server, share path read from the common DB, server persist, common DB persist.
     */
    public DBServerInstance importOneDB(String serverName, String username, String password, String usernameRO,
            String passwordRO, String serverType, String commonName, String backupFilePath, String shrLogEnabled,
            String shrPath, String shrUser, String shrPassword) {
        DBServerInstance dbServer = this.dbserverDAO.get(serverName);

        if (dbServer == null) {
            // The machine is looked up by the full server name and reused if found. Persisting it
            // before the server ensures the server's machine reference is stored first.
            LogicalMachine lm = this.machineDAO.get(serverName);
            if (lm == null) {
                lm = newMachineWithoutPersist(serverName);
            }
            this.machineDAO.persist(lm);

            dbServer = newDBServerWithoutPersist(lm, serverName, username, password, usernameRO, passwordRO, serverType,
                    backupFilePath, shrLogEnabled, shrPath, shrUser, shrPassword);
            // The share path read from the common DB replaces the shrPath argument. It needs a
            // working connection with the new credentials, and a failure raises 806 before the
            // server is persisted.
            dbServer.setB1ShrPath(retrieveCommonDBShrPath(dbServer, commonName));
            this.dbserverDAO.persist(dbServer);

            CommonDB commondb = newCommonDBWithoutPersist(dbServer, commonName);
            this.commonDAO.persist(commondb);
        } else {
            // Update path for an existing server. Unlike the create path, the read-only username
            // is stored untrimmed and the backup path is overwritten even when blank.
            if (StringUtils.isEmpty(username)) {
                dbServer.setIsTrustedConnection(true);
                dbServer.setUserName("");
                dbServer.setPassword("");
            } else {
                dbServer.setIsTrustedConnection(false);
                username = username.trim();
                dbServer.setUserName(username);
                dbServer.setPassword(password);
            }
            dbServer.setRousername(usernameRO);
            dbServer.setRopassword(passwordRO);
            dbServer.setServerType(serverType);
            dbServer.setBackupFilePath(backupFilePath);
            dbServer.setB1ShrLogsEnabled(shrLogEnabled);
            dbServer.setB1ShrPath(shrPath);
            dbServer.setB1ShrUser(shrUser);
            dbServer.setB1ShrPwd(shrPassword);
            this.dbserverDAO.persist(dbServer);
        }
        // Both paths rely on the server having a common DB at index 0, which the create path has
        // just added.
        CommonDB commondb = dbServer.getCommonDBs().get(0);
        this.sunitDAO.createDefault(dbServer, commondb);
        return dbServer;
    }

    /**
     * Interceptor applied to DBServerInstance query results. It never drops an entity, because
     * apply always returns true. Instead it rewrites the sensitive fields of each returned
     * instance according to who is asking.
     */
    @QueryInterceptor(DBServerInstance.class)
    public Predicate1<DBServerInstance> filterDBServerInstance() {
        return new Predicate1<DBServerInstance>() {
            @Override
            public boolean apply(DBServerInstance dbInstance) {
                // The encryption algorithm is read from system info on every entity, so a changed
                // setting takes effect on the next query.
                AlgorithmEnum algorithm = AlgorithmEnum
                        .getByAlias(DBInstanceService.this.sinfoDao.get(SInfoDAOImpl.InfoOption.ENCRYPT_ALGORITHM)
                                .getValue());
                CurrentUserInfo info = new CurrentUserInfo();
                UserInfo userInfo = info.getCurrentUser();
                // Cloud operators receive the passwords encoded with the current web session id
                // and the configured algorithm, so each value only matches within that session.
                if (userInfo.isCloudOperator()) {

                    // A null main password is sent as an empty string. Null read-only and share
                    // passwords stay null.
                    if (null != dbInstance.getPassword()) {
                        dbInstance.setPassword(DKeyBaseService.marshallToBase64(
                                dbInstance.getPassword().getBytes(), WebContext.getSession().getId(), algorithm));
                    } else {
                        dbInstance.setPassword("");
                    }
                    if (dbInstance.getRopassword() != null) {
                        dbInstance.setRopassword(DKeyBaseService.marshallToBase64(
                                dbInstance.getRopassword().getBytes(), WebContext.getSession().getId(), algorithm));
                    }

                    if (dbInstance.getB1ShrPwd() != null) {
                        dbInstance.setB1ShrPwd(DKeyBaseService.marshallToBase64(dbInstance.getB1ShrPwd().getBytes(),
                                WebContext.getSession().getId(), algorithm));
                    }
                } else {
                    dbInstance.setPassword("");
                    dbInstance.setRopassword("");
                    dbInstance.setB1ShrPwd("");
                    dbInstance.setUserName("Access denied");
                    dbInstance.setB1ShrPath("Access denied");
                    dbInstance.setB1ShrUser("Access denied");
                    dbInstance.setServerVersion("Access denied");
                }
                return true;
            }
        };
    }

    /**
     * Reads the HANA database name from PUBLIC.M_DATABASE through the first common DB and passes
     * it, with the server's stored credentials and the company name, to the model package service.
     * Non-HANA servers return false.
     */
    @WebMethod(name = "CreateHANAPackageModel", parameters = {"DatabaseInstance", "CompanyDB"}, isBindable = true, isSideEffecting = true)
    public boolean createHanaPackageModel(DBServerInstance dbServer, String companyName) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;

        // "NDB" is used when the query returns no rows. With several rows the last one read wins.
        String instanceName = "NDB";
        if (!dbServer.isHANAServerType()) {
            return false;
        }
        try {
            // A short timeout of 10 is used here instead of DBConnectionFactory.DEFAULT_TIMEOUT.
            conn = DBConnectionFactory.createConnection(dbServer,
                    dbServer.getCommonDBs().get(0).getName(), 10);

            stmt = conn.createStatement();
            resultSet = stmt.executeQuery("select database_name from PUBLIC.M_DATABASE");
            while (resultSet.next()) {
                instanceName = resultSet.getString(1);
            }
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "error while getting database_name from PUBLIC.M_DATABASE::", e);
            throw new ODataServiceException(806, new Object[]{dbServer.getName()});
        } finally {
            JDBCUtils.close(conn, stmt, resultSet);
        }

        return this.modelPackageService.createPackageModel(instanceName, dbServer.getName(), dbServer.getUserName(),
                dbServer.getPassword(), companyName);
    }

    /**
     * Tries to log on to the server's system schema with the given settings and returns the
     * client's result. Any exception becomes 806 carrying the adjusted server name.
     */
    @WebMethod(name = "TestDBServerConnection", parameters = {"ServerName", "ServerType", "IsTrustedConnection",
            "Username", "Password", "IsTLSEnabled", "TLSKey"})
    public boolean testDBServerConnection(String serverName, String serverType, Boolean isTrustedConnection,
            String userName, String password, String isTLSEnabled, String tlsKey) {
        if ((serverName == null) || (serverName.trim().isEmpty())) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        // The same HANADB port rule as addDatabaseInstance. Here serverType must not be null,
        // because equalsIgnoreCase is called on it.
        if ((serverName.indexOf(":") < 0) && (serverType.equalsIgnoreCase("HANADB"))) {
            serverName = serverName + ":30015";
        }

        boolean tlsFlag = this.isTrueValue(isTLSEnabled);
        // TLS is forced off for non-HANA types even if the flag is set, so a TLS key is only
        // required for HANADB.
        if (!serverType.equalsIgnoreCase("HANADB")) {
            tlsFlag = false;
        }

        if (tlsFlag && StringUtils.isEmpty(tlsKey)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        // When the server is already stored, the stored entity is tested and the submitted
        // credentials and TLS settings are not used. Only unknown servers get a temporary instance
        // built from the arguments.
        DBServerInstance dbSerInst = this.dbserverDAO.get(serverName);
        if (dbSerInst == null) {
            LogicalMachine lm = LogicalMachine.newLogicalMachine(serverName);
            DBServerInstance dbInst = new DBServerInstance();
            dbInst.setLogicalMachine(lm);
            dbInst.setName(serverName);
            dbInst.setServerType(serverType);
            dbInst.enableTLS(tlsFlag);
            dbInst.setTlsKey(tlsKey);
            dbInst.setRefreshKeyStore(true);
            dbInst.setDeleteKeyStoreOnExit(true);

            // A null trusted flag counts as false. userName is then required, because it is
            // trimmed.
            if ((isTrustedConnection != null) && (isTrustedConnection.booleanValue())) {
                dbInst.setIsTrustedConnection(true);
            } else {
                dbInst.setIsTrustedConnection(false);
                dbInst.setUserName(userName.trim());
                dbInst.setPassword(password);
            }
            dbSerInst = dbInst;
        }

        // The client is disconnected in finally whether the test succeeds or throws. A disconnect
        // failure is only logged and does not replace the method's result.
        ExternalDatabaseClient client = ExternalDatabaseClientFactory.createExternalDatabaseClient(serverType);
        try {
            boolean result = client.connectToSystemSchema(dbSerInst);

            return result;
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "test connect failed::", e);

            throw new ODataServiceException(806, new Object[]{serverName});
        } finally {
            if (client != null) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn(LogUtils.getCurMethod() + "disconnect failed::", e);
                }
            }
        }
    }

    /**
     * Any exception from the connection test is logged and reported as false, so callers raise
     * their own error code.
     */
    private boolean verifyTLSConnection(DBServerInstance dbServer) {
        try {
            return DBConnectionFactory.testConnection(dbServer);
        } catch (Exception e) {
            logger.error("Error on establish DB connection", e);
        }
        return false;
    }

    /**
     * Accepts "yes", "y", "on", "true" and "1" in any case. For example "ON" gives true, while
     * "2", "false" and null give false.
     */
    private boolean isTrueValue(String value) {
        if (value == null) {
            return false;
        }
        return Stream.of(new String[]{"yes", "y", "on", "true", "1"}).anyMatch(value::equalsIgnoreCase);
    }

    /**
     * Delegates the existence check of dbName on the given server to the DAO.
     */
    @WebMethod(name = "CheckDatabaseExist", parameters = {"DatabaseInstance", "DBName"}, isBindable = true, isSideEffecting = false)
    public boolean checkDatabaseExist(DBServerInstance dbServer, String dbName) {
        return this.dbserverDAO.checkDatabaseExist(dbServer, dbName);
    }

    /**
     * A null or blank host name is passed on as null. Any failure from the DB manager is rethrown
     * as 310, so dbInsts is never null when toString is called.
     */
    @WebMethod(name = "RetrieveSQLInstances", parameters = {"HostName"})
    public String retrieveSQLInstances(String hostName) {
        String theHostName = hostName;
        if ((hostName == null) || (hostName.trim().length() == 0)) {
            theHostName = null;
            logger.info("hostName is null");
        } else {
            logger.info("hostName=" + theHostName);
        }
        StringBuffer dbInsts = null;
        try {
            dbInsts = this.dbMgr.retrieveSQLInstances(theHostName);
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "Retrieve SQL Instances failed::", e);

            throw new ODataServiceException(310, e);
        }
        return dbInsts.toString();
    }

    /**
     * Finds the service units hosting a B1AH or XAPP component by its id and returns login info
     * for the tenants of the first one.
     */
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetTenantsInfo", parameters = {"ComponentId", "ComponentType"}, isBindable = false, isSideEffecting = false)
    public List<SBOLoginInfoParam> getTenantsInfo(Integer componentId, String componentType) {
        int errorCode = 0;
        List<SUnit> sunits = null;

        // The component type is matched case-insensitively. Each type selects its own DAO query
        // and its own not-found error code.
        if ("B1AH".equalsIgnoreCase(componentType)) {
            sunits = this.sunitDAO.getByB1AHID(componentId);
            errorCode = 20012;
        } else if ("XAPP".equalsIgnoreCase(componentType)) {
            sunits = this.sunitDAO.getByXAPPID(componentId);
            errorCode = 20013;
        }

        // An unrecognised component type leaves sunits null and errorCode 0, so the call fails
        // with error code 0.
        if ((sunits == null) || (sunits.size() == 0)) {
            logger.info(String.format("Can't find hosting unit with ComponentType %s by id %s",
                    componentType, componentId));
            throw new ODataServiceException(errorCode, new Object[]{componentId});
        }

        // Only the first hosting unit is used when several match.
        return prepareSBOLoginInfoParam(sunits.get(0));
    }

    /**
     * Resolves the tenant of the signed-in user: named binding by user name, then the user's
     * customer, then the first of the customer's tenants whose group contains that user. It
     * returns null when no tenant matches, and throws 4000 when no binding or user is found.
     */
    private Tenant getTenantForCurrentUser() {
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        String userNameInfo = currentUserInfo.getCurrentUser().getName();
        EntityManager em = JPASession.currentEntityManager();
        User user = null;
        NamedUserBinding namedBinding = null;
        if (userNameInfo != null) {
            // The lookup runs without access control, and users marked deleted are excluded. When
            // several bindings share the user name, the first result is taken.
            List<NamedUserBinding> resultList = this.auth.doWithoutAccessControl(new IAction<List<NamedUserBinding>>() {
                @Override
                public List<NamedUserBinding> excute() {
                    String querySql = "select o from NamedUserBinding o left join FETCH o.user where o.username = :username and o.user.deleted=false";
                    TypedQuery<NamedUserBinding> query = em
                            .createQuery(querySql, NamedUserBinding.class).setParameter("username", userNameInfo);

                    return query.getResultList();
                }
            });
            if (CollectionUtils.isNotEmpty(resultList)) {
                namedBinding = resultList.get(0);
            }
        }
        if (namedBinding != null) {
            user = namedBinding.getUser();
        }
        if (user == null) {
            throw new ODataServiceException(4000);
        }

        // A named user without a customer fails with 500.
        Customer customer = Optional.ofNullable(this.userMgr.findCustomerByNamedUser(namedBinding.getUsername(), em)).orElseThrow(() -> {
            return new ODataServiceException(500);
        });
        List<Tenant> tenants = em
                .createQuery("select t from Tenant t where t.customer.id = :custId", Tenant.class)
                .setParameter("custId", customer.getId()).getResultList();

        // Tenants are scanned in query order and the first match wins. Users.contains relies on
        // User equality.
        if (CollectionUtils.isNotEmpty(tenants)) {
            for (Tenant nant : tenants) {
                List<User> users = nant.getGrp().getUsers();
                if ((users != null) && (users.contains(user))) {
                    return nant;
                }
            }
        }
        return null;
    }

    /**
     * A positive id loads that tenant directly, and zero or a negative id falls back to the
     * current user's tenant. Not finding a tenant raises 3353 with the id that was asked for.
     */
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetTenantInfo", parameters = {"TenantId"}, isBindable = false, isSideEffecting = false)
    public SBOLoginInfoParam getTenantInfo(int tenantId) {
        Tenant tenant = null;
        if (tenantId > 0) {
            tenant = this.tenantDAO.find(Tenant.class, Integer.valueOf(tenantId));
        } else {
            tenant = getTenantForCurrentUser();
        }
        if (null == tenant) {
            logger.error("Cant find tenant with tenant id: " + tenantId + " for user: "
                    + UserInfoHelper.getUserInfo().getName());
            throw new ODataServiceException(3353, new Object[]{Integer.valueOf(tenantId)});
        }
        // The result can be null when the tenant has no company DB, because prepareLoginInfoParam
        // returns null in that case.
        return prepareLoginInfoParam(tenant);
    }

    /**
     * Looks up the service unit of the given server and returns login info for every tenant it
     * hosts.
     */
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetCompaniesInfo", parameters = {"DBInstance"}, isBindable = true, isSideEffecting = true)
    public List<SBOLoginInfoParam> getCompaniesInfo(DBServerInstance dbServer) {
        SUnit sunit = this.sunitDAO.getByDBInstance(dbServer);
        return prepareSBOLoginInfoParam(sunit);
    }

    /**
     * Builds the login info for one tenant from its company DB, one credential, the server name
     * and type, and the current user.
     */
    private SBOLoginInfoParam prepareLoginInfoParam(Tenant tenant) {
        SBOLoginInfoParam info = new SBOLoginInfoParam();
        CompanyDB companydb = tenant.getCompanyDB();
        // A tenant without a company DB yields null instead of an error. prepareSBOLoginInfoParam
        // uses that null to detect orphaned tenant rows.
        if (companydb == null) {
            logger.warn(String.format("Can't find related company DB for tenant[ID: %s]",
                    tenant.getId()));
            return null;
        }
        // The credential is chosen by the credential DAO with a null level and false flag. Having
        // no credential is an error, 3356.
        CompanyDBCredential credential = this.credentialDAO.getAndUpdateCredentialByCredentialLevel(companydb, null, false);
        if (credential == null) {
            throw new ODataServiceException(3356);
        }
        List<CompanyDBCredential> cmpDBCredList = new ArrayList<>();
        cmpDBCredList.add(credential);
        info.setCompanyDBCredentials(cmpDBCredList);
        String dbInstanceName = companydb.getDbSvrInstance().getName();
        info.setDatabaseInstanceName(dbInstanceName);

        info.setCompanyName(tenant.getCompanyDB().getCompanyName());

        info.setCompanyDatabaseName(tenant.getCompanyDB().getName());
        info.setTenantId(tenant.getId());
        info.setCompanyDatabaseId(companydb.getId().intValue());
        info.setDatabaseServerType(companydb.getDbSvrInstance().getServerType());
        info.setVersion(tenant.getCompanyDB().getVersion());
        info.setLocalization(tenant.getCompanyDB().getLocalization());
        // The SBO user code is the name of the signed-in user, not of the credential.
        info.setSboUserCode(UserInfoHelper.getUserName());
        // The service-user flag is only set to true, never cleared, so it keeps its default when
        // no service-user binding exists for the current user id.
        ServiceUserBinding serviceUserBinding = this.serviceUserBindingDao.getByUserId(UserInfoHelper.getUserInfo().getId());
        if (null != serviceUserBinding) {
            info.setIsServiceUser(true);
        }
        return info;
    }

    /**
     * Deletes every TENANTS row whose COMPANYDB_ID no longer matches a COMPANYDBS id. Errors are
     * only logged, because it runs in the background.
     */
    private void cleanupCorruptedTenantCompanyDBMapping() {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DBConnectionManager.getConnection();
            stmt = conn.createStatement();
            stmt.executeUpdate(
                    "delete from \"TENANTS\" where \"COMPANYDB_ID\" not in (select \"ID\" from \"COMPANYDBS\" )");
        } catch (Exception e) {
            logger.error("Error on cleanup corrupted tenant-cmpanyDB mapping", e);
        } finally {
            JDBCUtils.close(conn, stmt);
        }
    }

    /**
     * Collects login info for each tenant of the unit and skips tenants without a company DB. If
     * any were skipped, a cleanup of orphaned tenant rows is queued, so the caller gets the good
     * entries without waiting for the repair.
     */
    private List<SBOLoginInfoParam> prepareSBOLoginInfoParam(SUnit sunit) {
        List<Tenant> tenants = sunit.getTenants();
        List<SBOLoginInfoParam> companiesInfo = new LinkedList<>();
        boolean hasCorruptedData = false;
        for (Tenant tenant : tenants) {
            SBOLoginInfoParam info = prepareLoginInfoParam(tenant);
            if (info == null) {
                hasCorruptedData = true;
            } else {
                companiesInfo.add(info);
            }
        }
        // The cleanup is submitted to the ExecutionManager, so it runs outside this request and
        // its outcome does not affect the returned list.
        if (hasCorruptedData) {
            ExecutionManager.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    DBInstanceService.this.cleanupCorruptedTenantCompanyDBMapping();
                }
            });
        }
        return companiesInfo;
    }

    /**
     * Returns the company DBs of a server without user filtering. Without a forced refresh it
     * returns the stored list. With one, it rescans the first common DB, via the cloud variant
     * when on demand, and otherwise after checking that the common DB still exists.
     */
    private List<CompanyDB> getCompanyDBListWithoutFilter(DBServerInstance dbInst, boolean refreshByForce,
            boolean withBackupStatus) {
        // A forced refresh on a server without common DBs returns an empty list rather than
        // failing.
        if (!refreshByForce) {
            return this.companyDAO.companiesOnDB(dbInst);
        }
        if (dbInst.getCommonDBs().isEmpty()) {
            return Collections.emptyList();
        }
        List<CompanyDB> companies = new ArrayList<>();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Start to refresh company list for DB instance[ID: %s, Name: %s]",
                    dbInst.getId(), dbInst.getName()));
        }

        // On demand, the refresh checks the current user only when backup status is not requested.
        // The landscape list is not refreshed on this path.
        if (SystemGlobalSetting.isOnDemand()) {
            boolean checkForCurrentUser = !withBackupStatus;
            companies = this.dbserverDAO.refreshCompanyList4Cloud(dbInst, dbInst.getCommonDBs().get(0),
                    checkForCurrentUser);
            if (withBackupStatus) {
                this.dbserverDAO.refreshBackupStatus(companies, dbInst);
            }
            return companies;
        }

        CommonDB commonDb = dbInst.getCommonDBs().get(0);
        // For a common DB marked Online or Offline, existOldCommon decides its state. If it is
        // missing, it is marked Offline and no companies are returned. If it is found, it is
        // marked Online before the rescan. Other statuses skip this check.
        if ((commonDb.hasStatus("Online")) || (commonDb.hasStatus("Offline"))) {
            if (!this.commonDAO.existOldCommon(commonDb)) {
                commonDb.setStatus("Offline");
                this.commonDAO.merge(commonDb);

                return Collections.emptyList();
            }
            commonDb.setStatus("Online");
            this.commonDAO.merge(commonDb);
        }

        // The rescanned list also updates the landscape list, and backup status only when asked
        // for.
        companies = this.dbserverDAO.refreshCompanyList(dbInst, dbInst.getCommonDBs().get(0));
        if (withBackupStatus) {
            this.dbserverDAO.refreshBackupStatus(companies, dbInst);
        }
        SBOLandscape.refreshLandscapeList(dbInst, companies);
        return companies;
    }

    /**
     * Adds per-user filtering and task log discovery to the raw company list. Without SSO every
     * company is returned. With SSO an anonymous session gets nothing, an on-demand administrator
     * gets everything, and others get only companies they hold a B1 user binding for.
     */
    private List<CompanyDB> getCompanyDB(DBServerInstance dbInst, boolean refreshByForce, boolean withBackupStatus) {
        List<CompanyDB> companies = getCompanyDBListWithoutFilter(dbInst, refreshByForce, withBackupStatus);

        // The log folder lookup runs before any filtering, so companies later filtered out also
        // have their task log set.
        List<Task> tasks = companies.stream().map(CompanyDB::getTaskId).filter(Objects::nonNull)
                .collect(Collectors.toList());
        detectTaskLogLocation(dbInst.getLogicalMachine().getHostnameOnly(), tasks);

        if (!this.configService.isSSOEnabled()) {
            return companies;
        }

        User user = this.authService.getCurrentUser();
        if (user == null) {
            logger.debug("NO user login for this session; return empty company list");
            return Collections.emptyList();
        }

        if ((SystemGlobalSetting.isOnDemand()) && (UserBaseService.isAdministrator(user))) {
            logger.debug("OnDemand: Return all companies for cloud operator");
            return companies;
        }

        List<B1UserBinding> b1userBindings = user.getB1UserBindings();
        logger.debug(
                String.format("%s B1UserBinding found for user[ID: %s]", Integer.valueOf(b1userBindings
                        .size()), user.getId()));
        // The owned companies are keyed by id. For example, bindings to companies 3 and 7 keep
        // only the companies with ids 3 and 7 from the list.
        Map<Integer, CompanyDB> owningCompany = b1userBindings.stream()
                .map(B1UserBinding::getCompanydb).collect(
                        Collectors.toMap(CompanyDB::getId, Function.identity()));

        return companies.stream().filter(db -> owningCompany.containsKey(db.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Sets each task's log to the matching Task_<id>_DeployUpgradeDatabase folder under the
     * machine's folder in the LOGS share. For example, host "h1" and task 42 map to
     * <logs>/MACHINE_h1/Task_42_DeployUpgradeDatabase.
     */
    private void detectTaskLogLocation(String hostname, Collection<Task> tasks) {
        if (tasks.isEmpty()) {
            return;
        }
        // Logs are cleared first, so a task whose folder is not found, or when no LOGS share is
        // set up, ends with a null log instead of an old value.
        tasks.forEach(task -> task.setLog(null));
        RepositoryManager manager = this.landscapeRepositoryService.getManager();
        if ((manager == null) || (manager.getAccessPath(RepositoryManager.ShareType.LOGS).isEmpty())) {
            return;
        }

        Path logDirRoot = Paths.get(manager.getAccessPath(RepositoryManager.ShareType.LOGS));
        Path logDirMachine = logDirRoot.resolve("MACHINE_" + hostname);
        // The machine folder is listed once. Only directories whose names fully match the task
        // pattern are kept, and each task then looks for its exact name among them.
        try (Stream<Path> entries = Files.list(logDirMachine)) {
            List<Path> logDirs = entries.filter(entry -> Files.isDirectory(entry))
                    .filter(dir -> dir.getFileName() != null)
                    .filter(dir -> dir.getFileName().toString().matches("Task_\\d+_DeployUpgradeDatabase"))
                    .collect(Collectors.toList());
            for (Task task : tasks) {
                String expected = String.format("Task_%d_DeployUpgradeDatabase", task.getId());

                logDirs.stream().filter(dir -> dir.getFileName().toString().equals(expected)).map(Path::toString)
                        .findFirst().ifPresent(task::setLog);
            }
        } catch (IOException e) {
            // Log folder not readable; tasks keep no log location
        }
    }

    /**
     * Companies for the calling user, refreshed only when Refresh is explicitly true, and without
     * backup status.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetCurrentUserCompanyDatabases", parameters = {"DatabaseInstance", "Refresh"}, isBindable = true, isSideEffecting = true)
    public List<CompanyDB> getCompanyDatabases(DBServerInstance dbServer, Boolean refresh) {
        boolean doRefresh = (refresh != null) && (refresh.booleanValue());

        return getCompanyDB(dbServer, doRefresh, false);
    }

    /**
     * Same as the previous function, except that a forced refresh also fetches the backup status
     * of each company.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetCurrentUserCompanyDatabasesWithBackupStatus", parameters = {"DatabaseInstance",
            "Refresh"}, isBindable = true, isSideEffecting = true)
    public List<CompanyDB> getCompanyDatabasesWithBackupStatus(DBServerInstance dbServer, Boolean refresh) {
        boolean doRefresh = (refresh != null) && (refresh.booleanValue());
        return getCompanyDB(dbServer, doRefresh, true);
    }

    /**
     * Lists the schema names that have backups. This and the other backup functions below first
     * require a backup service registered for the server, and raise an error carrying the
     * machine's host name when there is none.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetBackedUpSchemaNames", parameters = {"DatabaseInstance"}, isBindable = true, isSideEffecting = true)
    public String getBackedUpSchemaNames(DBServerInstance dbInstance) throws IOException {
        BackupService backupService = this.backupServiceDao.getBackupServiceByDBInstance(dbInstance);
        if (backupService == null) {
            throw new ODataServiceException(15001,
                    new Object[]{dbInstance.getLogicalMachine().getHostnameOnly()});
        }
        return this.backupServiceService.getBackedUpSchemaNames(dbInstance, backupService);
    }

    /**
     * Unfiltered company list. Refresh true rescans through the cloud variant without a
     * current-user check, and this needs a common DB at index 0. Otherwise the stored list is
     * returned.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetCompanyDatabases", parameters = {"DatabaseInstance", "Refresh"}, isBindable = true, isSideEffecting = true)
    public List<CompanyDB> getAllCompanyDatabases(DBServerInstance dbServerInstance, Boolean refresh) {
        List<CompanyDB> companies = null;
        if ((refresh != null) && (refresh.booleanValue() == true)) {
            companies = this.dbserverDAO.refreshCompanyList4Cloud(dbServerInstance,
                    dbServerInstance.getCommonDBs().get(0), false);
        } else {
            companies = this.companyDAO.companiesOnDB(dbServerInstance);
        }
        return companies;
    }

    /**
     * Returns the backups of one schema as a string from the backup service.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetBackupsListBySchemaName", parameters = {"DatabaseInstance", "Name"}, isBindable = true, isSideEffecting = true)
    public String getBackupsListBySchemaName(DBServerInstance dbInstance, String name) throws IOException {
        BackupService backupService = this.backupServiceDao.getBackupServiceByDBInstance(dbInstance);
        if (backupService == null) {
            throw new ODataServiceException(15001,
                    new Object[]{dbInstance.getLogicalMachine().getHostnameOnly()});
        }
        return this.backupServiceService.getBackupsList(dbInstance, name, backupService);
    }

    /**
     * Restores a schema backup identified by timestamp, optionally under renameName. It returns
     * true once the backup service returns without throwing.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "RestoreBackupBySchemaName", parameters = {"DatabaseInstance", "Name", "timestamp",
            "renameName"}, isBindable = true, isSideEffecting = true)
    public boolean restoreBackupBySchemaName(DBServerInstance dbInstance, String companyDB, String timestamp,
            String renameName) throws IOException {
        BackupService backupService = this.backupServiceDao.getBackupServiceByDBInstance(dbInstance);
        if (backupService == null) {
            throw new ODataServiceException(15001,
                    new Object[]{dbInstance.getLogicalMachine().getHostnameOnly()});
        }
        this.backupServiceService.restoreBackup(dbInstance, companyDB, backupService, timestamp, renameName);
        return true;
    }

    /**
     * Starts a backup of the whole server through the backup service and returns true if no
     * exception is thrown.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "BackupServer", parameters = {"DatabaseInstance"}, isBindable = true, isSideEffecting = true)
    public boolean backupServer(DBServerInstance dbServerInstance) throws IOException {
        BackupService backupService = this.backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);
        if (backupService == null) {
            throw new ODataServiceException(15001,
                    new Object[]{dbServerInstance.getLogicalMachine().getHostnameOnly()});
        }
        this.backupServiceService.backupServer(dbServerInstance, backupService);
        return true;
    }

    /**
     * Asks the backup service to remove older backups of this server.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "DeleteOlderBackups", parameters = {"DatabaseInstance"}, isBindable = true, isSideEffecting = true)
    public boolean deleteOlderBackups(DBServerInstance dbServerInstance) throws IOException {
        BackupService backupService = this.backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);
        if (backupService == null) {
            throw new ODataServiceException(10501,
                    new Object[]{dbServerInstance.getLogicalMachine().getHostnameOnly()});
        }
        this.backupServiceService.deleteOlderBackups(dbServerInstance, backupService);
        return true;
    }

    /**
     * Returns the backup log content, or an empty string when the service returns no result or no
     * content.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetBackupServerLog", parameters = {"DatabaseInstance"}, isBindable = true, isSideEffecting = true)
    public String getBackupServerLog(DBServerInstance dbServerInstance) throws IOException {
        BackupService backupService = this.backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);
        if (backupService == null) {
            throw new ODataServiceException(15001,
                    new Object[]{dbServerInstance.getLogicalMachine().getHostnameOnly()});
        }
        BackupLogResult backupLogResult = this.backupServiceService.getBackupServerLog(dbServerInstance,
                backupService);
        String backupLog = "";
        if ((backupLogResult != null) && (backupLogResult.getLogContent() != null)) {
            backupLog = backupLogResult.getLogContent();
        }
        return backupLog;
    }

    // Escapes a value for use inside a T-SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Doubling each quote keeps the value inside the literal. For example O'Brien becomes
        // O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    // Escapes a value for use inside a bracketed T-SQL identifier
    private static String escapeSqlIdentifier(String value) {
        // Doubling each closing bracket keeps the value inside the brackets. For example a]b
        // becomes a]]b.
        return value == null ? null : value.replace("]", "]]");
    }

    /**
     * Changes the password of an existing SQL login, connecting to "master" with the server's
     * stored credentials, or trusted when the server uses a trusted connection. If the login does
     * not exist, nothing changes and the transaction is still committed.
     */
    protected void changeDBUserPassword(DBServerInstance dbServerInstance, String username, String password)
            throws SQLException {
        String serverName = dbServerInstance.getName();
        String dbUser = dbServerInstance.getUserName();
        String dbPwd = dbServerInstance.getPassword();

        ExternalDBConnection externalConnection = new ExternalDBConnection(serverName, "master", dbUser, dbPwd);

        Connection conn = null;
        PreparedStatement preStmt = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            if (dbServerInstance.getIsTrustedConnection().booleanValue()) {
                conn = externalConnection.connectTrustedDB();
            } else {
                conn = externalConnection.connectDB();
            }
            // The login name is bound as a parameter for the lookup. The ALTER below cannot take
            // parameters, so the name and password are escaped and concatenated.
            preStmt = conn.prepareStatement("SELECT [name] FROM [sys].[sql_logins] WHERE [name]=?");
            conn.setAutoCommit(false);

            preStmt.setString(1, username);
            rs = preStmt.executeQuery();

            if (rs.next()) {
                preStmt.close();

                stmt = conn.createStatement();
                stmt.executeUpdate("ALTER LOGIN [" + escapeSqlIdentifier(username) + "] WITH PASSWORD='"
                        + escapeSqlLiteral(password) + "'");
            }

            // Only SQLException triggers a rollback. Other exceptions are rethrown as SQLException
            // with the original message and cause.
            conn.commit();
        } catch (SQLException e) {
            JDBCUtils.rollback(conn);
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e.getCause());
        } finally {
            JDBCUtils.close(preStmt);
            JDBCUtils.close(conn, stmt, rs);
        }
    }

    /**
     * Creates or updates a SQL login and gives it database users and roles in both the company DB
     * and the common DB, in one transaction on one connection. Readonly gives db_datareader plus
     * db_denydatawriter in both databases. Otherwise it gives db_owner in the company DB, and
     * db_datareader plus db_datawriter in the common DB.
     */
    protected void addDBUser(CommonDB commonDB, CompanyDB companyDB, String username, String password, boolean readonly)
            throws SQLException {
        String serverName = commonDB.getDbSvrInstance().getName();
        String loginName = commonDB.getDbSvrInstance().getUserName();
        String loginPasswd = commonDB.getDbSvrInstance().getPassword();

        PreparedStatement preStmt = null;
        CallableStatement cStmt = null;
        Statement stmt = null;
        ExternalDBConnection externalDBConnection = null;
        Connection dbConn = null;
        ResultSet rs = null;
        // The database user always gets the same name as its login, and the statement is reused
        // for both databases.
        String createUser = "CREATE USER [" + escapeSqlIdentifier(username) + "] FOR LOGIN ["
                + escapeSqlIdentifier(username) + "]";

        try {
            // The connection opens on the company DB, so the first user and role steps apply there
            // until the USE statement below.
            externalDBConnection = new ExternalDBConnection(serverName, companyDB.getName(), loginName, loginPasswd);
            if (commonDB.getDbSvrInstance().getIsTrustedConnection().booleanValue()) {
                dbConn = externalDBConnection.connectTrustedDB();
            } else {
                dbConn = externalDBConnection.connectDB();
            }
            dbConn.setAutoCommit(false);

            preStmt = dbConn.prepareStatement("SELECT name FROM sys.sql_logins WHERE name=?");
            preStmt.setString(1, username);
            rs = preStmt.executeQuery();
            // An existing login only has its password reset. A new one is created with the company
            // DB as its default database and without password policy or expiration checks.
            if (rs.next()) {
                preStmt.close();
                stmt = dbConn.createStatement();
                stmt.executeUpdate("ALTER LOGIN [" + escapeSqlIdentifier(username) + "] WITH PASSWORD='"
                        + escapeSqlLiteral(password) + "'");
                stmt.close();
            } else {
                preStmt.close();
                stmt = dbConn.createStatement();
                stmt.executeUpdate("CREATE LOGIN [" + escapeSqlIdentifier(username) + "] WITH PASSWORD='"
                        + escapeSqlLiteral(password) + "', DEFAULT_DATABASE=[" + escapeSqlIdentifier(companyDB.getName())
                        + "], CHECK_POLICY=OFF, CHECK_EXPIRATION=OFF");
                stmt.close();
            }
            JDBCUtils.close(rs);

            // The database user is created only if no principal of that name exists yet, so
            // repeating the call does not fail on an existing user.
            preStmt = dbConn.prepareStatement("SELECT name FROM sys.database_principals WHERE name=?");
            preStmt.setString(1, username);
            rs = preStmt.executeQuery();
            if (rs.next()) {
                preStmt.close();
            } else {
                preStmt.close();
                stmt = dbConn.createStatement();
                stmt.executeUpdate(createUser);
                stmt.close();
            }

            // Role changes are sent as one batch through sp_addrolemember. Each addBatch captures
            // the current pair of named parameters.
            cStmt = dbConn.prepareCall("{call sp_addrolemember(?,?)}");
            if (readonly) {
                cStmt.setString("rolename", "db_datareader");
                cStmt.setString("membername", username);
                cStmt.addBatch();
                cStmt.setString("rolename", "db_denydatawriter");
                cStmt.setString("membername", username);
                cStmt.addBatch();
            } else {
                cStmt.setString("rolename", "db_owner");
                cStmt.setString("membername", username);
                cStmt.addBatch();
            }
            cStmt.executeBatch();
            cStmt.close();
            stmt = dbConn.createStatement();

            // Switching to the common DB here makes the principal lookup and role grants below
            // apply there. It must come after the company DB steps.
            stmt.execute("USE [" + escapeSqlIdentifier(commonDB.getName()) + "];");
            stmt.close();

            preStmt.close();
            preStmt = dbConn.prepareStatement("SELECT name FROM sys.database_principals WHERE name=?");
            preStmt.setString(1, username);
            rs = preStmt.executeQuery();
            if (rs.next()) {
                preStmt.close();
            } else {
                preStmt.close();
                stmt = dbConn.createStatement();
                stmt.executeUpdate(createUser);
                stmt.close();
            }

            cStmt = dbConn.prepareCall("{call sp_addrolemember(?,?)}");
            cStmt.setString("rolename", "db_datareader");
            cStmt.setString("membername", username);
            cStmt.addBatch();
            if (readonly) {
                cStmt.setString("rolename", "db_denydatawriter");
                cStmt.setString("membername", username);
                cStmt.addBatch();
            } else {
                cStmt.setString("rolename", "db_datawriter");
                cStmt.setString("membername", username);
                cStmt.addBatch();
            }
            cStmt.executeBatch();
            // One commit covers the login, both users and all role grants. A SQLException in any
            // step rolls back all of them.
            dbConn.commit();

        } catch (SQLException e) {
            JDBCUtils.rollback(dbConn);
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e.getCause());
        } finally {
            JDBCUtils.close(preStmt);
            JDBCUtils.close(dbConn, stmt, rs);
        }
    }

    /**
     * For each stored server without a common DB, guesses the default common DB name for its type.
     * If that database exists on the server, it is registered with a fresh id and becomes the
     * server's only common DB, and the share path is read from it.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "DetectCommonDatabases", isBindable = true, isSideEffecting = true)
    public void detectCommonDatabases() {
        for (DBServerInstance dbServer : this.dbserverDAO.getAll()) {
            if (dbServer.getCommonDBs().isEmpty()) {
                // HANA servers use "SBOCOMMON" and others "SBO-COMMON".
                String commonName = dbServer.isHANAServerType() ? "SBOCOMMON" : "SBO-COMMON";
                CommonDB commondb = new CommonDB();
                commondb.setDbSvrInstance(dbServer);
                commondb.setName(commonName);
                // Servers whose guessed common DB is not found are left unchanged, so the function
                // can be rerun after a common DB is created.
                if (this.commonDAO.existOldCommon(commondb)) {
                    commondb.setId(IdGenerator.getIdGenerator().getNextId(CommonDB.class));
                    this.commonDAO.persist(commondb);

                    // The share path is read only after the common DB row is persisted. A failed
                    // read raises 806 and stops the loop for the remaining servers.
                    dbServer.setB1ShrPath(retrieveCommonDBShrPath(dbServer, commonName));
                    dbServer.setCommonDBs(Arrays.asList(new CommonDB[]{commondb}));
                    this.dbserverDAO.merge(dbServer);
                }
            }
        }
    }
}
