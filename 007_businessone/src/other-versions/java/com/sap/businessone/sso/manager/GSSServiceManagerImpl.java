/*
 * Implements the single sign-on contract with Kerberos/GSS and LDAP. init loads the realm, the KDC
 * address and the encrypted service principal name and password from the security config store,
 * decrypts the last two and publishes the Kerberos settings as JVM-wide system properties; every
 * other method relies on those fields. The handshake methods delegate to a GSSServer stored in the
 * HTTP session under GSSOBJ, so each session carries its own GSS context across calls. logon
 * checks a password by an LDAP simple bind as the user. userInDomain and the NetBIOS lookup
 * instead bind as the service principal and search from a root built from the realm.
 */
package com.sap.businessone.sso.manager;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.SecurityConfig;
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

@SuppressWarnings("unused")
public class GSSServiceManagerImpl implements SSOServiceManager {

	/**
	 * Looked up by bean name from the web context's bean factory in the constructor, so instances
	 * can only be built where that factory is available.
	 */
	private SecurityConfigDAOImpl configDAO;

	public static final String ACCOUNT = "ACCOUNT";
	public static final String TOKEN = "TOKEN";
	public static final String CONTINUE_PROCESSING = "CONTINUE_PROCESSING";
	public static final String GSSOBJ = "GSSOBJ";

	/**
	 * Filled by getConfigure; all start empty until init runs.
	 */
	private String krbRealm = "";
	private String kdcAddr = "";
	private String confFile = "";
	private String principalName = "";
	private String spnPass = "";
	private String domainName = "";

	/**
	 * Set after the first init so later calls neither reread the config nor reset the system
	 * properties.
	 */
	private boolean isInit = false;

	private CipherHandler dbCipher = new CipherHandler();

	public GSSServiceManagerImpl() {
		configDAO = WebContext.getBeanFactory().getBean(
				"SecurityConfigDAO", SecurityConfigDAOImpl.class);
	}

	public void init() {
		if (!isInit) {
			getConfigure();
			// System properties are process-wide, so these settings affect every Kerberos and JAAS
			// user in the JVM. Setting useSubjectCredsOnly to false lets GSS obtain credentials on
			// its own instead of requiring them in the current Subject.
			System.setProperty("java.security.krb5.realm", krbRealm);
			System.setProperty("java.security.krb5.kdc", kdcAddr);
			System.setProperty("java.security.auth.login.config", confFile);
			System.setProperty("javax.security.auth.useSubjectCredsOnly",
					"false");
			isInit = true;
		}
	}

	private Hashtable<String, String> getLDAPEnvironment() {
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		if (!kdcAddr.contains(".")) {
			environment.put(Context.PROVIDER_URL, "ldap://" + kdcAddr + "."
					+ krbRealm + ":389");
		} else {
			environment.put(Context.PROVIDER_URL, "ldap://" + kdcAddr + ":389");
		}
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		// Binds as the service principal in user@REALM form with its decrypted password.
		String user = principalName + "@" + krbRealm;
		environment.put(Context.SECURITY_PRINCIPAL, user);
		environment.put(Context.SECURITY_CREDENTIALS, spnPass);

		return environment;
	}

	private String getLDAPRoot() {
		String searchBase = "";
		// Turns the dotted realm into a distinguished name: realm A.B.C gives DC=A,DC=B,DC=C.
		String[] segments = krbRealm.split("\\.");
		for (int i = 0; i < segments.length; i++) {
			if (i == 0) {
				searchBase += "DC=" + segments[i];
			} else {
				searchBase += ",DC=" + segments[i];
			}
		}
		return searchBase;
	}

