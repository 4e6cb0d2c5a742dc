/*
 * Looks up licence data for the OnDemand deployment through the SLD OData service, building on the
 * shared RESTful licence manager. The constructor fixes the SLD base URL from the context and
 * switches service-user logon to a token-based service name that needs no account. Tenant and
 * licence-server lookups run as callbacks through handleServerCommunicationWithLogin; each opens
 * GET requests on an HttpsConnection and parses the XML reply with DOM. Licence server info found
 * for the first usable tenant is stored in the shared Context, so getVersion contacts SLD only
 * while the context holds no version. Site-user and company-user operations throw
 * UnsupportedOperationException.
 */
package com.sap.businessone.licenseProxy.service.impl.od;

import com.sap.businessone.config.CommonConstant;
import com.sap.businessone.licenseProxy.model.CompanyInfo;
import com.sap.businessone.licenseProxy.model.Module;
import com.sap.businessone.licenseProxy.model.ServerInfo;
import com.sap.businessone.licenseProxy.service.AppServerInfo;
import com.sap.businessone.licenseProxy.service.CompanyUserInfo;
import com.sap.businessone.licenseProxy.service.Context;
import com.sap.businessone.licenseProxy.service.DataSource;
import com.sap.businessone.licenseProxy.service.LicenseManagerException;
import com.sap.businessone.licenseProxy.service.impl.ActionCallback;
import com.sap.businessone.licenseProxy.service.impl.DefaultDataReceivedCallback;
import com.sap.businessone.licenseProxy.service.impl.HttpsConnection;
import com.sap.businessone.licenseProxy.service.impl.LicenseManagerRestfulImpl;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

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
 * RESTful implementation of licence service for the OnDemand solution
 */
public class LicenseManagerODRestfulImpl extends LicenseManagerRestfulImpl {

	protected static final Log logger = LogFactory.getLogger(LicenseManagerODRestfulImpl.class);
	
	public LicenseManagerODRestfulImpl(Context context) {
		// The context must be assigned before getSLDUrl runs, because getSLDUrl reads the SLD
		// server info and OData version from it.
		this.context = context;
		this.sldUrl = getSLDUrl();
		logonByServiceUser_serviceName = "LogonByServiceToken";
		logonByServiceUser_needAccount = false;
	}
	
	/**
	 * Requires a registered component id and type. It lists tenants and takes the first tenant
	 * whose parsed info has an id. It then builds server info from the first entry of that
	 * tenant's LicenseServer feed. It returns null on any failure, logging the error.
	 */
	private AppServerInfo getLicenseServerInfo() {
		final String actionUrl;
		if (this.context.getComponentId() == null)
			throw new LicenseManagerException("Component ID should not be null; please invoke register firstly or check the initialization of license proxy module");
		if (this.context.getComponentType() == null)
			throw new LicenseManagerException("Component type should not be null");
		// Only the component type is quoted as an OData string literal; for id 7 and type B1 the
		// query ends in "GetTenantsInfo?ComponentId=7&ComponentType='B1'".
		actionUrl = sldUrl + "GetTenantsInfo?ComponentId=" + this.context.getComponentId() + "&ComponentType='" + this.context.getComponentType() + "'";
		
		return this.handleServerCommunicationWithLogin(new ActionCallback<AppServerInfo>() {

			@Override
			public AppServerInfo call(HttpsConnection httpProxy) {
				if (httpProxy == null) {
					logger.error("The connection to SLD is invalid!");
					return null;
				}				
				if (!httpProxy.open("GET", actionUrl))
					return null;
				
				InputStream input = null;
				try {
					input = httpProxy.getResponse();
					if (input == null) {
						logger.error(getErrorMessage(actionUrl));
						return null;
					}

					Element root = getDocumentBuilder().parse(input).getDocumentElement();
					// Every child node is visited, so nodes for which getCompanyInfo yields null
					// or no id are skipped rather than treated as errors.
					NodeList tenants = root.getChildNodes();
					
					for (int i = 0; i < tenants.getLength(); i++ ) {
						Node tenant = tenants.item(i);
						CompanyInfo comp = getCompanyInfo(tenant);
						
						if ((comp == null) || (comp.getId() == null)) {
							continue;
						} else {
							String licenseServerUrl = sldUrl + "Tenants(" + comp.getId() + ")/ServiceUnit/LicenseServer";
							logger.info("Retrieve version from license server by: " + licenseServerUrl);
							// The same connection object that served the tenant list is reopened
							// for the tenant's licence server request.
							if (!httpProxy.open("GET", licenseServerUrl))
								return null;
							input = httpProxy.getResponse();
							NodeList entryList = getEntryList(getDocumentBuilder().parse(input));
							// The return inside this loop means only the first entry is used; a
							// feed with no entries moves on to the next tenant.
							for (int j = 0; j < entryList.getLength(); j++) {
								NodeList propertyList = getPropertyNodesFromEntryNode(entryList.item(j));
								AppServerInfo srvInfo = new AppServerInfo();
	
								for (int k = 0; k < propertyList.getLength(); k++) {
									Node subNode = propertyList.item(k);
									
									// Property names are matched with the literal "d:" prefix, so
									// properties under another prefix leave the matching field
									// unset.
									if (subNode.getNodeName().equals("d:Name")) {
										srvInfo.setHostName(subNode.getTextContent());
									} else if (subNode.getNodeName().equals("d:Port")) {
										srvInfo.setPort(subNode.getTextContent());
									} else if (subNode.getNodeName().equals("d:Status")) {
										srvInfo.setStatus(subNode.getTextContent());
									} else if (subNode.getNodeName().equals("d:Version")) {
										srvInfo.setVersion(subNode.getTextContent());
									}
								}
								return srvInfo;
							}
						}						
					}
					// Reached when no tenant has an id or no such tenant's feed has an entry.
					logger.error("The tenant ID from SLD is Null!");
				} catch (Exception e) {
					logger.error("Failed on retrieving license version", e);
				}
				return null;
			}
			
		});
	}
	
