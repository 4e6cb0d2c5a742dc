/*
 * A servlet filter that guards the application with SAML 2 sign-on and keeps per-user state in a
 * SAML2SPSession, stored and found through SAML2SPSession.setSession and getSession. doFilter
 * routes each request. Requests sign-on does not apply to, and the logout path, pass. The
 * assertion consumer path goes to consumeResponse. A signed-on session passes. Anything else goes
 * to requestLogin, which records a new request ID and redirects to the IDP. consumeResponse
 * accepts a response only while a request ID is pending, and the initialised filter is kept in a
 * static field so the static helpers can read its settings.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.b1.sld.common.web.filter.BaseFilter;
import com.sap.businessone.saml2.sp.IDPMetadata;
import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.businessone.saml2.sp.configuration.SAML2SPManager;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a request through only for a user who signed on at the IDP (SAML 2 web browser SSO). A
 * request without a signed-on user starts a SAML2SPSession and is redirected to the IDP with an
 * authentication request; the IDP's response, posted to the assertion consumer path, signs the
 * user on and sends the browser back to the URL first asked for. The single logout path passes
 * unchecked.
 * <p>
 * Init parameters: SPName (the issuer name this SP is registered under at the IDP; default: the
 * application's base URL), AllowRoles (roles of which the user needs one, separated by ";" or ",";
 * default: any), ACSPath (default /saml2/sp/acs), SLOPath (default /saml2/sp/slo), Disabled
 * (true switches the sign-on off), and BaseFilter's ignoreURLPattern and ignoreResourcesPattern.
 * The IDP's addresses come from SAML2SPManager; without IDPAddress the IDP is read from the local
 * configuration file (IDPMetadata).
 */
public class LoginRequiredFilter extends BaseFilter {
	private static final Logger logger = LoggerFactory.getLogger(LoginRequiredFilter.class);

	private static final String DEFAULT_ACS_PATH = "/saml2/sp/acs";
	private static final String DEFAULT_SLO_PATH = "/saml2/sp/slo";

	/** The filter the container initialised; null while there is none. */
	private static volatile LoginRequiredFilter instance;

	/**
	 * Handed to SAML2SPSession.login for every principal that signs on.
	 */
	private final UserFilter userFilter = new UserFilter();
	private String spName;
	/**
	 * Stays empty when AllowRoles is not configured, and login then receives the empty set.
	 */
	private Set<String> allowRoles = Collections.emptySet();
	private String acsPath = DEFAULT_ACS_PATH;
	private String sloPath = DEFAULT_SLO_PATH;
	private boolean disabled;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		spName = filterConfig.getInitParameter("SPName");
		String roles = filterConfig.getInitParameter("AllowRoles");
		if (roles != null) {
			Set<String> allowed = new LinkedHashSet<String>();
			// Both separators are accepted and blank entries dropped, e.g. "admin; user,,guest"
			// gives admin, user and guest in that order.
			for (String role : roles.split("[;,]")) {
				if (role.trim().length() > 0) {
					allowed.add(role.trim());
				}
			}
			allowRoles = allowed;
		}
		if (filterConfig.getInitParameter("ACSPath") != null) {
			acsPath = filterConfig.getInitParameter("ACSPath");
		}
		if (filterConfig.getInitParameter("SLOPath") != null) {
			sloPath = filterConfig.getInitParameter("SLOPath");
		}
		// parseBoolean is false for a missing parameter and for any text other than "true" in any
		// letter case, so sign-on stays on unless Disabled says true.
		disabled = Boolean.parseBoolean(filterConfig.getInitParameter("Disabled"));