	// Escapes the characters that have a special meaning in an LDAP search filter.
	private static String escapeLDAPFilter(String value) {
		if (value == null) {
			return null;
		}
		// Each special character becomes a backslash and two hex digits, so a name a*b is searched
		// as the literal a\2ab rather than as a wildcard.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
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
	 * Reads the objectCategory of the first domain object under the realm root; getNetBiosName
	 * uses it to locate the configuration partition. Returns null on any failure.
	 */
	private String getSchema() {
		String sRet = null;
		try {
			String searchBase = getLDAPRoot();
			DirContext context = new InitialDirContext(getLDAPEnvironment());
			String FILTER = "(&(objectclass=domain))";
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> answer = context.search(searchBase,
					FILTER, ctls);
			SearchResult result;
			// An empty result makes nextElement throw rather than return null, and the catch then
			// leaves the result null.
			result = answer.nextElement();
			if (result != null) {
				sRet = result.getAttributes().get("objectCategory").get()
						.toString();
			}
			context.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sRet;
	}

	public static String getProjectPath() {
		URL url = GSSServiceManagerImpl.class.getProtectionDomain()
				.getCodeSource().getLocation();
		String filePath = null;
		try {
			filePath = URLDecoder
					.decode(url.getPath(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For a jar, the file name after the last slash is dropped, so /lib/x.jar becomes /lib/
		// before being made absolute.
		if (filePath.endsWith(".jar")) {
			filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
		}
		File file = new File(filePath);
		filePath = file.getAbsolutePath();
		return filePath;
	}

	/**
	 * The absolute, URL-decoded path of the class loader's root resource; getConfigure appends
	 * META-INF/login.conf to it to form the JAAS config path.
	 */
	public static String getRealPath() {
		String realPath = GSSServiceManagerImpl.class.getClassLoader()
				.getResource("").getFile();
		File file = new File(realPath);
		realPath = file.getAbsolutePath();
		try {
			realPath = URLDecoder.decode(realPath,
					"utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return realPath;
	}

	private String getNetBiosName() {
		String sRet = null;
		try {
			String searchBase = "cn=Partitions,cn=Configuration,";
			String schema = getSchema();
			// Keeps the schema value from its first dc= onward, matched case-insensitively. A
			// schema ending in DC=a,DC=b gives cn=Partitions,cn=Configuration,DC=a,DC=b. A null
			// schema throws here and the method returns null.
			searchBase += schema.substring(schema.toLowerCase().indexOf("dc="));

			DirContext context = new InitialDirContext(getLDAPEnvironment());
			// Selects the cross-reference entry whose DNS root equals the realm and that has a
			// NetBIOS name, and returns that name.
			String FILTER = "(&(objectcategory=Crossref)(netbiosname=*)(dnsroot="
					+ krbRealm + "))";
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> answer = context.search(searchBase,
					FILTER, ctls);
			SearchResult result = answer.nextElement();
			if (result != null) {
				sRet = result.getAttributes().get("nETBIOSName").get()
						.toString();
			}
			context.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sRet;
	}

	/**
	 * An absent setting keeps its previous value. A DAO or decryption failure is printed and skips
	 * the remaining settings, yet the config path and the domain name are still computed below.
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
		} catch (Exception e) {
			e.printStackTrace();
		}

		confFile = getRealPath() + "/META-INF/login.conf";

		// The NetBIOS lookup needs the realm, the KDC and the principal to bind; without them the
		// domain name becomes null rather than staying empty.
		if (StringUtils.isEmpty(krbRealm) || StringUtils.isEmpty(kdcAddr)
				|| StringUtils.isEmpty(principalName)) {
			domainName = null;
		} else {
			domainName = getNetBiosName();
		}
	}

	/**
	 * Creates the session's GSSServer lazily with the service principal's credentials; the same
	 * object then carries the handshake across acceptAuthenticateRequest and acceptClientResponse.
	 */
	GSSServer getGSSObject() {
		HttpSession session = WebContext.getSession();
		GSSServer gssObj = (GSSServer) session.getAttribute(GSSOBJ);
		if (gssObj == null) {
			gssObj = new GSSServer(principalName + "@" + krbRealm, spnPass);
			session.setAttribute(GSSOBJ, gssObj);
		}
		return gssObj;
	}

	@Override
	public Map<String, Object> acceptAuthenticateRequest(
			String authenticateRequest) throws SSOException {
		GSSServer gssObj = getGSSObject();
		String tokenRet = gssObj.acceptRequest(authenticateRequest);
		// A null reply token becomes an SSOException, so callers get either a complete map or an
		// exception.
		if (tokenRet == null) {
			throw new SSOException("Accept request error");
		}
		Map<String, Object> authMap = new HashMap<String, Object>();
		authMap.put(TOKEN, tokenRet);
		// CONTINUE_PROCESSING is the negation of isConnected, so the caller keeps sending client
		// tokens until the GSS context is established.
		authMap.put(CONTINUE_PROCESSING, !gssObj.isConnected());
		authMap.put(ACCOUNT, gssObj.getClientUser());
		return authMap;
	}

	@Override
	public Map<String, Object> acceptClientResponse(String clientResponse)
			throws SSOException {
		GSSServer gssObj = getGSSObject();
		// Continues the session's existing context with the client's next token and returns the
		// same map shape.
		String tokenRet = gssObj.acceptResponse(clientResponse);
		if (tokenRet == null) {
			throw new SSOException("Accept response error");
		}
		Map<String, Object> authMap = new HashMap<String, Object>();
		authMap.put(TOKEN, tokenRet);
		authMap.put(CONTINUE_PROCESSING, !gssObj.isConnected());
		authMap.put(ACCOUNT, gssObj.getClientUser());
		return authMap;
	}

	@Override
	public boolean logon(String account, String passWord) throws SSOException {
		// Only the user name from OSAccount is used, qualified with the realm.
		OSAccount osAccount = OSAccount.getOSAccount(this, account);
		try {
			// An empty password would make a simple bind unauthenticated and always succeed
			if (StringUtils.isEmpty(passWord)) {
				return false;
			}
			// Builds the same connection settings as getLDAPEnvironment, but with the user's own
			// credentials in place of the service principal's.
			Hashtable<String, String> environment = new Hashtable<String, String>();
			environment.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			if (!kdcAddr.contains(".")) {
				environment.put(Context.PROVIDER_URL, "ldap://" + kdcAddr
						+ "." + krbRealm + ":389");
			} else {
				environment.put(Context.PROVIDER_URL, "ldap://" + kdcAddr
						+ ":389");
			}
			environment.put(Context.SECURITY_AUTHENTICATION, "simple");
			String user = osAccount.getUserName() + "@" + krbRealm;
			environment.put(Context.SECURITY_PRINCIPAL, user);
			environment.put(Context.SECURITY_CREDENTIALS, passWord);
			// Creating the context performs the bind, so reaching the next line means the password
			// was accepted. Any failure, including an unreachable server, returns false.
			DirContext context = new InitialDirContext(environment);
			context.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean userInDomain(String account) throws SSOException {
		// Binds as the service principal and searches the whole realm tree for a user whose
		// sAMAccountName equals the escaped user name. It returns true when at least one entry
		// matches.
		OSAccount osAccount = OSAccount.getOSAccount(this, account);
		String searchBase = getLDAPRoot();
		try {
			DirContext context = new InitialDirContext(getLDAPEnvironment());
			String FILTER = "(&(objectClass=user)(sAMAccountName="
					+ escapeLDAPFilter(osAccount.getUserName()) + "))";
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> answer = context.search(searchBase,
					FILTER, ctls);
			// An empty result makes nextElement throw, and the catch returns false just as the
			// null branch does.
			SearchResult result = answer.nextElement();
			if (result == null) {
				context.close();
				return false;
			}
			context.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public String getServerUserName() throws SSOException {
		// Reads from the session's GSSServer, creating one first if the session has none.
		return getGSSObject().getClientUser();
	}

	@Override
	public String getServicePrincipalName() {
		return principalName;
	}

	@Override
	public String getDomainName() {
		// Empty before init; after init, null when the realm, KDC or principal is missing.
		return domainName;
	}

	@Override
	public boolean getLogonStatusInSSO() throws SSOException {
		// True only once the session's GSS context has been established by the handshake methods.
		return getGSSObject().isConnected();
	}
}
