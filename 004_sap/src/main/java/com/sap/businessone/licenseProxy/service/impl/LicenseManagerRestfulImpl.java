/*
 * Sends the license proxy's requests to the SLD and to the licence server over HTTP(S), and turns
 * the answers into companies, servers, licensed modules and database connections. Most requests go
 * through communicate. It takes the Accept header and the parser (a DOM or the raw JSON text) from
 * the shared mediaTypeOfRepsonse field, so each public method sets that field just before its
 * call. Calls that need a session first post the service user's token to the logon function, then
 * run on that same connection, which is disconnected in finally. Data-source and connection
 * lookups fetch the component's tenant list and turn each listed database user into a
 * B1DataSource. Several interface methods throw UnsupportedOperationException.
 */
package com.sap.businessone.licenseProxy.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.businessone.config.CommonConstant;
import com.sap.businessone.exception.ReturnCodeConstant;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.license.to.TransportObject;
import com.sap.businessone.licenseProxy.crypto.AlgorithmEnum;
import com.sap.businessone.licenseProxy.crypto.CharacterSet;
import com.sap.businessone.licenseProxy.crypto.DKeyBaseService;
import com.sap.businessone.licenseProxy.model.CompanyInfo;
import com.sap.businessone.licenseProxy.model.Module;
import com.sap.businessone.licenseProxy.model.SBOUserInfo;
import com.sap.businessone.licenseProxy.model.ServerInfo;
import com.sap.businessone.licenseProxy.service.AppServerInfo;
import com.sap.businessone.licenseProxy.service.CompanyUserInfo;
import com.sap.businessone.licenseProxy.service.DBCredentialStrategy;
import com.sap.businessone.licenseProxy.service.DataSource;
import com.sap.businessone.licenseProxy.service.LicenseManagerException;
import com.sap.businessone.licenseProxy.service.impl.model.json.GetCurrentTenantsInfoResponse;
import com.sap.businessone.licenseProxy.service.impl.model.json.RegisterAnalyticsServerResponse;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the LicenseManager implementations that talk to the SLD's OData service and to the
 * licence server's REST interface over HTTP(S). Requests go out through HttpsConnection; OData
 * feeds are parsed as Atom XML (property nodes keep their "d:" prefix), other answers as JSON.
 * Calls that need an SLD session first log on with the service user held in the SLD server info.
 */
public abstract class LicenseManagerRestfulImpl extends AbstractLicenseManagerImpl {
	private static final Log logger = LogFactory.getLogger(LicenseManagerRestfulImpl.class);

	/**
	 * The form in which the next request wants its answer.
	 */
	protected enum MediaType {
		/**
		 * The Accept header value sent with a request. The XML variant lists both the Atom and the
		 * plain XML types, so an answer in either form is accepted.
		 */
		APPLICATION_JSON("application/json"), APPLICATION_XML("application/atom+xml, application/xml");

		private final String acceptType;

		MediaType(String acceptType) {
			this.acceptType = acceptType;
		}
	}

	/**
	 * Base URL that relative service names and the logon function are appended to. It must end
	 * with a slash, as getSLDUrl builds it, because getFullURL and loginByServiceUser concatenate
	 * without a separator.
	 */
	protected String sldUrl;
	protected String licenseUrl;
	/**
	 * Shared by every request of this instance: communicate reads it to choose the Accept header
	 * and whether the callback gets a string or a parsed Document. Callers therefore set it right
	 * before each call; a call that skips this inherits whatever the previous call left (XML at
	 * first).
	 */
	protected MediaType mediaTypeOfRepsonse = MediaType.APPLICATION_XML;
	/** The logon function for the service user, and whether it takes the account besides the token. */
	protected String logonByServiceUser_serviceName;
	protected boolean logonByServiceUser_needAccount;

	/**
	 * All database instances registered in the SLD.
	 */
	protected abstract List<ServerInfo> getDatabaseInstances();

	/**
	 * URL, relative to the SLD URL, of the company database of a company (tenant) ID.
	 */
	protected abstract String getURL4CompanyDatabase(String cmpId);

	/**
	 * Whether requests carry the SLD application security token.
	 */
	protected abstract boolean needSecutiryToken();

	/**
	 * The service user name and token ("licenseUser", "licensePassword") obtained with an
	 * administrator's credentials; empty when they are refused.
	 */
	public abstract Map<String, String> getLoginCrendential(String userName, String userPassword);

	/**
	 * Builds the SLD OData root from the server info, e.g. host sld01 and port 40000 give
	 * <protocol>://sld01:40000/sld/sld.svc/. The protocol is printed in its string form, unlike in
	 * getLicenseUrl, and the trailing slash lets service names be appended directly.
	 */
	protected String getSLDUrl() {
		AppServerInfo sld = context.getSldServerInfo();
		return String.format("%s://%s:%s/sld/sld.svc/", sld.getProtocol(), sld.getHostName(), sld.getPort());
	}

