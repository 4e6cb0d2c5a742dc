/*
 * Implements the license manager operations for on-premise deployments by sending REST calls to
 * the license server and the landscape server and turning their JSON or XML answers into company,
 * server, credential and version data. Most public methods validate their input, pick a relative
 * service path and pass a callback to the inherited communication helpers, which do the request
 * and hand back the parsed document. The version and the choice between the new and old
 * company-list services are cached in the shared context, so later calls skip work done by earlier
 * ones. In the hybrid deployment model, the version and module lookups go to the CORBA
 * implementation instead.
 */
package com.sap.businessone.licenseProxy.service.impl.op;

import com.sap.businessone.config.CommonConstant;
import com.sap.businessone.licenseProxy.model.CompanyInfo;
import com.sap.businessone.licenseProxy.model.Module;
import com.sap.businessone.licenseProxy.model.ServerInfo;
import com.sap.businessone.licenseProxy.service.CompanyUserInfo;
import com.sap.businessone.licenseProxy.service.Context;
import com.sap.businessone.licenseProxy.service.DataSource;
import com.sap.businessone.licenseProxy.service.LicenseManager;
import com.sap.businessone.licenseProxy.service.impl.B1DataSource;
import com.sap.businessone.licenseProxy.service.impl.DefaultDataReceivedCallback;
import com.sap.businessone.licenseProxy.service.impl.HttpsConnection;
import com.sap.businessone.licenseProxy.service.impl.LicenseManagerRestfulImpl;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;
import com.sap.businessone.util.JSONUtil;
import com.sap.businessone.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * LicenseManager based on the restful interfaces for on-premise deployment.
 */
public class LicenseManagerOPRestfulImpl extends LicenseManagerRestfulImpl {
	protected static final Log logger = LogFactory.getLogger(LicenseManagerOPRestfulImpl.class);

	/**
	 * Resolves both base URLs once at construction, so later calls only append service paths; the
	 * service-user logon is set to use the "LogonByServiceUser" service and to send an account.
	 */
	public LicenseManagerOPRestfulImpl(Context context) {
		this.context = context;

		sldUrl = getSLDUrl();
		licenseUrl = getLicenseUrl();

		logonByServiceUser_serviceName = "LogonByServiceUser";
		logonByServiceUser_needAccount = true;
	}
	
	@Override
	public String getVersion() {
		if (context.getLicenseServerInfo() != null && context.getLicenseServerInfo().getVersion() != null) {
			return context.getLicenseServerInfo().getVersion();
		}

		if (context.getDeploymentModel() == Context.DeploymentModel.OP_Hybrid) {
			String version = (new LicenseManagerCORBAImpl(context)).getVersion();
			logger.info("Save license server info into context");
			context.getLicenseServerInfo().setVersion(version);

			return context.getLicenseServerInfo().getVersion();
		}

		// Has to be set before the request so the helper treats the answer as JSON and calls the
		// string variant of the callback.
		this.mediaTypeOfRepsonse = MediaType.APPLICATION_JSON;

		String serverUrl = licenseUrl + "GetVersion";
		logger.info("Retrieve version from license server by: " + serverUrl);
		String result = this.handleServerCommunication(serverUrl, "GET", new DefaultDataReceivedCallback<String>() {
			@Override
			public String received(String jsonRes) {
				if (jsonRes == null) {
					return null;
				}

				// Cuts out the innermost object by taking everything after the last ":{" up to,
				// but not including, the final character. For {"d":{"sVersion":"x"}} this leaves
				// {"sVersion":"x"}; if ":{" is missing, the index is -1 and only the last
				// character is dropped.
				int index = jsonRes.lastIndexOf(":{");
				String tmp = jsonRes.substring(index + 1, jsonRes.length() - 1);

				Map<String, String> result = JSONUtil.fromSimpleJSON(tmp);
				if (result == null) {
					return null;
				}

				return result.get("sVersion");
			}
		});

		if (result == null) {
			logger.error("The license version retrieved from SLD is NULL!");
			return null;
		}

		logger.info("Save license server info into context");
		context.getLicenseServerInfo().setVersion(result);
		return result;
	}

