/*
 * Holds the JNDI environment and the properties used to open an LDAP service, and forwards group
 * and user operations to that service. Subclass constructors add entries with setLDAPEnv and
 * setProperty after the base constructor has filled in defaults. init then obtains the LDAPService
 * from the environment and sets its principal domain, and close releases it. All calls made
 * between init and close share that one instance.
 */
package com.sap.businessone.sld.ldap;

import com.sap.businessone.sso.exception.SSOException;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LDAPHandlerBaseImpl implements LDAPServiceHandler {

  private Logger logger = LoggerFactory.getLogger(LDAPHandlerBaseImpl.class);
  private LDAPService instance = null;
  /**
   * Filled with defaults in the constructor; entries set later by subclasses replace those
   * defaults.
   */
  private Hashtable<String, String> ldapEnv = new Hashtable<>();
  private Properties ssoProps = new Properties();

  public LDAPHandlerBaseImpl() {
    buildDefaultLDAPEnvSetting();
  }

  /**
   * Uses putIfAbsent, so values already in the table are kept and only missing keys receive
   * defaults.
   */
  public static void populateDefaultLDAPSetting(Hashtable<String, String> ldapEnv) {
    if (ldapEnv == null) {
      ldapEnv = new Hashtable<String, String>();
    }

    ldapEnv.putIfAbsent(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    ldapEnv.putIfAbsent(Context.SECURITY_AUTHENTICATION, "simple");
    ldapEnv.putIfAbsent(Context.BATCHSIZE, "50");
    ldapEnv.putIfAbsent("com.sun.jndi.ldap.connect.timeout", "3000"); // 3 seconds timer
  }

  private void buildDefaultLDAPEnvSetting() {
    populateDefaultLDAPSetting(ldapEnv);
  }

  protected void setLDAPEnv(String key, String value) {
    ldapEnv.put(key, value);
  }

  protected void setProperty(String key, String value) {
    ssoProps.put(key, value);
  }

  @Override
  public void init() {

    try {
      // A failure here is logged, not thrown, and instance is left unset.
      instance = LDAPService.getInstance(this.ldapEnv);
      instance.setPrincipalDomain(this.ssoProps.getProperty("ldap.principal.domain"));
    } catch (SSOException e) {
      logger.error("Error when get LDAP Service instance", e);
    }

  }

  @Override
  public void close() {
    try {
      if (instance != null) {
        instance.releaseInstance();
      }
    } catch (SSOException e) {
      logger.error("Error releasing LDAP Service instance");
    }

  }

  @Override
  public int addGroup(String groupName) {
    try {
      this.instance.addGroup(groupName);
    } catch (Exception e) {
      logger.error("Error when add group: " + groupName + " " + e);
      return 0;
    }
    return 1;
  }

  @Override
  public int deleteGroup(String groupName) {
    return this.instance.groupDelete(groupName);
  }

  @Override
  public boolean groupExist(String groupName) {
    return this.instance.groupExist(groupName);
  }

  @Override
  public int groupAddGroup(String groupName, String subGroupName) {
    try {
      this.instance.groupAddGroup(groupName, subGroupName);
    } catch (Exception e) {
      logger.error("Error when add group to group, group name: " + groupName + " sub group name: "
          + subGroupName + " " + e);
      return 0;
    }
    return 1;
  }

  @Override
  public int groupDeleteGroup(String groupName, String subGroupName) {
    this.instance.groupDeleteGroup(groupName, subGroupName);
    return 1;
  }

  @Override
  public int groupAddUser(String groupName, String userName) {
    // The service receives the arguments in the order userName, then groupName.
    this.instance.groupAddUser(userName, groupName);
    return 1;
  }

  @Override
  public int groupDeleteUser(String groupName, String userName) {
    this.instance.groupDeleteUser(groupName, userName);
    return 1;
  }

}