	/**
	 * The licence server's REST interface: https://host:port/license/ (http when the server info
	 * says so).
	 */
	protected String getLicenseUrl() {
		AppServerInfo license = context.getLicenseServerInfo();
		// Any protocol value other than http yields https.
		String protocol = license.getProtocol() == AppServerInfo.Protocol.http ? "http" : "https";
		return String.format("%s://%s:%s/license/", protocol, license.getHostName(), license.getPort());
	}

	/**
	 * Relative service paths are resolved against the SLD URL.
	 */
	protected String getFullURL(String url) {
		// Absolute URLs pass through unchanged; relative ones such as GetTenantsInfo?... are
		// appended to the sldUrl field, not recomputed from the context.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return sldUrl + url;
	}

	/**
	 * The SLD's system information under the names the factory reads ("Version"): the SLD offers
	 * its version to callers without a session (GetSLDVersion); empty when the SLD cannot be
	 * reached.
	 */
	public Map<String, String> getSystemInfo() {
		// The version answer is parsed as XML, so the shared media type is reset in case an
		// earlier call left it at JSON.
		this.mediaTypeOfRepsonse = MediaType.APPLICATION_XML;
		String version = handleServerCommunication("GetSLDVersion", HttpsConnection.HTTP_METHOD_GET,
				new DefaultDataReceivedCallback<String>() {
					@Override
					public String received(Document document) {
						// The element is found by its local name anywhere in the tree, whatever
						// its prefix. A failed request makes handleServerCommunication return
						// null, and then no Version entry is added.
						Node node = findElement(document.getDocumentElement(), "GetSLDVersion");
						return node == null ? null : node.getTextContent();
					}
				});
		Map<String, String> info = new HashMap<String, String>();
		if (version != null) {
			info.put("Version", version);
		}
		return info;
	}

	/**
	 * Whether the SLD accepts the service user and token.
	 */
	public boolean loginByServiceUser(String user, String token) {
		// Each check uses its own connection, closed in finally whether the logon succeeds, fails
		// or throws.
		HttpsConnection httpProxy = new HttpsConnection(needSecutiryToken());
		try {
			return loginByServiceUser(httpProxy, user, token);
		} finally {
			httpProxy.disconnect();
		}
	}

	/**
	 * Logs the connection on with the service user and token.
	 */
	private boolean loginByServiceUser(HttpsConnection httpProxy, String user, String token) {
		// With needAccount set, both values are required; otherwise only the token is, and the
		// user is neither checked nor sent.
		if (token == null || (logonByServiceUser_needAccount && user == null)) {
			logger.error("No service user credential to log on to SLD");
			return false;
		}
		Map<String, String> parameters = new HashMap<String, String>();
		if (logonByServiceUser_needAccount) {
			parameters.put("Account", user);
		}
		parameters.put("Token", token);
		// The body is the JSON object from generateParameterPlainString, which is never null here
		// because Token is always present.
		String logonUrl = sldUrl + logonByServiceUser_serviceName;
		if (!httpProxy.open(HttpsConnection.HTTP_METHOD_POST, logonUrl)) {
			return false;
		}
		String parameterString = generateParameterPlainString(parameters);
		httpProxy.doOutput(true);
		httpProxy.send(parameterString.getBytes());
		InputStream input = null;
		try {
			// Checking the status before reading the body turns 401/403 into an invalid-credential
			// exception and other error statuses into an unreachable one. Either is caught below
			// and reported as false.
			handleErrorStream(httpProxy);
			input = httpProxy.getResponse();
			// The logged parameter text holds the account but masks the token.
			loginResultHandler(logonByServiceUser_serviceName, input, "{Account=" + user + ", Token=***}");
			// Reached only when the answer element parsed to true; otherwise loginResultHandler
			// has thrown.
			return true;
		} catch (LicenseManagerException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			closeInputStream(input);
		}
	}

	/**
	 * Same as the four-argument form with no parameters, so no request body is written.
	 */
	protected <T> T handleServerCommunication(String url, String method, DataReceivedCallback<T> callback) {
		return handleServerCommunication(url, method, null, callback);
	}

	/**
	 * One request without a session; null when it fails.
	 */
	protected <T> T handleServerCommunication(String url, String method, Map<String, String> parameters,
			DataReceivedCallback<T> callback) {
		// A fresh connection per request, disconnected in finally even when communicate throws.
		HttpsConnection httpProxy = new HttpsConnection(needSecutiryToken());
		try {
			return communicate(httpProxy, url, method, parameters, callback);
		} finally {
			httpProxy.disconnect();
		}
	}