	@Override
	public String getVersion() {
		// A version already cached in the context is returned without contacting SLD.
		if ((this.context.getLicenseServerInfo() != null) && (context.getLicenseServerInfo().getVersion() != null)) {
			return context.getLicenseServerInfo().getVersion();
		}
		else {
			AppServerInfo srvInfo = getLicenseServerInfo();
			if (srvInfo == null) {
				logger.error("The license server info retrieved from SLD info is NULL");
				return null;
			}
			else {
				logger.info("Save license server info into context");
				// The cleared object is stored in the context, and the version is read back from
				// the context so later calls take the cached branch.
				srvInfo.clearDefaultValues();
				this.context.setLicenseServerInfo(srvInfo);
				
				return this.context.getLicenseServerInfo().getVersion();
			}				
		}
	}

	/**
	 * Get credential for login OData service. The way to get is: HTTP-POST to "LogonBySystemUser" with 
	 * Account and Password parameters to obtain SLD token assigned for current session; then HTTP-GET 
	 * "CreateServiceUserAndLoginToken" to obtain SLD token assigned for current user
	 * 
	 * @param userName
	 * @param userPassword
	 * @return parameter map, having parameters "licenseUser" and "licensePassword"
	 */
	@Override
	public Map<String, String> getLoginCrendential(String userName, String userPassword) {		
		//check user input information
		if (userName == null || userPassword == null)
			return Collections.emptyMap();
		 
		// Two steps: a POST to LogonBySystemUser with Account and Password, then a GET for a token
		// on the same connection object.
		String loginCommand="LogonBySystemUser";
		String logonUrl=this.sldUrl + loginCommand;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Account", userName);
		parameters.put("Password", userPassword);		
		Map<String, String> credential = new HashMap<String, String>();
		HttpsConnection httpProxy = new HttpsConnection();
		InputStream input=null;

		DocumentBuilder parser = getDocumentBuilder();
		if (httpProxy.open("POST", logonUrl)) {
			byte[] requestData = null;
			String parameterString = generateParameterPlainString(parameters);
			// When no parameter string is produced, a null body is sent without enabling output
			// mode.
			if (parameterString != null) {
				requestData = parameterString.getBytes();
				httpProxy.doOutput(true);
			}
			
			httpProxy.send(requestData);
			// The error stream is handled before the response is read and passed with the command
			// and parameters to loginResultHandler.
			this.handleErrorStream(httpProxy);
			input = httpProxy.getResponse();
			loginResultHandler(loginCommand, input, parameterString);			
		} else {
			return Collections.emptyMap();
		}
		
		try {
			Document document = null;
			Node node = null;
			// If this GET cannot be opened, or the token element is absent, the still-empty
			// credential map is returned.
			if (httpProxy.open("GET", this.getFullURL("CreateServiceUserAndLoginToken"))) {
				httpProxy.send(null);
				
				input = httpProxy.getResponse();
				document = parser.parse(input);
				// The "*" namespace matches the element by local name in any namespace; only the
				// first match is used.
				node = document.getElementsByTagNameNS("*", "CreateServiceUserAndLoginToken").item(0);
				if (node != null) {
					// The user name is always the fixed string "serviceUser" and the password is
					// the token text.
					credential.put("licenseUser", "serviceUser");
					credential.put("licensePassword", node.getTextContent());
				}	
			}
			return credential;
		} catch (LicenseManagerException e) {
			throw e;
		} catch (Exception e) {
			logger.error(this.getErrorMessage(sldUrl + "CreateServiceUserAndLoginToken"), e);			
		} finally {
			// Only the stream from the last request is closed here.
			closeInputStream(input);
		}
		
		return Collections.emptyMap();
	}

	@Override
	protected List<ServerInfo> getDatabaseInstances() {
		// The expected response type is kept in a field on this instance, so it is set before each
		// request.
		this.mediaTypeOfRepsonse = MediaType.APPLICATION_XML;
		return handleServerCommunicationWithLogin("DatabaseInstances", "GET", null, new DefaultDataReceivedCallback<List<ServerInfo>>() {

			@Override
			public List<ServerInfo> received(Document document) {
				return getDatabaseInstances(document);
			}
			
		});
	}