		// Runs on every filter init and overwrites the static addresses in SAML2SPManager for the
		// whole application.
		SAML2SPManager.init(filterConfig.getServletContext());
		if (SAML2SPManager.getIDPAddress() == null) {
			// no IDP address configured: the IDP is described by the local configuration file
			IDPMetadata.getInstance(filterConfig.getServletContext());
		}
		// Set last, so the static helpers see the filter only after all its settings have been
		// read.
		instance = this;
	}

	@Override
	public void destroy() {
		// Cleared so that disabled and getSPName stop using a filter the container has taken out
		// of service; disabled then lets every request pass.
		instance = null;
	}

	/**
	 * True when sign-on does not apply to the request: no LoginRequiredFilter is running, it is
	 * switched off, or the request is for a static resource or an ignored URL.
	 */
	public static boolean disabled(HttpServletRequest request) {
		LoginRequiredFilter filter = instance;
		// The field is read once into a local, so a concurrent destroy cannot null it between the
		// null check and the uses.
		return filter == null || filter.disabled || !filter.needPerformFilter(request);
	}

	/**
	 * The name this SP uses as issuer at the IDP: the SPName init parameter, else the
	 * application's base URL (scheme, host, port and context path).
	 */
	public static String getSPName(HttpServletRequest request) {
		LoginRequiredFilter filter = instance;
		// Without a running filter or an SPName, the base URL of this very request is used, so the
		// name can differ with the host a request came in on.
		if (filter != null && filter.spName != null) {
			return filter.spName;
		}
		return getBaseURL(request);
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// Checked first, so a disabled filter lets even the ACS and logout paths through
		// untouched.
		if (disabled(request)) {
			chain.doFilter(request, response);
			return;
		}
		// The path inside the application. getRequestURI is not decoded, so the ACS and SLO paths
		// are compared in raw form and must match exactly, with no trailing slash.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if (path.equals(sloPath)) {
			chain.doFilter(request, response);
			return;
		}
		// Looked up before the ACS check because consumeResponse needs the session that holds the
		// pending request ID.
		SAML2SPSession spSession = SAML2SPSession.getSession(request);
		if (path.equals(acsPath)) {
			consumeResponse(request, response, spSession);
			return;
		}
		// Any other path passes only for a session whose user has signed on.
		if (spSession != null && spSession.hasLogin()) {
			chain.doFilter(request, response);
			return;
		}
		requestLogin(request, response);
	}

	/**
	 * Builds the return address and a new SAML2SPSession, stores the session with a fresh request
	 * ID, and redirects to the IDP's sign-on URL. Only a GET returns to the URL first asked for,
	 * with its query string. Any other method returns to the application root, because a redirect
	 * back would be a GET without the original body.
	 */
	private void requestLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String baseURL = getBaseURL(request);
		String redirectURL = baseURL + "/";
		if ("GET".equalsIgnoreCase(request.getMethod())) {
			redirectURL = request.getRequestURL().toString();
			if (request.getQueryString() != null) {
				redirectURL += "?" + request.getQueryString();
			}
		}
		// The ACS and SLO addresses are built from this request's base URL, so the IDP sends the
		// browser back to the host and port it came in on.
		SAML2SPSession spSession = new SAML2SPSession(request, request.getLocale(), getSPName(request), baseURL + acsPath,
				baseURL + sloPath, redirectURL);
		// A new ID for each sign-on request; consumeResponse validates the posted response against
		// the ID stored here.
		String requestID = SAML2Utils.generateUUID();
		spSession.setSAMLRequestID(requestID);
		SAML2SPSession.setSession(request, spSession);
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Sign-on request %s for %s sent to the IDP", requestID, redirectURL));
		}
		// The session must be stored before this redirect so that it is there when the IDP's
		// response is posted back.
		response.sendRedirect(SAML2Authentication.getInstance().createSSORequestUrl(spSession.getSPConfiguration(), requestID));
	}

	/**
	 * Validates the posted SAMLResponse against the pending request ID and the ACS URL, signs the
	 * user on with the allowed roles, and redirects to the remembered URL. It answers 400 when no
	 * request is pending, 403 for a LoginException, and 401 for any other failure, including a
	 * response that does not validate.
	 */
	private void consumeResponse(HttpServletRequest request, HttpServletResponse response, SAML2SPSession spSession)
			throws IOException {
		if (spSession == null || spSession.getSAMLRequestID() == null) {
			logger.warn("SAML response received without a pending sign-on request");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No sign-on request is pending");
			return;
		}
		// Only these two parameters go to the library; a missing one is put in as null.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("SAMLResponse", request.getParameter("SAMLResponse"));
		parameters.put("RelayState", request.getParameter("RelayState"));
		try {
			SAML2Principal principal = SAML2Authentication.getInstance().validateSSOResponseHttpBody(
					spSession.getSPConfiguration(), parameters, spSession.getSAMLRequestID(), spSession.getSpACSURL());
			spSession.login(principal, userFilter, allowRoles);
			// Cleared only after a successful login, so on any failure the ID stays pending and a
			// later response to the same request can still be posted.
			spSession.setSAMLRequestID(null);
			if (logger.isInfoEnabled()) {
				logger.info("User signed on: " + spSession.getNameID());
			}
			response.sendRedirect(spSession.getSpRedirectURL());
		} catch (LoginException e) {
			logger.warn("Signed-on user has none of the roles " + allowRoles);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "The user may not use this application");
		} catch (Exception e) {
			// Catches everything else, runtime exceptions from validation included; the cause goes
			// to the log, not into the 401 answer.
			logger.error("Error while validating the SAML response", e);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign-on failed");
		}
	}

	private static String getBaseURL(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80) || ("https".equalsIgnoreCase(scheme) && port == 443);
		return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
	}
}
