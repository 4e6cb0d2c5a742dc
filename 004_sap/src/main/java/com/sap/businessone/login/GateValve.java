/*
 * Intercepts login commands sent to the "/gate" servlet path in the Tomcat pipeline and answers
 * them itself, passing every other request to the next valve. A login reuses a principal already
 * on the request or session when its name matches the "name" parameter. Otherwise it asks the
 * context's realm to check "name" and "password", stores the resulting principal on the session
 * and request, and replies 200 with an empty body or 403 with a plain-text message.
 */
package com.sap.businessone.login;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Realm;
import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class GateValve extends ValveBase {

	private static final String GATE_SERVLET_PATH = "/gate";
	private static final Log log = LogFactory.getLogger(GateValve.class);

	/**
	 * Perform user authentication on behalf of a login servlet.
	 *
	 * @param request  The servlet request being processed
	 * @param response The servlet response being processed
	 * @param context  The context component
	 *
	 * @exception IOException if an input/output error occurs
	 */
	protected void authenticate(Request request, Response response, Context context) throws IOException {
		// Principal already authenticated for this request -- OK to continue
		String username = request.getParameter("name");
		String password = null;

		// A principal already attached to the request counts only when its name equals the "name"
		// parameter; a missing parameter never matches, since equals(null) is false.
		Principal principal = request.getUserPrincipal();

		if ((principal != null) && principal.getName().equals(username)) {
			log.info("User " + principal.getName() + " already authenticated");
			writeAuthenticationOKPage(request, response, context);
			return;
		}
		// Passing false means no session is created just for this check.
		Session session = request.getSessionInternal(false);
		if (session != null) {
			principal = session.getPrincipal();
			if ((principal != null) && principal.getName().equals(username)) {
				log.info("User " + principal.getName() + " already authenticated");
				writeAuthenticationOKPage(request, response, context);
				return;
			}
		}
		password = request.getParameter("password");

		// If either parameter is missing, the code falls through to the error page without calling
		// the realm.
		if (username != null && password != null) {
			// Authenticate the specified username if any
			Realm realm = context.getRealm();
			principal = realm.authenticate(username, password);
			if (principal == null) {
				writeAuthenticationErrorPage(request, response, context);
				return;
			}
			// Cache the authenticated principal in our session
			Session session2 = request.getSessionInternal();
			// The session id is changed before the principal is stored, so an id issued before
			// login does not end up naming an authenticated session.
			request.changeSessionId();
			// The note key is the one Tomcat's own authenticators use to cache the principal; also
			// setting it on the session and request lets later requests pass the checks at the top
			// of this method.
			session2.setNote("org.apache.catalina.authenticator.PRINCIPAL", principal);
			session2.setPrincipal(principal);
			request.setUserPrincipal(principal);
			writeAuthenticationOKPage(request, response, context);
			return;
		}

		writeAuthenticationErrorPage(request, response, context);
		return;
	}

	void writeAuthenticationErrorPage(Request request, org.apache.catalina.connector.Response response,
			Context context) throws IOException {
		// Return the WWW-Authenticate header in case the authentication method is
		// basic
		response.addHeader("WWW-Authenticate", "Basic realm=\"" + "Enablement" + "\"");
		response.setContentType("text/plain;charset=UTF-8");
		// A rejected login answers 403 together with the Basic challenge header.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.getWriter().write("Login in Admin Console failure.");
		
	}

	void writeAuthenticationOKPage(org.apache.catalina.connector.Request request,
			org.apache.catalina.connector.Response response, Context context) throws IOException {
		// Success writes no body; the caller sees only the 200 status and the content type.
		response.setContentType("text/plain;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
	}
	
	/**
	 * Handle login commands sent to the gate path; pass all other requests on.
	 *
	 * @param request  The servlet request to be processed
	 * @param response The servlet response to be created
	 *
	 * @exception IOException      if an input/output error occurs
	 * @exception ServletException if a servlet error occurs
	 */
	public void invoke(Request request, Response response)
			throws IOException, ServletException {
		// Only servlet path "/gate" with command=login is handled here; other commands on that
		// path still go down the pipeline.
		if (GATE_SERVLET_PATH.equals(request.getServletPath())) {
			String cmd = request.getParameter("command");
			if ("login".equals(cmd)) {
				Container container = getContainer();
				// If the valve sits on a container that is not a Context, the request still ends
				// here, with no realm check and no status set by this valve.
				if (getContainer() instanceof Context) {
					Context context = (Context) container;
					authenticate(request, response, context);
				}
				return;
			}				
		}
		getNext().invoke(request, response);
		
	}

}
