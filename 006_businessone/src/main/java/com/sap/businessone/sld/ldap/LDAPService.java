/*
 * Wraps one JNDI InitialDirContext to create, delete and look up users and groups in a directory,
 * with each entry named cn=<name> directly under the configured principal domain. getInstance
 * opens the context, setPrincipalDomain then supplies the base DN that the searches and entryDN
 * rely on, and releaseInstance closes the context. Filter values pass through escapeFilterValue
 * and DN values through entryDN before they reach the server. Group membership is changed by
 * adding or removing values of a group's member attribute, and the add methods create missing
 * groups first.
 */
package com.sap.businessone.sld.ldap;

import com.sap.businessone.sso.exception.SSOException;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides LDAP directory operations on users and groups.
 */
public class LDAPService {
	private static final Logger logger = LoggerFactory.getLogger(LDAPService.class);
	/**
	 * One connection shared by all methods; it is created in the constructor and closed only by
	 * releaseInstance.
	 */
	private InitialDirContext ctx = null;
	/**
	 * Must be set before any lookup or change, because every search base and every DN built by
	 * entryDN ends with it.
	 */
	private String principalDomain;

	private LDAPService(Hashtable<String, String> ldapEnv) throws SSOException {
		if (logger.isDebugEnabled()) {
			// This writes into the caller's table, so the extra key stays in ldapEnv after
			// construction.
			ldapEnv.put("javax.net.debug", "all");
		}
		try {
			// The connection is opened here, and any failure is wrapped as SSOException 6101.
			ctx = new InitialDirContext(ldapEnv);
		} catch (Exception e) {
			throw new SSOException(6101, "LDAP Server Initial fail.", new Object[] { e });
		}
	}

	public void setPrincipalDomain(String value) {
		this.principalDomain = value;
	}

