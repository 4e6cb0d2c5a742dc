/*
 * Handles SAML 2 single-logout messages that arrive as a GET with the message in the query string
 * or as a POST form body. Both paths build an SP configuration from the session's IDP metadata, or
 * the request's when there is no SP session. They validate the message through
 * SAML2Authentication, hand the result to handleSLOInfo, then invalidate the HTTP session if one
 * still exists. For a logout request from the IdP, the session is ended only when one received
 * session index belongs to the logged-in principal; otherwise a RequestDenied error response is
 * sent. For a logout response, the status is logged and the browser is redirected to a checked
 * RelayState with a timestamp parameter. Any exception turns into a 401 with a plain-text message.
 */
package com.sap.businessone.saml2.sp.servlets;

import com.sap.businessone.saml2.sp.IDPMetadata;
import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.businessone.saml2.sp.configuration.SAML2SPConfigurationCustomImpl;
import com.sap.businessone.saml2.sp.filters.LoginRequiredFilter;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.sp.sso.SAML2Authentication;
import com.sap.security.saml2.sp.sso.SLOInfo;
import com.sap.security.saml2.sp.sso.SLORequestInfo;
import com.sap.security.saml2.sp.sso.SLOResponseInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single logout. Invalidate the session.
 * 
 *
 */