	protected <T> T handleServerCommunicationWithLogin(String url, String method, DataReceivedCallback<T> callback) {
		return handleServerCommunicationWithLogin(url, method, null, callback);
	}

	/**
	 * One request inside a service user session; null when the logon or the request fails.
	 */
	protected <T> T handleServerCommunicationWithLogin(final String url, final String method,
			final Map<String, String> parameters, final DataReceivedCallback<T> callback) {
		return handleServerCommunicationWithLogin(new ActionCallback<T>() {
			@Override
			public T call(HttpsConnection httpProxy) {
				// Null means the logon failed: the request is skipped, and the caller sees the
				// same null as for a failed request.
				if (httpProxy == null) {
					return null;
				}
				return communicate(httpProxy, url, method, parameters, callback);
			}
		});
	}

	/**
	 * Runs the action on a connection logged on with the service user; when the logon fails the
	 * action gets null.
	 */
	protected <T> T handleServerCommunicationWithLogin(ActionCallback<T> action) {
		HttpsConnection httpProxy = new HttpsConnection(needSecutiryToken());
		try {
			// Logs on with whatever service user the context's SLD server info holds at this
			// moment; getDatabaseInstancesWithAdminCredential swaps that user temporarily.
			if (!loginByServiceUser(httpProxy, context.getSldServerInfo().getUserName(),
					context.getSldServerInfo().getUserPassword())) {
				logger.error("Failed to log on to SLD with the service user: " + context.getSldServerInfo());
				// Running the action with null lets it choose its own failure result; the
				// URL-based form turns this into null.
				return action.call(null);
			}
			// The action must finish using the connection inside call, because the finally
			// disconnects it as soon as call returns.
			return action.call(httpProxy);
		} finally {
			httpProxy.disconnect();
		}
	}

	/**
	 * Runs one request on a given connection, logged on or not. A failed open, an error status or
	 * a bad answer is logged and ends as null; none of these is thrown.
	 */
	private <T> T communicate(HttpsConnection httpProxy, String url, String method, Map<String, String> parameters,
			DataReceivedCallback<T> callback) {
		String fullUrl = getFullURL(url);
		// Null when there are no parameters; then no body is written, and send(null) still issues
		// the request.
		String parameterString = generateParameterPlainString(parameters);
		httpProxy.setAcceptType(mediaTypeOfRepsonse.acceptType);
		if (!httpProxy.open(method, fullUrl)) {
			return null;
		}
		if (parameterString != null) {
			httpProxy.doOutput(true);
			httpProxy.send(parameterString.getBytes());
		} else {
			httpProxy.send(null);
		}
		// Unlike handleErrorStream, an error status here is only logged, with Password and Token
		// values masked, and the method returns null rather than throwing.
		if (httpProxy.getResponseCode() >= 400) {
			logger.error(getErrorMessage(fullUrl, maskPassword(parameters)) + ": " + httpProxy.getErrorMessage());
			return null;
		}
		InputStream input = httpProxy.getResponse();
		if (input == null) {
			logger.error(getErrorMessage(fullUrl));
			return null;
		}
		try {
			// JSON callbacks get the whole body as a string. All other answers are parsed into a
			// DOM first, so a DOCTYPE or malformed XML ends in the catch below.
			if (mediaTypeOfRepsonse == MediaType.APPLICATION_JSON) {
				return callback.received(StringUtil.getStringFromInputStream(input));
			}
			return callback.received(getDocumentBuilder().parse(input));
		} catch (Exception e) {
			logger.error(getErrorMessage(fullUrl, maskPassword(parameters)), e);
			return null;
		} finally {
			closeInputStream(input);
		}
	}

	/**
	 * A failed request (status 400 or above) ends with LicenseManagerException carrying the
	 * server's error text.
	 */
	protected void handleErrorStream(HttpsConnection httpProxy) {
		int responseCode = httpProxy.getResponseCode();
		if (responseCode >= 400) {
			String message = httpProxy.getErrorMessage();
			logger.error("SLD answered " + responseCode + ": " + message);
			// Example: 401 or 403 map to the invalid-credential code, while 404 or 500 map to the
			// unreachable code. Statuses below 400 return without any check.
			String returnCode = (responseCode == 401 || responseCode == 403)
					? ReturnCodeConstant.RC_SLD_LOGIN_INVALID_CREDENTIAL
					: ReturnCodeConstant.RC_SLD_CONN_UNREACHABLE;
			throw new LicenseManagerException(returnCode, "SLD answered " + responseCode + ": " + message);
		}
	}