	/**
	 * Handles the older company-list answer. Every entry becomes one CompanyInfo, filled from the
	 * properties it recognises; other properties are ignored, and an entry with none of them still
	 * adds an empty CompanyInfo.
	 */
	private List<CompanyInfo> getCompanyListByGetCurrentUserCompanyDatabases(Document document) {
		if (document == null) {
			logger.error("Empty document is encountered; return empty company list");
			return Collections.emptyList();
		}

		List<CompanyInfo> result = new ArrayList<CompanyInfo>();
		NodeList entryList = this.getEntryList(document);
		for (int i = 0; i < entryList.getLength(); i++) {
			CompanyInfo compInfo = new CompanyInfo();

			Node entryNode = entryList.item(i);
			NodeList proNode = this.getPropertyNodesFromEntryNode(entryNode);

			for (int j = 0; j < proNode.getLength(); j++) {
				Node node = proNode.item(j);

				String name = node.getNodeName();
				String value = node.getTextContent();

				if (name.equals("d:CompanyName")) {
					compInfo.setName(value);
				} else if (name.equals("d:Localization")) {
					compInfo.setLocalization(value);
				} else if (node.getNodeName().equals("d:Version")) {
					compInfo.setVersion(value);
				} else if (node.getNodeName().equals("d:Name")) {
					compInfo.setDbName(value);
				}
			}

			result.add(compInfo);
		}

		return result;
	}

