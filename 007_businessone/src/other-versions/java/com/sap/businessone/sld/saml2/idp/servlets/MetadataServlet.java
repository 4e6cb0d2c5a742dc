/*
 * Serves this identity provider's SAML2 metadata on GET. The request and response are registered
 * with WebContext before the SInfoDAOImpl bean is looked up. The servlet then builds a host-level
 * base URL and a fresh configuration holding the SSO and SLO URLs from EndPointUtil, and writes
 * the generated XML as application/xml. Generation failures are only logged, so the client then
 * receives no metadata body.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.model.SInfo;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;
import com.sap.businessone.sld.utils.StringUtils;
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
	
	private static Logger logger = LoggerFactory.getLogger( MetadataServlet.class );
	
	public static final String SLOPath = "/sld/saml2/idp/slo";
	public static final String SSOPath = "/sld/saml2/idp/sso";
	public static final String ARSPath = "/sld/saml2/idp/ars";
	
	protected void doGet( HttpServletRequest req, HttpServletResponse resp )
	        throws ServletException, IOException {
		// Registered first, before the bean factory is reached through WebContext on the next
		// line.
		WebContext.putWebContext(req, resp);	
		SInfoDAOImpl sinfoDao = (SInfoDAOImpl)WebContext.getBeanFactory().getBean( SInfoDAOImpl.class );
		SInfo info = sinfoDao.get(SInfoDAOImpl.InfoOption.IS_IDP);
		
		if ( null != info && info.getValue().equalsIgnoreCase("False") )	{
			
		}
		
		String baseURL = req.getRequestURL().toString();
		String[] urlInfo = StringUtils.getHostInfoFromURL(baseURL);
		
		StringBuilder sb = new StringBuilder();
		sb.append(urlInfo[0]).append( "://" ).append( urlInfo[1] ).append(StringUtils.isEmpty(urlInfo[2]) ? "" : ":" + urlInfo[2]).append( "/" );
		
		if(logger.isDebugEnabled()) {
			logger.debug("The IDP base URL would be : " + sb.toString());
		}
		
		SAML2EndpointURL url = new SAML2EndpointURL( sb.toString() );
		
		// A new configuration is built on every request rather than taken from the session cache
		// in EndPointUtil.getIdPConfiguration, so output does not depend on session state.
		SAML2IdPConfigurationCustomImpl idpConfiguration = new SAML2IdPConfigurationCustomImpl( EndPointUtil.getSSOURL(req), EndPointUtil.getSLOURL(req) );
	
		try {
	        String metadataXML = SAML2MetadataGenerator.getInstance().generateMetadata(idpConfiguration, url, null, null );
	        
	        resp.setContentType( "application/xml" );
	        // getBytes encodes with the platform default charset.
	        resp.getOutputStream().write(metadataXML.getBytes());
	        resp.getOutputStream().close();
        } catch ( IllegalArgumentException e ) {
        	logger.error(e.getMessage());
        } catch ( SAML2Exception e ) {
        	logger.error(e.getMessage());
        } catch ( SAML2ConfigurationException e ) {
        	logger.error(e.getMessage());
        }
	}

}
