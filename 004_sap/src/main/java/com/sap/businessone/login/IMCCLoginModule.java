/*
 * Implements a JAAS login module. login() reads a user name of the form schema\name plus a
 * password through callbacks, resolves the schema to a company and its source database server,
 * asks the license manager to authenticate the user, and then checks the user's license modules.
 * The JAAS framework calls initialize, then login, then commit or abort, and later logout, and the
 * user field carries the result between these calls. Only a successful login sets it, commit turns
 * it into principals on the subject, and abort or logout removes them again.
 */
package com.sap.businessone.login;

import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.config.SourceDBConfig;
import com.sap.businessone.licenseProxy.service.LicenseManager;
import com.sap.businessone.licenseProxy.service.LicenseManagerFactory;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class IMCCLoginModule implements LoginModule {
	private CallbackHandler handler;
	private Subject subject;
	/**
	 * Non-null only after a successful login() and until abort or logout.
	 */
	private IMCCUser user;
	private boolean isDebug;

	private static final String SEPARATOR_PATTERN = "\\\\";
	private static final Log auditLogger = LogFactory.getAuditLogger(IMCCLoginModule.class.getCanonicalName());
	private static final Log logger = LogFactory.getLogger(IMCCLoginModule.class);


	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options) {
		this.handler = callbackHandler;
		this.subject = subject;
		// Debug mode is read through reflection from a static isDebugMode method; if the class or
		// method is absent or returns something unexpected, the error is logged and isDebug keeps
		// its default of false.
		try {
			Class<?> configType = Class.forName("com.sap.imce.es.web.bean.Configuration");
			Method method = configType.getMethod("isDebugMode");
			Object obj = method.invoke(null);
			this.isDebug =((Boolean)obj).booleanValue();
		} catch (Throwable e) {
			logger.warn("Not able to get debug information, ignore", e);
		}
	}

	@Override
	public boolean login() throws LoginException {
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback("user");
		callbacks[1] = new PasswordCallback("password", true);
		try {
			handler.handle(callbacks);
			String user = ((NameCallback)callbacks[0]).getName();
			char[] password = ((PasswordCallback)callbacks[1]).getPassword();
			if (user == null) {
				throw new LoginException("Invalid user");
			}
			// user name has the form <schema>\<name>
			String[] parts = user.split(SEPARATOR_PATTERN, 2);
			if (parts.length != 2) {
				throw new LoginException("Invalid user");
			}
			String name = parts[1];
			String targetSchemaName = parts[0];

			logger.info("User " + name + " login company " + targetSchemaName);
			
			if (Arrays.equals(password, SSOConstants.B1I_MOBILE_MOCK_PASSWORD.toCharArray())) {
				auditLogger.info("mobile user " + user + " sso succeed!");
				logger.info("mobile user " + user + " sso succeed!");
				this.user = new IMCCUser(name, targetSchemaName);
				return true;
			}
			
			if (isDebug) {
				logger.info("Login in debug mode");
				this.user = new IMCCUser(name, targetSchemaName);
				return true;
			}

			LicenseManager lm = LicenseManagerFactory.getLicenseManager();
			
			CompanyConfig compConfig = new CompanyConfig();
			Map<String, String> companyInfo = compConfig.getCompanyInfoBySchema(targetSchemaName);
			// An unknown schema is a plain failed login (false), not an exception.
			if (companyInfo == null || companyInfo.size() == 0) {
				return false;
			}
			String company = companyInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.COMPANYNAME.name());
			int sid = Integer.valueOf(companyInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.SID.name()));
			SourceDBConfig srcDBConfig = new SourceDBConfig();
			Map<String, String> srcDBInfo = srcDBConfig.getSrvInfo(sid);
			String server = srcDBInfo.get(SourceDBConfig.SRCDB_CONFIG_COLUMN.NAME.name());
			SourceDBConfig.ServerType dbType = SourceDBConfig.ServerType.valueOf(srcDBInfo.get(SourceDBConfig.SRCDB_CONFIG_COLUMN.TYPE.name()));
			// HANA servers always get ":port" appended. For other types, ",port" is appended only
			// when the port is set, positive and not 1433, and the server name has no "," or ":"
			// yet. For example, "db01" with port "1450" becomes "db01,1450", while port "1433"
			// leaves "db01" unchanged.
			if (SourceDBConfig.ServerType.HANADB == dbType) {
				String hanaPort = srcDBInfo.get(SourceDBConfig.SRCDB_CONFIG_COLUMN.PORT.name());
				server = server + ":" + hanaPort;
			} else {
				String port = srcDBInfo.get(SourceDBConfig.SRCDB_CONFIG_COLUMN.PORT.name());
				boolean validPort = null != port && Integer.valueOf(port) > 0
						&& Integer.valueOf(port) != 1433 ? true : false;
				boolean serverNameWithoutPort = !(server.contains(",") || server.contains(":")) ? true : false;
				if (validPort && serverNameWithoutPort) {
					server += "," + port;
				}
			}
			String msg = null;
			// The password is turned into a String only for this call.
			boolean isAuthenticated = lm.authCompanyUser(server, dbType.name(), name, new String(password), company);
			if (isAuthenticated) {
				IMCCUser imccUser = new IMCCUser();
				imccUser.setTargetSchema(targetSchemaName);
				imccUser.setUserName(name);
				
				// Correct credentials are not enough; the user also needs one of the modules that
				// LicenseValidator accepts.
				if(LicenseValidator.hasValidateLicense(imccUser)) {
					auditLogger.info("User " + name + " login company " + company + " successfully");
					logger.info("User " + name + " login company " + company + " successfully");
					this.user = new IMCCUser(name, targetSchemaName);
					return true;
				}
				
				msg = "User " + name + " login company " + company + " failed. " + "Reason: does NOT have sufficient license";
				logger.error(msg);
				auditLogger.error(msg);
				
				return false;
			}
			
			msg = "User " + name + " login company " + company + " failed";
			auditLogger.info(msg);
			logger.warn(msg);
			return false;
		} catch (Throwable e) {
			logger.error("Login Failure", e);
			throw new LoginException(e.getMessage());
		}
	}

	@Override
	public boolean commit() throws LoginException {
		// commit returns true even when login failed; in that case the subject is left unchanged.
		if (user != null) {
			subject.getPrincipals().add(user);
			subject.getPrincipals().add(IMCCRole.DEFAULT_ROLE);
		}
		return true;
	}

	@Override
	public boolean abort() throws LoginException {
		clearState();
		return false;
	}

	/**
	 * Removes exactly the two principals that commit added, so calling abort or logout again does
	 * no further harm.
	 */
	private void clearState() {
		if (user != null) {
			subject.getPrincipals().remove(user);
			subject.getPrincipals().remove(IMCCRole.DEFAULT_ROLE);
		}
		user = null;
	}

	@Override
	public boolean logout() throws LoginException {
		clearState();
		return true;
	}
}
