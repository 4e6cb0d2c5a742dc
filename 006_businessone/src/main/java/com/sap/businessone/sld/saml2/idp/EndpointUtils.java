/*
 * Builds the identity provider's SAML2 single sign-on and logout URLs, and parses incoming
 * authentication requests. The root URL comes from the stored external address when the request
 * carries an external flag, and otherwise from the request's own scheme, host, port and context
 * path. getSSOURL and getSLOURL then append fixed endpoint paths to that root. Authentication
 * requests are read from the redirect, POST or SOAP binding, or rebuilt from a stored request
 * entity, and are parsed before being returned, except on the SOAP path.
 */
package com.sap.businessone.sld.saml2.idp;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.SAMLSPMetadataDAOImpl;
import com.sap.businessone.sld.model.SAMLSPMetadata;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;
import com.sap.businessone.sld.saml2.idp.model.SAML2SSORequestEntity;
import com.sap.businessone.sld.system.DBConnectionManager;
import com.sap.businessone.sld.utils.AssertUtils;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.StringUtils;
import com.sap.security.saml2.cfg.exceptions.SAML2MetadataParseException;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataParser;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedProvider;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.PAOSHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils to get end point related information. e.g. IDP host, SSO URL, SLO URL
 * etc.
 */
public class EndpointUtils {

	private static final Logger logger = LoggerFactory
			.getLogger(EndpointUtils.class);

	/**
	 * Both endpoint URLs are derived from the same root, so they always share scheme, host and
	 * context path.
	 */
	public static SAML2IdPConfigurationCustomImpl newSAML2IdPConfiguration(
			String hostUrlWithContextPath) {
		String ssoUrl = getSSOURL(hostUrlWithContextPath);
		String sloUrl = getSLOURL(hostUrlWithContextPath);
		return new SAML2IdPConfigurationCustomImpl(ssoUrl, sloUrl);
	}

	/**
	 * getSLDExtAddressWithContextPath returns null both when no SLD row exists and when reading it
	 * failed, so either case ends in this exception.
	 */
	public static SAML2IdPConfigurationCustomImpl newExtSAML2IdPConfiguration() {
		String hostUri = getSLDExtAddressWithContextPath();
		if (hostUri == null) {
			throw new RuntimeException(
					"Please configure SLD's external address first");
		}
		return newSAML2IdPConfiguration(hostUri);
	}

	public static boolean isExtAccess(HttpServletRequest httpReq) {

		/**
		 * External access means connections from external
		 */
		if (hasExtAddressFlag(httpReq))
			return true;
		return false;
	}

	/**
	 * Checks the "isExt" request parameter first, then the
	 * "sap.b1.extAddress" or "sap-b1-extAddress" header.
	 */
	private static boolean hasExtAddressFlag(HttpServletRequest httpReq) {
		// A present isExt parameter decides on its own, even when its value is false; for example,
		// isExt=no with the header set to true still gives false.
		String extFlag = httpReq.getParameter("isExt");
		if (extFlag != null) {
			if (extFlag.equalsIgnoreCase("true")
					|| extFlag.equalsIgnoreCase("on")
					|| extFlag.equalsIgnoreCase("1")) {
				return true;
			} else {
				return false;
			}
		}

		// The dotted header name wins; the hyphenated one is read only when the dotted one is
		// absent, not when it holds a non-true value.
		extFlag = httpReq.getHeader("sap.b1.extAddress");
		if (extFlag == null)
			extFlag = httpReq.getHeader("sap-b1-extAddress");
		if (extFlag != null) {
			if (extFlag.equalsIgnoreCase("true")
					|| extFlag.equalsIgnoreCase("on")
					|| extFlag.equalsIgnoreCase("1")) {
				if (logger.isDebugEnabled())
					logger.debug("Customized HTTP header found; Use IDP's external address");
				return true;
			}
		}
		return false;
	}