	/**
	 * Handles the newer company-list answer, where each child node of the root element is one
	 * tenant. Any exception while reading it gives an empty list rather than a partial one.
	 */
	private List<CompanyInfo> getCompanyList(Document document) {
		if (document == null) {
			logger.error("Empty document is encountered; return empty company list");
			return Collections.emptyList();
		}

		List<CompanyInfo> result = new ArrayList<CompanyInfo>();
		try {
			Element root = document.getDocumentElement();
			NodeList tenants = root.getChildNodes();

			for (int i = 0; i < tenants.getLength(); i++) {
				Node tenant = tenants.item(i);

				result.add(getCompanyInfo(tenant));
			}
			return result;
		} catch (Exception e) {
			logger.error("Error on parsing XML document for retrieving company list", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Tries the newer service first while the context says it is supported. It falls back to the
	 * older service when the newer one is unsupported or returns null or nothing.
	 */
	private List<CompanyInfo> getCompanyList(final int srvId) {
		String companyListUrl = "DatabaseInstances(" + srvId + ")/GetCompaniesInfo";
		String companyListUrl4OldVersions = "DatabaseInstances(" + srvId + ")/GetCurrentUserCompanyDatabases";

		List<CompanyInfo> compList = null;
		if (context.isSupportGetCompaniesInfo()) {
			compList = handleServerCommunicationWithLogin(companyListUrl, "GET", null,
					new DefaultDataReceivedCallback<List<CompanyInfo>>() {
						@Override
						public List<CompanyInfo> received(Document document) {
							return LicenseManagerOPRestfulImpl.this.getCompanyList(document);
						}
					});
		}

		if (!context.isSupportGetCompaniesInfo() || compList == null || compList.isEmpty()) {
			if (logger.isInfoEnabled()) {
				logger.info("Empty company list, re-try old SLD API for most safety: " + companyListUrl4OldVersions);
			}
			compList = handleServerCommunicationWithLogin(companyListUrl4OldVersions, "GET", null,
					new DefaultDataReceivedCallback<List<CompanyInfo>>() {
						@Override
						public List<CompanyInfo> received(Document document) {
							return LicenseManagerOPRestfulImpl.this.getCompanyListByGetCurrentUserCompanyDatabases(document);
						}
					});
			if (compList == null || compList.isEmpty()) {
				return compList;
			}

			// Only a non-empty answer from the older service marks the newer service as
			// unsupported, so later calls go straight to the older one; an empty fallback leaves
			// the flag as it was.
			context.setSupportGetCompaniesInfo(false);
			return compList;
		}

		return compList;
	}

	/**
	 * Returns -1 when no server matches. The type check ignores case and the first match in list
	 * order wins.
	 */
	private int getServerId(String serverName, String dbType) {
		List<ServerInfo> servers = getDatabaseInstances();
		if (servers == null) {
			logger.warn("Empty server list from SLD");
			return -1;
		}

		for (ServerInfo server : servers) {
			if (!server.getDbType().equalsIgnoreCase(dbType)) {
				continue;
			}

			// For MSSQL types the normalized name is compared first. When that fails, the other
			// branch still runs, so a semicolon-separated name list is also checked for MSSQL.
			if (dbType.startsWith("MSSQL") && StringUtil.compareByNormalizedServerName(server.getServerName(), serverName)) {
				return server.getId();
			} else {
				// A server entry may hold several names joined by ";", each compared exactly but
				// ignoring case; for example "hostA;hostB" matches "hostb".
				if (server.getServerName().indexOf(";") > -1) {
					String[] srvNames = server.getServerName().split(";");
					for (String srvName : srvNames) {
						if (srvName != null && srvName.equalsIgnoreCase(serverName)) {
							return server.getId();
						}
					}
				} else if (StringUtil.compareByNormalizedServerName(server.getServerName(), serverName)) {
					return server.getId();
				}
			}
		}

		return -1;
	}

	/**
	 * Only the XS engine has a service path; every other component gives null.
	 */
	private String getURL4Components(LicenseManager.Components component) {
		if (component == LicenseManager.Components.XS_Engine) {
			return "XAppServices";
		}

		return null;
	}

	public String getAppServerURL(final LicenseManager.Components component) {
		Assert.notNull(component);

		final String serverUrl = getURL4Components(component);

		// Returns the text of the first "d:Link" property found in any entry, or null when there
		// is none or reading fails.
		return handleServerCommunicationWithLogin(serverUrl, "GET", new DefaultDataReceivedCallback<String>() {
			@Override
			public String received(Document doc) {
				try {
					NodeList entryList = getEntryList(doc);

					for (int i = 0; i < entryList.getLength(); i++) {
						NodeList propertyNodes = getPropertyNodesFromEntryNode(entryList.item(i));

						for (int j = 0; j < propertyNodes.getLength(); j++) {
							Node singleNode = propertyNodes.item(j);

							if (singleNode.getNodeName().equals("d:Link")) {
								String urlLink = singleNode.getTextContent();
								if (logger.isDebugEnabled()) {
									logger.debug("Component [" + component.name() + "], URL[" + urlLink + "]");
								}
								return urlLink;
							}
						}
					}
					return null;
				} catch (Exception e) {
					logger.error(LicenseManagerOPRestfulImpl.this.getErrorMessage(serverUrl), e);
					return null;
				}
			}

		});
	}

	@Override
	public List<CompanyInfo> getCompanyList(String serverName, String dbType) {
		final int id = getServerId(serverName, dbType);

		// An unknown server gives an empty list instead of calling the company services with the
		// -1 id.
		if (id == -1) {
			return Collections.emptyList();
		}

		return getCompanyList(id);
	}

	@Override
	protected List<ServerInfo> getDatabaseInstances() {
		// Set before the call so the helper parses the answer as XML and passes a document to the
		// callback.
		mediaTypeOfRepsonse = MediaType.APPLICATION_XML;

		return handleServerCommunicationWithLogin("DatabaseInstances", "GET",
				new DefaultDataReceivedCallback<List<ServerInfo>>() {
					@Override
					public List<ServerInfo> received(Document document) {
						return LicenseManagerOPRestfulImpl.this.getDatabaseInstances(document);
					}
		});
	}
	
	@Override
	public DataSource getB1DataSourceBySiteUser(String serverName, String dbType, String siteUser, String siteUserpassword, int port) {
		Assert.hasLength(serverName, "target server name couldn't be NULL");
		Assert.hasLength(dbType, "DBType couldn't be NULL");
		Assert.hasLength(siteUser, "User name of the site user couldn't be NULL");
		Assert.hasLength(siteUserpassword, "Password of the site user couldn't be NULL");
		
		B1DataSource b1ds = null;
		CompanyUserInfo cmpUserInfo = new CompanyUserInfo();
		cmpUserInfo.setDbType(dbType);
		// the server name may carry a port, so split it into host and port
		if(serverName.contains(":") || serverName.contains(",")){
			cmpUserInfo.setServerAddress(StringUtil.getHostFromJdbcUrl(serverName));
			cmpUserInfo.setServerPort(StringUtil.parseInt(StringUtil.getPortFromJdbcUrl(serverName)));
		}
		else{
			cmpUserInfo.setServerAddress(serverName);
			cmpUserInfo.setServerPort(port);
		}
		
		// The instances are listed with the site user's credentials. The first one that
		// isSameServer matches to the requested address yields a data source carrying that
		// instance's host, login and port, and null is returned when none matches.
		List<ServerInfo> srvInfos = this.getDatabaseInstancesWithAdminCredential(siteUser, siteUserpassword);

		for (ServerInfo srvInfo : srvInfos) {
			if (!isSameServer(srvInfo, cmpUserInfo)) {
				continue;
			}

			b1ds = new B1DataSource(srvInfo.getDbType());

			b1ds.setHost(srvInfo.getServerName());
			b1ds.setUserName(srvInfo.getUserName());
			b1ds.setPassword(srvInfo.getPassword());
			b1ds.setPort(srvInfo.getPort());
			return b1ds;
		}
		return b1ds;
	}

	@Override
	public Map<String, String> getLoginCrendential(String siteUserName,
			String siteUserPassword) {

		// A missing name or password gives an empty map without any network call.
		if (siteUserName == null || siteUserPassword == null) {
			return Collections.emptyMap();
		}

		String loginCommand = "LogonByNamedUser";
		String logonUrl = sldUrl + loginCommand;

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Account", siteUserName);
		parameters.put("Password", siteUserPassword);

		Map<String, String> credential = new HashMap<String, String>();

		HttpsConnection httpProxy = new HttpsConnection();
		InputStream input = null;
		DocumentBuilder parser = getDocumentBuilder();

		// now try to login by named user
		if (httpProxy.open("POST", logonUrl)) {
			byte[] requestData = null;
			String parameterString = generateParameterPlainString(parameters);
			if (parameterString != null) {
				requestData = parameterString.getBytes();
				httpProxy.doOutput(true);
			}

			httpProxy.send(requestData);
			handleErrorStream(httpProxy);

			input = httpProxy.getResponse();
			loginResultHandler(loginCommand, input, parameterString);

			try {
				Document document = null;
				Node node = null;

				// If this request cannot be opened, the map is returned still empty instead of the
				// shared empty map.
				if (httpProxy.open("GET", getFullURL("ServiceUserBindings"))) {
					httpProxy.send(null);
					input = httpProxy.getResponse();
					handleErrorStream(httpProxy);

					document = parser.parse(input);

					NodeList entryNodes = this.getEntryList(document);
					// When several bindings come back, later entries overwrite the user name and
					// password of earlier ones.
					for (int i = 0; i < entryNodes.getLength(); i++) {

						node = null;
						NodeList propertyNodes = this
								.getPropertyNodesFromEntryNode(entryNodes
										.item(i));
						for (int j = 0; j < propertyNodes.getLength(); j++) {

							node = propertyNodes.item(j);

							if (node.getNodeName().equals("d:Username")) {
								credential.put("licenseUser",
										node.getTextContent());
							}

							if (node.getNodeName().equals("d:Token")) {
								String sessionId = httpProxy
										.getCookie("JSESSIONID");
								String cipherPassword = node.getTextContent();
								// The token is turned into the plain password with the current
								// JSESSIONID cookie, so it must be read on the connection that
								// made the logon.
								String plainPassword = getDecryptedPassword(
										cipherPassword, sessionId);
								credential.put("licensePassword", plainPassword);
							}
						}
					}
				}

				return credential;
			} catch (Exception e) {
				logger.error(
						getErrorMessage(getFullURL("ServiceUserBindings")), e);
				return Collections.emptyMap();
			} finally {
				closeInputStream(input);
			}
		} else {
			return Collections.emptyMap();
		}
	}
	
	@Override
	public boolean authCompanyUser(String serverName, String dbType, String user,
			String password, String companyName) {
		// An empty password is allowed, only null is refused. The database type is checked here
		// but not passed on to the logon.
		if(StringUtil.isEmpty(serverName) || StringUtil.isEmpty(dbType) || StringUtil.isEmpty(user) || StringUtil.isEmpty(companyName) || password == null){
			logger.error("illegal parameters with Null values");
			return false;
		}

		return logonBySBOUser(serverName, companyName, user, password);
	}
	
	@Override
	public boolean authSiteUser(String siteUser, String password) {
		// The password is masked in the log line, so only whether it was null is recorded.
		if (StringUtil.isEmpty(siteUser) || password == null) {
			logger.error("illegal parameters: siteUser=" + siteUser
					+ ", password=" + (password == null ? "null" : "***"));
			return false;
		}

		return logonByNamedUser(siteUser, password);
	}
	
	/**
	 * Returns true only if the answer holds a LogonByNamedUser element, in any namespace, whose
	 * text parses as true. A null document gives null, and a missing element throws inside the
	 * callback and gives false, so both end up as false.
	 */
	private boolean logonByNamedUser(String userName, String password) {
		String logonUrl = this.sldUrl + "LogonByNamedUser";

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Account", userName);
		parameters.put("Password", password);

		this.mediaTypeOfRepsonse = MediaType.APPLICATION_XML;
		final String url = logonUrl;
		Boolean result = this.handleServerCommunication(logonUrl, "POST", parameters,
				new DefaultDataReceivedCallback<Boolean>() {
					@Override
					public Boolean received(Document document) {
						if (document == null) {
							return null;
						}

						try {
							Node node = document.getElementsByTagNameNS("*", "LogonByNamedUser").item(0);
							return Boolean.parseBoolean(node.getTextContent());
						} catch (Exception e) {
							logger.error(LicenseManagerOPRestfulImpl.this.getErrorMessage(url,
									"{Account=" + userName + ", Password=***}"), e);
							return false;
						}
					}
		});

		return result != null ? result.booleanValue() : false;
	}
	
	@Override
    public boolean authCompanyUser(CompanyUserInfo cmpUserInfo) {
	    // Joins address and port into "host:port" and passes the schema name as the company name.
	    return authCompanyUser(cmpUserInfo.getServerAddress() + ":" + cmpUserInfo.getServerPort(), cmpUserInfo.getDbType(), 
	            cmpUserInfo.getUserName(), cmpUserInfo.getUserPassword(), cmpUserInfo.getSchemaName());
    }


    @Override
	public List<CompanyInfo> getCompanyList(String serverName, int port,
			CommonConstant.DBType dbType) {

		// Passes the enum's name as the database-type string.
		return this.getCompanyList(serverName, port, dbType.name());
	}

	@Override
	public DataSource getB1DataSourceBySiteUser(String serverName,
			CommonConstant.DBType dbType, String siteUser, String password, int port) {

		return this.getB1DataSourceBySiteUser(serverName, dbType.name(), siteUser, password, port);

	}

	@Override
	public List<Module> getUserLicensdModule(String user, String installNo) {
		Assert.notNull(user);
		Assert.notNull(installNo);

		// In the hybrid model, module licensing comes from the CORBA implementation; otherwise the
		// inherited REST lookup is used.
		if (context.getDeploymentModel() == Context.DeploymentModel.OP_Hybrid) {
			LicenseManager lm = new LicenseManagerCORBAImpl(context);

			return lm.getUserLicensdModule(user, installNo);
		}

		return retrieveUserLicensdModule(user, installNo);
	}

	@Override
	protected String getURL4CompanyDatabase(String cmpId) {
		// The id is inserted as given, without quoting or escaping.
		return "CompanyDatabases(" + cmpId + ")";
	}

	@Override
	protected boolean needSecutiryToken() {
		return false;
	}
}
