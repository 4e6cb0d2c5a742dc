/*
 * Runs SAML2 single logout for the IdP over the POST and redirect bindings. Each request resets
 * JPA, registers the web context and loads or creates an IdP configuration. A validated message is
 * either an SP's LogoutRequest or an SP's LogoutResponse. Other SPs are then logged out one per
 * round trip: the next SP session gets a fresh request id and status 8, is sent a LogoutRequest,
 * and its response arrives as a new request. When none remain, local state is cleared and the
 * initiating SP gets a LogoutResponse or the browser is redirected. State between round trips
 * lives in the IdP session kept by idpSessionService.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.saml2.idp.EndpointUtils;
import com.sap.businessone.sld.saml2.idp.IdpConfigService;
import com.sap.businessone.sld.saml2.idp.IdpServiceFactory;
import com.sap.businessone.sld.saml2.idp.IdpSessionService;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.commons.slo.SLOInfo;
import com.sap.security.saml2.commons.slo.SLORequestInfo;
import com.sap.security.saml2.commons.slo.SLOResponseInfo;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.idp.session.SPSession;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ValidationFailedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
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

public class SLOServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SLOServlet.class);

	/**
	 * Shared API instance used by the send helpers; other methods call SAML2IdPAPI.getInstance()
	 * directly.
	 */
	private static final SAML2IdPAPI api = SAML2IdPAPI.getInstance();

	/**
	 * Comes from the "logout-success-url" init parameter and is appended to the host URL as the
	 * final landing page.
	 */
	private String logoutURL;
	/**
	 * Both services are static but assigned in init, so every request handler depends on init
	 * having run first.
	 */
	private static IdpConfigService idpConfigService = null;
	private static IdpSessionService idpSessionService = null;

	@Override
	public void init(ServletConfig config) {
		logoutURL = config.getInitParameter("logout-success-url");
		idpConfigService = IdpServiceFactory.getIdpConfigService();
		idpSessionService = IdpServiceFactory.getIdpSessionService();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Set before any writer is obtained, because a writer's encoding is fixed when getWriter
		// is first called.
		response.setCharacterEncoding("UTF-8");
		// register the current request and response with the web context (the IdP configuration is read through it)
		// a new entity manager for each request: Tomcat reuses the thread, whose last one answers from its cache
		JPASession.closeSession();
		WebContext.putWebContext(request, response);

		String idpHostWithContextPath = EndpointUtils.getIdpHostWithContextPath(request);
		String idpHostURL = EndpointUtils.getHostURL(idpHostWithContextPath);
		
		SAML2IdPConfiguration idpConfig = null;
		SLOInfo sloRequestDetails = null;
		
		try {
			idpConfig = idpConfigService.getIdPConfiguration(request);
			if(idpConfig == null) {
				// When nothing is stored for this request, a configuration is created from the IdP
				// host path.
				idpConfig = idpConfigService.createNewIdpConfiguration(idpHostWithContextPath, request);
			}

			// The POST parameters become a map that later goes to validation, so a default
			// RelayState written into it is validated too.
			Map<String, String> parameters = EndpointUtils.extractSAMl2POSTParams(request);

			String relayState = parameters.get("RelayState");
			if (relayState == null || relayState.length() == 0) {
				String url = EndpointUtils.getHostURL(idpHostWithContextPath);
				if (logoutURL.startsWith("/")) {
					url += logoutURL;
				} else {
					url += "/" + logoutURL;
				}
				relayState = url;
				parameters.put("RelayState", url);
			}
			
			// Reached only if creating a configuration also returned null. The session is cleared,
			// and RelayState is followed only when getLocalRedirectURL accepts it.
			if (null == idpConfig) {
				logoutIdPSession(request, response);
				response.sendRedirect(getLocalRedirectURL(relayState, idpHostURL, logoutURL));
				return;
			} 
			// Validation yields either request or response details, and processSLOMessage
			// dispatches on which. Any exception here or in processing goes to the error page.
			sloRequestDetails = SAML2IdPAPI.getInstance().validateSLOMessageHttpBody(idpConfig, parameters);
			processSLOMessage(request, response, idpConfig, sloRequestDetails);

		} catch (Exception e) {
			logger.error("post failed::", e);
			EndpointUtils.redirectToErrorPage(e, request, response);
		} 
	}
	
	/**
	 * Joins with one slash whether or not logoutURL starts with "/": "/bye" and "bye" both give
	 * hostURL + "/bye".
	 */
	private static String getLogoutFullURL(String hostURL, String logoutURL){
		if(logoutURL.startsWith("/")){
			return hostURL + logoutURL;
		} else {
			return hostURL + "/" + logoutURL;
		}
	}

	private static String getLocalRedirectURL(String relayState, String hostURL, String logoutURL) {
		if (relayState != null && hostURL != null) {
			String target = relayState.toLowerCase();
			String host = hostURL.toLowerCase();
			// The trailing slash keeps a host that only shares leading characters, such as "a.com"
			// and "a.community", from matching.
			String prefix = host.endsWith("/") ? host : host + "/";
			if ((target.startsWith("http://") || target.startsWith("https://"))
					&& (target.equals(host) || target.startsWith(prefix))) {
				return relayState;
			}
		}
		return getLogoutFullURL(hostURL, logoutURL);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		resp.setCharacterEncoding("UTF-8");
		// register the current request and response with the web context (the IdP configuration is read through it)
		// a new entity manager for each request: Tomcat reuses the thread, whose last one answers from its cache
		JPASession.closeSession();
		WebContext.putWebContext(req, resp);
		
		String idpHostWithContextPath = EndpointUtils.getIdpHostWithContextPath(req);
		String idpHostURL = EndpointUtils.getHostURL(idpHostWithContextPath);
		
		// Unlike in doPost, these calls sit outside any try, so their exceptions leave doGet
		// instead of reaching the error page.
		SAML2IdPConfiguration idpConfig = idpConfigService.getIdPConfiguration(req);
		if(idpConfig == null) {
			idpConfig = idpConfigService.createNewIdpConfiguration(idpHostWithContextPath, req);
		}

		RedirectPayloadDeflate payload = null;
		try {
			// A failed extraction is logged and treated as no payload, so the request takes the
			// IdP-initiated logout branch below.
			payload = HTTPRedirectBindingDeflate.extractRedirectPayload(req);
		} catch (SAML2Exception e1) {
			logger.error("extract redirect payload failed::", e1);
		}
		
		if (payload != null) {
			try {
				// The message URL is reassembled from the IdP host path, servlet path and raw
				// query string, and validation works on that string.
				SLOInfo sloRequestDetails = SAML2IdPAPI.getInstance().validateSLOMessageUrl(idpConfig, 
						idpHostWithContextPath + req.getServletPath() + '?' + req.getQueryString());
				processSLOMessage(req, resp, idpConfig, sloRequestDetails);
			} catch (Exception e) {
				logger.error("validate SLO message url failed::", e);
				logoutIdPSession(req, resp);
				String relayState = payload.getRelayState();
				resp.sendRedirect(getLocalRedirectURL(relayState, idpHostURL, logoutURL));
			}
		} else { //for logout from IDP application
			logger.debug("No SAML2 SLO request playload had been found!");
			try {
				processIDPSelfLogoutRequest(req, resp, idpConfig, getLogoutFullURL(idpHostURL, logoutURL));
			} catch (Exception e) {
				logger.warn("Exception on IDP itself logout::", e);
			} 
		}
	}
	
	/**
	 * Starts the chain with no SP initiator. Only the relay state is stored here, so without an
	 * initiator request id processActiveSessions ends by redirecting to home instead of sending a
	 * LogoutResponse.
	 */
	private void processIDPSelfLogoutRequest(HttpServletRequest request, HttpServletResponse response, 
			SAML2IdPConfiguration idpConfig, String home) throws Exception{
		
		SLDIdPSessionImpl idpSession = idpSessionService.getIdPSession(request);
		
		if(null == idpSession) {
			if(logger.isDebugEnabled()) {
				logger.debug("No IDP session had been found from storage");
			}

			logoutIdPSession(request, response);
			response.sendRedirect(home);
			return;
		}
		
		idpSession.setSLOInitiatorRelayState(home);
		// Persisted before any SP is contacted, because the SP's answer comes back as a separate
		// request that reloads the IdP session.
		idpSessionService.updateIdPSession(request, idpSession);
		
		Collection<SPSession> spSessions = idpSession.getSPSessions();
		// With no SP session to notify, logout is purely local.
		if (null == spSessions || (spSessions != null && spSessions.size() == 0)) {
			logger.info("There's no sp session to logout");
			logoutIdPSession(request, response);
			response.sendRedirect(home);
			return;
		}
		
		// getFirstSPSession(6) supplies the next SP session to notify; null ends the chain
		// locally, as in the else branch.
		SLDSPSessionImpl nextSPSession = (SLDSPSessionImpl)idpSession.getFirstSPSession(6);
		
		if(null != nextSPSession) {
			if(logger.isDebugEnabled()) {
				logger.debug("SAML2 SLO request will be sent to SP: " + nextSPSession.getSpName());
			}
			idpSession.setSLOInitiatorRelayState(home);
			// A fresh UUID becomes this SP session's request id and is sent as the LogoutRequest
			// id.
			nextSPSession.setSLORequestId(SAML2Utils.generateUUID());
			nextSPSession.setStatus(8);
			// This is reached only from doGet, so the method test normally picks the redirect
			// binding; relayState is null.
			sendLogoutRequest(response, idpConfig, null, nextSPSession, nextSPSession.getSLORequestId(), 
					request.getMethod().equalsIgnoreCase("POST"));
		} else {
			logoutIdPSession(request, response);
			response.sendRedirect(home);			
		}
	}

	private void processSLOMessage(HttpServletRequest request, HttpServletResponse response, 
			SAML2IdPConfiguration idpConfig, SLOInfo sloDetails) 
					throws SAML2ErrorResponseException, SAML2Exception, SAML2ConfigurationException, IOException {
		// Any other SLOInfo type is ignored and the response is left untouched.
		if(sloDetails instanceof SLORequestInfo){
			SLORequestInfo sloRequestInfo = (SLORequestInfo)sloDetails;
			processSLORequestMessage(request, response, idpConfig, sloRequestInfo);
		} else if(sloDetails instanceof SLOResponseInfo){
			SLOResponseInfo sloResponseInfo = (SLOResponseInfo)sloDetails;
			processSLOResponseMessage(request, response, idpConfig, sloResponseInfo);
		}
	}

	private void processSLORequestMessage(HttpServletRequest request, HttpServletResponse response, 
			SAML2IdPConfiguration idpConfig, SLORequestInfo sloRequestInfo) 
				throws SAML2ErrorResponseException, SAML2ConfigurationException, SAML2Exception {
		
		SLDIdPSessionImpl idpSession = idpSessionService.getIdPSession(request);
		
		// Even with no stored IdP session, the requesting SP still gets a LogoutResponse after
		// local cleanup.
		if(null == idpSession) {
			logoutIdPSession(request, response);
			sendLogoutResponse(response, idpConfig, sloRequestInfo, request.getMethod().equalsIgnoreCase("POST"));
			return;
		}
		// Throws when the session index does not match, and the exception propagates to doPost's
		// or doGet's catch.
		checkSLORequestValidity(idpSession, sloRequestInfo);

		Collection<SPSession> spSessions = idpSession.getSPSessions();
		if(spSessions == null || (spSessions != null && spSessions.size() == 0)) {
			logger.error("There's no session to logout, so just send back response");
			logoutIdPSession(request, response);
			sendLogoutResponse(response, idpConfig, sloRequestInfo, request.getMethod().equalsIgnoreCase("POST"));
			return;
		}

		// The validity check already matched the issuer to a stored SP session, so with one
		// session there is no other SP to notify.
		if (spSessions.size() == 1) { //single session
			logoutIdPSession(request, response);
			sendLogoutResponse(response, idpConfig, sloRequestInfo, request.getMethod().equalsIgnoreCase("POST"));			
		} else { //multiple sessions
			logoutSPSessions(request, response, idpConfig, sloRequestInfo, idpSession);
		}
	}

	/**
	 * Records the initiator's request id, issuer and relay state in the IdP session, so
	 * createOriginalSLORequestInfo can answer that SP once every other SP has responded.
	 */
	private void logoutSPSessions(HttpServletRequest request, HttpServletResponse response, SAML2IdPConfiguration idpConfig, SLORequestInfo sloRequestInfo, SLDIdPSessionImpl idpSession) throws SAML2ErrorResponseException, SAML2Exception, SAML2ConfigurationException {
		
		String sloRequestIssuer = sloRequestInfo.getIssuer();
		String sloRequestId = sloRequestInfo.getId();
		idpSession.setSLOInitiatorRequestId(sloRequestId);
		idpSession.setSLOInitiatorRequestIssuer(sloRequestInfo.getIssuer());
		idpSession.setSLOInitiatorRelayState(sloRequestInfo.getRelayState());
		
		// The IdP session status becomes 3 unless it is already 4.
		if (idpSession.getStatus() != 4) {
			idpSession.setStatus(3);
		}

		// Never null here, because checkSLORequestValidity throws when the issuer has no SP
		// session.
		SLDSPSessionImpl spSession = (SLDSPSessionImpl)idpSession.getSPSession(sloRequestIssuer);
		// Gives the initiator the same status 7 that processSLOResponseMessage sets when an SP
		// answers.
		if(7 != spSession.getStatus()) {
			spSession.setStatus(7);
		}
		// Stored before the next LogoutRequest goes out, since that SP's response is handled in a
		// later request.
		idpSessionService.updateIdPSession(request, idpSession);

		logoutNextSPSession(request, response, idpConfig, sloRequestInfo, idpSession);
	}

	/**
	 * Either finishes with local cleanup and a LogoutResponse to the initiator, or sends one
	 * LogoutRequest and returns. processSLOResponseMessage continues the chain.
	 */
	private void logoutNextSPSession(HttpServletRequest request, HttpServletResponse response, SAML2IdPConfiguration idpConfig, SLORequestInfo sloRequestInfo, SLDIdPSessionImpl idpSession) throws SAML2ErrorResponseException, SAML2Exception, SAML2ConfigurationException {
		SLDSPSessionImpl nextSPSession = (SLDSPSessionImpl)idpSession.getFirstSPSession(6);
		if(nextSPSession == null) {
			logoutIdPSession(request, response);
			sendLogoutResponse(response, idpConfig, sloRequestInfo, request.getMethod().equalsIgnoreCase("POST"));
		} else {
			try {
				nextSPSession.setSLORequestId(SAML2Utils.generateUUID());
				nextSPSession.setStatus(8);	
				sendLogoutRequest(response, idpConfig, null, nextSPSession, nextSPSession.getSLORequestId(), 
						request.getMethod().equalsIgnoreCase("POST"));
			} catch (Exception e) {
				logger.error("send logout request failed::", e);				
			}
		}
	}

	private void processSLOResponseMessage(HttpServletRequest request, HttpServletResponse response, 
			SAML2IdPConfiguration idpConfig, SLOResponseInfo sloResponseInfo) throws SAML2ErrorResponseException, SAML2Exception, SAML2ConfigurationException, IOException{
		String sloResponseIssuer =  sloResponseInfo.getIssuer();
		if(logger.isDebugEnabled()) {
			logger.debug("SAML SLO response had been received from " + sloResponseIssuer);
		}
		SLDIdPSessionImpl idpSession = idpSessionService.getIdPSession(request);
		// The responding SP's session is looked up by the response issuer; an unknown issuer
		// leaves statuses unchanged, but the chain still continues.
		SLDSPSessionImpl spSession = (SLDSPSessionImpl)idpSession.getSPSession(sloResponseIssuer);

		if(null != spSession) {
			spSession.setStatus(7);
			idpSessionService.updateIdPSession(request, idpSession);
		}

		processActiveSessions(request, response, idpSession, sloResponseInfo, idpConfig);	
	}

	private void processActiveSessions(HttpServletRequest request, HttpServletResponse response, SLDIdPSessionImpl idpSession, SLOResponseInfo sloResponseInfo, SAML2IdPConfiguration idpConfig) throws SAML2ErrorResponseException, SAML2ConfigurationException, SAML2Exception, IOException {
		
		SLDSPSessionImpl nextSPSession = (SLDSPSessionImpl)idpSession.getFirstSPSession(6);
		if(null == nextSPSession) {
			logger.debug("No more SP session had been found in this IDP session");
			// A stored initiator request id means an SP started the logout, so it gets a
			// LogoutResponse. Otherwise the chain was IdP-initiated and the browser is redirected.
			if(null != idpSession.geSLOInitiatorRequestId()) {
				// Built before logoutIdPSession, which destroys the stored IdP session that the
				// initiator's data comes from.
				SLORequestInfo sloRequestInfo = createOriginalSLORequestInfo(idpSession);
				logoutIdPSession(request, response);
				sendLogoutResponse(response, idpConfig, sloRequestInfo, request.getMethod().equalsIgnoreCase("POST"));		
			} else {
				logoutIdPSession(request, response);
				String relayState = idpSession.getSLOInitiatorRelayState();
				String schema = relayState.toLowerCase();
				// Only absolute http or https relay states are followed directly; anything else
				// goes to the logout page.
				if(schema.startsWith("http://") || schema.startsWith("https://")){
					response.sendRedirect(relayState);
				} else {
					String idpHostWithContextPath = EndpointUtils.getIdpHostWithContextPath(request);
					String idpHostURL = EndpointUtils.getHostURL(idpHostWithContextPath);
					response.sendRedirect(getLogoutFullURL(idpHostURL, logoutURL));
				}
			}
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("The next SP will process SAML2 SLO request is: " + nextSPSession.getSPName());
			}
			try {
				nextSPSession.setSLORequestId(SAML2Utils.generateUUID());
				nextSPSession.setStatus(8);
				sendLogoutRequest(response, idpConfig, null, nextSPSession, nextSPSession.getSLORequestId(), 
						request.getMethod().equalsIgnoreCase("POST"));
			} catch(Exception e) {
				logger.error("Failure on sending out SAML2 SLO request::", e);
			}
		}
	}

	/**
	 * Expires the "PL" cookie by resending it with an empty value and max age 0 on the same path.
	 * It then removes the stored IdP session and configuration while the HTTP session is still
	 * valid, and invalidates it last. getSession() creates a session if none exists, so invalidate
	 * always has one.
	 */
	private void logoutIdPSession(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Immediately clear out IDP's local session");
		//clear out the cookie
		Cookie c = new Cookie("PL", "");
		c.setPath("/sld/saml2/idp/");
		c.setMaxAge(0);
		response.addCookie(c);
		idpSessionService.destroyIdPSession(request);
		idpConfigService.destroyIdPConfiguration(request);
		request.getSession().invalidate();
	}

	/**
	 * POST binding writes the HTML body from the API; otherwise the browser is redirected to the
	 * response URL. Failures are logged rather than thrown.
	 */
	private void sendLogoutResponse(HttpServletResponse response, SAML2IdPConfiguration idpConfig, SLORequestInfo sloRequestInfo, boolean doPost) throws SAML2Exception {
		try {
			
			if(doPost){
				response.setContentType("text/html");
				String httpBody = api.createSLOResponseHttpBody(idpConfig, sloRequestInfo);
				response.getWriter().write(httpBody);
				response.getWriter().close();		
			} else {
				String redirectURL = api.createSLOResponseUrl(idpConfig, sloRequestInfo);
				response.sendRedirect(redirectURL);
			}

		} catch (Exception e) {
			logger.error("create and send logout response failed::", e);
		}	
	}

	private void sendLogoutRequest(HttpServletResponse response, SAML2IdPConfiguration idpConfig,
			String relayState, SPSession spSession, String sloRequestId, boolean doPost) throws Exception {
		try {
			String spName = spSession.getSPName();
			String sessionIndex = spSession.getSessionIndex();
			String nameIdValue = spSession.getSubjectNameId();
			String nameIdFormat = spSession.getSubjectNameIdFormat();
			// Without SP name, session index or NameID value no request can be built; the thrown
			// Exception is caught and logged by every caller.
			if(spName == null || sessionIndex == null || nameIdValue == null) {
				logger.error("Error during sending LogoutRequest to Service Provider " + spName + " over Redirect binding");
				throw new Exception("Error during sending LogoutRequest to Service Provider over Redirect binding;" +
						"check log for detail");
			}
			
			// The NameID is rebuilt from the subject data stored for this SP session at sign-on.
			SAML2NameID nameId = SAML2DataFactory.getInstance().createSAML2NameID(nameIdValue);
			nameId.setFormat(nameIdFormat);
			nameId.setSPProvidedID(spSession.getSubjectSPProvidedId());
			// Wraps the one stored session index as a fixed-size single-element list.
			List<String> list = Arrays.asList(sessionIndex);
			
			if (doPost) {
				String httpBody = api.createSLORequestHttpBody(idpConfig, spName, relayState, nameId, list, sloRequestId);
				if(logger.isDebugEnabled()) {
					logger.debug(String.format("SAML2 SSO message had been sent to SP[%s] via HTTP POST", spName));
				}
				response.setContentType("text/html");
				response.getWriter().write(httpBody);
				response.getWriter().close();
			} else {
				String redirectURL = api.createSLORequestUrl(idpConfig, spName, relayState, nameId, list, sloRequestId);
				if(logger.isDebugEnabled()) {
					logger.debug(String.format("SLO redirect URL for SP [%s] is %s", spName, redirectURL));
				}
				response.sendRedirect(redirectURL);
			}
		} catch (SAML2Exception e) {
			logger.error("creating logout request failed::", e);
		} catch (SAML2ConfigurationException e) {
			logger.error("creating logout request failed::", e);
		} catch (IOException e) {
			logger.error("sending logout request failed::", e);
		}
	}

	/**
	 * Rebuilds the initiator's request from the fields logoutSPSessions stored, taking the NameID
	 * from the initiator's SP session. Session indexes and the original LogoutRequest are null, so
	 * the response API receives only the id, issuer, NameID and relay state.
	 */
	private SLORequestInfo createOriginalSLORequestInfo(SLDIdPSessionImpl idpSession) {
		String id = idpSession.geSLOInitiatorRequestId();
		String issuer = idpSession.getSLOInitiatorRequestIssuer();
		String relayState = idpSession.getSLOInitiatorRelayState();
		
		SPSession initiatorSPSession = idpSession.getSPSession(issuer);

		String subjectNameId = initiatorSPSession.getSubjectNameId();
		String subjectNameIdFormat = initiatorSPSession.getSubjectNameIdFormat();
		String spProvidedID = initiatorSPSession.getSubjectSPProvidedId();
		SAML2NameID nameId = SAML2DataFactory.getInstance().createSAML2NameID(subjectNameId);
		nameId.setFormat(subjectNameIdFormat);
		nameId.setSPProvidedID(spProvidedID);
		List<String> sessionIndexes = null;
		SAML2LogoutRequest logoutRequest = null;
		SLORequestInfo sloRequestInfo = new SLORequestInfo(id, issuer, nameId, sessionIndexes, logoutRequest);
		sloRequestInfo.setRelayState(relayState);
		return sloRequestInfo;
	}

	/**
	 * Valid only if the issuer has a stored SP session whose non-null session index appears in the
	 * request. Example: stored "s1" with requested ["s0","s1"] passes; a null stored index or an
	 * unknown issuer fails.
	 */
	private void checkSLORequestValidity(SLDIdPSessionImpl idpSession,
			SLORequestInfo sloRequestInfo) throws SAML2ValidationFailedException {
		boolean isValid = false;
		String currentSessionIndex = null;
		String receivedSPName = sloRequestInfo.getIssuer();
		SPSession spSession = idpSession.getSPSession(receivedSPName);
		if (spSession != null) {
			currentSessionIndex = spSession.getSessionIndex();
			isValid = (currentSessionIndex != null) && sloRequestInfo.getSessionIndexes().contains(
					currentSessionIndex);
		}

		if (!isValid) {
			logger.error(String.format("Session Index %s stored in IDP doesn't match the one fetched from " +
					"SAML2 SLO request", currentSessionIndex));
			throw new SAML2ValidationFailedException("Session Index %s stored in IDP doesn't match the one fetched " +
					"from SAML2 SLO request;check log for detail");
		}
	}
}