	static String extractSLDExtAddress(String urlFromDB) {
		if (urlFromDB.startsWith("https://")) {
			urlFromDB = urlFromDB.replaceAll(":443/", "/");
			if (urlFromDB.endsWith(":443"))
				urlFromDB = urlFromDB.replaceAll(":443", "");
		}
		if (urlFromDB.startsWith("http://")) {
			urlFromDB = urlFromDB.replaceAll(":80/", "/");
			if (urlFromDB.endsWith(":80"))
				urlFromDB = urlFromDB.replaceAll(":80", "");
		}
		int schemaIndex = urlFromDB.indexOf("://");
		int slashIndex = urlFromDB.indexOf("/", schemaIndex + 3);
		if (slashIndex < 0) {
			// use the default context path
			return urlFromDB + "/sld";
		}

		if (slashIndex == urlFromDB.length() - 1) {
			// use the default context path
			return urlFromDB.substring(0, urlFromDB.length() - 1) + "/sld";
		}

		int nextSlashIndex = urlFromDB.indexOf("/", slashIndex + 1);
		if (nextSlashIndex > 0) {
			return urlFromDB.substring(0, nextSlashIndex);
		}

		return urlFromDB;
	}

	public static String getIdpHostWithContextPath(HttpServletRequest httpReq) {
		String url = null;

		if (isExtAccess(httpReq)) {
			url = getSLDExtAddressWithContextPath();
		} else {
			url = getHostURLWithContextPath(httpReq);
		}

		if (logger.isDebugEnabled())
			logger.debug("IDP root URL: " + url);
		return url;
	}

