/*
 * Locates the domain controller and forest for the machine's domain by running NLTest on the
 * USERDOMAIN environment value and parsing its output. It then sets up the LDAP URL, the principal
 * domain and optional bind credentials in the base handler. When the output can't be parsed, the
 * settings stored in SecurityConfigDAOImpl are used instead. User creation and password changes go
 * through UserAdderHandler rather than LDAP.
 */
package com.sap.businessone.sld.ldap;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.userManagement.UserAdderHandler;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.naming.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPHandlerWindowsImpl extends LDAPHandlerBaseImpl {
  private static final Logger logger = LoggerFactory.getLogger(LDAPHandlerWindowsImpl.class);

  public LDAPHandlerWindowsImpl() {
    this(null);
  }

  // NLTest /DSGETDC:<domain name>
  public LDAPHandlerWindowsImpl(PrivilegeAccount privAccount) {

    String domain = System.getenv("USERDOMAIN");

    // Join the current domain name to the command string
    String command = "NLTest /DSGETDC:" + domain;
    try {
      // Get the runtime and execute the command; a process will be generated
      Process process = Runtime.getRuntime().exec(command);
      // Get the input stream of the process
      InputStreamReader ir = new InputStreamReader(process.getInputStream());
      // Encapsulated as a line reader
      LineNumberReader input = new LineNumberReader(ir);

      // Lines containing a label are parsed directly. The first and fifth output lines are also
      // kept as positional fallbacks in case no labelled line appears.
      String line = input.readLine();
      String dcServer = null;
      String fullDomain = null;

      String dcServerLine = null;
      String fullDomainLine = null;

      // Scan each line of the command output
      while (line != null) {
        if (input.getLineNumber() == 1) {
          dcServerLine = line;
        }

        if (input.getLineNumber() == 5) {
          fullDomainLine = line;
        }
        // Each line is searched for both labels, and a line with neither is skipped.
        int dcIndex = line.indexOf("DC:");
        int fullDomainIndex = line.indexOf("Forest Name:");

        if (dcIndex < 0 && fullDomainIndex < 0) {
          line = input.readLine();
          continue;
        }

        if (dcIndex >= 0) {
          // Takes the text starting six characters after where "DC:" begins, which is three
          // characters past the end of that label.
          dcServer = line.substring(dcIndex + 6);
        }

        if (fullDomainIndex >= 0) {
          // The offset of 13 skips the 12-character label plus the one character that follows it.
          fullDomain = line.substring(fullDomainIndex + 13);
        }

        line = input.readLine();
      }

      // Without a labelled DC line, the last backslash-separated part of the first output line,
      // trimmed, becomes the server name.
      if (dcServer == null && dcServerLine != null) {
        String[] dcServerArr = dcServerLine.split("\\\\");
        dcServer = dcServerArr[dcServerArr.length - 1].trim();
      }

      // Likewise, the text after the last colon on the fifth output line, trimmed, becomes the
      // domain.
      if (fullDomain == null && fullDomainLine != null) {
        String[] fullDomainArr = fullDomainLine.split(":");
        fullDomain = fullDomainArr[fullDomainArr.length - 1].trim();
      }
      // If either value is still missing, both are replaced by the stored KDC address and realm,
      // discarding any value already found in the output.
      if (dcServer == null || fullDomain == null) {
        if (logger.isDebugEnabled())
          logger.debug(
              "Cannot get DC server or full domain from cmd output, get from DB as backup");
        SecurityConfigDAOImpl configDAO =
            WebContext.getBeanFactory().getBean(SecurityConfigDAOImpl.class);
        dcServer = configDAO.get(SecurityConfigDAOImpl.ConfigOption.GSS_KDC_ADDRESS).getValue();
        fullDomain = configDAO.get(SecurityConfigDAOImpl.ConfigOption.GSS_REALM).getValue();

      }
      // A null at this point returns early with only the base defaults set.
      if (dcServer == null) {
        logger.error("Domain Control server name is null.");
        return;
      }
      if (fullDomain == null) {
        logger.error("Full domain name is null.");
        return;
      }

      if (logger.isDebugEnabled())
        logger.debug("DC Server: " + dcServer + " , full Domain: " + fullDomain);

      String ldapService = "ldap://" + dcServer + ":389";

      setLDAPEnv(Context.PROVIDER_URL, ldapService);
      String[] domainArr = fullDomain.split("\\.");

      String domainCN = "CN=Users";
      // Appends one DC part per dot-separated piece, so a.b.c becomes CN=Users,DC=a,DC=b,DC=c.
      for (int i = 0; i < domainArr.length; i++) {
        domainCN += ",DC=" + domainArr[i];
      }
      setProperty("ldap.principal.domain", domainCN);
      if (null != privAccount && privAccount.getAccount() != null
          && privAccount.getPassword() != null) {
        setLDAPEnv(Context.SECURITY_PRINCIPAL, privAccount.getAccount() + "@" + fullDomain);
        setLDAPEnv(Context.SECURITY_CREDENTIALS, privAccount.getPassword());
      }

    } catch (IOException e) {
      // A failure to run or read the command is logged, and the handler keeps only the defaults,
      // since nothing is set until all output has been read.
      logger.error("Error when execute command: " + command);
    }
  }

  @Override
  public int addUser(String newUserAccount, String newUserPwd) throws Exception {
    UserAdderHandler handler = null;
    // Uses the session's privileged account as credentials when present; otherwise the handler is
    // built with no credentials.
    PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
    if (privAccount == null) {
      handler = new UserAdderHandler();
    } else {
      handler = new UserAdderHandler(privAccount.getAccount(), privAccount.getPassword());
    }

    return handler.addUser(newUserAccount, newUserPwd);
  }

  @Override
  public int changePassword(String domain, String userAccount, String oldPassword,
      String newPassword) throws Exception {
    UserAdderHandler handler = new UserAdderHandler();
    // Only a null domain falls back to USERDOMAIN, while an empty string is passed on as given.
    if (domain == null) {
      domain = System.getenv("USERDOMAIN");
    }

    if (userAccount == null || userAccount.isEmpty() || oldPassword == null || oldPassword.isEmpty()
        || newPassword == null || newPassword.isEmpty()) {
      throw new IllegalArgumentException(
          "One of the required arguments (userAccount, oldPassword, newPasword) is empty or null.");
    }
    return handler.changePassword(domain, userAccount, oldPassword, newPassword);
  }


}
