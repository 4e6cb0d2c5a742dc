/*
 * Exposes the logon, logoff and session-token operations of an OData service, with one entry point
 * per kind of principal: SSO handshake, system user with optional time-based security code,
 * service user by token, named user by password, and company-database user by database
 * credentials. Every successful path ends by turning a User into a BaseUser through User2UserInfo
 * and storing it with UserInfoHelper.setUserInfo, which is the session state the other methods
 * read back. Persistent logons store only a digest of a random key and accept the Base64
 * "name:key" token later through logonByPersistentLogin. Request headers "Impersonate" and
 * "ImpersonateUserType" can replace the logged-in identity after a logon.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sbo.SBOAuthenticationManager;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.SettingsDao;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.dao.impl.NamedUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.PersistentLoginDaoImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.dao.impl.ServiceUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.TenantDaoImpl;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.NamedUserBinding;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.PersistentLogin;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.ServiceUserBinding;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.totp.Base32String;
import com.sap.businessone.sld.totp.TOTPAuthenticator;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.utils.BaseUserManager;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sso.exception.SSOException;
import com.sap.businessone.sso.utils.OSAccount;
import com.sap.odataframework.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("AuthenticationService")
public class AuthenticationService extends SSOBaseService {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationService.class);
    /**
     * Number of random bytes in a session security token; hex encoding doubles it, so each token
     * is 142 uppercase characters.
     */
    private static final int SECURITYTOKEN_LEN = 71;

    @Autowired
    private AuthorizationServiceImpl rac;

    @Autowired
    private UserBaseService userBaseService;

    @Autowired
    private ServiceUserBindingDAOImpl serviceuserDAO;

    @Autowired
    private NamedUserBindingDAOImpl nameduserDAO;

    @Autowired
    private DBServerInstanceDaoImpl dbserverDAO;

    @Autowired
    private CompanyDBDaoImpl companyDAO;

    @Autowired
    private B1UserBindingDaoImpl b1userDao;

    @Autowired
    private SBOAuthenticationManager sboAuthManager;

    @Autowired
    private SInfoDAOImpl sinfoDAO;

    @Autowired
    @Qualifier("BaseUserManagerService")
    private BaseUserManager baseUserManager;

    @Autowired
    private SettingsDao settingsDao;

    @Autowired
    private OSUserBindingDaoImpl osUserBindingDao;

    @Autowired
    private TenantDaoImpl tenantDAO;

    @Autowired
    private SUnitDaoImpl sunitDAO;

    @Autowired
    private GrpDAOImpl groupDAO;

    @Autowired
    private PersistentLoginDaoImpl persistentLoginDao;

    @WebGet
    @WebMethod(name = "AcceptAuthenticateRequest", parameters = "AuthenticateRequest")
    public String acceptAuthenticateRequest(String authenticateRequest) throws ODataServiceException {
        // On premise with SSO switched off the handshake is refused before any SSO processing; the
        // == check against Boolean.FALSE works because Boolean.valueOf returns the cached
        // constants.
        if (SystemGlobalSetting.isOnPremise() &&
            Boolean.valueOf(sinfoDAO.get(SInfoDAOImpl.InfoOption.SSO_ENABLED).getValue()) == Boolean.FALSE) {
            throw new ODataServiceException(200);
        }

        // The SSO base class turns the request into a map with ACCOUNT, TOKEN and
        // CONTINUE_PROCESSING entries, which processingAuthResponse then acts on.
        Map<String, Object> authMap = super.acceptAuthRequest(authenticateRequest);
        return processingAuthResponse(authMap);
    }

    @WebGet
    @WebMethod(name = "AcceptClientResponse", parameters = "ClientResponse")
    public String acceptClientResponse(String clientResponse) throws ODataServiceException {
        Map<String, Object> authMap = super.acceptAuthResponse(clientResponse);
        return processingAuthResponse(authMap);
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "LogonBySystemUser", parameters = { "Account", "Password", "SecurityCode" }, ignoreRowAccessControl = true)
    public Boolean logonBySystemUser(String account, String passWord, String securityCode) throws ODataServiceException {
        // A null result means the account and password did not match, reported as a plain false
        // rather than an error.
        User user = super.getUser(account, passWord);
        if (user == null) {
            return false;
        }
        // On premise, administrators may always log on here, while other users need SSO enabled;
        // this branch returns before the OS binding and security-code checks below.
        if (SystemGlobalSetting.isOnPremise()) {
            if(!UserBaseService.isAdministrator(user)) {
                if (Boolean.valueOf(sinfoDAO.get(SInfoDAOImpl.InfoOption.SSO_ENABLED).getValue()) == Boolean.FALSE) {
                    throw new ODataServiceException(202);
                }
            }
            // The session name is the account in the form the SSO manager gives for an OS account,
            // not the raw text the caller sent.
            UserInfo userinfo = User2UserInfo(OSAccount.getOSAccount(getSSOMgr(), account).toString(), user);
            UserInfoHelper.setUserInfo(userinfo, "1");
            return true;
        } else if (SystemGlobalSetting.isOnDemand()) {
        }
        // From here the user must have an OS user binding, since it holds the per-user
        // security-code flags and secret.
        OSUserBinding osUserBinding = baseUserManager.osuserBindingOfUser(user);
        // If no binding found, throw exception
        if (osUserBinding == null) {
            throw new ODataServiceException(1007, new Object[] { user.getId() + "" });
        }
        boolean userEnableSecurityCodeAuth = false;
        // Both flags must be set and true; a null in either leaves the check off, so a user whose
        // secret was never generated is not asked for a code.
        if (osUserBinding.getEnableSecurityCodeAuthentication() != null && osUserBinding.getSecretKeyGenerated() != null) {
            userEnableSecurityCodeAuth = osUserBinding.getEnableSecurityCodeAuthentication() && osUserBinding.getSecretKeyGenerated();
        }

        // A security code is demanded only when the global switch is exactly "On" and the user has
        // the feature enabled; an empty code is an error, while a wrong code just yields false.
        if ("On".equals(settingsDao.getGlobalSettingValue("Global.EnableSecurityCodeAuthentication")) && userEnableSecurityCodeAuth) {
            if (StringUtils.isEmpty(securityCode)) {
                throw new ODataServiceException(5003);
            } else {
                if (!verifySecurityCode(osUserBinding.getSecretKey(), securityCode)) {
                    log.error("security code verify failed");
                    return false;
                }
            }
        }
        UserInfo userinfo = User2UserInfo(OSAccount.getOSAccount(getSSOMgr(), account).toString(), user);
        UserInfoHelper.setUserInfo(userinfo, "1");
        WebContext.getSession().setAttribute("APPLICATION", "CCC");
        String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
        // With impersonate management the account and password are kept in the session as a
        // privilege account for later use on the user's behalf.
        if ("Impersonate".equals(domainGroupsManagementType)) {
            UserInfoHelper.setPrivAccount(new PrivilegeAccount(account, passWord), true);
        }

        return true;
    }


    /**
     * Checks a time-based one-time password against the user's Base32 secret; a secret that cannot
     * be decoded counts as a failed check instead of an error.
     */
    private boolean verifySecurityCode(String secret, String securityCodeToBeVerified) {
        TOTPAuthenticator totpAuth = new TOTPAuthenticator();
        try {
            return totpAuth.validateTOTPUsingBase32Decoder(secret, securityCodeToBeVerified);
        } catch (Base32String.DecodingException e) {
            log.error(e.getMessage());
            return false;
        }
    }

    @WebMethod(name = "Logoff")
    public void logoff() {
        super.logout();
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "LogonByServiceUser", parameters = { "Account", "Token" })
    public boolean logonByServiceUser(String account, String token) {
        if (StringUtils.isEmpty(account) || StringUtils.isEmpty(token)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        // Both values are trimmed, so surrounding spaces in account or token never cause a
        // mismatch.
        account = account.trim();
        token = token.trim();
        ServiceUserBinding serviceUser = serviceuserDAO.get(account);
        if (serviceUser == null) {
            // no service user with this account, fall back to token logon
            return logonByServiceToken(token.trim());
        }
        // The stored token is compared ignoring case, so hex tokens match in either letter case.
        if (!serviceUser.getToken().equalsIgnoreCase(token)) {
            return false;
        }

        User user = serviceUser.getUser();
        if (user == null) {
            return false;
        }
        // In cloud mode impersonation headers are ignored here and the service user's own identity
        // is set.
        if (SystemGlobalSetting.isOnDemand()) {
            UserInfoHelper.setUserInfo(User2UserInfo(account, user), "1");
            return true;
        } else if (SystemGlobalSetting.isOnPremise()) {
            // On premise, if the headers request impersonation, checkImpersonateOP has already
            // stored the impersonated identity and the service user's own identity is not set;
            // either way the logon counts as successful.
            if (!checkImpersonateOP()) {
                UserInfoHelper.setUserInfo(User2UserInfo(account, user), "1");
                WebContext.getSession().setAttribute("APPLICATION", "SERVICE");
            }
            return true;
        }

        // Reached only when the system is neither on demand nor on premise.
        return false;
    }

    /**
     * Applies impersonation from request headers on premise: "B1User" takes a
     * server##company##user string and "SystemUser" takes a URL-encoded account name. It returns
     * false when the type header is absent or unknown, and throws when the given identity cannot
     * be resolved.
     */
    private boolean checkImpersonateOP() {
        String impersonate =  WebContext.getHttpServletRequest().getHeader("Impersonate");
        String impersonateType =  WebContext.getHttpServletRequest().getHeader("ImpersonateUserType");
        if("B1User".equalsIgnoreCase(impersonateType)) {
            UserInfo impersonateSBOuser = UserInfoHelper.getSBOUserInfoFromImpersonate(impersonate);
            if (impersonateSBOuser == null) {
                throw new ODataServiceException(4054, new Object[]
                    {"User format is incorrect.","User format is incorrect."});
            }
            UserInfoHelper.setUserInfo(impersonateSBOuser, "1");
            return true;
        } else if ("SystemUser".equalsIgnoreCase(impersonateType)) {
            // If URL decoding fails, the undecoded header value is used as the account name.
            String decodedImpersonate = impersonate;
            if(StringUtils.isNotEmpty(impersonate)){
                log.info("Impersonate string from Http header: "+ decodedImpersonate);
                try {
                    decodedImpersonate = URLDecoder.decode(impersonate, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("Decode impersonate string error", e);
                }
                log.info("Impersonate string after URL decoding: "+ decodedImpersonate);
            }

            UserInfo impersonateSystemuser = getSystemUserInfoWithoutPassword(decodedImpersonate);
            if (impersonateSystemuser == null) {
                throw new ODataServiceException(4054, new Object[]
                    {"User format is incorrect.","User format is incorrect."});
            }
            UserInfoHelper.setUserInfo(impersonateSystemuser, "1");
            return true;
        }  else {
            return false;
        }
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "LogonByNamedUser", parameters = { "Account", "Password" })
    public boolean logonByNamedUser(String account, String password) {
        if (StringUtils.isEmpty(account)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        String strAccount = account.trim();
        // A missing password is checked as an empty string, so verifyPassword always gets a
        // non-null value.
        String strPassword = StringUtils.isEmpty(password) ? "" : password;
        NamedUserBinding namedUser = nameduserDAO.get(strAccount);
        if (namedUser == null) {
            log.info("No user binding found for " + account);
            return false;
        }
        // The stored value is not compared directly; NamedUserBindingDAOImpl.verifyPassword
        // decides whether the plain password matches it.
        if (!NamedUserBindingDAOImpl.verifyPassword(namedUser.getPassword(), strPassword)) {
            log.info("Password differ from stored one");
            return false;
        }
        User user = namedUser.getUser();
        if (user == null) {
            return false;
        }
        UserInfoHelper.setUserInfo(User2UserInfo(strAccount, user), "1");
        return true;
    }

    /**
     * Builds an in-memory guest user with id -1 bound to one company-database user, without
     * storing anything. With checkUserExists set, it returns null when the database user does not
     * exist. Its groups are the given group plus, in cloud mode, the tenant and hosting unit
     * groups, or the service unit group of the server when no tenant owns the company.
     */
    public UserInfo buildSBOUserInfo(DBServerInstance dbserver, CompanyDB companyDB, String b1user, Grp group,
            boolean checkUserExists) {
        if (checkUserExists && !SBOAuthenticationManager.userExists(dbserver, companyDB.getName(), b1user)) {
            return null;
        }
        // Set User info, include server/company/user
        User guest = new User();
        guest.setId(-1);
        B1UserBinding b1Binding = new B1UserBinding();
        b1Binding.setCompanydb(companyDB);
        b1Binding.setId(-1);
        List<B1UserBinding> b1Bindings = new ArrayList<B1UserBinding>();
        b1Bindings.add(b1Binding);
        b1Binding.setUser(guest);
        b1Binding.setConfirmed(Boolean.TRUE);
        b1Binding.setB1UserName(b1user);
        guest.setB1UserBindings(b1Bindings);
        // The session name joins server, company and user with "##", e.g. server SRV, company DB1
        // and user manager give "SRV##DB1##manager", the same form getSBOUserInfoFromImpersonate
        // splits.
        String account = dbserver.getName() + "##" + companyDB.getName()
                + "##" + b1user;

        List<Grp> groups = new ArrayList<Grp>();
        // Add B1User group to user
        groups.add(group);

        // Cloud mode: add tenant, hosting unit or service unit groups
        if (SystemGlobalSetting.isOnPremise()) {
            guest.setGrps(groups);
            return User2UserInfo(account, guest);
        } else {
            Tenant tenant = tenantDAO.getByCompanyDB(companyDB);
            if (tenant != null) {
                groups.add(tenant.getGrp());
                if (tenant.getHostingUnit() != null) {
                    groups.add(tenant.getHostingUnit().getGrp());
                }
            } else {
                SUnit su = sunitDAO.getByDBInstance(dbserver);
                if (su != null) {
                    groups.add(su.getGrp());
                }
            }
            guest.setGrps(groups);

            return User2UserInfo(account, guest);
        }
    }

    private void validateLogonBySBOUserParameters(String parameterName, String parameterValue) {
        if (StringUtils.isEmpty(parameterValue)) {
            // 503:Empty service parameter value
            throw new ODataServiceException(503, new Object[] { parameterName });
        }
    }

    /**
     * Validates the three required parameters and resolves the server, then delegates; the
     * password may be empty, as it is sent on as an empty string.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "LogonBySBOUser", parameters = { "DBInstance", "CompanyDB", "Account", "Password" })
    public int logonBySBOUser(String serverName, String company, String b1user, String password) {
        // validate parameters
        validateLogonBySBOUserParameters("DBInstance", serverName);
        validateLogonBySBOUserParameters("CompanyDB", company);
        validateLogonBySBOUserParameters("Account", b1user);

        // validate server
        DBServerInstance dbserver = dbserverDAO.get(serverName.trim());
        if (dbserver == null) {
            throw new ODataServiceException(499,
                    new Object[] { "DatabaseInstance", serverName });
        }

        return logonBySBOUser(dbserver, company.trim(), b1user.trim(),
                StringUtils.isEmpty(password) ? "" : password);
    }

    /**
     * Returns the code from authenticateUser, where 0 means success; any other code is passed back
     * unchanged and no session identity is set.
     */
    private int logonBySBOUser(DBServerInstance dbserver, String company, String b1user, String password) {
        // verify user + password
        int result = sboAuthManager.authenticateUser(dbserver, company, b1user, password);
        // if user exists, and password correct, then authenticate success
        if (result != 0) {
            return result;
        }

        // Company may be missing in the common DB, so refresh the company list
        CompanyDB companyDB = companyDAO.companyOnDB(dbserver, company);
        // The credentials were accepted but the company is not yet known in the common database,
        // so the company list is reloaded from the server's first common database; this requires
        // the server to have at least one.
        if (companyDB == null) {
            List<CompanyDB> companyDBs = SystemGlobalSetting.isOnPremise()
                    ? dbserverDAO.refreshCompanyList(dbserver, dbserver.getCommonDBs().get(0))
                    : dbserverDAO.refreshCompanyList4Cloud(dbserver, dbserver.getCommonDBs().get(0), true);
            if (CollectionUtils.isEmpty(companyDBs)) {
                throw new ODataServiceException(500);
            }
            // The reloaded list is searched ignoring case, e.g. "db1" matches a company named
            // "DB1"; no match is a parameter error.
            companyDB = companyDBs.stream().filter(db -> db.getName().equalsIgnoreCase(company)).findFirst()
                    .orElseThrow(() -> new ODataServiceException(ErrorConstant.ParameterNotFound));
        }
        String sboUser = SBOAuthenticationManager.extractSBOUser(b1user);

        // Every company-database user gets the group found under this fixed name; no existence
        // check on it is made here.
        Grp group = groupDAO.findGroupByName("SAP Business One User");

        UserInfo userinfo = buildSBOUserInfo(dbserver, companyDB, sboUser, group, false);
        UserInfoHelper.setUserInfo(userinfo, "1");

        return result;
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "LogonByServiceToken", parameters = { "Token" }, ignoreRowAccessControl = true)
    public boolean logonByServiceToken(String token) {
        // Any earlier session is discarded before the token is checked, so a failed token logon
        // never leaves a previous identity in place.
        HttpSession session = WebContext.getHttpServletRequest().getSession();
        if (session != null) {
            session.invalidate();
        }
        UserInfoHelper.clearUserInfo();// Clear session
        if (StringUtils.isEmpty(token)) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        // An expireDays of -1 is handed to PersistentLogin's validity and deletion rules for
        // service tokens.
        if (logonByPersistentLogin(token, -1)) {
            ServiceUserBinding serviceUser = null;
            User user = null;
            try {
                // The token is accepted here only if its login name belongs to a service user;
                // lookup failures are logged and treated like no service user.
                serviceUser = serviceuserDAO.get(UserInfoHelper.getUnImpersonatedUserInfo().getName());

            } catch (Exception e) {
                log.warn(LogUtils.getCurMethod() + "Token logged successfully, but failed to retrieve service user for user: "
                        + UserInfoHelper.getUnImpersonatedUserInfo().getName() + "::");
            }

            if (null != serviceUser) {
                user = serviceUser.getUser();
                // set impersonate info if exists
                try {
                    // Impersonation headers are applied after the service-user logon; any failure
                    // there clears the session identity and the logon reports false.
                    checkImpersonate();
                    return true;
                } catch (Exception e) {
                    log.error(LogUtils.getCurMethod() + "Check impersonate system user::", e);
                    return false;
                }
            }
            // A valid token whose owner is not a service user is rejected, and its session
            // identity is cleared again.
            UserInfoHelper.clearUserInfo();
        }

        return false;
    }

    /**
     * Only a cloud operator, judged by the identity before any impersonation, may impersonate a
     * company-database user. The input must have three "##"-separated parts; the split limit of 3
     * keeps later separators in the user part, so "SRV##DB1##a##b" yields user "a##b", and fewer
     * than three parts yields null.
     */
    public UserInfo getSBOUserInfoFromImpersonate(String impersonate) {
        UserInfo currentuserinfo = UserInfoHelper.getUnImpersonatedUserInfo();
        if(currentuserinfo == null || !currentuserinfo.isCloudOperator()){
            throw new ODataServiceException(202);
        }
        String[] tokens = impersonate.split("##", 3);
        if (tokens.length != 3) {
            return null;
        }
        String serverName = tokens[0];
        String company = tokens[1];
        String b1user = tokens[2];

        DBServerInstance dbserver = dbserverDAO.get(serverName);
        if (dbserver == null) {
            log.warn("Impersonate server not found");
            throw new ODataServiceException(ErrorConstant.DBInstanceNotExists, new Object[] { serverName });
        }
        CompanyDB companyDB = companyDAO.companyOnDB(dbserver, company);
        if (companyDB == null) {
            log.warn("Impersonate company not found");
            throw new ODataServiceException(2002);
        }
        b1user = SBOAuthenticationManager.extractSBOUser(b1user);
        Grp group = groupDAO.findGroupByName("SAP Business One User");
        if (group == null || StringUtils.isEmpty(b1user)) {
            log.warn("Impersonate b1 user not found");
            throw new ODataServiceException(1006);
        }
        return buildSBOUserInfo(dbserver, companyDB, b1user, group, false);
    }

    /**
     * Resolves an account for impersonation without checking a password, using the first matching
     * user. Unknown, deleted and inactive accounts each raise their own error.
     */
    public UserInfo getSystemUserInfoWithoutPassword(String username) {
        User user;
        List<User> userList = null;
        userList = this.userDAO.queryUserListByAccount(username);
        if (CollectionUtils.isEmpty(userList)) {
            throw new ODataServiceException(4053);
        }
        user = userList.get(0);
        log.info("impersonated User account:" + username + ",isDeleted:" + user.getDeleted() + ",status:" + user.getStatus());
        if (user.getDeleted()) {
            throw new ODataServiceException(4001);
        }
        if (user.getStatus().equalsIgnoreCase("Inactive")) {
            throw new ODataServiceException(4002);
        }
        return this.User2UserInfo(OSAccount.getOSAccount(this.getSSOMgr(), username).toString(), user);
    }

    /**
     * Applies impersonation headers after a logon; unlike checkImpersonateOP, system-user
     * impersonation also requires a cloud operator. Any failure clears the whole session identity
     * and is rethrown, so no half-impersonated session remains, and the method returns true even
     * when no header is set.
     */
    private boolean checkImpersonate() {
        String impersonate = WebContext.getHttpServletRequest().getHeader("Impersonate");
        String impersonateType = WebContext.getHttpServletRequest().getHeader("ImpersonateUserType");

        try {
            if("SystemUser".equalsIgnoreCase(impersonateType)) {
                UserInfo currentuserinfo = UserInfoHelper.getUnImpersonatedUserInfo();
                if (currentuserinfo == null || !currentuserinfo.isCloudOperator()) {
                    throw new ODataServiceException(202);
                }
                UserInfoHelper.setUserInfo(getSystemUserInfoWithoutPassword(impersonate), "1");
            } else if("B1User".equalsIgnoreCase(impersonateType)) {
                UserInfo b1userinfo = getSBOUserInfoFromImpersonate(impersonate);
                if (b1userinfo == null) {
                    log.warn("Impersonate sbo user format incorrect");
                    throw new ODataServiceException(200);
                }
                UserInfoHelper.setUserInfo(b1userinfo, "1");
            }
            return true;

        } catch (Exception e) {
            UserInfoHelper.clearUserInfo();

            throw e;
        }
    }

    public void persistentLogin(LoginToken loginToken) {
        persistentLogin(loginToken, null, false);
    }

    /**
     * Stores a persistent logon record holding only the hashed token, with an optional expiry date
     * and a one-time flag; the user is loaded before the transaction starts.
     */
    public void persistentLogin(LoginToken loginToken, Date validUntil, boolean oneTimeLogin) {
        User user = userDAO.find(User.class, loginToken.getUserId());
        JPASession.beginTransaction();
        PersistentLogin p = new PersistentLogin(user, loginToken.getLogin(), loginToken.getHashedToken(), validUntil, oneTimeLogin);
        persistentLoginDao.persist(p);
        JPASession.commitTransaction();
    }

    /**
     * Perform persistent login for the current user
     */
    public String persistentLogin() {
        UserInfo u = UserInfoHelper.getUnImpersonatedUserInfo();
        LoginToken loginToken = LoginToken.newInstance(u.getName(), u.getId());
        persistentLogin(loginToken);
        // Only the caller gets the raw encoded token; it must be kept by the client, as the
        // database holds just its hash.
        return loginToken.getRawEncodedToken();
    }

    /**
     * Perform persistent login for a service user
     * @param u user to be login
     */
    public String persistentLogin(ServiceUserBinding u) {
        LoginToken loginToken = LoginToken.newInstance(u.getUsername(), u.getUser().getId());
        persistentLogin(loginToken);
        return loginToken.getRawEncodedToken();
    }

    /**
     * Persistent login entrance method, will try to retrieve user info
     * from the token parameter.
     */
    public boolean logonByPersistentLogin(String token, int expireDays) {
        // Accepts a Base64 token whose decoded form is "name:key", split at the last colon so
        // names may contain colons, e.g. "svc:01:k3y" gives name "svc:01" and key "k3y". The key
        // is digested and looked up together with the name. A token with no colon, or one starting
        // with a colon, never authenticates.
        boolean authenticated = false;
        HttpSession session = WebContext.getHttpServletRequest().getSession();
        if (session != null) {
            session.invalidate();
        }
        String raw = new String(Base64.decodeBase64(token));
        int i = raw.lastIndexOf(":");
        if (i > 0) {
            String username = raw.substring(0, i);
            String key = raw.substring(i + 1);
            String tokenToDb = NamedUserBindingDAOImpl.digest(key);
            PersistentLogin p = persistentLoginDao.find(username, tokenToDb);

            Date now = new Date();
            if (p != null && p.isValid(now, expireDays)) {
                UserInfo userInfo = User2UserInfo(p.getLogin(), p.getUser());
                UserInfoHelper.setUserInfo(userInfo, "1");
                authenticated = true;
            }
            // Deletion is judged separately from validity, so a record can be removed even when
            // the logon it served succeeded, as with one-time logons.
            if (p != null && p.canDelete(now, expireDays)) {
                deleteToken(p);
            }
        }

        return authenticated;
    }

    /**
     * Delete token internal method
     */
    private void deleteToken(PersistentLogin p) {
        JPASession.beginTransaction();
        persistentLoginDao.delete(p);
        JPASession.commitTransaction();
    }

    /**
     * Returns the security token of the session, generating one if none exists.
     */
    @WebMethod(name = "GenerateSecurityToken")
    public String GenerateToken() {
        HttpSession session = WebContext.getSession();
        String token = (String) session.getAttribute("SECURITY_TOKEN");
        // An existing token is reused on premise, while in cloud mode a second request in the same
        // session is refused.
        if (token != null && token.length() > 0) {
            if (SystemGlobalSetting.isOnDemand()) {
                // in cloud mode only one security token request per session is accepted
                log.warn("multiple requests for security token in one session");
                throw new ODataServiceException(543);
            } else {
                return token;
            }
        }
        // A fresh token is 71 bytes from SecureRandom, hex-encoded and upper-cased, and stored in
        // the session for later requests to compare.
        SecureRandom sr = new SecureRandom();
        byte[] bytes = new byte[SECURITYTOKEN_LEN];
        sr.nextBytes(bytes);
        String identifier = Hex.encodeHexString(bytes).toUpperCase();
        session.setAttribute("SECURITY_TOKEN", identifier);
        return identifier;
    }

    /**
     * Get current domain name
     * 
     * @return current domain name
     */
    @WebInvoke
    @WebMethod(name = "GetDomainName")
    public String getDomainName() {
        String domainName = this.getSSOMgr().getDomainName();
        if (StringUtils.isEmpty(domainName)) {
            throw new ODataServiceException(6003);
        }
        return domainName;
    }

    @WebMethod(name = "ServicePrincipalName")
    public String servicePrincipalName() {

        if (SystemGlobalSetting.isOnDemand()) {
            return getSSOMgr().getServicePrincipalName();
        } else {
            // On premise the principal is qualified with the domain, e.g. domain CORP and
            // principal svc give "CORP\svc".
            return getSSOMgr().getDomainName() + "\\" + getSSOMgr().getServicePrincipalName();
        }

    }

    @WebGet
    @WebMethod(name = "CheckSystemUserExists", parameters = "Account")
    public boolean checkOSUserExistence(String account) {
        if (StringUtils.isEmpty(account)) {
            throw new ODataServiceException(5003);
        }
        try {
            // SSO lookup failures are reported as an error, so false means only that the domain
            // has no such user.
            boolean result = this.getSSOMgr().userInDomain(account);
            log.info("CheckOSUserExistence function result:" + result);
            return result;
        } catch (SSOException e) {
            throw new ODataServiceException(4005);
        }
    }

    @WebMethod(name = "CurrentUser")
    public User currentUser() {
        String userName = UserInfoHelper.getUserName();
        if(StringUtils.isEmpty(userName)) {
            return null;
        }
        // The user lookup runs without row access control, so the current user can always be read,
        // and a name with no matching user is an error.
        return rac.doWithoutAccessControl(() -> {
            List<User> userListByAccount = userDAO.queryUserListByAccount(userName);
            if (CollectionUtils.isEmpty(userListByAccount)) {
                throw new ODataServiceException(4053, new Object[] { "The username or password you entered is incorrect" });
            }
            return userListByAccount.get(0);
        });
    }
    
    @WebGet
    @WebMethod(name = "CheckRemainingServiceConnectionTime", parameters = {"DBInstance", "CompanyDB", "Account"})
    public long checkRemainingServiceConnectionTime(String serverName, String company, String b1user) {
        // Only null is rejected here; empty strings go on to the server and company lookups.
        if (serverName == null || company == null || b1user == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        DBServerInstance dbServer = dbserverDAO.get(serverName.trim());
        if (dbServer == null) {
            throw new ODataServiceException(ErrorConstant.DBInstanceNotExists, new Object[] { "", serverName.trim() });
        }

        CompanyDB companyDB = companyDAO.companyOnDB(dbServer, company.trim());
        if (companyDB == null) {
            throw new ODataServiceException(15013, new Object[] {company, dbServer.getName()});
        }
        
        return checkRemainingServiceConnectionTime(companyDB, b1user.trim());
        
    }
    
    /**
     * Returns whole minutes left before a company-database user's binding times out, floored at 0.
     * With a timeout of 30 and a binding made 12.5 minutes ago, integer division gives 12 elapsed
     * minutes and 18 remaining; a binding without a timestamp gives 0.
     */
    private long checkRemainingServiceConnectionTime(CompanyDB companyDB, String b1user) {
        List<B1UserBinding> b1UserBindings = b1userDao.b1userBindingsOfCompany(companyDB);
        // The user name is matched ignoring case; a company with no such binding is an error.
        B1UserBinding userBinding = b1UserBindings.stream().filter(binding -> binding.getB1UserName().equalsIgnoreCase(b1user)).findFirst()
                .orElseThrow(() -> new ODataServiceException(500));

        Date timestamp = userBinding.getBindingTimestamp();
        if (timestamp == null) {
            return 0;
        }
        // The timeout setting must hold an integer number of minutes, else parsing throws.
        int timeoutInMinutes = Integer.parseInt(Settings.get("odata4j.serviceUser.timeout"));

        Date now = new Date();
        long remaining = timeoutInMinutes - (now.getTime() - timestamp.getTime()) / (1000 * 60);
        return remaining < 0 ? 0 : remaining;
    }

    @WebMethod(name = "ThroughExternalGateway")
    public boolean ThroughExternalGateway() {
        return false;
    }

    /**
     * Prefers the stored copy of the session user; when none exists, as for a guest with id -1,
     * the in-memory user from the session is returned.
     */
    public User getCurrentUser() {
        BaseUser userinfo = (BaseUser) UserInfoHelper.getUserInfo();
        if (userinfo == null) {
            return null;
        }
        User user = userinfo.getUser();
        User realUser = userDAO.find(User.class, user.getId());
        if (realUser == null) {
            return user;
        }
        return realUser;
    }

    /**
     * Finishes an SSO round: with CONTINUE_PROCESSING true, or no account yet, the token is sent
     * back for another handshake step. Otherwise the account must name an existing, undeleted,
     * active user, which becomes the session identity. The map must contain CONTINUE_PROCESSING,
     * as unboxing a missing value throws.
     */
    private String processingAuthResponse(Map<String, Object> authMap) {
        if (authMap == null || authMap.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Empty authMap found");
            }
            return null;
        }

        String account = (String) authMap.get("ACCOUNT");
        String token = (String) authMap.get("TOKEN");

        boolean continueProcessing = (Boolean) authMap.get("CONTINUE_PROCESSING");

        if (log.isDebugEnabled()) {
            log.debug(String.format("account: %s, continueProcessing: %s", account, continueProcessing));
        }

        // if continue processing, return token string to client.
        if (continueProcessing || (account == null) || (account.equals(""))) {
            return token;
        }

        List<User> userList = userDAO.queryUserListByAccount(account);
        if (CollectionUtils.isEmpty(userList)) {
            log.error("User does not exist." + "loginName: {}", account);
            throw new ODataServiceException(4000);
        }
        User user = userList.get(0);
        if ((user == null) || (user != null && (user.getDeleted() || user.getStatus().equalsIgnoreCase("Inactive")))) {
            log.error("User does not existed/deleted/inactived." + "loginName: {}", account);
            throw new ODataServiceException(4000);
        }
        UserInfo userinfo = User2UserInfo(account, user);
        UserInfoHelper.setUserInfo(userinfo, "2");

        if (log.isDebugEnabled()) {
            log.debug("Authenticate account in session is :" + account);
        }

        // set impersonate info if exists, cloud mode only
        if (SystemGlobalSetting.isOnDemand()) {
            // Impersonation headers are honoured after SSO only in cloud mode; a failure clears
            // the session identity and propagates.
            checkImpersonate();
        }

        return token;
    }

    /**
     * Copies id, status and deletion flag from the user and uses the given account as the session
     * name. A user without any role is refused. Groups come from a query by user id; when it finds
     * none, as for a guest built in memory with id -1, the user's own group list is used instead.
     */
    protected UserInfo User2UserInfo(String account, User user) {
        BaseUser userinfo = new BaseUser();
        userinfo.setDeleted(user.getDeleted());
        userinfo.setId(user.getId());
        userinfo.setName(account);
        userinfo.setStatus(user.getStatus());
        userinfo.setUser(user);
        Collection<Role> roles = userBaseService.getRoles(user);
        if (CollectionUtils.isEmpty(roles)) {
            log.error(String.format("There is NO Roles for user[Name: %s, ID: %s ]", userinfo.getName(), userinfo.getId()));
            throw new ODataServiceException(202);
        }
        userinfo.setRoleId(roles.stream().map(Role::getId).toArray(Integer[]::new));

        EntityManager em = JPASession.currentEntityManager();
        List<Grp> groups = em.createQuery("select user.grps from User user where user.id=:id", Grp.class)
                .setParameter("id", user.getId()).getResultList();
        if (CollectionUtils.isEmpty(groups)) {
            groups = user.getGrps();
        }
        for (Grp group : groups) {
            userinfo.addGroup(group);
        }
        return userinfo;
    }

    public static String getSessionID() {
        return WebContext.getSession().getId();
    }
}
