/*
 * Acts as the SAML2 identity provider's single sign-on endpoint. doGet and doPost parse an
 * authentication request and check the issuing service provider and its assertion consumer URL
 * against stored SP metadata. They then either send the browser to a role-specific login page or
 * build a SAML2 response for the current user. When a login is needed, the request is stored in
 * the session and its id travels to the login page as saml2TokenRef; the login page posts back to
 * doPost, which reloads the stored request and deletes it in its finally block. Once a user is
 * known, the IdP configuration and per-SP session are fetched or created, and an assertion with
 * user id, name, roles and locale is built. The response goes out over the HTTP POST binding or,
 * for SOAP callers, inside a PAOS/ECP envelope.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.SAMLSPMetadata;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.saml2.idp.EndpointUtils;
import com.sap.businessone.sld.saml2.idp.IdpConfigService;
import com.sap.businessone.sld.saml2.idp.IdpServiceFactory;
import com.sap.businessone.sld.saml2.idp.IdpSessionService;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;
import com.sap.businessone.sld.saml2.idp.configuration.SAMLROLE;
import com.sap.businessone.sld.saml2.idp.model.SAML2SSORequestEntity;
import com.sap.businessone.sld.utils.StringUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataEndpoint;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedSP;
import com.sap.security.saml2.idp.api.AssertionData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.idp.session.SPSession;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.PAOSDataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPResponse;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderRelayState;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(SSOServlet.class);
	/**
	 * Maps a role key to a login page URL. init fills it from init parameters named
	 * login-url-<role>, so a parameter login-url-ROLE_SBO gives the key ROLE_SBO;
	 * redirectToLoginPage reads it.
	 */
	private Map<String, String> loginURL = new HashMap<String, String>();

	/**
	 * Static, so these are shared by all instances and set by whichever instance last ran init;
	 * they are null until init has run.
	 */
	private static IdpConfigService idpConfigService = null;
	private static IdpSessionService idpSessionService = null;
	/**
	 * Fragments that createSOAPEnvelope joins into an envelope with an optional header and a body;
	 * the newlines only shape the text.
	 */
	private static final String SOAP_ENVELOPE_BEGINING = "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
	private static final String SOAP_ENVELOPE_ENDING = "</soap-env:Envelope>";
	private static final String SOAP_HEADER_BEGINING = "<soap-env:Header>\n";
	private static final String SOAP_HEADER_ENDING = "\n</soap-env:Header>\n";

	private static final String SOAP_BODY_BEGINING = "<soap-env:Body>\n";
	private static final String SOAP_BODY_ENDING = "\n</soap-env:Body>\n";

	/**
	 * Create the SAML2 Assertion Data
	 * 
	 * @param userinfo
	 * @param locale
	 * @return the assertion data with user id, name, roles and locale attributes
	 */

	private AssertionData getAssertionData(BaseUser userinfo, String locale) {

		User user = userinfo.getUser();

		AssertionData data = null;
		// Subject name: a negative user id falls back to the account name, otherwise the id is
		// used as text. For example, id -1 with name manager gives the subject manager, while id 5
		// gives 5.
		if (user.getId() < 0) {
			data = new AssertionData(userinfo.getName());
		} else {
			data = new AssertionData(user.getId().toString());
		}

		Map<String, Collection<String>> attrs = new HashMap<String, Collection<String>>();
		Collection<String> attr = new LinkedList<String>();

		// user_id always holds the numeric id, even when the subject above used the name.
		attr.add(user.getId().toString());
		attrs.put("user_id", attr);

		attr = new LinkedList<String>();
		attr.add(userinfo.getName());
		attrs.put("user_name", attr);

		// Roles mapped from the user's role ids; the list is empty when no id matches a known
		// role.
		attr = getSAMLRoles(userinfo);
		attrs.put("user_roles", attr);

		attr = new LinkedList<String>();
		attr.add(locale);

		// locale is null when the request had no locale parameter, which gives a one-element list
		// holding null.
		attrs.put("locale", attr);

		data.setAttributes(attrs);
		return data;
	}

	/**
	 * Retrieves the Collection of ROLE enum names, as they are defined in the
	 * SAMLROLE enum class, from the user info
	 * 
	 * @param currentUser
	 * @return
	 */
	private LinkedList<String> getSAMLRoles(BaseUser currentUser) {
		// Role ids 1 and 4 both map to ROLE_ADMIN, 2 to ROLE_SBO and 3 to ROLE_GUEST; other ids
		// are skipped. Duplicates are kept, so ids {1,4} give ROLE_ADMIN twice. doGet and doPost
		// compare the result against the RelayState text, so these names are what an SP must send
		// to request a role.
		LinkedList<String> roles = new LinkedList<String>();

		Integer[] roleids = currentUser.getRoleId();
		for (int i = 0; i < roleids.length; i++) {
			switch (roleids[i]) {
			case 1:
			case 4:
				roles.add(SAMLROLE.ROLE_ADMIN.toString());
				break;
			case 2:
				roles.add(SAMLROLE.ROLE_SBO.toString());
				break;
			case 3:
				roles.add(SAMLROLE.ROLE_GUEST.toString());
				break;
			}
		}

		return roles;
	}

	/**
	 * doGet and doPost treat a null result as nobody being logged in.
	 */
	private BaseUser getCurrentUser() {
		return (BaseUser) UserInfoHelper.getUserInfo();
	}

	/**
	 * Checks whether the given URL is one of the assertion consumer endpoints
	 * registered in the SP metadata
	 */
	private boolean isRegisteredAssertionConsumer(SAML2MetadataTrustedSP spProvider, String url) {
		// Uses exact string comparison, so a trailing slash or a different letter case in the
		// requested URL counts as unregistered.
		for (int i = 0; i < spProvider.getAssertionConsumerEndpoints().size(); i++) {
			if (url.equals(spProvider.getAssertionConsumerEndpoints().get(i).getLocation())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Redirect the client to the Login Screen
	 * 
	 * The login page gets the parameter "saml2TokenRef", which references the
	 * SAML2 SSO request stored in the session.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void redirectToLoginPage(String idpHostWithContextPath, HttpServletRequest request,
			HttpServletResponse response, String role) throws ServletException, IOException,
			SAML2Exception {

		// read SAML2 SSO request
		String samlRequest = request.getParameter("SAMLRequest");
		String relayState = request.getParameter("RelayState");

		SAML2SSORequestEntity saml2SSOReq = new SAML2SSORequestEntity();
		// The POST binding keeps the raw encoded request and RelayState. If SAMLRequest is absent
		// or empty, the entity is left without a profile or body.
		if (request.getMethod().equalsIgnoreCase("POST")) {

			if (samlRequest != null && samlRequest.length() > 0) {
				saml2SSOReq.setProfile("HttpPost");
				saml2SSOReq.setRequestBody(samlRequest);
				saml2SSOReq.setReplayState(relayState);
			}

		} else {
			// for redirect SSO request, the complete query string (which is a
			// complete URL) should be stored
			@SuppressWarnings("unchecked")
			Enumeration<String> param = request.getParameterNames();
			StringBuffer redirectBuf = new StringBuffer();
			redirectBuf.append(idpHostWithContextPath).append(request.getServletPath()).append("?");

			while (param.hasMoreElements()) {
				String key = param.nextElement();
				redirectBuf.append(key).append("=")
						.append(StringUtils.encodeURL(request.getParameter(key))).append("&");
			}
			// remove last "&"
			redirectBuf.deleteCharAt(redirectBuf.length() - 1);
			// With no parameters, the character deleted above was the '?', leaving just the host
			// and servlet path.
			String saml2Body = redirectBuf.toString();
			saml2SSOReq.setProfile("HttpRedirect");
			saml2SSOReq.setRequestBody(saml2Body);
			saml2SSOReq.setReplayState(relayState);
		}
		
		// Without a role from the caller, the first ;-separated part of RelayState picks the login
		// page; for example, RelayState ROLE_SBO;x gives ROLE_SBO.
		if(role==null)
		{
			role=relayState.split(";")[0];
		}
		
		// Null when no login-url-<role> init parameter exists for this role.
		String url = loginURL.get(role);

		String locale = request.getParameter("locale");
		// Appends locale with & or ? depending on whether the URL already has a query. Because the
		// test is indexOf > 0, a '?' at position 0 is treated as no query.
		if (locale != null && url != null) {
			if (url.indexOf("?") > 0) {
				url += "&locale=" + locale;
			} else {
				url += "?locale=" + locale;
			}
		}

		// A missing role mapping ends with a 404 and a plain-text message, and no request is
		// stored in the session.
		if (url == null || url.length() == 0) {
			logger.error("No logon page for this role, check log for details "
					+ relayState);
			response.getWriter().append(
					"No logon page for this ROLE, check log for details ");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.getWriter().close();

		} else {

			// store the SAML2 SSO request into session
			saml2SSOReq = idpSessionService.createNewSAML2SSORequest(request,
					saml2SSOReq);

			// pass the session id to the login page (page parameter)
			String urlWithRef;
			// The stored request's id becomes saml2TokenRef. The login page must send it back to
			// doPost, which looks it up, uses it once and destroys it.
			if (url.indexOf("?") > 0) {
				urlWithRef = url + "&saml2TokenRef=" + saml2SSOReq.getId();
			} else {
				urlWithRef = url + "?saml2TokenRef=" + saml2SSOReq.getId();
			}

			url = urlWithRef;

			// concat URL: host + login page
			int slashIndex = idpHostWithContextPath.lastIndexOf("/");
			String hostURL = idpHostWithContextPath.substring(0, slashIndex);
			String redFullURL = null;
			if (url.startsWith("/")) {
				redFullURL = hostURL + url;
			} else {
				redFullURL = hostURL + "/" + url;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("redirect full URL: " + redFullURL);
			}

			// The callers stop handling the request after this redirect by returning.
			response.sendRedirect(redFullURL);
		}
	}

	/**
	 * Collects each init parameter named login-url-<role> into loginURL, keyed by the suffix, then
	 * fetches the shared config and session services from the factory.
	 */
	public void init(ServletConfig config) throws ServletException {
		// read init parameters for the login pages per role
		Enumeration<String> names = config.getInitParameterNames();

		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (name != null && name.startsWith("login-url-")) {
				this.loginURL.put(name.substring("login-url-".length()), config.getInitParameter(name));
			}
		}

		idpConfigService = IdpServiceFactory.getIdpConfigService();
		idpSessionService = IdpServiceFactory.getIdpSessionService();
	}

	/**
	 * Get or create IdP session information
	 * 
	 * @param request
	 * @param userName
	 */
	private SLDIdPSessionImpl getIDPSessionInstance(HttpServletRequest request,
			String userName) {
		// Returns the IdP session bound to the request; userName is used only when no session
		// exists and a new one is created.
		SLDIdPSessionImpl idpSession = idpSessionService
				.getIdPSession(request);

		if (idpSession == null) {
			idpSession = idpSessionService
					.createNewIdPSession(request, userName);
		}

		return idpSession;
	}

	/**
	 * Get or create SP Session information
	 * 
	 * @param request
	 * @param spName
	 * @param userName
	 */
	private SPSession getSPSessionInstanceByName(HttpServletRequest request,
			String spName, String userName) {

		SLDIdPSessionImpl idpSession = getIDPSessionInstance(request, userName);
		SPSession spSession = idpSession.getSPSession(spName);

		// A new SP session is attached to the IdP session and written back through
		// updateIdPSession. Later requests from the same browser then find it by SP name and reuse
		// its session index.
		if (spSession == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format(
						"Can't find SP session by SP name %s for user %s; create a new SPSession",
						spName, userName));
			}
			spSession = idpSessionService.createNewSPSession(spName, userName);

			idpSession.setSPSession(spSession);
			idpSessionService.updateIdPSession(request, idpSession);
		}

		return spSession;

	}

	/**
	 * Handle the SAML2 SSO request, either directly or via a stored request
	 * reference coming back from the login page
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding("UTF-8");

		// Set only when the login page posts back. It is read before the try so the finally block
		// can destroy the stored request whether handling succeeds or fails.
		String saml2TokenRef = request.getParameter("saml2TokenRef");

		try {

			// set ODATA web context
			String locale = request.getParameter("locale");
			// Stored in the HTTP session under the name locale; the same value is also passed into
			// the assertion below.
			if (null != locale) {
				request.getSession().setAttribute("locale", locale);
			}
			// a new entity manager for each request: Tomcat reuses the thread, whose last one answers from its cache
			JPASession.closeSession();
			// Binds this request and response as the current web context before any metadata or
			// user lookup below runs.
			WebContext.putWebContext(request, response);

			SAML2AuthRequest saml2AuthnRequest = null;
			String replayState = null;

			// The literal string undefined, in any case and with surrounding spaces, counts as no
			// reference.
			if ((saml2TokenRef != null)
					&& !saml2TokenRef.trim().equalsIgnoreCase("undefined")) {
				// look up the SAML2 SSO request stored before the login page

				SAML2SSORequestEntity samlSSOReq = idpSessionService
						.getSAML2SSORequest(request, saml2TokenRef);

				// An unknown or already destroyed reference ends in the catch block and the error
				// page.
				if (samlSSOReq == null) {
					throw new RuntimeException(
							"invalid SAML2 SSO request reference token ");
				}

				// Redirect-binding requests were stored as the complete original URL, so the
				// browser is sent back to it and doGet parses it afresh. The finally block still
				// removes the stored request.
				if (samlSSOReq.isHTTPRedirect()) {
					// redirect to URL stored in the request body
					response.sendRedirect(samlSSOReq.getRequestBody());
					return;
				}
				saml2AuthnRequest = EndpointUtils
						.convertToSAML2AuthRequest(samlSSOReq);
				// The RelayState stored with the request is reused for the response, since this
				// post-back from the login page carries its own parameters.
				replayState = samlSSOReq.getReplayState();
			} else {
				// parse SAML2 SSO request; this sub-function may need to
				// process redirection at HTTP Redirect binding
				saml2AuthnRequest = EndpointUtils
						.parseSAML2AuthRequest(request);
			}

			// A request without an issuer name cannot be matched to SP metadata, so it fails here
			// before any lookup.
			if (saml2AuthnRequest.getIssuer().getName() == null) {
				throw new ServletException(
						"SAML2 SSO SP name is not provided");
			}

			String role = null;
			String sloURL = null;
			SAMLSPMetadata metadata = EndpointUtils
					.getSAMLSPMetadata(saml2AuthnRequest.getIssuer()
							.getName());
			SAML2MetadataTrustedSP spProvider = (SAML2MetadataTrustedSP) EndpointUtils
					.getSAML2MetadataTrustedProvider(metadata);
			// Without an ACS URL in the request, the SP's first registered assertion consumer
			// endpoint is used, along with its first single logout endpoint if it has one, and
			// role comes from the SP metadata. A supplied ACS URL must match a registered one
			// exactly, and role and sloURL then stay null.
			if (saml2AuthnRequest.getAssertionConsumerServiceURL() == null) {
				role = metadata.getRole();

				saml2AuthnRequest
						.setAssertionConsumerServiceURL(spProvider
								.getAssertionConsumerEndpoints().get(0)
								.getLocation());

				if (spProvider.getSingleLogoutEndpoints().size() > 0) {
					sloURL = spProvider.getSingleLogoutEndpoints().get(0)
							.getLocation();
				}
			} else if (!isRegisteredAssertionConsumer(spProvider,
					saml2AuthnRequest.getAssertionConsumerServiceURL())) {
				throw new ServletException(
						"Assertion consumer service URL is not registered for the SP");
			}

			String idpHostWithContextPath = EndpointUtils
					.getIdpHostWithContextPath(request);

			BaseUser user = getCurrentUser();

			// SOAP callers skip the login page. Without a current user, the token in their PL
			// cookie is redeemed from the user store.
			if (EndpointUtils.isSOAP(request)) {
				if (user == null) {
						user = doLoginServiceToken(request);
				}
			} else {
				String spRole = request.getParameter("RelayState");
				// A login is needed when nobody is logged in or when RelayState names a role the
				// user lacks. For example, a user with role ids {2} holds only ROLE_SBO, so
				// RelayState ROLE_ADMIN redirects. A null RelayState never forces a login for a
				// logged-in user.
				if ((user == null)
						|| ((!getSAMLRoles(user).contains(spRole)) && spRole != null)) {
					// Without a RelayState, the SP's own role picks the login page.
					redirectToLoginPage(idpHostWithContextPath, request,
							response, spRole == null ? metadata.getRole() : role);
					return;
				}
			}

			// get Idp configuration; the configuration represents a single SP
			// and user mapping.
			SAML2IdPConfigurationCustomImpl idpConfiguration = idpConfigService
					.getIdPConfiguration(request);

			// Fetched or created on each request, then written back after addSP below.
			if (idpConfiguration == null) {
				idpConfiguration = idpConfigService
						.createNewIdpConfiguration(idpHostWithContextPath, request);
			}

			String spName = saml2AuthnRequest.getIssuer().getName();
			String userName = user.getName();

			// get SPSession
			SPSession spSession = getSPSessionInstanceByName(request, spName,
					userName);

			// The SP session's index goes into the assertion, so repeated sign-ons from the same
			// browser to the same SP carry the same index.
			AssertionData data = getAssertionData(user, locale);
			data.setSessionIndex(spSession.getSessionIndex());
			// Records the SP with its ACS URL and logout URL in the configuration, then persists
			// it before the response is built from it. The logout URL is null when none was found
			// or the request named its own ACS.
			idpConfiguration.addSP(spName,
					saml2AuthnRequest.getAssertionConsumerServiceURL(), sloURL);
			
			
			idpConfigService.updateIdPConfiguration(request, idpConfiguration);

			SAML2Response saml2Response = SAML2IdPAPI.getInstance()
					.createSSOResponse(idpConfiguration, spName, data,
							saml2AuthnRequest);

			// SOAP requests get the response inside a SOAP envelope with an ECP header that names
			// the ACS URL and carries no relay state. Browser requests are answered through the
			// HTTP POST binding, preferring the stored RelayState over the one in this request.
			if (EndpointUtils.isSOAP(request)) {
				SOAPHeaderECPResponse ecpResponse = PAOSDataFactory
						.getInstance().createECPResponse(
								saml2AuthnRequest
										.getAssertionConsumerServiceURL());
				sendPAOSSAML2Response(response, ecpResponse, "", saml2Response);
			} else {
				HTTPPostBinding.sendSAML2Response(
						request,
						response,
						saml2Response,
						replayState != null ? replayState
								: HTTPPostBinding.extractSAMLRelayState(request));
			}
		} catch (Exception e) {
			// Any Exception from the handling above is logged with its stack trace and handed to
			// the error page.
			logger.error("Error while doing SAML SSO", e);

			// process and forward to error page

			EndpointUtils.redirectToErrorPage(e, request, response);
		} finally {
			// discard the stored SAML2 SSO request
			if (saml2TokenRef != null) {
				// The stored request is single use: it is removed even after an error, so a
				// repeated post-back with the same token fails the lookup.
				idpSessionService.destroySAML2SSORequest(request, saml2TokenRef);
			}
		}
	}

	/**
	 * Returns the user redeemed from the store for the first cookie named PL, which also removes
	 * that token; the result is null for an unknown token. A request without such a cookie throws
	 * IllegalStateException, which doPost turns into the error page.
	 */
	private BaseUser doLoginServiceToken(HttpServletRequest request) {
		for (Cookie cookie : request.getCookies()) {
			if ("PL".equals(cookie.getName())){
				return UserStoreServletContext.getUserStore().popUser(cookie.getValue());
			}
		}
		throw new IllegalStateException("Request is not authenticated");
	}

	/**
	 * Strips any XML declaration from the body, since a declaration may only start a document and
	 * not appear inside the envelope. It then wraps the header, only when non-empty, and the body.
	 * For example, body <?xml version="1.0"?><r/> with an empty header gives Envelope, Body, <r/>
	 * and the closing tags.
	 */
	static String createSOAPEnvelope(String soapBodyXML, String soapHeaderXML) {
		soapBodyXML = soapBodyXML.replaceAll("<\\?[xX][mM][lL].*\\?>", "");
		StringBuilder builder = new StringBuilder(1024);

		builder.append(SOAP_ENVELOPE_BEGINING);
		if (soapHeaderXML != null && soapHeaderXML.length() > 0) {
			builder.append(SOAP_HEADER_BEGINING);
			builder.append(soapHeaderXML);
			builder.append(SOAP_HEADER_ENDING);
		}
		builder.append(SOAP_BODY_BEGINING);
		builder.append(soapBodyXML);
		builder.append(SOAP_BODY_ENDING);
		builder.append(SOAP_ENVELOPE_ENDING);

		return builder.toString();
	}

	/**
	 * Builds the SOAP header from the ECP response element plus, when relayState is non-empty, a
	 * RelayState element on its own line, then writes the envelope as text/xml with caching
	 * disabled. The content length is counted in UTF-8 bytes, matching the encoding doPost set;
	 * any failure while writing is rethrown as SAML2Exception.
	 */
	static void sendPAOSSAML2Response(HttpServletResponse httpResponse,
			SOAPHeaderECPResponse ecpResponse, String relayState,
			SAML2Response saml2Response) throws SAML2Exception {
		StringBuilder builder = new StringBuilder(500);
		builder.append(ecpResponse.generate());
		if (relayState != null && relayState.length() > 0) {
			SOAPHeaderRelayState soapHeaderRelayState = PAOSDataFactory
					.getInstance().createRelayState(relayState);
			builder.append("\n");
			builder.append(soapHeaderRelayState.generate());
		}
		String soapHeaderXML = builder.toString();
		String saml2ResponseXML = saml2Response.generate();

		try {
			String soapEnvelope = createSOAPEnvelope(saml2ResponseXML,
					soapHeaderXML);

			httpResponse.setStatus(HttpServletResponse.SC_OK);
			httpResponse.setContentType("text/xml");
			httpResponse.setHeader("Cache-Control",
					"no-cache, no-store, must-revalidate, private");
			httpResponse.setHeader("Pragma", "no-cache");
			httpResponse.setContentLength(soapEnvelope.getBytes("UTF-8").length);

			PrintWriter writer = httpResponse.getWriter();
			writer.write(soapEnvelope);
		} catch (Exception e) {
			throw new SAML2Exception("Failed to write SOAP envelope", e);
		}
	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		response.setCharacterEncoding("UTF-8");

		String idpHostWithContextPath = EndpointUtils
				.getIdpHostWithContextPath(request);
		String locale = request.getParameter("locale");
		if (null != locale) {
			request.getSession().setAttribute("locale", locale);
		}
		// a new entity manager for each request: Tomcat reuses the thread, whose last one answers from its cache
		JPASession.closeSession();
		WebContext.putWebContext(request, response);

		// Follows the same flow as doPost but without the stored-request and SOAP branches: each
		// GET is parsed from its own parameters.
		try {
			// parse SAML2 SSO request; this sub-function may need to process
			// redirection at HTTP Redirect binding
			SAML2AuthRequest saml2AuthnRequest = EndpointUtils
					.parseSAML2AuthRequest(request);

			String role = null;
			String sloURL = null;

			if (saml2AuthnRequest.getIssuer().getName() == null) {
				throw new ServletException(
						"SAML2 SSO SP name is not provided");
			}

			SAMLSPMetadata metadata = EndpointUtils
					.getSAMLSPMetadata(saml2AuthnRequest.getIssuer()
							.getName());
			SAML2MetadataTrustedSP spProvider = (SAML2MetadataTrustedSP) EndpointUtils
					.getSAML2MetadataTrustedProvider(metadata);

			// Uses the same ACS choice as doPost: the first registered endpoint and the metadata
			// role when the request names none, otherwise an exact match is required.
			if (saml2AuthnRequest.getAssertionConsumerServiceURL() == null) {
				role = metadata.getRole();

				saml2AuthnRequest
						.setAssertionConsumerServiceURL(spProvider
								.getAssertionConsumerEndpoints().get(0)
								.getLocation());

				if (spProvider.getSingleLogoutEndpoints().size() > 0) {
					sloURL = spProvider.getSingleLogoutEndpoints().get(0)
							.getLocation();
				}
			} else if (!isRegisteredAssertionConsumer(spProvider,
					saml2AuthnRequest.getAssertionConsumerServiceURL())) {
				throw new ServletException(
						"Assertion consumer service URL is not registered for the SP");
			}

			BaseUser user = getCurrentUser();

			String spRole = request.getParameter("RelayState");
			if ((user == null)
					|| ((!getSAMLRoles(user).contains(spRole)) && spRole != null)) {
				// role is non-null only when the request named no ACS URL; without a RelayState, the
				// SP's own role picks the login page.
				redirectToLoginPage(idpHostWithContextPath, request, response,
						spRole == null ? metadata.getRole() : role);
				return;
			}

			// get Idp configuration; the configuration represents a single SP
			// and
			// user mapping.
			SAML2IdPConfigurationCustomImpl idpConfiguration = idpConfigService
					.getIdPConfiguration(request);

			if (idpConfiguration == null) {
				idpConfiguration = idpConfigService
						.createNewIdpConfiguration(idpHostWithContextPath, request);
			}

			String spName = saml2AuthnRequest.getIssuer().getName();
			String userName = user.getName();

			// get SPSession
			SPSession spSession = getSPSessionInstanceByName(request, spName,
					userName);

			AssertionData data = getAssertionData(user, locale);
			data.setSessionIndex(spSession.getSessionIndex());
			idpConfiguration.addSP(spName,
					saml2AuthnRequest.getAssertionConsumerServiceURL(), sloURL);
			idpConfigService.updateIdPConfiguration(request, idpConfiguration);

			SAML2Response saml2Response = SAML2IdPAPI.getInstance()
					.createSSOResponse(idpConfiguration, spName, data,
							saml2AuthnRequest);

			// RelayState comes from this request, since a GET has no stored request to supply one.
			HTTPPostBinding.sendSAML2Response(request, response, saml2Response,
					HTTPPostBinding.extractSAMLRelayState(request));

		} catch (Exception e) {
			logger.error("Error while doing SAML SSO", e);

			// process and forward to error page

			EndpointUtils.redirectToErrorPage(e, request, response);

		}
	}

}