public class SLOServlet  extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(SLOServlet.class);
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("[Get]Single logout request: " + request.getRequestURL().toString()+'?'+request.getQueryString());
        }
        SAML2SPSession spSession = SAML2SPSession.getSession(request);
        // Prefers the metadata held by the SP session since login, and falls back to the
        // request-level instance when no SP session exists.
        IDPMetadata metadata = spSession != null ? spSession.getIDPMetadata() : IDPMetadata.getInstance(request);
        
        String spName = LoginRequiredFilter.getSPName(request);
        
        // No locale is passed because logout builds no user-facing text through this
        // configuration.
        SAML2SPConfiguration spConfig = new SAML2SPConfigurationCustomImpl(metadata, null, spName);
        
        try {
            // The URL is rebuilt with its query string, because on GET the SAML message and its
            // parameters travel in the query.
            SLOInfo sloInfo = SAML2Authentication.getInstance().validateSLOMessageUrl(spConfig,request.getRequestURL().toString()+'?'+request.getQueryString());
            handleSLOInfo(request, response, spConfig, sloInfo, true);
            
            // getSession(false) avoids creating a new session only to invalidate it.
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        } catch (Exception e) {
            logger.error("Error while doing Single Logout", e);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().write("Error while doing Single Logout");
            response.getWriter().close();
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("[Post]Single logout request: " + request.getRequestURL().toString());
        }
        // Only these three form fields are passed on; a field absent from the POST maps to null.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("SAMLRequest", request.getParameter("SAMLRequest"));
        parameters.put("SAMLResponse", request.getParameter("SAMLResponse"));
        parameters.put("RelayState", request.getParameter("RelayState"));
        
        SAML2SPSession spSession = SAML2SPSession.getSession(request);
        IDPMetadata metadata = spSession != null ? spSession.getIDPMetadata() : IDPMetadata.getInstance(request);
        
        String spName = LoginRequiredFilter.getSPName(request);
        
        SAML2SPConfiguration spConfig = new SAML2SPConfigurationCustomImpl(metadata, null, spName);
        
        try {
            SLOInfo sloInfo = SAML2Authentication.getInstance().validateSLOMessageHttpBody(spConfig, parameters);
            handleSLOInfo(request, response, spConfig, sloInfo, true);
            
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        } catch (Exception e) {
            logger.error("Error while doing Single Logout", e);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().write("Error while doing Single Logout");
            response.getWriter().close();
        }
    }

    /**
     * Branches on the validated message type: a logout request from the IdP or a response to an
     * SP-started logout. Any other SLOInfo subtype throws IllegalStateException, which the callers
     * turn into a 401.
     */
    private void handleSLOInfo(HttpServletRequest request, HttpServletResponse resp, SAML2SPConfiguration spConfig, SLOInfo sloInfo, boolean isPost) throws IOException {
        if (sloInfo instanceof SLORequestInfo) {
            // Handle Logout request
            SLORequestInfo sloRequestInfo = (SLORequestInfo)sloInfo;

            List<String> receivedSessionIndexes = sloRequestInfo.getSessionIndexes();
            HttpSession httpSession = request.getSession(false);
            // Without a session there is nothing to log out, so the answer is a
            // Responder/RequestDenied error rather than success.
            if (httpSession == null) {
                logger.info("SLO error: Session invalid already");
                SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(sloRequestInfo.getId(), sloRequestInfo.getIssuer(), "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "Session invalid already");
                sendErrorResponse(resp, spConfig, details, isPost);
                return;
            }
            
            SAML2Principal principal = null;
            SAML2SPSession spSession = SAML2SPSession.getSession(request);
            if (spSession != null) {
                principal = spSession.getPrincipal();
            }

            if (principal == null) {
                logger.info("SLO error: Principle doesn't exist");
                SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(sloRequestInfo.getId(), sloRequestInfo.getIssuer(), "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "Principle doesn't exist");
                sendErrorResponse(resp, spConfig, details, isPost);
                return;
            }
            
            // The session indexes recorded on the principal at login are compared against those
            // named in the logout request.
            List<String> userSessionIndexes = principal.getSessionIndexes();
            
            // The first received index found in the principal's list invalidates the session and
            // writes the signed SLO response. If building or writing that response throws, the
            // error is logged and the loop goes on, so the method can still end in the error
            // response below.
            for (String sessionIndex: receivedSessionIndexes){
                if (userSessionIndexes.contains(sessionIndex)) {
                    httpSession.invalidate();
                    try {
                        resp.setContentType("text/html");
                        String httpBody = SAML2Authentication.getInstance().createSLOResponseHttpBody(spConfig, sloRequestInfo);
                        resp.getWriter().write(httpBody);
                        resp.getWriter().close();
                        return;
                    } catch (Exception e) {
                        logger.error("Error while handing SLORequest: " + sloInfo, e);
                    }
                }
            }

            // Reached only when no received index matched, or when every matching attempt failed
            // to write its response.
            if (logger.isInfoEnabled()) {
                logger.info(String.format("SLO error: Invalid SessionIndexes [%s] received", userSessionIndexes));
            }
            
            SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(sloRequestInfo.getId(), sloRequestInfo.getIssuer(), "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "Invalid SessionIndexes received");
            
            sendErrorResponse(resp, spConfig, details, isPost);

        } else if (sloInfo instanceof SLOResponseInfo) {
            // Handle Logout Response
            String sloStatus = getSLOStatusDetails((SLOResponseInfo)sloInfo);
            // Logged at warn level for success as well as failure, so every logout response
            // appears in the log.
            logger.warn(sloStatus);

            String redirectURL = sloInfo.getRelayState();
            if (!isLocalRedirect(request, redirectURL)) {
                logger.warn("SLO: RelayState is not a redirect target of this application, using context root");
                redirectURL = request.getContextPath() + "/";
            }
            // Appends a millisecond timestamp as t, so "/ctx/home" becomes "/ctx/home?t=<millis>"
            // and "/ctx/x?a=1" becomes "/ctx/x?a=1&t=<millis>". The target URL is therefore
            // different on each redirect.
            if (redirectURL.contains("?")) {
                redirectURL = redirectURL + "&t=";
            } else {
                redirectURL = redirectURL + "?t=";
            }
            redirectURL = redirectURL + System.currentTimeMillis();
            
            resp.sendRedirect(redirectURL);
        } else {
            throw new IllegalStateException("Invalid type of SLOInfo: " + sloInfo);
        }
    }

    
    /**
     * A relative reference with neither scheme nor authority, such as "/ctx/home", is accepted. A
     * scheme-relative "//host/x" has an authority but no scheme and is rejected, as are unparsable
     * strings and schemes other than http and https. An absolute http(s) URL passes only when its
     * host equals the request's server name, or the host of the SP session's redirect URL,
     * ignoring case.
     */
    private static boolean isLocalRedirect(HttpServletRequest request, String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null && uri.getRawAuthority() == null) {
            return true;
        }
        if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        if (host.equalsIgnoreCase(request.getServerName())) {
            return true;
        }
        SAML2SPSession spSession = SAML2SPSession.getSession(request);
        if (spSession != null && spSession.getSpRedirectURL() != null) {
            try {
                return host.equalsIgnoreCase(new URI(spSession.getSpRedirectURL()).getHost());
            } catch (URISyntaxException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * When isPost is true, the error travels as an HTML body. Otherwise the error is encoded into
     * a URL and the browser is redirected to it. Any failure while building or sending it is
     * logged and not rethrown.
     */
    private void sendErrorResponse(HttpServletResponse resp, SAML2SPConfiguration spConfig, SAML2ErrorResponseDetails details, boolean isPost) throws IOException {
        try {
            if (isPost) {
                resp.setContentType("text/html");
                String errorResponseBody = SAML2Authentication.getInstance().createSLOErrorResponseHttpBody(spConfig, details, null);
                resp.getWriter().print(errorResponseBody);
                resp.getWriter().close();
            } else {
                String errorResponseUrl = SAML2Authentication.getInstance().createSLOErrorResponseUrl(spConfig, details, null);
                resp.sendRedirect(errorResponseUrl);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    
    /**
     * A Success status yields just "Success". Any other status yields the top-level code, the
     * second-level code and the status message joined into one line for the log.
     */
    private String getSLOStatusDetails(SLOResponseInfo sloResponseInfo) {
        StringBuilder builder = new StringBuilder();

        if ("urn:oasis:names:tc:SAML:2.0:status:Success".equals(sloResponseInfo.getStatusCode())) {
            builder.append("Success");
        } else {
            builder.append("Error status code: ").append(sloResponseInfo.getStatusCode());
            builder.append("; Second level status code: ").append(sloResponseInfo.getSecondaryStatusCode());
            builder.append("; Status message: ").append(sloResponseInfo.getStatusMessage());
        }
        return builder.toString();
    }
}
