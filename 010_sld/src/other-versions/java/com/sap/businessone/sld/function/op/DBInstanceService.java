/*
 * Exposes database-server administration as OData operations: registering a server (with a TLS
 * connection test for HANADB), adding backup paths, deleting a server with its company databases,
 * credentials, bindings, common databases and service units, reading a common database version,
 * listing and copying B1 user bindings between companies, switching TLS, and granting or revoking
 * the "Cloud Operator" group. Each operation checks its string inputs first and reports failures
 * as ODataServiceException with a numeric code, then works through the injected DAOs and services.
 * The two registration operations end with the same three steps: refresh the company list from the
 * first common database, refresh those companies' backup status, then refresh the landscape list.
 */
package com.sap.businessone.sld.function.op;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dboperation.DBOperationFactory;
import com.sap.businessone.dboperation.DBUserOperation;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.SBOAuthenticationManager;
import com.sap.businessone.sbo.SBOLandscape;
import com.sap.businessone.sbo.dag.LightDAG;
import com.sap.businessone.sbo.enums.Column;
import com.sap.businessone.sbo.enums.Table;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.B1ahServerDAOImpl;
import com.sap.businessone.sld.dao.impl.CommonDBBaseDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.dao.impl.UserDAOImpl;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.function.SecurityConfigService;
import com.sap.businessone.sld.function.UserBaseService;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.BindingCopyResult;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.sharedFolder.ShareFolderParam;
import com.sap.businessone.sso.utils.OSAccount;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose only state is its injected DAOs and services, so calls share data only
 * through what those collaborators persist.
 */
@Service
public class DBInstanceService {
    private static final Logger logger = LoggerFactory
            .getLogger(DBInstanceService.class);

    @Autowired
    private CompanyDBCredentialDAOImpl credentialDAO;
    @Autowired
    private CompanyDBDaoImpl companyDAO;
    @Autowired
    private B1UserBindingDaoImpl b1userDAO;
    @Autowired
    private SecurityConfigService configService;
    @Autowired
    private AuthenticationService authService;
    @Autowired
    private UserBaseService userService;
    @Autowired
    private LogicalMachineDaoImpl machineDAO;
    @Autowired
    private DBServerInstanceDaoImpl dbserverDAO;
    @Autowired
    private SUnitDaoImpl sunitDAO;
    @Autowired
    private OSUserBindingDAOImpl osuserDAO;
    @Autowired
    private UserDAOImpl userDAO;
    @Autowired
    private B1ahServerDAOImpl b1aDAO;
    @Autowired
    private GrpDAOImpl groupDAO;
    @Autowired
    private CommonDBBaseDaoImpl commonDAO;

