/*
 * Acts as a SAML2 identity-provider sign-on endpoint. doGet reads a deflated redirect-binding
 * request, and doPost reads either a POST-binding form or a PAOS SOAP message. Both paths parse
 * the authentication request, load the issuer's stored metadata to get its role, check or fill in
 * the assertion consumer URL and pick a single logout URL. Without a logged-on user, browser
 * requests are kept in cookies and sent to a role-specific login page from the init parameters,
 * while SOAP requests resolve the user from a one-time token through UserStore. Otherwise the
 * user's attributes and SP session index go into a response sent back through the matching
 * binding, and any exception is logged and routed to an error page.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.SAMLSPMetadataDAOImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.model.SAMLSPMetadata;
import com.sap.businessone.sld.model.SInfo;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;
import com.sap.businessone.sld.saml2.idp.configuration.SAMLROLE;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.security.saml2.cfg.exceptions.SAML2MetadataParseException;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataEndpoint;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataParser;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedProvider;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedSP;
import com.sap.security.saml2.idp.api.AssertionData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.idp.session.SPSession;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.PAOSDataFactory;
import com.sap.security.saml2.lib.bindings.PAOSHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML2 IdP single sign-on endpoint
 */
public class SSOServlet extends HttpServlet {

	/**
	 * Name of the cookie that holds the rebuilt GET request URL while the user logs on;
	 * cleanCookies also matches it.
	 */
	private static final String SAML_REDIRECT = "SAMLRedirect";
	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(SSOServlet.class);

	/**
	 * Maps a role to its login page URL. It is filled only in init from parameters named
	 * login-url-<role> and only read afterwards, so the plain HashMap is never written during
	 * requests.
	 */
	private Map<String,String> loginURL = new HashMap();

	
	/**
	 * Create SAML2 user specific Assertion data
	 * 
	 * @return SAML2 assertion data
	 */
	private AssertionData getAssertionData(BaseUser userinfo, String locale) {
		// The assertion subject is the user's name when the id is negative and the numeric id
		// otherwise. For example, id -1 gives getName() as the subject, and id 42 gives "42".
		User user = userinfo.getUser();
		
		AssertionData data = null;
		// Sample setting for external mappings to attribute queries
		if(user.getId().intValue() < 0)
			data = new AssertionData(userinfo.getName());
		else
			data = new AssertionData(user.getId().toString());

		// Sample authorization input to export user specific attributes
		Map<String, Collection<String>> attrs = new HashMap<String, Collection<String>>();
		// Every attribute is a one-element list except user_roles, which can hold no entries or
		// several.
		Collection<String> attr = new LinkedList<String>();
		attr.add(user.getId().toString());
		attrs.put("user_id", attr);
		
		attr= new LinkedList<String>();
		attr.add(userinfo.getName());
		attrs.put("user_name", attr);

		attr = getSAMLRoles(userinfo);
		attrs.put("user_roles", attr);
		
		attr= new LinkedList<String>();
		// Locale is added even when it is null, which happens when the request had no locale
		// parameter.
		attr.add(locale);
		attrs.put("locale", attr);

		data.setAttributes(attrs);

		return data;
	}

	/**
	 * Turns numeric role ids into role names: 1 and 4 become ROLE_ADMIN, 3 becomes ROLE_GUEST, 2
	 * becomes ROLE_SBO, and any other id is skipped. Duplicates stay, so ids {1, 4} give two
	 * ROLE_ADMIN entries.
	 */
	private LinkedList<String>  getSAMLRoles(BaseUser currentUser) {
		LinkedList<String> roles = new LinkedList<String>();
		BaseUser user = (BaseUser)currentUser;
		Integer[] roleids = user.getRoleId();
		for(int i = 0; i < roleids.length; i++) {
			switch(roleids[i]) {
			case 1:
			case 4:
				roles.add(SAMLROLE.ROLE_ADMIN.toString());
				break;
			case 3:
				roles.add(SAMLROLE.ROLE_GUEST.toString());
				break;
			case 2:
				roles.add(SAMLROLE.ROLE_SBO.toString());
				break;
			}
		}
		return roles;
	}