	/**
	 * Get SLD External Address from database.
	 * 
	 * @return null if SLD external address is not set.
	 */
	public static String getSLDExtAddressWithContextPath() {
		// Uses only the first row whose SPTYPE is SLD and reads its EXTERNALURLS column. Any
		// exception, including a null column value failing inside extractSLDExtAddress, is logged
		// and turned into null, and the finally block closes the connection, statement and result
		// set on every path.
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DBConnectionManager.getConnection();
			pstmt = conn
					.prepareStatement("select * from \"COMPONENTDETAILS\" where \"SPTYPE\"  = ?");
			pstmt.setString(1, "SLD");
			rs = pstmt.executeQuery();
			if (!rs.next())
				return null;

			return extractSLDExtAddress(rs.getString("EXTERNALURLS"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			JDBCUtils.close(conn, pstmt, rs);
		}

	}

	/**
	 * Every one of the four keys is always present, mapped to null when the request lacks that
	 * parameter.
	 */
	public static Map<String, String> extractSAMl2POSTParams(HttpServletRequest req) {
		Map<String, String> saml2PostParameters = new HashMap<String, String>();
		saml2PostParameters.put("SAMLRequest",
				req.getParameter("SAMLRequest"));
		saml2PostParameters.put("SAMLResponse",
				req.getParameter("SAMLResponse"));
		saml2PostParameters.put("RelayState",
				req.getParameter("RelayState"));
		saml2PostParameters.put("SAMLart",
			req.getParameter("SAMLart"));       
		return saml2PostParameters;
    }

	public static String getHostURI(HttpServletRequest request) {
		String baseURL = request.getRequestURL().toString();
		String[] urlInfo = StringUtils.getHostInfoFromURL(baseURL);
		String port = (urlInfo[2].equalsIgnoreCase("443") || urlInfo[2]
				.equalsIgnoreCase("80")) ? "" : (":" + urlInfo[2]);

		StringBuilder sb = new StringBuilder();
		sb.append(urlInfo[0]).append("://").append(urlInfo[1]).append(port)
				.append("/");
		return sb.toString();
	}

	public static String getHostURL(String hostWithContextPath) {
		int slashIndex = hostWithContextPath.lastIndexOf("/");
		return hostWithContextPath.substring(0, slashIndex);
	}

	private static String getHostURLWithContextPath(HttpServletRequest request) {
		String contextURI = request.getContextPath();
		String requestURL = request.getRequestURL().toString();
		String[] urlInfo = StringUtils.getHostInfoFromURL(requestURL);
		String port = (urlInfo[2].equalsIgnoreCase("443") || urlInfo[2]
				.equalsIgnoreCase("80")) ? "" : (":" + urlInfo[2]);

		StringBuilder sb = new StringBuilder();
		sb.append(urlInfo[0]).append("://").append(urlInfo[1]).append(port)
				.append(contextURI);
		return sb.toString();
	}

	public static String getSSOURL(String baseUrlWithContextPath) {
		AssertUtils.hasLength(baseUrlWithContextPath,
				"IDP's root URL can't be Null");
		if (baseUrlWithContextPath.endsWith("/"))
			return baseUrlWithContextPath
					+ "/saml2/idp/sso".substring(1);

		return baseUrlWithContextPath + "/saml2/idp/sso";
	}

	public static String getSLOURL(String baseUrlWithContextPath) {
		AssertUtils.hasLength(baseUrlWithContextPath,
				"IDP's root URL can't be Null");
		if (baseUrlWithContextPath.endsWith("/"))
			return baseUrlWithContextPath
					+ "/saml2/idp/slo".substring(1);

		return baseUrlWithContextPath + "/saml2/idp/slo";
	}

	private static String getHostURIWithContextPath(
			SAML2AuthRequest saml2AuthnRequest) {
		String idpEndpoint = saml2AuthnRequest.getDestination();
		int schemIndex = idpEndpoint.indexOf("://");
		int firstSlash = idpEndpoint.indexOf("/", schemIndex + 3);
		int secondSlash = idpEndpoint.indexOf("/", firstSlash + 1);
		if (secondSlash > 0)
			return idpEndpoint.substring(0, secondSlash);

		throw new RuntimeException("Invalid IDP endpoint");
	}

	public static String getSSOURL(SAML2AuthRequest saml2AuthnRequest) {
		return getSSOURL(getHostURIWithContextPath(saml2AuthnRequest));
	}

	public static String getSLOURL(SAML2AuthRequest saml2AuthnRequest) {
		return getSLOURL(getHostURIWithContextPath(saml2AuthnRequest));
	}

	public static String getSSOURL(HttpServletRequest request) {
		String url = getHostURLWithContextPath(request);
		return getSSOURL(url);
	}

	public static String getSLOURL(HttpServletRequest request) {
		String url = getHostURLWithContextPath(request);
		return getSLOURL(url);
	}

	/**
	 * Sends status 401 with the exception message as the whole body and closes the writer, so
	 * nothing more can be written to this response afterwards.
	 */
	public static void redirectToErrorPage(Exception e,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Return error code 401
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.getWriter().write(e.getMessage());
		response.getWriter().close();
	}

	/**
	 * Get SAML SP metadata for a given service provider (SP).
	 * 
	 * @param spIssuerName
	 *            , the issuer name of given SP.
	 * @return SAMLSPMetadata, the metadata of SP.
	 */
	public static SAMLSPMetadata getSAMLSPMetadata(String spIssuerName) {
		AssertUtils.hasLength(spIssuerName,
				"Issuer of SP shouldn't be NULL");
		// The DAO is fetched from the bean factory on each call instead of being held in a field,
		// since this class is only static methods.
		SAMLSPMetadataDAOImpl samlspDAO = WebContext.getBeanFactory().getBean(
				SAMLSPMetadataDAOImpl.class);
		SAMLSPMetadata metadata = samlspDAO.get(spIssuerName);
		if (metadata == null) {
			throw new RuntimeException(
					"SAML2 SSO SP metadata is not provided");
		}

		return metadata;
	}

	/**
	 * Get SAML2 Metadata Trusted Provider instance for a given service
	 * provider.
	 * 
	 * @param metadata
	 *            , SAML SP Metadata Entity.
	 * @return the first trusted provider parsed from the metadata.
	 */
	public static SAML2MetadataTrustedProvider getSAML2MetadataTrustedProvider(
			SAMLSPMetadata metadata) {
		// Only the first provider parsed from the metadata is used; parse failures become a
		// RuntimeException, while an empty list surfaces as IndexOutOfBoundsException from get(0).
		List<SAML2MetadataTrustedProvider> providers = null;
		try {
			providers = SAML2MetadataParser.parseSAML2Metadata(metadata
					.getMetadata());
			return providers.get(0);
		} catch (SAML2MetadataParseException e) {
			throw new RuntimeException("SAML2 SSO SP metadata is not valid");
		}

	}

	/**
	 * Convert SAML SSO request to SAML2AuthRequest
	 * 
	 * @param samlSSOReq
	 * @return
	 * @throws SAML2Exception
	 */
	public static SAML2AuthRequest convertToSAML2AuthRequest(
			SAML2SSORequestEntity samlSSOReq) throws SAML2Exception {
		// Both the profile and the request body must have length before any binding is tried.
		AssertUtils.hasLength(samlSSOReq.getProfile());
		AssertUtils.hasLength(samlSSOReq.getRequestBody());

		SAML2AuthRequest saml2AuthnRequest = null;
		if (samlSSOReq.isHTTPPost()) {
			SAML2Utils.checkRequestParameterLength(samlSSOReq.getRequestBody());
			if (samlSSOReq.getRequestBody() != null
					&& samlSSOReq.getRequestBody().length() > 0) {
				// In the POST binding the body is plain base64, so it is decoded to XML and handed
				// straight to the protocol factory.
				String decSAMLRequest = SAML2Utils.decodeBase64AsString(samlSSOReq.getRequestBody());
				saml2AuthnRequest = SAML2ProtocolFactory.getInstance()
						.createAuthnRequest(decSAMLRequest);
			}
		}

		if (samlSSOReq.isHTTPRedirect()) {
			// Rebuilds a query string of the form "SAMLRequest=<body>&RelayState=<replay state>"
			// so the redirect binding parser can inflate the deflated payload. If an entity
			// reports both POST and redirect, this result overwrites the POST one.
			String simuQueryString = "SAMLRequest" + "="
					+ samlSSOReq.getRequestBody() + "&"
					+ "RelayState" + "="
					+ samlSSOReq.getReplayState();

			RedirectPayloadDeflate payload = HTTPRedirectBindingDeflate
					.extractRedirectPayload(simuQueryString);
			saml2AuthnRequest = (SAML2AuthRequest) payload.getSAMLPayload();
		}

		// If any errors happen during the parsing,
		// exceptions wil be thrown.
		if (saml2AuthnRequest != null) {
			try {
				saml2AuthnRequest.parse();
			} catch (SAML2Exception e) {
				throw new SAML2Exception(
						"Could not parse the given authentication request XML",
						e);
			}
		} else {
			throw new RuntimeException("Unsupported SAML2 SSO profile ");
		}

		return saml2AuthnRequest;
	}

	/**
	 * GET reads the deflated redirect binding, and POST reads either SOAP via PAOS or the base64
	 * POST binding. Any other method throws SAML2Exception.
	 */
	public static SAML2AuthRequest parseSAML2AuthRequest(
			HttpServletRequest request) throws SAML2Exception {
		SAML2AuthRequest saml2AuthnRequest = null;

		if (request.getMethod().equalsIgnoreCase("GET")) {
			// If HTTP GET, then extract the SAML request parameters
			RedirectPayloadDeflate payload = HTTPRedirectBindingDeflate
					.extractRedirectPayload(request);
			try {
				saml2AuthnRequest = (SAML2AuthRequest) payload
						.getSAMLPayload();
				saml2AuthnRequest.parse();
			} catch (SAML2Exception e) {
				throw new SAML2Exception(
						"Could not parse the given authentication request XML",
						e);
			}
		} else if (request.getMethod().equalsIgnoreCase("POST")) {
			try {
				if (isSOAP(request)) {
					saml2AuthnRequest = PAOSHTTPBinding.extractSAML2AuthnRequest(request);
					// The SOAP result is returned at once, without the explicit parse() that the
					// other paths perform.
					return saml2AuthnRequest;
				}  
				saml2AuthnRequest = SAML2ProtocolFactory
						.getInstance()
						.createAuthnRequest(
								HTTPPostBinding
										.extractSAMLRequest(request));
				saml2AuthnRequest.parse();
			} catch (SAML2Exception e) {
				throw new SAML2Exception(
						"Could not parse the given authentication request XML",
						e);
			}
		} else {
			throw new SAML2Exception("Unsupported HTTP Method");
		}

		return saml2AuthnRequest;
	}

	/**
	 * GET is never SOAP. Otherwise any content type containing "text/xml" counts, so "text/xml;
	 * charset=UTF-8" does too, while a missing content type does not.
	 */
	public static boolean isSOAP(HttpServletRequest request) {
		if(request.getMethod().equalsIgnoreCase("GET")) {
			return false;
		}
        if(null != request.getContentType() && request.getContentType().contains("text/xml")) {
        	return true;
        } else {
        	return false;
        }
    }

}