    /**
     * Trims the name before lookup; an unknown server is not an error and still returns true.
     * Children are removed before parents: for each company, its database users and credential
     * records go first, then its B1 user bindings and the company record; then each common
     * database's service unit and the common database itself; the server record is deleted last.
     */
    @WebMethod(name = "DeleteDatabaseInstance", parameters = {"DBInstance"})
    @WebInvoke(method = HttpMethod.POST)
    public boolean deleteDBInstance(String serverName) {
        if (StringUtils.isEmpty(serverName))
            throw new ODataServiceException(502);
        serverName = serverName.trim();
        DBServerInstance dbinstance = dbserverDAO.get(serverName);
        if (dbinstance != null) {
            List<CommonDB> commonDBs = dbinstance.getCommonDBs();
            List<CompanyDB> companyDBs = companyDAO.companiesOnDB(dbinstance);
            // When companiesOnDB returns null, company cleanup is skipped and only common
            // databases and the server are removed.
            if (companyDBs != null) {// delete company db
                DBUserOperation dbOperation = DBOperationFactory
                        .createDBUserOperation(dbinstance);
                for (CompanyDB companyDB : companyDBs) {
                    List<CompanyDBCredential> credentials = credentialDAO
                            .credentialsOfCompany(companyDB, null);
                    for (CompanyDBCredential credential : credentials) {
                        // A failed drop of a database user is only logged, so the credential
                        // record below is still deleted and cleanup carries on with the next
                        // credential.
                        try {
                            dbOperation.deleteDBUser(dbinstance,
                                    companyDB.getName(),
                                    credential.getUsername());
                            // The same username is dropped from both the company database and the
                            // first common database registered on the instance.
                            dbOperation.deleteDBUser(dbinstance, commonDBs.get(0).getName(), credential.getUsername());
                        } catch (Exception e) {
                            logger.error(e.getMessage());
                        }
                        credentialDAO.delete(credential);
                    }
                    List<B1UserBinding> userBindings = b1userDAO
                            .b1userBindingsOfCompany(companyDB);
                    for (B1UserBinding userBinding : userBindings) {
                        b1userDAO.delete(userBinding);
                    }
                    companyDAO.delete(companyDB);
                }
            }
            // The service unit is looked up by the common database id, so it has to be deleted
            // before the common database record.
            for (CommonDB commondb : commonDBs) { // delete managed common db
                SUnit sunit = sunitDAO
                        .getServiceUnitByCommonDB(commondb.getId());
                if (sunit != null) {
                    sunitDAO.delete(sunit);
                }
                commonDAO.delete(commondb);
            }
            dbserverDAO.delete(dbinstance);
        }
        return true;
    }

    /**
     * Both names are trimmed, and the common name is matched case-insensitively against the
     * instance's registered common databases, so " sbocommon " finds "SBOCOMMON". A registered
     * match gives its stored version, which is also copied onto its service unit. An unregistered
     * name is read straight from the database: it opens a connection to that database and returns
     * SINF_VERSION from the first row of the SINF table.
     */
    @WebMethod(name = "GetCommonDatabaseVersion", entityType = CommonDB.class, parameters = {
            "DBInstance", "CommonDB"})
    @WebInvoke(method = HttpMethod.POST)
    public String getCommonDatabaseVersion(String serverName, String common) {
        String version;
        if (StringUtils.isEmpty(serverName) || StringUtils.isEmpty(common))
            throw new ODataServiceException(502);
        serverName = serverName.trim();
        common = common.trim();
        DBServerInstance db = dbserverDAO.get(serverName);
        if (db == null) {
            throw new ODataServiceException(801);
        }
        CommonDB commonDB = null;
        List<CommonDB> commonDBs = db.getCommonDBs();
        for (CommonDB i : commonDBs) {
            if (i.getName().equalsIgnoreCase(common)) {
                commonDB = i;
                break;
            }
        }
        // Any failure here, including an empty SINF result where result.get(0) throws, is logged
        // and turned into code 806.
        if (commonDB == null) {
            version = "";
            Connection conn = null;
            Statement stmt = null;
            try {
                conn = DBConnectionFactory.createConnection(db, common,
                        DBConnectionFactory.DEFAULT_TIMEOUT);
                LightDAG dag = new LightDAG(conn);
                List<Column> fields = new ArrayList<Column>();
                fields.add(Column.SINF_VERSION);
                List<HashMap<Column, String>> result = dag.select(fields,
                        Table.SINF, null);
                version = result.get(0).get(Column.SINF_VERSION);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new ODataServiceException(806);
            } finally {
                try {
                    if (stmt != null)
                        stmt.close();
                    if (conn != null)
                        conn.close();
                } catch (SQLException e) {
                    throw new ODataServiceException(806);
                }
            }
        } else {
            // The entity is persisted before its version is read, and that version is written to
            // the linked service unit so both records report the same value.
            commonDAO.persist(commonDB);
            version = commonDB.getVersion();
            SUnit sunit = sunitDAO.getServiceUnitByCommonDB(commonDB.getId());
            if (sunit != null) {
                sunit.setVersion(version);
                sunitDAO.persist(sunit);
            }
        }
        return version;
    }

