/*
 * Configures the LDAP handler from the stored security settings and performs user creation and
 * password changes by queuing text commands through CommandService. The field initializers fetch
 * SecurityConfigDAOImpl from the web context's bean factory before the constructor body runs. The
 * constructor then reads the KDC address and realm from it and uses them for the LDAP URL, the
 * principal domain and optional bind credentials. Both operations build a DomainManagerExecutor
 * command and treat any reply that doesn't start with "true" as failure.
 */
package com.sap.businessone.sld.ldap;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPHandlerLinuxImpl extends LDAPHandlerBaseImpl {
  private CommandService cmdService = new CommandService();
  private Logger logger =
      LoggerFactory.getLogger(LDAPHandlerLinuxImpl.class);
  private SecurityConfigDAOImpl configDAO =
      WebContext.getBeanFactory().getBean("SecurityConfigDAO", SecurityConfigDAOImpl.class);

  public LDAPHandlerLinuxImpl() {
    this(null);
  }

  public LDAPHandlerLinuxImpl(PrivilegeAccount privAccount) {
    String dcServer = configDAO.get(SecurityConfigDAOImpl.ConfigOption.getOption("gss_kdc_address")).getValue();
    String fullDomain = configDAO.get(SecurityConfigDAOImpl.ConfigOption.getOption("gss_realm")).getValue();


    // If either setting is null, the constructor returns early, leaving only the default LDAP
    // environment from the base class.
    if (dcServer == null) {
      logger.error("Domain Control server name is null.");
      return;
    }
    if (fullDomain == null) {
      logger.error("Full domain name is null.");
      return;
    }

    setProperty("domain", fullDomain);
    // Each dot in the realm starts a new DC part, so a realm of a.b.c gives
    // CN=Users,DC=a,DC=b,DC=c.
    setProperty("ldap.principal.domain", "CN=Users,DC=" + fullDomain.replace(".", ",DC="));

    // The URL targets port 389 on the KDC host.
    String ldapService = "ldap://" + dcServer + ":389";
    setLDAPEnv(Context.PROVIDER_URL, ldapService);
    // Bind credentials are set only when both the account and the password are present, and the
    // account is qualified as account@realm.
    if (null != privAccount && privAccount.getAccount() != null && privAccount.getPassword() != null) {
      setLDAPEnv(Context.SECURITY_PRINCIPAL, privAccount.getAccount() + "@" + fullDomain);
      setLDAPEnv(Context.SECURITY_CREDENTIALS, privAccount.getPassword());
    }

  }

  @Override
  public int addUser(String newUserAccount, String newUserPwd) throws Exception {

    Command cmd = null;
    Map<String, String> stationProperty = new HashMap<String, String>();
    // Every command is queued with LogicalMachineID set to -1.
    stationProperty.put("LogicalMachineID", String.valueOf(-1));
    StringBuffer sb = new StringBuffer();
    sb.append("DomainManagerExecutor:");
    sb.append("action AddUser name " + newUserAccount + " password " + newUserPwd);
    PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
    // Admin credentials from the session's privileged account are appended only when such an
    // account exists.
    if (null != privAccount) {
      sb.append(" adminUser " + privAccount.getAccount() + " adminPass " + privAccount.getPassword());
    }
    cmd = new Command(null, sb.toString());

    String sessionRawData = this.cmdService.insertCommand(stationProperty, cmd);
    // A null or empty reply, or one not starting with "true", raises ODataServiceException 602;
    // otherwise the method returns 1.
    if (sessionRawData == null || sessionRawData.isEmpty() || !sessionRawData.startsWith("true")) {
      throw new ODataServiceException(602, new ODataServiceExceptionData("DomainManagerExecutor: action AddUser failed."));
    }

    return 1;
  }

  @Override
  public int changePassword(String domain, String userAccount, String oldPassword, String newPassword)
      throws Exception {
    if (userAccount == null || userAccount.isEmpty() || oldPassword == null || oldPassword.isEmpty()
        || newPassword == null || newPassword.isEmpty()) {
      throw new IllegalArgumentException(
          "One of the required arguments (userAccount, oldPassword, newPasword) is empty or null.");
    }
    if (domain == null || domain.isEmpty()) {
      // A null or empty domain is sent as "!", so the command text always carries a value after
      // the word domain.
      domain = "!";
    }
    Command cmd = null;
    Map<String, String> stationProperty = new HashMap<String, String>();
    stationProperty.put("LogicalMachineID", String.valueOf(-1));
    StringBuffer sb = new StringBuffer();
    sb.append("DomainManagerExecutor:");
    sb.append("action ChangePassword name " + userAccount + " password " + oldPassword + " newPassword " + newPassword + " domain " + domain);
    cmd = new Command(null, sb.toString());

    String sessionRawData = this.cmdService.insertCommand(stationProperty, cmd);
    if (sessionRawData == null || sessionRawData.isEmpty() || !sessionRawData.startsWith("true")) {
      throw new ODataServiceException(602, new ODataServiceExceptionData("DomainManagerExecutor: action ChangePassword failed."));
    }

    return 1;
  }


}
