/*
 * Runs SAML 2.0 single logout at the identity provider over the POST and Redirect bindings. doPost
 * and doGet decode the incoming message, and processSLOMessage sends the validated details to
 * request or response handling; a GET with no SAML payload starts a logout from the IdP side
 * instead. State that lasts across browser round trips lives in the IdP session: the initiator's
 * request id, issuer and relay state, and a status per SP session. Each step takes the session
 * returned by getFirstSPSession(6), gives it a fresh request id and status 8, and sends it a
 * LogoutRequest. That SP's LogoutResponse sets it to 7 and triggers the next step, until none is
 * returned and the local session is ended with a final response or redirect.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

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
import java.net.URI;
import java.net.URISyntaxException;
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

/**
 * Servlet implementation class SLO
 */
public class SLOServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory
			.getLogger(SLOServlet.class);
	/**
	 * Shared API used by the send methods; doGet and doPost reach the same API through
	 * SAML2IdPAPI.getInstance() directly.
	 */
	private static final SAML2IdPAPI api = SAML2IdPAPI.getInstance();

	/**
	 * Read once in init from the "logout-success-url" init parameter and null if that parameter is
	 * absent. It is the fallback redirect target and the tail of the default relay state built in
	 * doPost.
	 */
	private String logoutURL;

	/**
	 * @see HttpServlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) {

		logoutURL = config.getInitParameter("logout-success-url");
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		SAML2IdPConfiguration idpConfig = null;
		SLOInfo sloRequestDetails = null;
		try {
			// The false argument is passed through to EndPointUtil. A null result means there is
			// no SAML configuration, and the request is handled as a plain local logout.
			idpConfig = EndPointUtil.getIdPConfiguration(request, false);
			Map<String, String> parameters = EndPointUtil
					.extractSAMl2POSTParams(request);
			String relayState = parameters.get("RelayState");
			if (relayState == null || relayState.length() == 0) {
				String url = request.getRequestURL().toString();
				url = url.substring(0, url.indexOf(request.getContextPath()))
						+ logoutURL;
				relayState = url;
				parameters.put("RelayState", url);
			}
			if (null == idpConfig) {
				logoutIdPSession(request, response);
				String schema = relayState.toLowerCase();
				// The browser follows the relay state only if it uses http or https and isSameHost
				// matches it to this server. Otherwise it goes to logoutURL.
				if ((!schema.startsWith("http://")
						&& !schema.startsWith("https://"))
						|| !isSameHost(request, relayState))
					response.sendRedirect(logoutURL);
				else
					response.sendRedirect(relayState);

			} else {
				sloRequestDetails = SAML2IdPAPI.getInstance()
						.validateSLOMessageHttpBody(idpConfig, parameters);

				processSLOMessage(request, response, idpConfig,
						sloRequestDetails);
			}
		} catch (Exception e) {
			// Any failure, including validation, is logged and turned into the error page. No
			// LogoutResponse is sent.
			logger.error(e.getMessage(), e);
			EndPointUtil.redirectToErrorPage(e, request, response);
		}

	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		SAML2IdPConfiguration idpConfig = null;
		// Fetched outside the try block, so an exception here leaves doGet without the logout
		// fallback used below.
		idpConfig = EndPointUtil.getIdPConfiguration(req);
		RedirectPayloadDeflate payload = null;
		try {
			// If extraction fails, the error is only logged and payload stays null, so the request
			// takes the non-SAML branch.
			payload = HTTPRedirectBindingDeflate.extractRedirectPayload(req);
		} catch (SAML2Exception e1) {
			logger.error(e1.getMessage(), e1);
		}
		if (payload != null) {
			SLOInfo sloRequestDetails = null;
			try {
				// The full request URL including the query string is handed to validation, because
				// the Redirect binding carries the message in the query.
				sloRequestDetails = SAML2IdPAPI.getInstance()
						.validateSLOMessageUrl(
								idpConfig,
								req.getRequestURL().toString() + '?'
										+ req.getQueryString());
				
				processSLOMessage(req, resp, idpConfig, sloRequestDetails);
			}  catch (Exception e) {
				logger.error(e.getMessage(), e);
				// On any failure the local session is ended best effort. A second exception is
				// swallowed so the redirect to logoutURL still happens.
				try {
					logoutIdPSession(req, resp);
				} catch (Exception ee) {
				}
				resp.sendRedirect(logoutURL);

			}

		} else {
			try {
				// We take this case as a non-SAML2-logout-request here,
				// processNonSAML2SLORequest will handle.
				processNonSaml2SLORequest(req, resp, idpConfig, logoutURL);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

		}

	}

	/**
	 * Compares the server name with the URL's host, ignoring case. An unparseable URL, or one
	 * without a host, gives false.
	 */
	private static boolean isSameHost(HttpServletRequest request, String url) {
		try {
			return request.getServerName().equalsIgnoreCase(
					new URI(url).getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Ends the local session and redirects to home when there is no IdP session or no SP sessions.
	 * It also does so when getFirstSPSession(6) returns nothing.
	 */
	private void processNonSaml2SLORequest(HttpServletRequest request,
			HttpServletResponse response, SAML2IdPConfiguration idpConfig,
			String home) throws Exception {
		SLDIdPSessionImpl idpSession = EndPointUtil.getIdPSession(request);
		if (null == idpSession) {
			logoutIdPSession(request, response);
			response.sendRedirect(home);
			return;
		}
		Collection<SPSession> spSessions = idpSession.getSPSessions();
		if (spSessions == null || spSessions.size() == 0) {
			logger.error("There's no sp session to logout, so just send back response");
			logoutIdPSession(request, response);
			response.sendRedirect(home);

		} else {
			SLDSPSessionImpl nextSPSession = (SLDSPSessionImpl) idpSession
					.getFirstSPSession(6);
			if (null != nextSPSession) {
				// Home is stored as the initiator relay state, so processActiveSessions redirects
				// there once the last SP has answered. This method sets no initiator request id,
				// so that final step redirects rather than sending a LogoutResponse.
				idpSession.setSLOInitiatorRelayState(home);
				nextSPSession.setSLORequestId(SAML2Utils.generateUUID());
				nextSPSession.setStatus(8);
				// The binding follows the incoming method: POST writes an HTML body, anything else
				// redirects.
				sendLogoutRequest(response, idpConfig, null, nextSPSession,
						nextSPSession.getSLORequestId(), request.getMethod()
								.equalsIgnoreCase("POST"));
			} else {
				logoutIdPSession(request, response);
				response.sendRedirect(home);
			}
		}
	}

	private void processSLOMessage(HttpServletRequest request,
			HttpServletResponse response, SAML2IdPConfiguration idpConfig,
			SLOInfo sloDetails) throws SAML2ErrorResponseException,
			SAML2Exception, SAML2ConfigurationException, IOException {
		// Any other SLOInfo type falls through, and no response is written.
		if (sloDetails instanceof SLORequestInfo) {
			SLORequestInfo sloRequestInfo = (SLORequestInfo) sloDetails;
			processSLORequestMessage(request, response, idpConfig,
					sloRequestInfo);
		} else if (sloDetails instanceof SLOResponseInfo) {
			SLOResponseInfo sloResponseInfo = (SLOResponseInfo) sloDetails;
			processSLOResponseMessage(request, response, idpConfig,
					sloResponseInfo);
		}
	}

	private void processSLORequestMessage(HttpServletRequest request,
			HttpServletResponse response, SAML2IdPConfiguration idpConfig,
			SLORequestInfo sloRequestInfo) throws SAML2ErrorResponseException,
			SAML2ConfigurationException, SAML2Exception {
		SLDIdPSessionImpl idpSession = EndPointUtil.getIdPSession(request);
		// Even without an IdP session the requesting SP still receives a LogoutResponse.
		if (null == idpSession) {
			logoutIdPSession(request, response);
			sendLogoutResponse(response, idpConfig, sloRequestInfo, request
					.getMethod().equalsIgnoreCase("POST"));
			return;
		}
		// Throws unless the issuer has an SP session here and that session's index appears in the
		// request.
		checkSLORequestValidity(idpSession, sloRequestInfo);
		Collection<SPSession> spSessions = idpSession.getSPSessions();
		if (spSessions == null || spSessions.size() == 0) {
			logger.error("There's no session to logout, so just send back response");
			logoutIdPSession(request, response);
			sendLogoutResponse(response, idpConfig, sloRequestInfo, request
					.getMethod().equalsIgnoreCase("POST"));
		} else {
			// After the validity check, a single SP session can only be the requester's, so no
			// other SP needs a LogoutRequest.
			if (spSessions.size() == 1) {
				logoutIdPSession(request, response);
				// Send LogoutResponse directly.
				sendLogoutResponse(response, idpConfig, sloRequestInfo, request
						.getMethod().equalsIgnoreCase("POST"));
			} else {
				logoutSPSessions(request, response, idpConfig, sloRequestInfo,
						idpSession);
			}

		}
	}

	private void logoutSPSessions(HttpServletRequest request,
			HttpServletResponse response, SAML2IdPConfiguration idpConfig,
			SLORequestInfo sloRequestInfo, SLDIdPSessionImpl idpSession)
			throws SAML2ErrorResponseException, SAML2Exception,
			SAML2ConfigurationException {

		String sloRequestIssuer = sloRequestInfo.getIssuer();
		String sloRequestId = sloRequestInfo.getId();
		// The initiator's id, issuer and relay state are kept in the IdP session. When the last SP
		// answers in a later request, createOriginalSLORequestInfo rebuilds the LogoutResponse
		// target from them.
		idpSession.setSLOInitiatorRequestId(sloRequestId);

		idpSession.setSLOInitiatorRequestIssuer(sloRequestInfo.getIssuer());
		idpSession.setSLOInitiatorRelayState(sloRequestInfo.getRelayState());
		// IdP status becomes 3 unless it is already 4.
		if (4 != idpSession.getStatus())
			idpSession.setStatus(3);
		SLDSPSessionImpl spSession = (SLDSPSessionImpl) idpSession
				.getSPSession(sloRequestIssuer);
		// The requester gets status 7, the same value processSLOResponseMessage gives an SP after
		// it has answered.
		if (7 != spSession.getStatus())
			spSession.setStatus(7);
		logoutNextSPSession(request, response, idpConfig, sloRequestInfo,
				idpSession);

	}

	private void logoutNextSPSession(HttpServletRequest request,
			HttpServletResponse response, SAML2IdPConfiguration idpConfig,
			SLORequestInfo sloRequestInfo, SLDIdPSessionImpl idpSession)
			throws SAML2ErrorResponseException, SAML2Exception,
			SAML2ConfigurationException {
		SLDSPSessionImpl nextSPSession = (SLDSPSessionImpl) idpSession
				.getFirstSPSession(6);
		// Nothing left to notify, so the session ends and the initiator gets its LogoutResponse at
		// once.
		if (nextSPSession == null) {
			logoutIdPSession(request, response);
			sendLogoutResponse(response, idpConfig, sloRequestInfo, request
					.getMethod().equalsIgnoreCase("POST"));

		} else {

			try {
				nextSPSession.setSLORequestId(SAML2Utils.generateUUID());
				nextSPSession.setStatus(8);
				sendLogoutRequest(response, idpConfig, null, nextSPSession,
						nextSPSession.getSLORequestId(), request.getMethod()
								.equalsIgnoreCase("POST"));

			} catch (Exception e) {

				// A failure here, such as sendLogoutRequest's exception for missing SP data, is
				// only printed. The method then returns without writing a response.
				e.printStackTrace();
			}

		}
	}

	private void processSLOResponseMessage(HttpServletRequest request,
			HttpServletResponse response, SAML2IdPConfiguration idpConfig,
			SLOResponseInfo sloResponseInfo) throws SAML2ErrorResponseException,
			SAML2Exception, SAML2ConfigurationException, IOException {
		// The response's issuer identifies which SP has finished. That SP session is marked 7 only
		// if it is still found.
		String sloResponseIssuer = sloResponseInfo.getIssuer();
		SLDIdPSessionImpl idpSession = EndPointUtil.getIdPSession(request);
		SLDSPSessionImpl spSession = (SLDSPSessionImpl) idpSession
				.getSPSession(sloResponseIssuer);
		if (null != spSession)
			spSession.setStatus(7);
		processActiveSessions(request, response, idpSession, sloResponseInfo,
				idpConfig);

	}

	private void processActiveSessions(HttpServletRequest request,
			HttpServletResponse response, SLDIdPSessionImpl idpSession,
			SLOResponseInfo sloResponseInfo, SAML2IdPConfiguration idpConfig)
			throws SAML2ErrorResponseException, SAML2ConfigurationException,
			SAML2Exception, IOException {
		SLDSPSessionImpl nextSPSession = (SLDSPSessionImpl) idpSession
				.getFirstSPSession(6);
		if (nextSPSession == null) {
			// A stored initiator request id means the logout began with an SP's LogoutRequest, so
			// that SP gets a LogoutResponse. Without one, the browser is redirected.
			if (null != idpSession.geSLOInitiatorRequestId()) {
				// Built before logoutIdPSession so the initiator data is read ahead of session
				// invalidation.
				SLORequestInfo sloRequestInfo = createOriginalSLORequestInfo(idpSession);
				logoutIdPSession(request, response);
				sendLogoutResponse(response, idpConfig, sloRequestInfo, request
						.getMethod().equalsIgnoreCase("POST"));
			} else {
				logoutIdPSession(request, response);
				String relayState = idpSession.getSLOInitiatorRelayState();
				String schema = relayState.toLowerCase();
				// Only the scheme is checked here. A relay state that is not http or https falls
				// back to logoutURL.
				if (!schema.startsWith("http://")
						&& !schema.startsWith("https://"))
					response.sendRedirect(logoutURL);
				else
					response.sendRedirect(relayState);

			}

		} else {
			try {
				nextSPSession.setSLORequestId(SAML2Utils.generateUUID());
				nextSPSession.setStatus(8);

				sendLogoutRequest(response, idpConfig, null, nextSPSession,
						nextSPSession.getSLORequestId(), request.getMethod()
								.equalsIgnoreCase("POST"));

			} catch (Exception e) {

				e.printStackTrace();
			}

		}

	}

	private void logoutIdPSession(HttpServletRequest request,
			HttpServletResponse response) throws SAML2ErrorResponseException {
		// Expires the "PL" cookie on path /sld/saml2/idp/ through an empty value and max age 0.
		// getSession() creates a session if none exists, so invalidate always has one to act on.
		Cookie c = new javax.servlet.http.Cookie("PL", "");
		c.setPath("/sld/saml2/idp/");
		c.setMaxAge(0);
		response.addCookie(c);
		request.getSession().invalidate();
	}

	private void sendLogoutResponse(HttpServletResponse response,
			SAML2IdPConfiguration idpConfig, SLORequestInfo sloRequestInfo,
			boolean doPost) throws SAML2Exception {
		// All exceptions are logged and swallowed. Callers carry on as if the response had been
		// sent, possibly with nothing written.
		try {
			if (doPost) {
				response.setContentType("text/html");
				String httpBody = api.createSLOResponseHttpBody(idpConfig,
						sloRequestInfo);
				response.getWriter().write(httpBody);
				response.getWriter().close();
			} else {
				String redirectURL = api.createSLOResponseUrl(idpConfig,
						sloRequestInfo);
				response.sendRedirect(redirectURL);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Every caller in this class passes null for relayState.
	 */
	private void sendLogoutRequest(HttpServletResponse response,
			SAML2IdPConfiguration idpConfig, String relayState,
			SPSession spSession, String sloRequestId, boolean doPost)
			throws Exception {
		try {

			String spName = spSession.getSPName();
			String sessionIndex = spSession.getSessionIndex();
			String nameIdValue = spSession.getSubjectNameId();
			String nameIdFormat = spSession.getSubjectNameIdFormat();
			// SP name, session index and subject name id are required. This plain Exception
			// escapes the narrower catches below and reaches the caller.
			if (spName == null || sessionIndex == null || nameIdValue == null) {
				throw new Exception(
						"Error during sending LogoutRequest to Service Provider "
								+ spName + " over Redirect binding");
			}
			SAML2NameID nameId = SAML2DataFactory.getInstance()
					.createSAML2NameID(nameIdValue);
			nameId.setFormat(nameIdFormat);
			nameId.setSPProvidedID(spSession.getSubjectSPProvidedId());
			// The LogoutRequest carries exactly one session index, the one recorded for this SP
			// session.
			List<String> list = Arrays.asList(sessionIndex);

			if (doPost) {
				String httpBody = api.createSLORequestHttpBody(idpConfig,
						spName, relayState, nameId, list, sloRequestId);
				response.setContentType("text/html");
				response.getWriter().write(httpBody);
				response.getWriter().close();

			} else {
				String redirectURL = api.createSLORequestUrl(idpConfig, spName,
						relayState, nameId, list, sloRequestId);
				response.sendRedirect(redirectURL);
			}

		} catch (SAML2Exception e) {
			// The SAML, configuration and I/O failures are logged only. The caller cannot tell
			// whether the request was sent.
			logger.error(e.getMessage(), e);
		} catch (SAML2ConfigurationException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Rebuilds only the fields needed for a LogoutResponse, with null session indexes and no
	 * original request object. The initiator's SP session must still be present in idpSession.
	 */
	private SLORequestInfo createOriginalSLORequestInfo(
			SLDIdPSessionImpl idpSession) {
		String id = idpSession.geSLOInitiatorRequestId();
		String issuer = idpSession.getSLOInitiatorRequestIssuer();
		String relayState = idpSession.getSLOInitiatorRelayState();
		SPSession initiatorSPSession = idpSession.getSPSession(issuer);
		String subjectNameId = initiatorSPSession.getSubjectNameId();
		String subjectNameIdFormat = initiatorSPSession
				.getSubjectNameIdFormat();
		String spProvidedID = initiatorSPSession.getSubjectSPProvidedId();
		SAML2NameID nameId = SAML2DataFactory.getInstance().createSAML2NameID(
				subjectNameId);
		nameId.setFormat(subjectNameIdFormat);
		nameId.setSPProvidedID(spProvidedID);
		List<String> sessionIndexes = null;
		SAML2LogoutRequest logoutRequest = null;

		SLORequestInfo sloRequestInfo = new SLORequestInfo(id, issuer, nameId,
				sessionIndexes, logoutRequest);
		sloRequestInfo.setRelayState(relayState);

		return sloRequestInfo;
	}

	/**
	 * Example: an SP session index "s1" with request indexes ["s1","s2"] passes, while ["s2"]
	 * alone throws. An unknown issuer or a null stored index also throws.
	 */
	private void checkSLORequestValidity(SLDIdPSessionImpl idpSession,
			SLORequestInfo sloRequestInfo)
			throws SAML2ValidationFailedException {
		boolean isValid = false;

		String receivedSPName = sloRequestInfo.getIssuer();

		SPSession spSession = idpSession.getSPSession(receivedSPName);
		if (spSession != null) {

			String currentSessionIndex = spSession.getSessionIndex();
			isValid = currentSessionIndex != null
					&& sloRequestInfo.getSessionIndexes().contains(
							currentSessionIndex);
		}

		if (!isValid)
			throw new SAML2ValidationFailedException(
					"Session Index doesn't match");
	}
}