    /**
     * Unlike the other operations, the names are not trimmed before lookup. An unknown server
     * gives 801, an unknown company on that server gives 2002, and a SQLException while reading
     * the user list is wrapped as 806 with its cause.
     */
    @WebMethod(name = "GetAllSBOUserCodes", entityType = B1UserBinding.class,
            isBindable = true, isSideEffecting = false, parameters = {
            "DBInstance", "CompanyDB"})
    @WebInvoke(method = HttpMethod.GET)
    public List<String> getAllSBOUserCode(String dbserverName,
                                          String companyDBName) {
        if (StringUtils.isEmpty(dbserverName) || StringUtils.isEmpty(companyDBName))
            throw new ODataServiceException(502);
        DBServerInstance dbServer = dbserverDAO.get(dbserverName);
        if (dbServer == null) {
            throw new ODataServiceException(801);
        }
        CompanyDB companyDB = companyDAO.companyOnDB(dbServer, companyDBName);
        if (companyDB == null) {
            throw new ODataServiceException(2002);
        }
        try {
            List<String> usercodes = SBOAuthenticationManager
                    .getAllSBOUsers(dbServer, companyDB);
            return usercodes;
        } catch (SQLException e) {
            throw new ODataServiceException(806, e);
        }
    }

    /**
     * Copies B1 user bindings from one company to another, possibly on a different server. A
     * missing server gives 506; a missing company, or the same company id on both sides, gives
     * 2002. With onlyCheck true nothing is written, but the result still lists which bindings
     * would be copied and which B1 users are missing in the target company.
     */
    @WebMethod(name = "CopySBOUserBindings", entityType = CompanyDB.class,
            isBindable = true, isSideEffecting = true, parameters = {
            "FromServer",
            "FromCompany", "ToServer",
            "ToCompany",
            "OnlyCheckNoCopy"})
    @WebInvoke(method = HttpMethod.POST)
    public BindingCopyResult copySBOUserBindings(
            String fromServerName, String fromCompanyName, String toServerName,
            String toCompanyName, Boolean onlyCheck) {
        if (StringUtils.isEmpty(fromServerName) || StringUtils.isEmpty(fromCompanyName) ||
                StringUtils.isEmpty(toServerName) || StringUtils.isEmpty(toCompanyName))
            throw new ODataServiceException(502);
        BindingCopyResult result;
        DBServerInstance fromServer = dbserverDAO.get(fromServerName);
        DBServerInstance toServer = dbserverDAO.get(toServerName);
        if (fromServer == null || toServer == null)
            throw new ODataServiceException(506);
        CompanyDB fromCompany = companyDAO.companyOnDB(fromServer,
                fromCompanyName);
        CompanyDB toCompany = companyDAO.companyOnDB(toServer, toCompanyName);
        if (fromCompany == null || toCompany == null ||
                fromCompany.getId() == toCompany.getId())
            throw new ODataServiceException(2002);
        else {
            List<B1UserBinding> fromBindings = b1userDAO
                    .b1userBindingsOfCompany(fromCompany);
            List<B1UserBinding> toBindings = b1userDAO
                    .b1userBindingsOfCompany(toCompany);
            // The source bindings are indexed twice, by user id and by B1 user name, so a target
            // binding can be matched on either key.
            Map<Integer, B1UserBinding> fromBindingsUserIdMap = new HashMap<>();
            Map<String, B1UserBinding> fromBindingsUsernameMap = new HashMap<>();
            for (B1UserBinding binding : fromBindings) {
                fromBindingsUserIdMap.put(binding.getUser().getId(), binding);
                fromBindingsUsernameMap.put(binding.getB1UserName(), binding);
            }
            // Target bindings that clash with the source are deleted first, so the copy replaces
            // them and adds nothing twice. For example, if the source binds user 7 to "manager", a
            // target binding of user 7 to "clerk" is removed, and so is a target binding of user 9
            // to "manager".
            if (!onlyCheck) {
                for (B1UserBinding binding : toBindings) {
                    if (fromBindingsUserIdMap.containsKey(binding.getUser()
                            .getId()))
                        b1userDAO.delete(binding);
                    if (fromBindingsUsernameMap.containsKey(binding
                            .getB1UserName()))
                        b1userDAO.delete(binding);
                }
            }
            List<String> willSyncUser = new LinkedList<>();
            List<String> missingUser = new LinkedList<>();
            for (B1UserBinding binding : fromBindings) {
                // The OS binding is used only to build the report line, in the form DOMAIN\osuser
                // <-> b1name.
                OSUserBinding osuser = osuserDAO
                        .osuserBindingOfUser(binding.getUser());
                String info = osuser.getDomain() + "\\" + osuser.getOsUser()
                        + " <-> " + binding.getB1UserName();
                // A source binding is copied only when its B1 user name exists in the target
                // company on the target server; otherwise it is reported as missing.
                if (SBOAuthenticationManager.userExists(toServer,
                        toCompanyName, binding.getB1UserName())) {
                    willSyncUser.add(info);
                    if (!onlyCheck) {
                        // The new binding keeps the source's B1 user name, confirmed flag and
                        // user, but points at the target company; it is persisted explicitly
                        // because the factory does not persist it.
                        B1UserBinding b1user = UserBaseService
                                .newB1UserWithoutPersist(
                                        binding.getB1UserName(), toCompany,
                                        binding.getUser());
                        b1user.setB1UserName(binding.getB1UserName());
                        b1user.setConfirmed(binding.getConfirmed());
                        b1user.setUser(binding.getUser());
                        b1userDAO.persist(b1user);
                    }
                } else
                    missingUser.add(info);
            }
            result = new BindingCopyResult();
            result.setUserMissing(missingUser);
            result.setUserCopied(willSyncUser);
        }
        return result;
    }

