/*
 * Provides Kerberos single sign-on and Active Directory checks over LDAP. init() reads the realm,
 * KDC address, service principal and its password from the security config store, decrypting the
 * principal and password. It then sets JVM-wide Kerberos and JAAS system properties and resolves
 * the domain NetBIOS name through two LDAP searches. The handshake methods use a GSSServer that is
 * either kept in the HTTP session under GSSOBJ or built fresh per call in clustered or HA modes,
 * and they return a map keyed by TOKEN, CONTINUE_PROCESSING and ACCOUNT. The connection fields
 * stay empty until init() runs, so the other methods depend on it having been called.
 */
package com.sap.businessone.sso.manager;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sso.api.GSSServer;
import com.sap.businessone.sso.exception.SSOException;
import com.sap.businessone.sso.utils.OSAccount;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class GSSServiceManagerImpl implements SSOServiceManager {
	private SecurityConfigDAOImpl configDAO;
	public static final String ACCOUNT = "ACCOUNT";
	public static final String TOKEN = "TOKEN";
	public static final String CONTINUE_PROCESSING = "CONTINUE_PROCESSING";
	public static final String GSSOBJ = "GSSOBJ";
	private String krbRealm = "";
	private String kdcAddr = "";
	private String confFile = "";
	private String principalName = "";
	private String spnPass = "";
	private String domainName = "";
	/**
	 * Makes init() load configuration and set system properties at most once per instance.
	 */
	private boolean isInit = false;
	private boolean ssoEnabledInHA = false;
	
	/**
	 * Decrypts the stored service principal name and password in getConfigure().
	 */
	private CipherHandler dbCipher = new CipherHandler();

	/**
	 * Only looks up the config DAO bean here; no configuration is read until init().
	 */
	public GSSServiceManagerImpl() {
		configDAO = WebContext.getBeanFactory()
				.getBean("SecurityConfigDAO", SecurityConfigDAOImpl.class);
	}

	public void init() {
		if(!isInit) {
			getConfigure();
			// These are process-wide system properties, so they apply to every Kerberos and JAAS
			// use in the JVM, not just this instance.
			System.setProperty("java.security.krb5.realm", krbRealm);
			System.setProperty("java.security.krb5.kdc", kdcAddr);
			System.setProperty("java.security.auth.login.config", confFile);
			// With useSubjectCredsOnly false, the GSS layer may obtain credentials through the
			// JAAS login configuration instead of requiring them in the current Subject.
			System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
			System.setProperty("sun.security.krb5.msinterop.kstring", "true");
			isInit = true;
		}
	}
	
	/**
	 * Builds a JNDI environment that binds as the service principal, principal@realm, with simple
	 * authentication on port 389.
	 */
	private Hashtable<String, String> getLDAPEnvironment() {
		Hashtable<String,String> environment = new Hashtable<String, String>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		if(!kdcAddr.contains(".")) {
			environment.put(Context.PROVIDER_URL, "ldap://" + kdcAddr + "." + krbRealm + ":389");
		}
		else {
			environment.put(Context.PROVIDER_URL, "ldap://" + kdcAddr + ":389");
		}
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		String user = principalName + "@" + krbRealm;
		environment.put(Context.SECURITY_PRINCIPAL, user);
		environment.put(Context.SECURITY_CREDENTIALS, spnPass);
		return environment;
	}
	
	/**
	 * Turns the dotted realm into a search-base DN, one DC component per label: "test.com" gives
	 * "DC=test,DC=com". An empty realm splits into one empty label and yields "DC=".
	 */
	private String getLDAPRoot() {
		String searchBase = "";
		//DC=test,DC=com
		String[] segments = krbRealm.split("\\.");
		for(int i = 0; i < segments.length; i++) {
			if(i == 0) {
				searchBase += "DC=" + segments[i];
			}
			else {
				searchBase += ",DC=" + segments[i];
			}
		}
		return searchBase;
	}

	// Escapes the characters with special meaning in an LDAP search filter (RFC 4515)
	private static String escapeLDAPFilter(String value) {
		if (value == null) {
			return null;
		}
		// Every other character passes through unchanged; for example "j(o)" becomes "j\28o\29".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Searches the whole tree under the realm root for domain objects and returns the
	 * objectCategory of the first result. Any exception is printed and swallowed, leaving null.
	 */
	private String getSchema() {
		String sRet = null;
		try {
			String searchBase = getLDAPRoot();
			DirContext context = new InitialDirContext(getLDAPEnvironment());
			String FILTER = "(&(objectclass=domain))";
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> answer = context.search(searchBase, FILTER, ctls);
			SearchResult result = answer.nextElement();
			if(result != null) {
				sRet = result.getAttributes().get("objectCategory").get().toString();
			}
			context.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sRet;
	}
	
	/**
	 * Returns the URL-decoded location of this class's code source, so "%20" becomes a space. For
	 * a jar, it returns the containing directory: "/opt/lib/x.jar" becomes "/opt/lib/" and then
	 * the absolute path "/opt/lib".
	 */
	public static String getProjectPath(){  
		URL url = GSSServiceManagerImpl.class.getProtectionDomain().getCodeSource().getLocation();
		String filePath = null;
		  try {
		   filePath = URLDecoder.decode(url.getPath(), "utf-8");
		   
		  } catch (Exception e) {
		   e.printStackTrace();
		  }
		  if(filePath.endsWith(".jar")){
		   filePath = filePath.substring(0,filePath.lastIndexOf("/")+1);
		  }
		  java.io.File file = new java.io.File(filePath);
		  filePath = file.getAbsolutePath();
		  return filePath;
	
    }  
	
	/**
	 * Returns the absolute, URL-decoded path of the class loader's root resource. getConfigure()
	 * appends "/META-INF/login.conf" to it to locate the JAAS configuration.
	 */
	public static String getRealPath() {  
        String realPath = GSSServiceManagerImpl.class.getClassLoader().getResource("").getFile();  
        File file = new File(realPath);  
        realPath = file.getAbsolutePath();//得到windows下的正确路径  
        try {  
            realPath = URLDecoder.decode(realPath,"utf-8");  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return realPath;  
    } 
	
	/**
	 * Finds the domain's NetBIOS name from its crossRef entry in the configuration partition. Any
	 * failure, including a null schema from getSchema(), is caught and returns null.
	 */
	private String getNetBiosName() {
		String sRet = null;
		try {
			String searchBase = "cn=Partitions,cn=Configuration,";
			String schema = getSchema();
			// CN=System,CN=Schema,CN=Configuration,DC=test,DC=com
			// CN=Domain-DNS,CN=Schema,CN=Configuration,DC=test,DC=com
			searchBase += schema.substring(schema.toLowerCase().indexOf("dc="));
			DirContext context = new InitialDirContext(getLDAPEnvironment());
			// Matches the crossRef whose dnsRoot equals the realm and that has a NetBIOS name.
			String FILTER = "(&(objectcategory=Crossref)(netbiosname=*)(dnsroot=" + krbRealm + "))";
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> answer = context.search(searchBase, FILTER, ctls);
			SearchResult result = answer.nextElement();
			if(result != null) {
				sRet = result.getAttributes().get("nETBIOSName").get().toString();
			}
			context.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sRet;
	}

	/**
	 * Each option is read separately; a missing entry leaves the field's previous value, initially
	 * "". An exception skips the remaining reads, but confFile and domainName are still set below.
	 */
	private void getConfigure() {
		try {
			SecurityConfig value = configDAO
					.get(SecurityConfigDAOImpl.ConfigOption.GSS_REALM);
			if (value != null) {
				krbRealm = value.getValue();
			}
			value = configDAO
					.get(SecurityConfigDAOImpl.ConfigOption.GSS_KDC_ADDRESS);
			if (value != null) {
				kdcAddr = value.getValue();
			}
			value = configDAO
					.get(SecurityConfigDAOImpl.ConfigOption.GSS_SPN);
			if (value != null) {
				principalName = dbCipher.decrypt(value.getValue());
			}
			value = configDAO
					.get(SecurityConfigDAOImpl.ConfigOption.GSS_SPN_PASSWORD);
			if (value != null) {
				spnPass = dbCipher.decrypt(value.getValue());
			}
			value = configDAO
					.get(SecurityConfigDAOImpl.ConfigOption.SSO_ENABLED_IN_HA);
			if (value != null) {
				// Only a case-insensitive "true" enables HA mode; any other value leaves it false.
				ssoEnabledInHA = value.getValue().equalsIgnoreCase("true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		confFile = getRealPath() + "/META-INF/login.conf";
		// The NetBIOS lookup needs the realm, the KDC and the principal to build its LDAP bind.
		// Without all three, domainName is null.
		if (!StringUtils.isEmpty(krbRealm) && !StringUtils.isEmpty(kdcAddr) && !StringUtils.isEmpty(principalName)) {
			domainName = getNetBiosName();
		} else {
			domainName = null;
		}
	}
	
	/**
	 * Keeps one GSSServer per HTTP session so that a multi-step handshake continues on the same
	 * context across requests. It is created on first use with principal@realm and the decrypted
	 * password.
	 */
	GSSServer getSessionGSSObject() {
		GSSServer gssObj = null;
       	HttpSession session = WebContext.getSession();
       	gssObj = (GSSServer) session.getAttribute(GSSServiceManagerImpl.GSSOBJ);
       	if(gssObj == null) {
       		gssObj = new GSSServer(principalName + "@" + krbRealm, spnPass);
       		session.setAttribute(GSSServiceManagerImpl.GSSOBJ, gssObj);
       	}
       	return gssObj;
	}

	/**
	 * In clustered on-demand mode, or on premise with SSO enabled in HA, each call gets a new
	 * GSSServer and no session state. Otherwise the session-held one is used.
	 */
	public Map<String, Object> acceptAuthenticateRequest(
			String authenticateRequest) throws SSOException {
		GSSServer gssObj = null;
		if(SystemGlobalSetting.isOnDemand()) {
			if(SystemGlobalSetting.isClustering()) {
				gssObj = new GSSServer(principalName + "@" + krbRealm, spnPass);
			}
			else {
				gssObj = getSessionGSSObject();
			}
		}
		
		// This check runs after the on-demand one, so when both flags hold, its choice wins.
		if(SystemGlobalSetting.isOnPremise()) {
			if(ssoEnabledInHA) {
				gssObj = new GSSServer(principalName + "@" + krbRealm, spnPass);
			}
			else {
				gssObj = getSessionGSSObject();
			}
		}

		String tokenRet = gssObj.acceptRequest(authenticateRequest);
		if (tokenRet == null)
			throw new SSOException("Accept request error");

		Map<String, Object> authMap = new HashMap<String, Object>();
		authMap.put(GSSServiceManagerImpl.TOKEN, tokenRet);
		// CONTINUE_PROCESSING stays true until the GSS context reports it is connected, which
		// tells the caller another round trip is needed.
		authMap.put(GSSServiceManagerImpl.CONTINUE_PROCESSING, !gssObj.isConnected());
		authMap.put(GSSServiceManagerImpl.ACCOUNT, gssObj.getClientUser());

		return authMap;
	}

	/**
	 * In the stateless modes, the client response is handled as a fresh request on a new
	 * GSSServer. Otherwise it continues the session-held context through acceptResponse.
	 */
	public Map<String, Object> acceptClientResponse(String clientResponse)
			throws SSOException {
		GSSServer gssObj = null;
		if(SystemGlobalSetting.isOnDemand()) {
			if(SystemGlobalSetting.isClustering()) {
				return this.acceptAuthenticateRequest(clientResponse);
			}
		}
		
		if(SystemGlobalSetting.isOnPremise()) {
			if(ssoEnabledInHA) {
				return this.acceptAuthenticateRequest(clientResponse);
			}
		}
		
		gssObj = getSessionGSSObject();
		String tokenRet = gssObj.acceptResponse(clientResponse);
		if (tokenRet == null)
			throw new SSOException("Accept response error");

		Map<String, Object> authMap = new HashMap<String, Object>();
		authMap.put(GSSServiceManagerImpl.TOKEN, tokenRet);
		authMap.put(GSSServiceManagerImpl.CONTINUE_PROCESSING, !gssObj.isConnected());
		authMap.put(ACCOUNT, gssObj.getClientUser());

		return authMap;
	}

	/**
	 * Checks the password with an LDAP simple bind as userName@realm: a successful bind returns
	 * true, and any bind error returns false. Only the user name from OSAccount is used; the realm
	 * always comes from configuration.
	 */
	public boolean logon(String account, String passWord) throws SSOException {
		OSAccount osAccount = OSAccount.getOSAccount(this, account);
		// An empty password is rejected before binding, because an LDAP simple bind with an empty
		// password can succeed as an unauthenticated bind.
		if (StringUtils.isEmpty(passWord)) {
			return false;
		}
		try {
			Hashtable<String,String> environment = new Hashtable<String, String>();
			environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			if(!kdcAddr.contains(".")) {
				environment.put(Context.PROVIDER_URL, "ldap://" + kdcAddr + "." + krbRealm + ":389");
			}
			else {
				environment.put(Context.PROVIDER_URL, "ldap://" + kdcAddr + ":389");
			}
			environment.put(Context.SECURITY_AUTHENTICATION, "simple");
			String user = osAccount.getUserName() + "@" + krbRealm;
			environment.put(Context.SECURITY_PRINCIPAL, user);
			environment.put(Context.SECURITY_CREDENTIALS, passWord);
			DirContext context = new InitialDirContext(environment);
			context.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	
		return true;
	}

	/**
	 * Binds as the service principal and searches the whole realm tree for a user object with a
	 * matching sAMAccountName. Any error closes the context if it was opened and returns false.
	 */
	public boolean userInDomain(String account) throws SSOException {
		OSAccount osAccount = OSAccount.getOSAccount(this, account);
		
		String searchBase = getLDAPRoot();
		DirContext context = null;
		try {
			context = new InitialDirContext(getLDAPEnvironment());
			// Escaping keeps filter characters in the user name literal; unescaped, "a*" would
			// match every account starting with "a".
			String FILTER = "(&(objectClass=user)(sAMAccountName=" + escapeLDAPFilter(osAccount.getUserName()) + "))";
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> answer = context.search(searchBase, FILTER, ctls);
			if(answer.nextElement() == null) {
				context.close();
				return false;
			}
			context.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (context != null) {
				try {
					context.close();
				} catch (Exception ignored) {
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * The stateless modes keep no session GSSServer holding the finished handshake, so the name is
	 * not available there.
	 */
	public String getServerUserName() throws SSOException {
		if(SystemGlobalSetting.isOnDemand()) {
			if(SystemGlobalSetting.isClustering()) {
				throw new SSOException("getServerUserName not supported");
			}
		}
		
		if(SystemGlobalSetting.isOnPremise()) {
			if(ssoEnabledInHA) {
				throw new SSOException("getServerUserName not supported");
			}
		}
		
		GSSServer gssObj = getSessionGSSObject();
		return gssObj.getClientUser();
	}

	public String getServicePrincipalName() {
		return principalName;
	}

	/**
	 * The NetBIOS name resolved by init(); it is null when the configuration was incomplete or the
	 * lookup failed.
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * Reports whether the session's GSS context has finished the handshake; it has the same mode
	 * restrictions as getServerUserName().
	 */
	public boolean getLogonStatusInSSO() throws SSOException {
		if(SystemGlobalSetting.isOnDemand()) {
			if(SystemGlobalSetting.isClustering()) {
				throw new SSOException("getLogonStatusInSSO not supported");
			}
		}
		
		if(SystemGlobalSetting.isOnPremise()) {
			if(ssoEnabledInHA) {
				throw new SSOException("getLogonStatusInSSO not supported");
			}
		}
		
		GSSServer gssObj = getSessionGSSObject();
		return gssObj.isConnected();
	}

}
