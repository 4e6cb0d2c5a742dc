/*
 * Serves a SAML 2 identity provider's metadata document on HTTP GET. Each request first resets the
 * thread's JPA session and binds the request and response to the web context. It then derives the
 * host URI with context path from the request, builds the single sign-on and single logout URLs
 * from it, and hands these to the metadata generator. The resulting XML is written back as
 * application/xml, while the three caught generation exceptions are only logged.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.saml2.idp.EndpointUtils;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;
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

public class MetadataServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(MetadataServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// register the current request and response with the web context
		// a new entity manager for each request: Tomcat reuses the thread, whose last one answers from its cache
		JPASession.closeSession();
		WebContext.putWebContext(req, resp);

		//IDP's host URI with the context path, derived from the request
		String hostUri = EndpointUtils.getIdpHostWithContextPath(req);
		
		// Both endpoint URLs come from the same request-derived host URI, so the published
		// metadata reflects the host and context path the client used.
		String ssoUrl = EndpointUtils.getSSOURL(hostUri);
		String sloUrl = EndpointUtils.getSLOURL(hostUri);
		
		// The guard skips building the formatted string when debug logging is off.
		if(logger.isDebugEnabled()){
			logger.debug(String.format("IDP's host URI[%s], SSOURL[%s], SLOURL[%s]", hostUri, ssoUrl, sloUrl));
		}

		SAML2EndpointURL url = new SAML2EndpointURL(hostUri);
		SAML2IdPConfigurationCustomImpl idpConfiguration = new SAML2IdPConfigurationCustomImpl(ssoUrl, sloUrl);
		String metadataXML;
		try {
			// The generator is a shared instance reached through getInstance, with the
			// configuration supplying the SSO and SLO URLs and the endpoint URL built from the
			// host URI.
			metadataXML = SAML2MetadataGenerator.getInstance().generateMetadata(idpConfiguration, url, null, null);
			resp.setContentType("application/xml");
			resp.getOutputStream().write(metadataXML.getBytes());
			resp.getOutputStream().close();
		} catch (IllegalArgumentException e) {
			// In each catch branch, the error is logged with the configuration's string form and
			// nothing is written to the response.
			logger.error("generating metadata failed for " + idpConfiguration.toString() + "::", e);
		} catch (SAML2Exception e) {
			logger.error("generating metadata failed for " + idpConfiguration.toString() + "::", e);
		} catch (SAML2ConfigurationException e) {
			logger.error("generating metadata failed for " + idpConfiguration.toString() + "::", e);
		}
	}

}