	/**
	 * A logon answer holds the boolean result in the element named like the logon function; any
	 * other value than true means the credentials were refused.
	 */
	protected void loginResultHandler(String command, InputStream input, String parameterString) {
		// An answer with no body counts as an unreachable SLD, not a refused logon.
		if (input == null) {
			throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_CONN_UNREACHABLE, getErrorMessage(sldUrl + command,
					parameterString));
		}
		String result = null;
		try {
			Document document = getDocumentBuilder().parse(input);
			Node node = findElement(document.getDocumentElement(), command);
			// A missing element leaves result null; surrounding whitespace is trimmed before the
			// check.
			result = node == null ? null : node.getTextContent().trim();
		} catch (Exception e) {
			throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_CONN_UNREACHABLE, e,
					getErrorMessage(sldUrl + command, parameterString));
		}
		// Boolean.parseBoolean accepts only true, ignoring case, so null, false, 1 or any other
		// text refuse the logon. A parse failure was already reported above as unreachable
		// instead.
		if (!Boolean.parseBoolean(result)) {
			throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_LOGIN_INVALID_CREDENTIAL, "Logon by " + command
					+ " is refused");
		}
	}

	/**
	 * The element with the local name given, the root included; any prefix is ignored.
	 */
	private Node findElement(Element element, String localName) {
		// Compares qualified names: for GetSLDVersion both GetSLDVersion and d:GetSLDVersion
		// match, but XGetSLDVersion does not, since the suffix must follow a colon.
		String name = element.getNodeName();
		if (name.equals(localName) || name.endsWith(":" + localName)) {
			return element;
		}
		NodeList children = element.getChildNodes();
		// Depth-first in document order: the first match of a pre-order walk wins, and text and
		// other non-element children are skipped.
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Node found = findElement((Element) children.item(i), localName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A namespace-aware parser that resolves no external entities; names keep their prefixes
	 * ("d:Name"), and a function's answer is found by its local name whatever its prefix.
	 */
	protected DocumentBuilder getDocumentBuilder() {
		try {
			// A new factory and builder on every call, so no builder is shared between requests.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Any DOCTYPE makes parsing fail, and external entities are neither loaded nor
			// expanded.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new LicenseManagerException(e);
		}
	}

	/**
	 * The "entry" elements of an Atom feed.
	 */
	protected NodeList getEntryList(Document document) {
		// Matches by qualified name, so only entries written without a prefix are found.
		return document.getElementsByTagName("entry");
	}

	/**
	 * The property elements (d:...) inside the m:properties element of an entry.
	 */
	protected NodeList getPropertyNodesFromEntryNode(Node entryNode) {
		// Also matched by qualified name, so the element must carry the m prefix; only the first
		// one is read.
		NodeList properties = ((Element) entryNode).getElementsByTagName("m:properties");
		if (properties.getLength() == 0) {
			// An entry without properties yields the empty child list of a new fragment, so
			// callers can loop without a null check.
			return entryNode.getOwnerDocument().createDocumentFragment().getChildNodes();
		}
		// The child list includes whitespace text nodes. Callers ignore them because their node
		// name, #text, matches no property.
		return properties.item(0).getChildNodes();
	}

	/**
	 * A company from one element of a tenant list (its children are the tenant's properties);
	 * null for text between the elements.
	 */
	protected CompanyInfo getCompanyInfo(Node tenant) {
		if (!(tenant instanceof Element)) {
			return null;
		}
		CompanyInfo company = new CompanyInfo();
		NodeList properties = tenant.getChildNodes();
		for (int i = 0; i < properties.getLength(); i++) {
			Node property = properties.item(i);
			String name = property.getNodeName();
			// Strips any prefix: d:TenantId has ':' at index 1, leaving TenantId. A name without
			// ':' gives index -1 and is kept whole.
			name = name.substring(name.indexOf(':') + 1);
			// Unknown properties and text nodes fall through every branch and leave the company
			// unchanged.
			String value = property.getTextContent();
			if (name.equals("TenantId")) {
				company.setId(value);
			} else if (name.equals("CompanyName")) {
				company.setName(value);
			} else if (name.equals("CompanyDatabaseName")) {
				company.setDbName(value);
			} else if (name.equals("Version")) {
				company.setVersion(value);
			} else if (name.equals("Localization")) {
				company.setLocalization(value);
			}
		}
		return company;
	}

	/**
	 * Database instances from a DatabaseInstances feed.
	 */
	protected List<ServerInfo> getDatabaseInstances(Document document) {
		if (document == null) {
			// A null document, as from a failed request, yields an immutable empty list.
			return Collections.emptyList();
		}
		List<ServerInfo> servers = new ArrayList<ServerInfo>();
		NodeList entries = getEntryList(document);
		for (int i = 0; i < entries.getLength(); i++) {
			// Every entry adds one ServerInfo, even when none of its properties are recognised.
			ServerInfo server = new ServerInfo();
			NodeList properties = getPropertyNodesFromEntryNode(entries.item(i));
			for (int j = 0; j < properties.getLength(); j++) {
				Node property = properties.item(j);
				String name = property.getNodeName();
				String value = property.getTextContent();
				// Names are compared with the d prefix included; both spellings listed for ID,
				// type and user name are accepted.
				if (name.equals("d:ID") || name.equals("d:Id")) {
					server.setId(StringUtil.parseInt(value));
				} else if (name.equals("d:Name")) {
					server.setServerName(value);
				} else if (name.equals("d:Type") || name.equals("d:ServerType")) {
					server.setDbType(value);
				} else if (name.equals("d:Port")) {
					server.setPort(StringUtil.parseInt(value));
				} else if (name.equals("d:Username") || name.equals("d:UserName")) {
					server.setUserName(value);
				} else if (name.equals("d:Password")) {
					server.setPassword(value);
				}
			}
			servers.add(server);
		}
		return servers;
	}

	/**
	 * The database instances, read with a logon by the given administrator.
	 */
	protected List<ServerInfo> getDatabaseInstancesWithAdminCredential(String userName, String password) {
		// Exchanges the administrator's credentials for a service user name and token; an empty
		// map means they were refused.
		Map<String, String> credential = getLoginCrendential(userName, password);
		if (credential.isEmpty()) {
			throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_LOGIN_INVALID_CREDENTIAL,
					"Failed to log on to SLD as " + userName);
		}
		// Saves the current service user and installs the one just obtained, so that
		// getDatabaseInstances logs on with it. The saved values are restored in finally, even
		// when the lookup throws. The context object is changed in place for the duration of the
		// call.
		String formerUser = context.getSldServerInfo().getUserName();
		String formerPassword = context.getSldServerInfo().getUserPassword();
		context.getSldServerInfo().setUserName(credential.get("licenseUser"));
		context.getSldServerInfo().setUserPassword(credential.get("licensePassword"));
		try {
			List<ServerInfo> servers = getDatabaseInstances();
			return servers == null ? Collections.<ServerInfo> emptyList() : servers;
		} finally {
			context.getSldServerInfo().setUserName(formerUser);
			context.getSldServerInfo().setUserPassword(formerPassword);
		}
	}

	/**
	 * Same server when the type matches and the normalized names (with the user's port) match.
	 */
	protected boolean isSameServer(ServerInfo server, CompanyUserInfo cmpUserInfo) {
		// The type comparison ignores case, and a server without a type never matches.
		if (server.getDbType() == null || !server.getDbType().equalsIgnoreCase(cmpUserInfo.getDbType())) {
			return false;
		}
		// Example: address db01 and port 30015 give db01:30015. The bare address is also tried
		// below, so a server registered without a port still matches. With port 0 or less, both
		// comparisons use the bare address.
		String userServer = cmpUserInfo.getServerPort() > 0
				? cmpUserInfo.getServerAddress() + ":" + cmpUserInfo.getServerPort()
				: cmpUserInfo.getServerAddress();
		return StringUtil.compareByNormalizedServerName(server.getServerName(), userServer)
				|| StringUtil.compareByNormalizedServerName(server.getServerName(), cmpUserInfo.getServerAddress());
	}

	/**
	 * Parameters as the JSON object the SLD reads a function call's parameters from
	 * ({"name":"value",...}); null for no parameters.
	 */
	protected String generateParameterPlainString(Map<String, String> parameters) {
		// Null and empty both yield null, which communicate treats as no request body.
		if (parameters == null || parameters.isEmpty()) {
			return null;
		}
		JsonObject json = new JsonObject();
		// Example: {Token=abc} becomes {"Token":"abc"}; Gson escapes quotes and other special
		// characters in the values.
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			json.addProperty(parameter.getKey(), parameter.getValue());
		}
		return json.toString();
	}

	/**
	 * Null-tolerant close for finally blocks. A failing close is only logged, so it cannot replace
	 * the request's own result or exception.
	 */
	protected void closeInputStream(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				logger.warn("Failed to close response stream", e);
			}
		}
	}

	/**
	 * The service user token comes encrypted with the session ID as secret, using the SLD's
	 * encryption algorithm (3DES when none is known).
	 */
	protected String getDecryptedPassword(String cipherPassword, String sessionId) {
		// The alias from the context is looked up only when one is set.
		AlgorithmEnum algorithm = context.getEncryptAlgorithm() == null ? null
				: AlgorithmEnum.getByAlias(context.getEncryptAlgorithm());
		if (algorithm == null) {
			algorithm = AlgorithmEnum.ALG_3DES;
		}
		try {
			// The decrypted bytes are read as UTF-8, and the checked encoding exception is wrapped
			// as a LicenseManagerException.
			return new String(DKeyBaseService.unmarshallFromBase64(cipherPassword, sessionId, algorithm),
					CharacterSet.UTF8.toString());
		} catch (UnsupportedEncodingException e) {
			throw new LicenseManagerException(e);
		}
	}

	/**
	 * Checks a B1 user's company logon through the SLD (LogonBySBOUser answers 0 for success).
	 */
	protected boolean logonBySBOUser(String serverName, String companyName, String user, String password) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("ServerName", serverName);
		parameters.put("Company", companyName);
		parameters.put("B1User", user);
		parameters.put("Password", password);
		// The LogonBySBOUser answer is XML; setting the field here undoes any JSON mode left by an
		// earlier call.
		this.mediaTypeOfRepsonse = MediaType.APPLICATION_XML;
		Integer result = handleServerCommunicationWithLogin("LogonBySBOUser", HttpsConnection.HTTP_METHOD_POST, parameters,
				new DefaultDataReceivedCallback<Integer>() {
					@Override
					public Integer received(Document document) {
						Node node = findElement(document.getDocumentElement(), "LogonBySBOUser");
						return node == null ? null : Integer.valueOf(StringUtil.parseInt(node.getTextContent()));
					}
				});
		// Only a numeric 0 in the answer element counts as success. A failed logon, a failed
		// request or a missing element gives null, and so false.
		return result != null && result.intValue() == 0;
	}

	/**
	 * The modules the licence server licenses to a user, limited to one installation number; the
	 * licence server's REST call GetUserLicenseInfo answers the module list as XML text. The
	 * licence server is the context's at the time of the call (the OnDemand client reads it from
	 * the SLD just before).
	 */
	protected List<Module> retrieveUserLicensdModule(String user, String installNo) {
		// The request body takes the form {"getUserLicenseInfoParam":{"User":"..."}}.
		JsonObject param = new JsonObject();
		param.addProperty("User", user);
		JsonObject request = new JsonObject();
		request.add("getUserLicenseInfoParam", param);
		// This call builds its own connection and sets its own content and accept types; it uses
		// neither communicate nor the shared media type field.
		final String url = getLicenseUrl() + "GetUserLicenseInfo";
		HttpsConnection httpProxy = new HttpsConnection(needSecutiryToken());
		InputStream input = null;
		try {
			httpProxy.setContentType(HttpsConnection.CONTENT_TYPE_JSON);
			httpProxy.setAcceptType(HttpsConnection.CONTENT_TYPE_JSON);
			if (!httpProxy.open(HttpsConnection.HTTP_METHOD_POST, url)) {
				throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_CONN_UNREACHABLE, getErrorMessage(url));
			}
			httpProxy.doOutput(true);
			// The JSON body is encoded as UTF-8 explicitly.
			httpProxy.send(request.toString().getBytes(CharacterSet.UTF8.toString()));
			// An error status throws here, before the body is read.
			handleErrorStream(httpProxy);
			input = httpProxy.getResponse();
			JsonElement result = JsonParser.parseString(StringUtil.getStringFromInputStream(input)).getAsJsonObject()
					.get("getUserLicenseInfoResult");
			// A missing or non-object result means there is no usable licence information and is
			// reported as a licence-required failure.
			if (result == null || !result.isJsonObject()) {
				throw new LicenseManagerException(ReturnCodeConstant.RC_IMCE_LOGIN_LICENSE_REQUIRED, getErrorMessage(url));
			}
			JsonObject resultObject = result.getAsJsonObject();
			// A ReturnCode other than 0 is a refusal; an answer without ReturnCode is treated as
			// success.
			if (resultObject.has("ReturnCode") && resultObject.get("ReturnCode").getAsLong() != 0) {
				throw new LicenseManagerException(ReturnCodeConstant.RC_IMCE_LOGIN_LICENSE_REQUIRED,
						"Licence server refused the licence query with code " + resultObject.get("ReturnCode"));
			}
			// pModules holds the module list as XML text, which TransportObject turns into a
			// ModuleList.
			String modules = resultObject.has("pModules") ? resultObject.get("pModules").getAsString() : null;
			List<Module> licensed = new ArrayList<Module>();
			for (ModuleList.Module m : TransportObject.createTransportObject(ModuleList.class, modules).getModules()) {
				// Keeps only modules of the requested installation number: with modules for
				// installations A and B and installNo A, only A's are copied. installNo must not
				// be null, since equals is called on it.
				if (installNo.equals(m.getInstallNo())) {
					Module module = new Module();
					module.setDbType(m.getDbType());
					module.setInstallNo(m.getInstallNo());
					module.setKeyDesc(m.getKeyDesc());
					module.setKeyType(m.getKeyType());
					module.setReferingCount(m.getReferingCount());
					module.setBitmaskOfLicensedModules(m.getBitmaskOfLicensedModules());
					licensed.add(module);
				}
			}
			return licensed;
		} catch (IOException e) {
			throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_CONN_UNREACHABLE, e, getErrorMessage(url));
		} finally {
			closeInputStream(input);
			httpProxy.disconnect();
		}
	}

	@Override
	public List<CompanyInfo> getCompanyList(String serverName, int port, String dbType) {
		// Folds a positive port into the server name, e.g. db01 and 30015 become db01:30015; with
		// port 0 or less, the name is passed alone.
		return getCompanyList(port > 0 ? serverName + ":" + port : serverName, dbType);
	}

	@Override
	public List<ServerInfo> getConfigedServerList() {
		// A null answer from the subclass becomes an empty list.
		List<ServerInfo> servers = getDatabaseInstances();
		return servers == null ? Collections.<ServerInfo> emptyList() : servers;
	}

	@Override
	public boolean authAdminCredential(String dbUser, String dbPassword) {
		// The credentials count as valid exactly when they can be exchanged for a service user.
		return !getLoginCrendential(dbUser, dbPassword).isEmpty();
	}

	/**
	 * Registers this host server in the SLD; answers the component ID the SLD gave it.
	 */
	@Override
	public String registerAppServer(AppServerInfo server) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("HostName", server.getHostName());
		parameters.put("Port", String.valueOf(server.getPort()));
		// The protocol is sent as its enum constant name.
		parameters.put("Protocol", server.getProtocol().name());
		parameters.put("ComponentType", context.getComponentType());
		// The registration answer is JSON, so the callback receives the raw body text and maps it
		// with Gson.
		this.mediaTypeOfRepsonse = MediaType.APPLICATION_JSON;
		String id = handleServerCommunicationWithLogin("RegisterAnalyticsServer", HttpsConnection.HTTP_METHOD_POST,
				parameters, new DefaultDataReceivedCallback<String>() {
					@Override
					public String received(String jsonResp) {
						RegisterAnalyticsServerResponse response = new Gson().fromJson(jsonResp,
								RegisterAnalyticsServerResponse.class);
						return response == null ? null : response.getServerId();
					}
				});
		// Null covers a failed logon, a failed request and an answer without a server ID; all
		// three are reported as an invalid SLD status.
		if (id == null) {
			throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_STATUS_INVALID,
					"SLD returned no component ID for " + server);
		}
		return id;
	}

	@Override
	public boolean isRegistered(AppServerInfo server) {
		// Only the context's component ID decides; the server argument is not examined.
		return context.getComponentId() != null;
	}

	@Override
	public boolean unregisterAppServer(AppServerInfo server) {
		throw new UnsupportedOperationException("Unregistering an app server" + notSupported());
	}

	/**
	 * Every database user the SLD hands out for the company of the user (read-only ones
	 * included).
	 */
	@Override
	public List<DataSource> getB1DataSourceByCompanyUser(CompanyUserInfo cmpUserInfo) {
		List<DataSource> dataSources = new ArrayList<DataSource>();
		// Fetches the component's tenants afresh on every call; a failed fetch gives an empty list
		// and so no data sources.
		for (CompanyInfo company : getTenantsInfo()) {
			// Companies are matched to the user's schema by database name, ignoring case.
			// Companies without a database name are skipped, and all matching companies
			// contribute.
			if (company.getDbName() == null || !company.getDbName().equalsIgnoreCase(cmpUserInfo.getSchemaName())) {
				continue;
			}
			for (CompanyInfo.CompanyDBCredential credential : company.getDBCredentails()) {
				// Host, port and database type come from the user's company info, not from the
				// SLD; only the schema and the credentials come from the tenant list.
				B1DataSource ds = new B1DataSource(cmpUserInfo.getDbType());
				ds.setHost(cmpUserInfo.getServerAddress());
				ds.setPort(cmpUserInfo.getServerPort());
				ds.setSchema(company.getDbName());
				ds.setUserName(credential.getUserName());
				ds.setPassword(credential.getUserPassword());
				ds.setReadOnly(credential.isReadOnly());
				dataSources.add(ds);
			}
		}
		return dataSources;
	}

	/**
	 * The first database user with write access of the user's company; null when there is none.
	 */
	@Override
	public DataSource getB1DataSource(CompanyUserInfo cmpUserInfo) {
		return firstDataSource(cmpUserInfo, false);
	}

	@Override
	public Connection getB1Connection(CompanyUserInfo cmpUserInfo) {
		// Null when the company has no user with write access; a failed connection throws.
		return connect(getB1DataSource(cmpUserInfo));
	}

	@Override
	public Connection getDBConnectionByCompanyUser(CompanyUserInfo cmpUserInfo) {
		return connect(getB1DataSource(cmpUserInfo));
	}

	@Override
	public Connection getReadOnlyDBConnectionByCompanyUser(CompanyUserInfo cmpUserInfo) {
		// Uses the first read-only user in tenant-list order; null when there is none.
		return connect(firstDataSource(cmpUserInfo, true));
	}

	@Override
	public List<SBOUserInfo> getSBOUserInfoList(String companyDB) {
		throw new UnsupportedOperationException("Listing the B1 users of a company" + notSupported());
	}

	@Override
	public List<CompanyInfo> getCompanyListFilteredByUser(String sboUserName) {
		throw new UnsupportedOperationException("Filtering companies by B1 user" + notSupported());
	}

	@Override
	public DBCredentialStrategy getDBCredentialStrategy(CompanyUserInfo cmpUserInfo) {
		throw new UnsupportedOperationException("Retrieving the DB credential strategy" + notSupported());
	}

	@Override
	public Connection getSuperDBConnection(String dbAddress, int port, String dbType) {
		throw new UnsupportedOperationException("Get super DB connection" + notSupported());
	}

	@Override
	public Connection getSuperDBConnection(String dbAddress, int port, CommonConstant.DBType dbType) {
		// Delegates by enum name, so it ends in the same UnsupportedOperationException.
		return getSuperDBConnection(dbAddress, port, dbType.name());
	}

	@Override
	public DataSource getSuperDBDataSource(String dbAddress, int port, String dbType) {
		throw new UnsupportedOperationException("Get super DB data source" + notSupported());
	}

	@Override
	public DataSource getSuperDBDataSource(String dbAddress, int port, CommonConstant.DBType dbType) {
		// Delegates by enum name and likewise ends in UnsupportedOperationException.
		return getSuperDBDataSource(dbAddress, port, dbType.name());
	}

	private String notSupported() {
		return needSecutiryToken() ? ERROR_MSG_OD_NOT_SUPPORT : ERROR_MSG_OP_NOT_SUPPORT;
	}

	private DataSource firstDataSource(CompanyUserInfo cmpUserInfo, boolean readOnly) {
		// Returns the first data source whose read-only flag equals the one asked for, in the
		// order the tenant list gave the credentials; null when none matches.
		for (DataSource ds : getB1DataSourceByCompanyUser(cmpUserInfo)) {
			if (ds.isReadOnly() == readOnly) {
				return ds;
			}
		}
		return null;
	}

	private Connection connect(DataSource ds) {
		if (ds == null) {
			return null;
		}
		try {
			// Every data source built in this class is a B1DataSource, so the cast holds for
			// values from firstDataSource.
			return ((B1DataSource) ds).newConnection();
		} catch (SQLException e) {
			// SQL failures become a database-access LicenseManagerException that names the
			// connection URL.
			throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_DB_ACCESSFAILURE, e,
					"Failed to connect to " + ds.toConnectionUrl());
		}
	}

	/**
	 * The tenants of this component with their database credentials (GetTenantsInfo as JSON).
	 */
	private List<CompanyInfo> getTenantsInfo() {
		// Example: component ID 7 and type AS give
		// GetTenantsInfo?ComponentId=7&ComponentType='AS', a relative URL resolved against the SLD
		// root, with the type quoted as a string literal.
		String actionUrl = "GetTenantsInfo?ComponentId=" + context.getComponentId() + "&ComponentType='"
				+ context.getComponentType() + "'";
		this.mediaTypeOfRepsonse = MediaType.APPLICATION_JSON;
		// Runs after a service user logon; JSON mode hands the callback the body text.
		List<CompanyInfo> companies = handleServerCommunicationWithLogin(actionUrl, HttpsConnection.HTTP_METHOD_GET,
				new DefaultDataReceivedCallback<List<CompanyInfo>>() {
					@Override
					public List<CompanyInfo> received(String jsonResp) {
						GetCurrentTenantsInfoResponse response = new Gson().fromJson(jsonResp,
								GetCurrentTenantsInfoResponse.class);
						// An answer without the d wrapper counts as no data.
						return response == null || response.getD() == null ? null : response.populateCompanyInfo();
					}
				});
		// Null from any failure becomes an immutable empty list.
		return companies == null ? Collections.<CompanyInfo> emptyList() : companies;
	}

	private static String maskPassword(Map<String, String> parameters) {
		if (parameters == null) {
			return "";
		}
		// Works on a copy, so the caller's map keeps its real values.
		Map<String, String> masked = new HashMap<String, String>(parameters);
		// Only the Password and Token keys are masked; e.g. {B1User=u, Password=p} is logged as
		// {B1User=u, Password=***}, in HashMap order.
		for (String key : new String[] { "Password", "Token" }) {
			if (masked.containsKey(key)) {
				masked.put(key, "***");
			}
		}
		return masked.toString();
	}
}