    @WebMethod(name = "GrantOrRevokeOperator", entityType = User.class,
            isBindable = true, isSideEffecting = true, parameters = {"SystemUser", "Action"})
    @WebInvoke(method = HttpMethod.POST)
    public String addOperator(String systemUser, String action) {
        if (StringUtils.isEmpty(systemUser))
            throw new ODataServiceException(502);
        if (StringUtils.isEmpty(action)) {
            action = "grant";
        }
        action = action.toLowerCase();
        Grp group = groupDAO.getByName("Cloud Operator");
        // The SSO manager splits systemUser into domain and user name, and both branches look up
        // the OS binding by that pair.
        OSAccount osaccount = OSAccount.getOSAccount(
                authService.getSSOMgr(), systemUser);
        if ("grant".equalsIgnoreCase(action)
                && authService.checkOSUserExistence(systemUser)) {
            OSUserBinding osuser = osuserDAO.get(osaccount.getDomain(),
                    osaccount.getUserName());
            if (osuser == null) {
                // A new user is created directly in the group, so only the OS binding has to be
                // persisted here.
                User user = userService.newUser(group);
                osuser = userService.newOSUserBindingWithoutPersist(systemUser,
                        user);
                osuserDAO.persist(osuser);
            } else {
                List<Grp> groups = osuser.getUser().getGrps();
                boolean contain = false;
                // Membership is compared by group id rather than object identity.
                for (Grp g : groups) {
                    if (g.getId().equals(group.getId()))
                        contain = true;
                }
                // Both sides of the user–group link are updated and both entities persisted, so
                // the relation is stored from each side.
                if (!contain) {
                    groups.add(group);
                    group.getUsers().add(osuser.getUser());
                    groupDAO.persist(group);
                    userDAO.persist(osuser.getUser());
                }
            }
            return osaccount.getDomain() + "\\" + osaccount.getUserName();
        } else if ("revoke".equalsIgnoreCase(action)) {
            OSUserBinding osuser = osuserDAO.get(osaccount.getDomain(),
                    osaccount.getUserName());
            if (osuser != null) {
                // Revoke updates both sides of the link and persists them; an account with no OS
                // binding is left alone.
                osuser.getUser().getGrps().remove(group);
                group.getUsers().remove(osuser.getUser());
                groupDAO.persist(group);
                userDAO.persist(osuser.getUser());
            }
        }
        return "";
    }