	@Override
	public List<CompanyInfo> getCompanyList(final String serverName, final String dbType) {
		// Queries the same tenant list as getLicenseServerInfo but returns one entry per child
		// node of the root without filtering by id. The component checks run inside the callback,
		// after the connection check.
		return handleServerCommunicationWithLogin(new ActionCallback<List<CompanyInfo>>() {
			
			@Override
			public List<CompanyInfo> call(HttpsConnection httpProxy) {
				if (httpProxy == null) {
					logger.error("The connection to SLD is invalid!");
					return null;
				}				
				final String actionUrl;
				
				if (context.getComponentId() == null)
					throw new LicenseManagerException("Component ID should not be null; please invoke register firstly or check the initialization of license proxy module");
				if (context.getComponentType() == null)
					throw new LicenseManagerException("Component type should not be null");
				actionUrl = sldUrl + "GetTenantsInfo?ComponentId=" + context.getComponentId() + "&ComponentType='" + context.getComponentType() + "'";
				if (!httpProxy.open("GET", actionUrl))
					return null;

				handleErrorStream(httpProxy);
				
				List<CompanyInfo> compList = new ArrayList<CompanyInfo>();
				InputStream input = null;
				try {
					input = httpProxy.getResponse();
					if (input == null) {
						logger.error(getErrorMessage(actionUrl));
						return Collections.emptyList();
					}

					Element root = getDocumentBuilder().parse(input).getDocumentElement();
					NodeList tenants = root.getChildNodes();
					
					for (int i = 0; i < tenants.getLength(); i++ ) {
						Node tenant = tenants.item(i);
						compList.add(getCompanyInfo(tenant));
					}
				} catch (Exception e) {
					logger.error(getErrorMessage(actionUrl), e);					
					return Collections.emptyList();
				} finally {
					closeInputStream(input);
				}
				
				return compList;
			}
		});		
	}

	@Override
	protected String getSLDUrl() {
		if (context.getSldServerInfo().getPort() == 80)
			return String.format("%s://%s/sld/sld%s.svc/", context.getSldServerInfo().getProtocol(), context.getSldServerInfo().getHostName(), context.getoDataVersion());
		else
			return String.format("%s://%s:%s/sld/sld%s.svc/", context.getSldServerInfo().getProtocol(), context.getSldServerInfo().getHostName(), context.getSldServerInfo().getPort(), context.getoDataVersion());
	}

	@Override
	public List<Module> getUserLicensdModule(String user, String installNo) {
		// Unlike getVersion, this always fetches fresh licence server info from SLD and stores it
		// in the context before delegating.
		AppServerInfo srvInfo = getLicenseServerInfo();
		if (srvInfo == null) {
			logger.error("The license server info retrieved from SLD info is NULL");
			return Collections.emptyList();
		}
		else {
			srvInfo.clearDefaultValues();
			this.context.setLicenseServerInfo(srvInfo);
		}
		
		// Guarded by the debug level although the message is written at info level.
		if (logger.isDebugEnabled())
			logger.info("License server URL: " + srvInfo.getUrl());
		
		return retrieveUserLicensdModule(user, installNo);
	}

	@Override
	public DataSource getB1DataSourceBySiteUser(String serverName, String dbType,
			String siteUser, String siteUserpassword, int port) {
		// These site-user and company-user operations are not available here and always throw.
		throw new UnsupportedOperationException("Get data source by site user is not supported in B1 OnDemand solution");
	}

	@Override
	public boolean authSiteUser(String siteUser, String password) {
		throw new UnsupportedOperationException("Authenticattion of site user is not supported in B1 OnDemand solution");
	}

	@Override
	public boolean authCompanyUser(String serverName, String dbType,
			String user, String password, String companyName) {
		throw new UnsupportedOperationException("Authentication of company user is not supported in B1 OnDemand solution");
	}

	@Override
	public boolean authCompanyUser(CompanyUserInfo cmpUserInfo) {
		throw new UnsupportedOperationException("Authentication of company user is not supported in B1 OnDemand solution");
	}

	@Override
	public List<CompanyInfo> getCompanyList(String serverName, int port, CommonConstant.DBType dbType) {
		// Passes the enum's name to the inherited overload that takes the type as a string.
		return getCompanyList(serverName, port, dbType.name());
	}
	
	/**
	 * Method used to get the URL to retrieve B1 database info of company tenant
	 * 
	 * @param cmpId
	 * @return relative URL of the tenant's company database
	 */
	@Override
	protected String getURL4CompanyDatabase(String cmpId) {
		// For cmpId 12 this gives "Tenants(12)/CompanyDatabase".
		return "Tenants(" + cmpId + ")/CompanyDatabase";
	}

	@Override
	public DataSource getB1DataSourceBySiteUser(String serverName, CommonConstant.DBType dbType, 
			String siteUser, String password, int port) {
		// Delegates to the string overload above, so this also throws
		// UnsupportedOperationException.
		return getB1DataSourceBySiteUser(serverName, dbType.name(), siteUser, password, port);
	}

	@Override
	protected boolean needSecutiryToken() {
		// A security token is always requested for this deployment.
		return true;
	}
}