	/**
	 * @return the user logged on at the IdP, or null
	 */
	private BaseUser getCurrentUser() {
			return (BaseUser) UserInfoHelper.getUserInfo();
	}

	private boolean isRegisteredConsumerURL(SAML2MetadataTrustedSP spProvider, String url) {
		for (Object endpoint : spProvider.getAssertionConsumerEndpoints()) {
			if (url.equals(((SAML2MetadataEndpoint) endpoint).getLocation())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches names case-insensitively, and the loop condition also covers a request without
	 * cookies, where getCookies returns null.
	 */
	private void cleanCookies(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		for (int i = 0; (cookies != null) && (i < cookies.length); i++) {
			if (cookies[i].getName().equalsIgnoreCase("SAMLRequest")) {
				cookies[i].setMaxAge(0);
			}
			if (cookies[i].getName().equalsIgnoreCase("RelayState")) {
				cookies[i].setMaxAge(0);
			}
			if (cookies[i].getName().equalsIgnoreCase(SAML_REDIRECT)) {
				cookies[i].setMaxAge(0);
			}
		}
	}

	/**
	 * Keeps the pending request so it can continue after login. For a POST, it stores SAMLRequest
	 * and RelayState in 600-second cookies, but only if SAMLRequest is non-empty. For a GET, it
	 * stores the full rebuilt URL in a 60-second cookie. It then redirects to the login page for
	 * the role.
	 */
	private void redirectToLoginPage(HttpServletRequest request, HttpServletResponse response, String role)
			throws ServletException, IOException, SAML2Exception {

		String samlRequest = request.getParameter("SAMLRequest");
		String relayState = request.getParameter("RelayState");

		if (request.getMethod().equalsIgnoreCase("POST")) {
			if ((samlRequest != null) && (samlRequest.length() > 0)) {
				Cookie cookie = new Cookie("SAMLRequest", samlRequest);
				cookie.setPath("/");
				cookie.setMaxAge(600);
				// Cookies are marked secure only when the incoming request used https.
				if (request.getScheme().equalsIgnoreCase("https")) {
					cookie.setSecure(true);
				}
				response.addCookie(cookie);
				cookie = new Cookie("RelayState", relayState);
				cookie.setPath("/");
				if (request.getScheme().equalsIgnoreCase("https")) {
					cookie.setSecure(true);
				}
				cookie.setMaxAge(600);
				response.addCookie(cookie);
			}
		} else {
			Enumeration<String> param = request.getParameterNames();
			StringBuffer redirectBuf = new StringBuffer();
			redirectBuf.append(request.getRequestURL()).append("?");
			while (param.hasMoreElements()) {
				String key = param.nextElement();
				// Each value is URL-encoded twice, so "a b" becomes "a+b" and then "a%2Bb".
				redirectBuf.append(key).append("=").append(URLEncoder.encode(URLEncoder.encode(request.getParameter(key)))).append("&");
			}
			// Drops the trailing '&', or the lone '?' when the request had no parameters.
			redirectBuf.deleteCharAt(redirectBuf.length() - 1);
			Cookie cookie = new Cookie(SAML_REDIRECT, redirectBuf.toString());
			cookie.setPath("/");
			cookie.setMaxAge(60);
			if (request.getScheme().equalsIgnoreCase("https")) {
				cookie.setSecure(true);
			}
			response.addCookie(cookie);
		}
		
		if(role == null) {
			// Without a role from metadata, the role is the RelayState text before the first ';',
			// so "admin;x" gives "admin".
			role = relayState.split(";")[0];
		}
		String url = this.loginURL.get(role);

		String locale = request.getParameter("locale");
		if(locale != null && url != null) {
			// A URL that already has a query string gets "&locale=", for example "/login?x=1"
			// becomes "/login?x=1&locale=en". Any other URL gets "?locale=".
			if(url.indexOf("?") > 0) {
				url += "&locale=" + locale; 
			} else {
				url += "?locale=" + locale; 
			}
		}
		
		// An unknown role or an empty configured URL gives a 404 with a text message instead of a
		// redirect.
		if ((url == null) || (url.length() == 0)) {
			response.getWriter().append("No logon page for ROLE: " + relayState);
			response.setStatus(404);
			response.getWriter().close();
		} else {
			response.sendRedirect(url);
		}
	}

	/**
	 * Strips the prefix from each matching parameter name, so login-url-sbo with value
	 * "/sbo/login" maps role "sbo" to that URL. Other parameters are ignored.
	 */
	public void init(ServletConfig config) throws ServletException {

		Enumeration<String> names = config.getInitParameterNames();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			if(name != null && name.startsWith("login-url-"))
			this.loginURL.put(name.substring("login-url-".length()), config.getInitParameter(name));
		}
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
            response.setCharacterEncoding("UTF-8");
            
            // A locale parameter is kept in the HTTP session as well as being passed into the
            // assertion attributes.
            String locale = request.getParameter("locale");
            if (null != locale){
                request.getSession().setAttribute("locale", locale);
            }
            
            // Registers the request and response in WebContext before the bean lookups below,
            // which go through WebContext.getBeanFactory.
            WebContext.putWebContext(request, response);

            SInfoDAOImpl sinfoDao = WebContext.getBeanFactory().getBean(SInfoDAOImpl.class);
            SInfo info = sinfoDao.get(SInfoDAOImpl.InfoOption.IS_IDP);
            // the IdP flag is read but not enforced
            if (null != info && info.getValue().equalsIgnoreCase("False")) {
            }

			SAML2AuthRequest saml2AuthnRequest = null;

			// Cookies from an earlier, interrupted login are handled before the new request is
			// processed.
			cleanCookies(request);
			boolean isSOAP = false;
			// A content type containing text/xml, such as "text/xml; charset=utf-8", selects the
			// PAOS path. Form posts use the POST binding.
			if (null != request.getContentType() && request.getContentType().contains("text/xml"))
				isSOAP = true;

			SAML2IdPConfigurationCustomImpl idpConfiguration = EndPointUtil
					.getIdPConfiguration(request);

			// extract SAML2 request from the PAOS or POST message
			try {
				if (isSOAP) {
					saml2AuthnRequest = PAOSHTTPBinding.extractSAML2AuthnRequest(request);
				} else {
					saml2AuthnRequest = SAML2ProtocolFactory.getInstance().createAuthnRequest(
							HTTPPostBinding.extractSAMLRequest(request));
					saml2AuthnRequest.parse();
				}

			} catch (SAML2Exception e) {
				// Parse errors are rewrapped with a fixed message; the outer catch then sends the
				// user to the error page.
				throw new SAML2Exception("Could not parse the given authentication request XML", e);
			}

			// The issuer name is required because it keys the metadata lookup, the SP session and
			// the SP registration below.
			if (saml2AuthnRequest.getIssuer().getName() == null) {
				throw new ServletException("SAML2 SSO SP name is not provided");
			}
			String role = null;
			String sloURL = null;
			{
				SAMLSPMetadataDAOImpl samlspDAO = WebContext.getBeanFactory().getBean(SAMLSPMetadataDAOImpl.class);
				SAMLSPMetadata metadata = samlspDAO.get(saml2AuthnRequest.getIssuer().getName());
				if (metadata == null) {
					throw new ServletException("SAML2 SSO SP metadata is not provided");
				}
				// The role stored for this SP decides which login page an unauthenticated user is
				// sent to.
				role = metadata.getRole();
				
				// check if an external registered service provider needs to be supported
				List<SAML2MetadataTrustedProvider> providers = null;
				try {
					providers = SAML2MetadataParser.parseSAML2Metadata(metadata.getMetadata());
				} catch (SAML2MetadataParseException e) {
					throw new ServletException("SAML2 SSO SP metadata is not valid");
				}
				
				// Only the first provider in the parsed metadata is used, and it is cast to a
				// service-provider entry.
				SAML2MetadataTrustedSP spProvider = (SAML2MetadataTrustedSP) providers.get(0);
				// A missing consumer URL is filled with the first registered endpoint. A supplied
				// URL must match one of the registered endpoints, or the request is rejected.
				if (saml2AuthnRequest.getAssertionConsumerServiceURL() == null) {
					saml2AuthnRequest.setAssertionConsumerServiceURL(((SAML2MetadataEndpoint) spProvider
							.getAssertionConsumerEndpoints().get(0)).getLocation());
				} else if (!isRegisteredConsumerURL(spProvider, saml2AuthnRequest.getAssertionConsumerServiceURL())) {
					throw new ServletException("SAML2 SSO assertion consumer URL is not registered");
				}
				// The first single logout endpoint is used if present; otherwise sloURL stays null
				// when it is passed to addSP.
				if(spProvider.getSingleLogoutEndpoints().size() > 0)
					sloURL = ((SAML2MetadataEndpoint) spProvider
							.getSingleLogoutEndpoints().get(0)).getLocation();
			}

			// check if user is already authenticated at the IdP
			BaseUser user = this.getCurrentUser();
			// SOAP clients cannot follow a login redirect, so they authenticate with a token
			// cookie. Browser requests without a user are sent to the login page and processing
			// stops.
			if (isSOAP) {
				if (user == null) {
					// Throws IllegalStateException when there is no PL cookie, and that exception
					// ends on the error page.
					user = doLoginServiceToken(request);
				}
			} else {
				if (user == null) {
					//** backtrack to logon UI
					redirectToLoginPage(request, response, role);
					return;
				}				
			}


			AssertionData data = this.getAssertionData(user, locale);
			// The SP session index is copied into the assertion so the assertion refers to that SP
			// session.
			SPSession spSession = EndPointUtil.getSPSession(request, saml2AuthnRequest.getIssuer().getName(), user.getName());
			data.setSessionIndex(spSession.getSessionIndex());
			// Registers the SP with its consumer and logout URLs in the configuration before the
			// response is created from that configuration.
			idpConfiguration
					.addSP(saml2AuthnRequest.getIssuer().getName(), saml2AuthnRequest.getAssertionConsumerServiceURL(), sloURL);
			SAML2Response saml2Response = SAML2IdPAPI.getInstance().createSSOResponse(idpConfiguration,
					saml2AuthnRequest.getIssuer().getName(), data, saml2AuthnRequest);

			if (isSOAP) {
				SOAPHeaderECPResponse ecpResponse = PAOSDataFactory.getInstance().createECPResponse(saml2AuthnRequest.getAssertionConsumerServiceURL());
				// Commits the status and headers before the PAOS body is written.
				response.flushBuffer();
				// send SAML2 Assertion via HTTP
				PAOSHTTPBinding.sendSAML2Response(response, ecpResponse, "", saml2Response);
			} else {
				// send SAML2 assertion via auto submit page
				HTTPPostBinding.sendSAML2Response(request, response, saml2Response,
					HTTPPostBinding.extractSAMLRelayState(request));
			} 
		} catch (Exception e) {
			// Every failure above, including the ServletExceptions thrown for bad metadata, ends
			// here instead of propagating to the container.
			logger.error("Error while doing SAML SSO", e);
			EndPointUtil.redirectToErrorPage(e, request, response);
		}
	}

	/**
	 * Uses the first cookie named exactly "PL" as a UserStore token. popUser removes the token, so
	 * it works only once, and an unknown token yields null.
	 */
	private BaseUser doLoginServiceToken(HttpServletRequest request) {
		for (Cookie cookie:request.getCookies()) {
			if ("PL".equals(cookie.getName())) {
				AuthenticationService authenticationService = (AuthenticationService) WebContext.getBeanFactory().getBean( AuthenticationService.class);
				BaseUser user = UserStoreServletContext.getUserStore().popUser(authenticationService, cookie.getValue());
				return user;
			}
		}
		throw new IllegalStateException("Request is not authenticated");
	}

	/**
	 * Follows the same steps as doPost, but always reads the redirect binding, has no SOAP branch,
	 * and loads the IdP configuration only after the user is known.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
        try {
            
            String locale = request.getParameter("locale");
            if (null != locale){
                request.getSession().setAttribute("locale", locale);
            }
            
            WebContext.putWebContext(request, response);

            SInfoDAOImpl sinfoDao = WebContext.getBeanFactory().getBean(SInfoDAOImpl.class);
            SInfo info = sinfoDao.get(SInfoDAOImpl.InfoOption.IS_IDP);
            // the IdP flag is read but not enforced
            if (null != info && info.getValue().equalsIgnoreCase("False")) {
            }
                
			SAML2AuthRequest saml2AuthnRequest = null;

			cleanCookies(request);

			// decompress redirect payload and extract SAML2 request
			RedirectPayloadDeflate payload = HTTPRedirectBindingDeflate.extractRedirectPayload(request);
			
			
			try {
				// A payload that is not an authentication request fails the cast with
				// ClassCastException, which the outer catch routes to the error page.
				saml2AuthnRequest = (SAML2AuthRequest) payload.getSAMLPayload();
				saml2AuthnRequest.parse();
			} catch (SAML2Exception e) {
				throw new SAML2Exception("Could not parse the given authentication request XML", e);
			}

			String role = null;
			String sloURL = null;
			if (saml2AuthnRequest.getIssuer().getName() == null) {
				throw new ServletException("SAML2 SSO SP name is not provided");
			}
			{
				SAMLSPMetadataDAOImpl samlspDAO = WebContext.getBeanFactory().getBean(SAMLSPMetadataDAOImpl.class);
				SAMLSPMetadata metadata = samlspDAO.get(saml2AuthnRequest.getIssuer().getName());
				if (metadata == null) {
					throw new ServletException("SAML2 SSO SP metadata is not provided");
				}
				role = metadata.getRole();
				// check if an external registered service provider needs to be supported
				List<SAML2MetadataTrustedProvider> providers = null;
				try {
					providers = SAML2MetadataParser.parseSAML2Metadata(metadata.getMetadata());
				} catch (SAML2MetadataParseException e) {
					throw new ServletException("SAML2 SSO SP metadata is not valid");
				}
				
				SAML2MetadataTrustedSP spProvider = (SAML2MetadataTrustedSP) providers.get(0);
				if (saml2AuthnRequest.getAssertionConsumerServiceURL() == null) {
					saml2AuthnRequest.setAssertionConsumerServiceURL(((SAML2MetadataEndpoint) spProvider
							.getAssertionConsumerEndpoints().get(0)).getLocation());
				} else if (!isRegisteredConsumerURL(spProvider, saml2AuthnRequest.getAssertionConsumerServiceURL())) {
					throw new ServletException("SAML2 SSO assertion consumer URL is not registered");
				}
				if(spProvider.getSingleLogoutEndpoints().size() > 0)
					sloURL = ((SAML2MetadataEndpoint) spProvider
							.getSingleLogoutEndpoints().get(0)).getLocation();
			}

			// check if user is already authenticated at the IdP
			BaseUser user = this.getCurrentUser();
			// Browser users who are not logged on are sent to the login page, and their request is
			// kept in the SAMLRedirect cookie.
			if (user == null) {
				//** backtrack to logon UI
				redirectToLoginPage(request, response, role);
				return;
			}
			
 
			AssertionData data = this.getAssertionData(user, locale);
			SAML2IdPConfigurationCustomImpl idpConfiguration = EndPointUtil
					.getIdPConfiguration(request);
			SPSession spSession = EndPointUtil.getSPSession(request, saml2AuthnRequest.getIssuer().getName(), user.getName());
			data.setSessionIndex(spSession.getSessionIndex());
			

			idpConfiguration
					.addSP(saml2AuthnRequest.getIssuer().getName(), saml2AuthnRequest.getAssertionConsumerServiceURL(), sloURL);
			SAML2Response saml2Response = SAML2IdPAPI.getInstance().createSSOResponse(idpConfiguration,
					saml2AuthnRequest.getIssuer().getName(), data, saml2AuthnRequest);
			
			// send SAML2 assertion via auto submit page
			HTTPPostBinding.sendSAML2Response(request, response, saml2Response,
					HTTPPostBinding.extractSAMLRelayState(request));
		} catch (Exception e) {
			logger.error("Error while doing SAML SSO", e);
			EndPointUtil.redirectToErrorPage(e, request, response);
		}
	}

}
