/*
 * Serves this IdP's SAML2 metadata XML under the configured external address. Each GET resets the
 * thread's JPA session and registers the request and response, then reads the external address
 * with its context path. It derives the single sign-on and logout URLs from that address, wraps
 * them in an IdP configuration and asks the SAML2 metadata generator for the XML. Without a
 * configured address it answers with a plain message. A generation failure is only logged.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.saml2.idp.EndpointUtils;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataGenerator;
import com.sap.security.saml2.lib.common.SAML2Exception;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Metadata4ExtServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(Metadata4ExtServlet.class);
	
	@Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// a new entity manager for each request: Tomcat reuses the thread, whose last one answers from its cache
		JPASession.closeSession();
		WebContext.putWebContext(req, resp);
		
		String hostUri = EndpointUtils.getSLDExtAddressWithContextPath(); 
		String ssoUrl = null;
		String sloUrl = null;
		
		// A null address means none is configured; the method answers with a short message and
		// returns before deriving any URL.
		if (hostUri == null) {
			resp.setContentType("text/html");
			resp.getOutputStream().write("Please configure SLD's external address first".getBytes());
			resp.getOutputStream().close();
			return;
		} else {
			ssoUrl = EndpointUtils.getSSOURL(hostUri);
			sloUrl = EndpointUtils.getSLOURL(hostUri);
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("IDP's host URI[%s], SSOURL[%s], SLOURL[%s]", hostUri, ssoUrl, sloUrl));
			}
		}
		
		// The generator receives the host URI as the endpoint, and the SSO and SLO URLs through
		// the configuration object.
		SAML2EndpointURL url = new SAML2EndpointURL(hostUri);
		
		SAML2IdPConfigurationCustomImpl idpConfiguration = new SAML2IdPConfigurationCustomImpl(ssoUrl, sloUrl);
		
		try {
			 String metadataXML = SAML2MetadataGenerator.getInstance().generateMetadata(idpConfiguration, url, null, null);
			 resp.setContentType("application/xml");
			 resp.getOutputStream().write(metadataXML.getBytes());
			 resp.getOutputStream().close();
		} catch (IllegalArgumentException | SAML2Exception | SAML2ConfigurationException e) {
			logger.error(LogUtils.getCurMethod() + 
					"generating metadata failed for " + idpConfiguration.toString() +"::", e);
		}
	}
}