    /**
     * Registers a new database server; a name that already exists gives 506. TLS is honoured only
     * for serverType "HANADB". When it is enabled, a key is required (else 502) and a test
     * connection is made before anything is imported; if the test fails, code 818 is returned with
     * the server name. The import itself goes through the security config service with the
     * share-folder settings. TLS values are applied afterwards, and the company, backup and
     * landscape lists are then refreshed.
     */
    @WebMethod(name = "AddDatabaseInstance", parameters = {
            "DBInstance",
            "ServerType", "Username",
            "Password", "CommonDB",
            "BackupFilePath",
            "B1ShrLogsEnabled",
            "B1ShrPath",
            "B1ShrUser",
            "B1ShrPwd",
            "IsTLSEnabled",
            "TLSKey"})
    @WebInvoke(method = HttpMethod.POST)
    public DBServerInstance addDatabaseInstance(
            String serverName, String serverType, String username,
            String password, String commonDBName, String backupFilePath,
            String shrLogEnabled, String shrPath, String shrUser,
            String shrPassword, String isTLSEnabled, String tlsKey) {
        if (StringUtils.isEmpty(serverName) || StringUtils.isEmpty(serverType))
            throw new ODataServiceException(502);
        DBServerInstance dbinstance = dbserverDAO.get(serverName);
        if (dbinstance != null)
            throw new ODataServiceException(506);
        // For example, isTLSEnabled "yes" with a non-HANADB type still gives tlsFlag false.
        boolean tlsFlag = isTrueValue(isTLSEnabled);
        if (!serverType.equalsIgnoreCase("HANADB")) {
            tlsFlag = false;
        }

        if (tlsFlag) {
            if (StringUtils.isEmpty(tlsKey)) {
                throw new ODataServiceException(502);
            }

            // test connection to HANA DB
            LogicalMachine lm = LogicalMachine.newLogicalMachine(serverName);
            // This instance is built only for the connection test and is never persisted; the
            // variable is replaced by the import result below.
            dbinstance = new DBServerInstance();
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
            if (!DBConnectionFactory.testConnection(dbinstance)) {
                throw new ODataServiceException(
                        818, "", new Object[]{dbinstance.getName()});
            }
        }

        ShareFolderParam shrParam = new ShareFolderParam();
        shrParam.setLogEnabled(shrLogEnabled);
        shrParam.setPath(shrPath);
        shrParam.setUserName(shrUser);
        shrParam.setUserPassword(shrPassword);
        // The TLS settings are not passed to the import, so they are set on the returned instance
        // and written with merge; the key is stored even when tlsFlag is false.
        dbinstance = configService.importOneDB(serverName, username, password,
                "", "", serverType, commonDBName, backupFilePath, shrParam);
        dbinstance.enableTLS(tlsFlag);
        dbinstance.setTlsKey(tlsKey);
        dbserverDAO.merge(dbinstance);

        // The company list is refreshed from the first common database, and the backup status and
        // landscape list are then refreshed for that same company list.
        List<CompanyDB> companies = dbserverDAO.refreshCompanyList(dbinstance,
                dbinstance.getCommonDBs().get(0));
        dbserverDAO.refreshBackupStatus(companies, dbinstance);
        SBOLandscape.refreshLandscapeList(dbinstance, companies);
        return dbinstance;
    }

    /**
     * Accepts "yes", "y", "on", "true" or "1", ignoring case; null or anything else is false, so
     * "TRUE" gives true and "2" gives false.
     */
    private boolean isTrueValue(String str) {
        if (str == null) {
            return false;
        }
        if (str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("y")
                || str.equalsIgnoreCase("on") || str.equalsIgnoreCase("true")
                || str.equalsIgnoreCase("1")) {
            return true;
        }
        return false;
    }

