/*
 * Static helpers for the SAML2 identity-provider servlets: they read the SAML2 protocol parameters
 * from a request, build the SSO and SLO endpoint URLs from the incoming request's scheme, host,
 * port and context path, and keep an IdP configuration and an IdP session in the HTTP session
 * under fixed attribute keys. getSPSession chains the session helpers. On first use it creates and
 * stores the IdP session, then attaches a per-SP session, so callers need no prior setup.
 * getMetadata fetches remote metadata over HTTP and adds the SAML metadata namespace when the
 * document has none.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;
import com.sap.businessone.sld.utils.StringUtils;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndPointUtil {
	
	/**
	 * Always returns all four keys; a parameter absent from the request maps to null, so callers
	 * must test the values, not the keys.
	 */
	public static Map<String, String> extractSAMl2POSTParams( HttpServletRequest req ) {
		Map<String, String> saml2PostParameters = new HashMap<String, String>();
		saml2PostParameters.put("SAMLRequest", req.getParameter("SAMLRequest"));
		saml2PostParameters.put("SAMLResponse", req.getParameter("SAMLResponse"));
		saml2PostParameters.put("RelayState", req.getParameter("RelayState"));
		saml2PostParameters.put("SAMLart", req.getParameter("SAMLart"));
		return saml2PostParameters;
	}
	
	public static SAML2IdPConfigurationCustomImpl getIdPConfiguration( HttpServletRequest httpRequest ) {
		
		// The configuration is cached per HTTP session, so its SSO and SLO URLs reflect the host
		// and context path of the first request that created it in that session.
		SAML2IdPConfigurationCustomImpl configuration =  ( SAML2IdPConfigurationCustomImpl )httpRequest.getSession().getAttribute( "_SAML2_USER_IDP_CONFIGURATION_SESS_ATTR_" );
		if ( null == configuration ) {
			configuration = new SAML2IdPConfigurationCustomImpl( getSSOURL( httpRequest) , getSLOURL( httpRequest ) );
			httpRequest.getSession().setAttribute( "_SAML2_USER_IDP_CONFIGURATION_SESS_ATTR_" , configuration );
		}
		
		return configuration;
	}

	/**
	 * Same session lookup, but with isCreate false it only reads and may return null.
	 */
	public static SAML2IdPConfigurationCustomImpl getIdPConfiguration(
			HttpServletRequest httpRequest, boolean isCreate) {
		SAML2IdPConfigurationCustomImpl configuration =  ( SAML2IdPConfigurationCustomImpl )httpRequest.getSession().getAttribute( "_SAML2_USER_IDP_CONFIGURATION_SESS_ATTR_" );
		if ( null == configuration && isCreate ) {
			configuration = new SAML2IdPConfigurationCustomImpl( getSSOURL( httpRequest) , getSLOURL( httpRequest ) );
			httpRequest.getSession().setAttribute( "_SAML2_USER_IDP_CONFIGURATION_SESS_ATTR_" , configuration );
		}
		
		return configuration;
	}

    /**
     * Returns null until getSPSession has stored an IdP session under this key.
     */
    public static SLDIdPSessionImpl getIdPSession( HttpServletRequest httpRequest ) throws SAML2ErrorResponseException {
	    return ( SLDIdPSessionImpl )httpRequest.getSession().getAttribute( "_SAML2_USER_IDP_SESS_ATTR_" );
    }

    /**
     * The returned session is not stored anywhere; getSPSession is what puts it into the HTTP
     * session.
     */
    public static SLDIdPSessionImpl createNewIdPSession( HttpServletRequest httpRequest, String userName ) {
    	SLDIdPSessionImpl newIdPSession = new SLDIdPSessionImpl();
        newIdPSession.setSessionId( httpRequest.getSession().getId() );
        newIdPSession.setSubjectId( userName );
        newIdPSession.setClientIP( httpRequest.getRemoteAddr() );
        newIdPSession.setCreationDate( new Date() );
        newIdPSession.setStatus( 1 );
        return newIdPSession;
    }

    /**
     * Each call generates a new session index; the result is not attached to any IdP session by
     * this method.
     */
    public static SLDSPSessionImpl createNewSPSession( String spName, String userName ) {
    	SLDSPSessionImpl newSPSession = new SLDSPSessionImpl();
        newSPSession.setSessionIndex( SAML2IDGenerator.generateSPSessionIndex() );
        newSPSession.setSPName( spName );
        newSPSession.setSubjectNameId( userName );
        newSPSession.setStatus( 6 );
        return newSPSession;
    }

	private static String getBaseURL( HttpServletRequest request ) {
		
		// The context path is taken from the request.
		String contextURI = request.getContextPath();
		
		String requestURL = request.getRequestURL().toString();
		String[] urlInfo = StringUtils.getHostInfoFromURL( requestURL );
		
		StringBuilder sb = new StringBuilder();
		sb.append(urlInfo[0]).append( "://" ).append( urlInfo[1] ).append( StringUtils.isEmpty(urlInfo[2]) ? "" : ":" + urlInfo[2]  ).append( contextURI );
		
		return sb.toString();
		
	}

	public static String getSSOURL( HttpServletRequest request ) {
		String url = getBaseURL( request );
		if ( url.endsWith( "/" ) ) {
			return url + "saml2/idp/sso";
		} else {
			return url + "/saml2/idp/sso";
		}
	}
	
	/**
	 * Built the same way as getSSOURL, ending in saml2/idp/slo instead.
	 */
	public static String getSLOURL( HttpServletRequest request ) {
		String url = getBaseURL( request );
		if ( url.endsWith( "/" ) ) {
			return url + "saml2/idp/slo";
		} else {
			return url + "/saml2/idp/slo";
		}
	}

	public static SLDSPSessionImpl getSPSession(HttpServletRequest httpRequest,
			String spName, String userName) {
		// Uses the same attribute key as getIdPSession, so a session created here is visible to
		// it.
		SLDIdPSessionImpl idpSession = ( SLDIdPSessionImpl )httpRequest.getSession().getAttribute( "_SAML2_USER_IDP_SESS_ATTR_" );
		if ( null == idpSession ) {
			idpSession = createNewIdPSession( httpRequest , userName );
			httpRequest.getSession().setAttribute( "_SAML2_USER_IDP_SESS_ATTR_" , idpSession );
		}
		// A new SP session is made only when the lookup by spName returns null; userName is used
		// only at creation time.
		if ( null == idpSession.getSPSession( spName ) ) {
			SLDSPSessionImpl spSession = createNewSPSession( spName , userName );
			idpSession.setSPSession( spSession );
		}
		return ( SLDSPSessionImpl )idpSession.getSPSession( spName );
	}

	public static void redirectToErrorPage(Exception e, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// No redirect is sent. The client gets a 401 with the exception message as the body, and
		// closing the writer ends the response.
		response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
		response.getWriter().write(e.getMessage());
		response.getWriter().close();
		
	}

	public static String getMetadata( String metadataURL ) throws IOException {
		HttpURLConnection connection = null;
		StringBuilder builder = new StringBuilder();
		try {
			URL aUrl = new URL( metadataURL );
			connection = (HttpURLConnection) aUrl.openConnection( );
			connection.setRequestMethod( "GET" );
			connection.setUseCaches( false );

			// Any status above 300 yields null; 2xx codes and 300 itself go on to read the body.
			if ( connection.getResponseCode() > 300 ) {
				// error status, no metadata
				return null;
			}
			
			InputStreamReader reader = new InputStreamReader( connection.getInputStream( ), "UTF-8" );
			// The body is read in 100-char chunks as UTF-8 until end of stream.
			char[] cbuf = new char[100];
			int len;
			while ( ( len = reader.read( cbuf ) ) != -1 ) {
				builder.append(cbuf, 0, len );
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if ( connection != null ) {
				connection.disconnect( );
			}
		}
		// Only CRLF pairs are removed; lone newline characters stay in the text.
		String metadata = builder.toString().replaceAll( "\r\n", "" );
		if ( metadata.indexOf( " xmlns=" ) == -1 ) {
			// no namespace, add it
			int start = metadata.startsWith( "<?xml" ) ? metadata.indexOf( "?>" ) : 0;
			int i = metadata.indexOf( " ", metadata.indexOf( "<", start ) );
			metadata = metadata.substring( 0, i ) + " xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" " + metadata.substring( i );
			
		}
		return metadata; 
	}
	
	static class MyX509TrustManager  implements X509TrustManager {
		 
		  @Override
		  public void checkClientTrusted(
		    X509Certificate[] chain,
		    String authType) {
		  }
		 
		  @Override
		  public void checkServerTrusted(
		    X509Certificate[] chain,
		    String authType) {
		  }
		 
		  @Override
		  public X509Certificate[] getAcceptedIssuers() {
		    return null;
		  }
	}
	
	static class MyHostnameVerifier implements HostnameVerifier {
		 
		  @Override
		  public boolean verify(String hostname, SSLSession session) {
		    return true;
		  }
	}
}