	/**
	 * Creates a service connected to the directory described by the given
	 * environment.
	 * 
	 * @param ldapEnv
	 * @return
	 * @throws SSOException
	 */
	public static LDAPService getInstance(Hashtable<String, String> ldapEnv) throws SSOException {
		if (logger.isDebugEnabled()) {
			logger.debug("LDAP parameters:");
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : ldapEnv.entrySet()) {
				// credentials are masked so they never reach the log
				String value = "java.naming.security.credentials".equals(entry.getKey()) ? "******"
						: entry.getValue();
				sb.append(entry.getKey() + ":" + value + "," + "\r\n");
			}
			logger.debug(sb.toString());
		}
		LDAPService ldapService;
		try {
			ldapService = new LDAPService(ldapEnv);
		} catch (SSOException e) {
			// An SSOException from the constructor passes through unchanged so its code and cause
			// are kept; any other exception gets the same 6101 code.
			throw e;
		} catch (Exception e) {
			throw new SSOException(6101, "LDAP Server Initial fail.", new Object[] { e });
		}
		return ldapService;
	}

	public void releaseInstance() throws SSOException {
		try {
			// After this, every later call on this instance would use a closed context.
			this.ctx.close();
		} catch (Exception e) {
			throw new SSOException("LDAP Server release fail.", e);
		}
	}

	/**
	 * Escapes characters that have a special meaning in LDAP search filters.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		// Each special character becomes a backslash and two hex digits, so a value cannot change
		// the filter's structure; for example a*(b becomes a\2a\28b, and null stays null.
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
	 * Builds the DN of the entry with the given common name below the principal
	 * domain, escaping characters that have a special meaning in DNs.
	 */
	private String entryDN(String commonName) {
		// Example: commonName "Smith, John" with principalDomain CN=Users,DC=corp,DC=example gives
		// cn=Smith\, John,CN=Users,DC=corp,DC=example.
		return "cn=" + Rdn.escapeValue(commonName) + "," + this.principalDomain;
	}

	public boolean userInDomain(String account) {
		boolean result = false;
		SearchControls controls = new SearchControls();
		// A count limit of 1 with scope 2 (subtree) stops at the first match anywhere below the
		// principal domain.
		controls.setCountLimit(1L);
		controls.setSearchScope(2);
		String escaped = escapeFilterValue(account);
		// The account is matched against five naming attributes, so "bob" yields
		// (|(name=bob)(cn=bob)(sn=bob)(displayName=bob)(uid=bob)).
		String filter = "(|(name=" + escaped + ")(cn=" + escaped + ")(sn=" + escaped + ")(displayName=" + escaped
				+ ")(uid=" + escaped + "))";
		try {
			NamingEnumeration ne = this.ctx.search(this.principalDomain, filter, controls);
			String userDN = null;
			if (ne.hasMore()) {
				userDN = ((NameClassPair) ne.nextElement()).getName();
				logger.info(userDN);
				result = true;
			}
		} catch (Exception e) {
			// Any search failure is logged and reported as false instead of being thrown.
			logger.error("There are no items to display ,account " + account, e);
			return false;
		}
		return result;
	}

	public String getDomainName(String account) {
		SearchControls controls = new SearchControls();
		controls.setCountLimit(1L);
		controls.setSearchScope(2);
		String filter = "(|(name=" + escapeFilterValue(account) + "))";

		String domainName = null;
		try {
			NamingEnumeration ne = this.ctx.search(this.principalDomain, filter, controls);
			String dnstr = null;
			if (ne.hasMore()) {
				SearchResult result = (SearchResult) ne.nextElement();
				Attributes attrs = result.getAttributes();
				// If the entry lacks this attribute, get returns null and the next call throws,
				// which the catch turns into a null result.
				Attribute signatt = attrs.get("distinguishedname");
				dnstr = (String) signatt.get();
			}
			if (StringUtils.isNotEmpty(dnstr)) {
				// Example: CN=bob,CN=Users,DC=corp,DC=example keeps only the DC parts and returns
				// "DC=corp,DC=example," with a trailing comma.
				String[] sarr = StringUtils.split(dnstr, ",");
				for (String dc : sarr) {
					if (dc.trim().toUpperCase().startsWith("DC=")) {
						// domainName starts as null, so a DN with no DC component, or no match at
						// all, returns null.
						domainName = (domainName == null ? "" : domainName) + dc.trim() + ",";
					}
				}
			}
		} catch (Exception e) {
			logger.error("There are no items to display ,account " + account, e);
			return null;
		}
		return domainName;
	}

	public boolean delDUser(String userName) {
		String dn = entryDN(userName);
		try {
			// On success the entry cn=userName under the principal domain is deleted; any failure
			// is logged and returns false.
			this.ctx.destroySubcontext(dn);
		} catch (Exception e) {
			logger.error("Delete Domain User error userName: " + userName, e);
			return false;
		}
		return true;
	}

	public void addUser(String userName, String userPassword) throws Exception {
		String userDN = entryDN(userName);
		// The true flag makes attribute ids case-insensitive within this set.
		Attributes attrs = new BasicAttributes(true);
		attrs.put("objectClass", "user");
		attrs.put("sAMAccountName", userName);
		attrs.put("cn", userName);
		attrs.put("sn", userName);
		attrs.put("displayName", userName);
		attrs.put("userpassword", "\"" + userPassword + "\"");
		int UF_PASSWD_NOTREQD = 32;
		int UF_NORMAL_ACCOUNT = 512;
		int UF_PASSWORD_EXPIRED = 8388608;

		// 512 + 32 + 8388608 = 8388640, which marks a normal account that needs no password and
		// has its password flagged as expired.
		attrs.put("userAccountControl",
				Integer.toString(UF_NORMAL_ACCOUNT + UF_PASSWD_NOTREQD + UF_PASSWORD_EXPIRED));
		try {
			// The entry is created before the password is set, so if the password step fails the
			// entry already exists when the exception is rethrown.
			this.ctx.createSubcontext(userDN, attrs);
			ModificationItem[] mods = new ModificationItem[1];

			// the quoted password is sent as little-endian UTF-16 bytes
			String newQuotedPassword = "\"" + userPassword + "\"";
			char[] unicodePwd = newQuotedPassword.toCharArray();
			// Each char becomes two bytes, low byte first; the quote character 0x0022 becomes
			// 0x22, 0x00.
			byte[] pwdArray = new byte[unicodePwd.length * 2];
			for (int i = 0; i < unicodePwd.length; i++) {
				pwdArray[i * 2 + 1] = (byte) (unicodePwd[i] >>> 8);
				pwdArray[i * 2 + 0] = (byte) (unicodePwd[i] & 0xFF);
			}
			// Operation 2 is DirContext.REPLACE_ATTRIBUTE; Active Directory's unicodePwd takes the
			// quoted password in little-endian UTF-16.
			mods[0] = new ModificationItem(2, new BasicAttribute("UnicodePwd", pwdArray));
			this.ctx.modifyAttributes(userDN, mods);
			logger.debug("Set password success.");
		} catch (Exception e) {
			logger.error("Add Domain User error userName: " + userName, e);
			throw e;
		}
	}

	public void addGroup(String groupName)
			throws Exception {
		Attributes container = new BasicAttributes();
		Attribute objClasses = new BasicAttribute("objectClass");
		objClasses.add("top");
		objClasses.add("group");
		Attribute cn = new BasicAttribute("cn", groupName);

		container.put(objClasses);
		container.put(cn);

		String groupDN = entryDN(groupName);
		try {
			// A duplicate name is only logged, while any other NamingException propagates to the
			// caller.
			this.ctx.createSubcontext(groupDN, container);
		} catch (NameAlreadyBoundException e) {
			logger.info("groupName [" + groupName + "] already exists ");
		}
	}

	/**
	 * Returns 1 when the entry is deleted and 0 on any failure.
	 */
	public int groupDelete(String groupName) {
		String dn = entryDN(groupName);
		try {
			this.ctx.destroySubcontext(dn);
		} catch (Exception e) {
			logger.error("Delete Domain groupName error groupName: " + groupName, e);
			return 0;
		}
		return 1;
	}

	public void groupAddGroup(String groupName, String subGroupName)
			throws Exception {
		String groupDN = entryDN(groupName);
		String subGroupDN = entryDN(subGroupName);
		// Both groups are created first if missing; exceptions from addGroup propagate because
		// they happen outside the try.
		if (!groupExist(groupName))
			addGroup(groupName);
		if (!groupExist(subGroupName))
			addGroup(subGroupName);
		try {
			ModificationItem[] member = new ModificationItem[1];
			// Operation 1 is DirContext.ADD_ATTRIBUTE, which adds the subgroup DN to the existing
			// members; failures are only logged.
			member[0] = new ModificationItem(1, new BasicAttribute("member", subGroupDN));
			this.ctx.modifyAttributes(groupDN, member);
			logger.debug("Added subgroup to group: " + groupDN);
		} catch (Exception e) {
			logger.error("Problem subgroup group: " + e);
		}
	}

	public boolean groupAddUser(String userName, String groupName) {
		String userDN = entryDN(userName);
		String groupDN = entryDN(groupName);
		Attributes attrs = new BasicAttributes(true);
		attrs.put("objectClass", "user");
		attrs.put("sAMAccountName", userName);
		attrs.put("cn", userName);
		attrs.put("sn", userName);
		attrs.put("displayName", userName);
		int UF_PASSWD_NOTREQD = 32;
		int UF_NORMAL_ACCOUNT = 512;
		int UF_PASSWORD_EXPIRED = 8388608;

		attrs.put("userAccountControl",
				Integer.toString(UF_NORMAL_ACCOUNT + UF_PASSWD_NOTREQD + UF_PASSWORD_EXPIRED));
		// Returns false early when no entry matches userName in any of the naming attributes
		// searched by userInDomain.
		if (!userInDomain(userName)) {
			logger.info(userName + " doesn't exist in domain;skip group add");
			return false;
		}
		try {
			if (!groupExist(groupName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("starts to create group: " + groupName);
				}
				addGroup(groupName);
			}
			ModificationItem[] member = new ModificationItem[1];
			// The member value is the DN from entryDN, so the user is referenced as cn=userName
			// directly under the principal domain.
			member[0] = new ModificationItem(1, new BasicAttribute("member", userDN));
			this.ctx.modifyAttributes(groupDN, member);
			logger.debug("Added user to group: " + groupDN);
		} catch (Exception e) {
			logger.error("Problem adding user to group: " + e);
			return false;
		}
		logger.info("Successfully created User: " + userName);
		return true;
	}

	public void modify()
			throws Exception {
		String name = "CN=SampleUser,CN=Users,dc=corp,dc=example";
		ModificationItem[] mods = new ModificationItem[1];
		// Replaces givenName on the fixed entry named above.
		mods[0] = new ModificationItem(2, new BasicAttribute("givenName", "Hello"));
		this.ctx.modifyAttributes(name, mods);
		logger.info("Modify   Success.. ");
	}

	public boolean groupExist(String groupName) {
		String base = entryDN(groupName);
		String[] atts = { "cn", "sAMAccountName", "DISPLAYName", "Description", "objectSID" };
		String filter = "objectClass=Group";

		SearchControls searchCons = new SearchControls();
		NamingEnumeration namingEnum = null;
		searchCons.setSearchScope(2);

		searchCons.setCountLimit(0L);
		searchCons.setTimeLimit(0);
		searchCons.setReturningAttributes(atts);
		try {
			// The result depends on whether the search call succeeds; the returned entries are not
			// read.
			namingEnum = this.ctx.search(base, filter, searchCons);
		} catch (Exception e) {
			return false;
		}
		if (namingEnum == null) {
			return false;
		}
		return true;
	}

	public void groupDeleteUser(String groupName, String userName) {
		String userDN = entryDN(userName);
		String groupDN = entryDN(groupName);
		try {
			ModificationItem[] member = new ModificationItem[1];
			// Operation 3 is DirContext.REMOVE_ATTRIBUTE, which drops only this value from member;
			// only NamingException is caught.
			member[0] = new ModificationItem(3, new BasicAttribute("member", userDN));
			this.ctx.modifyAttributes(groupDN, member);
			if (logger.isDebugEnabled())
				logger.debug("Delete user from group: " + groupDN);
		} catch (NamingException e) {
			logger.error("Problem deleting user from group: " + e);
		}
	}

	public void groupDeleteGroup(String groupName, String subGroupName) {
		String groupDN = entryDN(groupName);
		String subGroupDN = entryDN(subGroupName);
		try {
			ModificationItem[] member = new ModificationItem[1];
			// Removes just the subgroup's DN from the parent's member values; NamingException is
			// logged, not thrown.
			member[0] = new ModificationItem(3, new BasicAttribute("member", subGroupDN));
			this.ctx.modifyAttributes(groupDN, member);
			if (logger.isDebugEnabled())
				logger.debug("Delete subgroup from group: " + groupDN);
		} catch (NamingException e) {
			logger.error("Problem delete subgroup from group: " + e);
		}
	}

	/**
	 * Sample run of the group and user operations against a fixed server.
	 */
	public static void main(String[] args) {
		String domainCN = "CN=Users,DC=corp,DC=example";
		String ldapService = "ldap://203.0.113.10:389";
		Hashtable<String, String> ldapEnv = new Hashtable<>();
		ldapEnv.put("java.naming.provider.url", ldapService);
		ldapEnv.put("java.naming.security.principal", "CN=admin," + domainCN);
		ldapEnv.put("java.naming.security.credentials", "<PASSWORD>");

		// These puts replace the two above, since a Hashtable keeps one value per key.
		ldapEnv.put("java.naming.security.principal", "admin@corp.example");
		ldapEnv.put("java.naming.security.credentials", "<PASSWORD>");

		LDAPHandlerBaseImpl.populateDefaultLDAPSetting(ldapEnv);
		LDAPService ls = null;
		try {
			ls = getInstance(ldapEnv);
			ls.principalDomain = domainCN;

			String groupName = "GroupTest";
			String goupName2 = "GroupTest2";
			String userName = "testUser";

			System.out.println("Group only commands:");
			ls.groupDelete(groupName);
			System.out.println("Before add: " + ls.groupExist(groupName));
			ls.addGroup(groupName);
			System.out.println("After add: " + ls.groupExist(groupName));

			System.out.println("User only commands:");
			System.out.println("Before add: " + ls.userInDomain(userName));
			// groupAddUser never creates the user and skips a missing one, so the following line
			// prints whether the user already existed.
			ls.groupAddUser(userName, groupName);
			System.out.println("After add: " + ls.userInDomain(userName));
			ls.groupDelete(groupName);

			System.out.println("Group and User commands:");
			ls.groupDelete(goupName2);
			System.out.println("Before add: " + ls.groupExist(goupName2));
			ls.groupAddUser(userName, goupName2);
			System.out.println(
					"After add: Group[" + ls.groupExist(goupName2) + "], User[" + ls.userInDomain(userName) + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