    /**
     * Switches TLS for an existing server. A non-HANADB type is left unchanged and returns false.
     * Disabling clears the flag and key, persists them and returns true. Enabling sets the key and
     * persists only after a successful test connection. For a server already on TLS, an identical
     * key returns true without any write, while a different key is tested first with a key-store
     * refresh. A failed test in either enable path ends in code 818 with the server name.
     */
    @WebMethod(name = "enableTLSConnection",
            parameters = {
                    "DatabaseInstance",
                    "enableFlag",
                    "keyInBase64"},
            isBindable = true, isSideEffecting = false)
    @WebInvoke(method = HttpMethod.POST)
    public boolean enableTLSConnection(DBServerInstance dbServer, String enableFlag, String keyInBase64) {
        // Only the instance and flag are required; keyInBase64 is not checked before use.
        if (dbServer == null || enableFlag == null) {
            throw new ODataServiceException(502, "Some parameters are missing.");
        }
        if (!dbServer.getServerType().equalsIgnoreCase("HANADB")) {
            if (logger.isInfoEnabled()) {
                logger.info("ONLY supports TLS configuration on HANA DB");
            }
            return false;
        }
        boolean isEnabled = isTrueValue(enableFlag);
        if (!isEnabled) {
            dbServer.enableTLS(false);
            dbServer.setTlsKey(null);
            dbserverDAO.persist(dbServer);
            return true;
        }
        //enable TLS
        if (dbServer.isTLSEnabled() == false) {
            dbServer.enableTLS(true);
            dbServer.setTlsKey(keyInBase64);
            //test connection
            boolean isValid = DBConnectionFactory.testConnection(dbServer);
            if (isValid) {
                dbserverDAO.persist(dbServer);
                return true;
            }
        } else {
            //connection was TLS enabled, then update key if necessary
            String oldKey = dbServer.getTlsKey();
            // Keys are compared as exact strings, so any change in the Base64 text counts as a new
            // key.
            if (oldKey.equals(keyInBase64)) {
                //No change happens.
                logger.debug("Provided key is as same as stored one");
                return true;
            } else {
                dbServer.setRefreshKeyStore(true);
                dbServer.setTlsKey(keyInBase64);
                boolean isValid = DBConnectionFactory.testConnection(dbServer);
                if (isValid) {
                    dbserverDAO.persist(dbServer);
                    return true;
                }
            }
        }
        // Reached only when a test connection in one of the enable paths fails.
        throw new ODataServiceException(818,
                "",
                new Object[]{dbServer.getName()});
    }

    /**
     * Adds a backup path to a server. An unknown name is imported as a new server without
     * share-folder settings; a known one is updated through the config service's backup-path
     * method. Either way the company, backup and landscape refresh follows, as in
     * addDatabaseInstance; no TLS settings are touched here.
     */
    @WebMethod(name = "AddBackupPathToDatabaseInstance",
            parameters = {
                    "DBInstance",
                    "ServerType",
                    "Username",
                    "Password",
                    "CommonDB",
                    "BackupFilePath"
            })
    @WebInvoke(method = HttpMethod.POST)
    public DBServerInstance addBackupPathToDatabaseInstance(
            String serverName, String serverType, String username,
            String password, String commonDBName, String backupFilePath) {
        if (StringUtils.isEmpty(serverName) || StringUtils.isEmpty(serverType))
            throw new ODataServiceException(502);

        DBServerInstance dbinstance = dbserverDAO.get(serverName);
        if (dbinstance == null) {
            dbinstance = configService.importOneDB(serverName, username, password,
                    "", "", serverType, commonDBName, backupFilePath, null);
        } else {
            dbinstance = configService.addBackupPathToDbServerInstance(serverName, username,
                    password, "", "", serverType, commonDBName, backupFilePath);
        }

        List<CompanyDB> companies = dbserverDAO.refreshCompanyList(dbinstance,
                dbinstance.getCommonDBs().get(0));
        dbserverDAO.refreshBackupStatus(companies, dbinstance);
        SBOLandscape.refreshLandscapeList(dbinstance, companies);
        return dbinstance;
    }
}
