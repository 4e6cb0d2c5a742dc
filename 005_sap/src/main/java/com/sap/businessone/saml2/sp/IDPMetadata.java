/*
 * Holds the identity provider's addresses, endpoint paths, signing certificate and service
 * credentials for a SAML service provider. getInstance(ServletContext) lazily builds one shared
 * instance from an XML configuration file. Once it exists, getInstance(HttpServletRequest) returns
 * it too. Until then, the request variant builds a fresh instance whose IDP address is chosen by
 * matching the request host against the configured SP addresses. The certificate, public IDP
 * address and SSO/SLO/ARS paths are fetched lazily from the IDP's metadata endpoint when first
 * asked for and not already known. userCanAccessCompany sends an HTTP query to the IDP's service
 * path and reads a boolean from the XML reply.
 */
package com.sap.businessone.saml2.sp;

import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.configuration.SAML2SPManager;
import com.sap.businessone.sld.cipher.util.CipherUtils;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataEndpoint;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataParser;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedIdP;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class IDPMetadata {
	private static Logger logger = LoggerFactory.getLogger(IDPMetadata.class);
	private static final String SBONODENAME = "SAP Business One";
	private static final String LSLEAFNAME = "LicenseServer";
	private static final String LSLEAFPROTOCOL = "LicenseServerProtocol";
	private static final String CERTLEAFNAME = "X509";
	private static final String LSNODENAME = "Licence Server";
	private static final String SULEAFNAME = "ServiceUsername";
	private static final String SPLEAFNAME = "ServicePassword";

	private String serviceUser;
	private String serviceUserPass;

	private static final String DEF_SLD_CONTEXTPATH = "/sld/sld0100.svc";
	/**
	 * Read once at class load. The default configuration file and the fallback certificate paths
	 * are both built from it.
	 */
	private static String CATALINA_HOME = System.getProperty("catalina.home");
	private X509Certificate idpCert;
	/**
	 * Written only by loadRemoteIdpMetadata, from the first SSO endpoint location.
	 * idpInternalAddress, not this field, is what the code uses to reach the IDP.
	 */
	private String idpAddress;
	private String idpInternalAddress;
	private String idpContextPath = DEF_SLD_CONTEXTPATH;
	private String idpMetadataPath = "/sld/saml2/idp/metadata";
	private String idpSSOPath = "/sld/saml2/idp/sso";
	private String idpSLOPath = "/sld/saml2/idp/slo";
	/**
	 * Held per instance; the request-based getInstance sets it only when an external SP address
	 * matches.
	 */
	private Boolean isExtranet = false; 

	/**
	 * Volatile so the double-checked creation in getInstance(ServletContext) publishes a fully
	 * built instance to other threads.
	 */
	private volatile static IDPMetadata instanceFromConfigFile;
	private String idpARSPath = "/sld/saml2/idp/ars";

	private boolean isUsingPrivateConf;

	private static boolean isSameHostAddress(final String target, final String source) {
        if (target == null && source != null) {
            return false;
        }
        if (target != null && source == null) {
            return false;
        }

        String[] tarArray = StringUtils.getHostInfoFromURL(target);
        String[] srcArray = StringUtils.getHostInfoFromURL(source);

        if (tarArray == null || srcArray == null || tarArray.length != srcArray.length) {
            return false;
        }

        // compare the protocol
        if (!tarArray[0].equalsIgnoreCase(srcArray[0])) {
            return false;
        }

        // compare the host part
        if (!tarArray[1].equalsIgnoreCase(srcArray[1])) {
            return false;
        }

        // compare the port
        if (!tarArray[2].equalsIgnoreCase(srcArray[2])) {
            return false;
        }

        return true;
    }

	/**
	 * Get an instance of IDPMetadata based on the input HttpServletRequest.
	 * 
	 * @param httpReq
	 *            the request whose host decides between the IDP's internal and
	 *            external address.
	 * @return the instance loaded from the configuration file if one exists,
	 *         otherwise a new instance pointing to the matching IDP address.
	 */
	public static IDPMetadata getInstance(final HttpServletRequest httpReq) {
		// Once the file-based instance exists, it wins for every request and the host matching
		// below is skipped.
		if (instanceFromConfigFile != null) {
			return instanceFromConfigFile;
		}

		// A new, uncached instance is made per call, so any remote metadata it loads is fetched
		// again for each request.
		IDPMetadata idpInfo = new IDPMetadata();
		String idpIntAddress = SAML2SPManager.getIDPAddress();
		String idpExtAddress = SAML2SPManager.getIDPExtAddress();
		Set<String> spExtAddress = SAML2SPManager.getSPExtAddress();
		String spIntAddress = SAML2SPManager.getSPAddress();

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("IDP internal:[%s], external:[%s]", idpIntAddress, idpExtAddress));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("SP internal:[%s], external:[%s]", spIntAddress, spExtAddress != null ? spExtAddress : "Empty"));
		}
		// An external SP address without an internal one is rejected. With neither configured, the
		// IDP internal address is always used.
		if (StringUtils.isEmpty(spIntAddress)) {
			if (spExtAddress != null && !spExtAddress.isEmpty()) {
				throw new RuntimeException("SP's internal address becomes mandatory as long as its external address had been configured");
			} else {
				if (logger.isInfoEnabled()) {
					logger.info(String.format("No internal and external address of SP had been configured;always use IDP's internal address[%s]", SAML2SPManager.getIDPAddress()));
				}

				// always return IDP's internal address if no SP address is configured
				idpInfo.setIdpInternalAddress(SAML2SPManager.getIDPAddress());
				return idpInfo;
			}
		}

		if (spExtAddress == null || spExtAddress.isEmpty()) {
			if (logger.isInfoEnabled()) {
				logger.info(String.format("No external address of SP had been configured;always use IDP's internal address[%s]", SAML2SPManager.getIDPAddress()));
			}

			// always return IDP's internal address if no external SP address
			// is configured
			idpInfo.setIdpInternalAddress(SAML2SPManager.getIDPAddress());
			return idpInfo;
		}

		// now SP internal and external addresses are configured.
		String reqHostURL = SAML2SPManager.buildHostOnlyURL(httpReq.getRequestURL().toString());
		if (isSameHostAddress(reqHostURL, SAML2SPManager.getSPAddress())) {
			if (logger.isInfoEnabled()) {
				logger.info(String.format("SP's internal address[%s] had been matched;will use IDP's internal address[%s]", SAML2SPManager.getSPAddress(),
						SAML2SPManager.getIDPAddress()));
			}

			idpInfo.setIdpInternalAddress(SAML2SPManager.getIDPAddress());
			return idpInfo;
		}
		
		// The first matching external address wins. The IDP's external address is then stored in
		// idpInternalAddress, so later calls on this instance contact the IDP through it.
		for (String addr : spExtAddress) {
			if (isSameHostAddress(reqHostURL, addr)) {
				idpInfo.isExtranet = true;
				if (logger.isInfoEnabled()) {
					logger.info(String.format("SP's external address[%s] had been matched;will use IDP's external address[%s]", addr,
							SAML2SPManager.getIDPExtAddress()));
				}
				
				idpInfo.setIdpInternalAddress(SAML2SPManager.getIDPExtAddress());
				return idpInfo;
			}
		}

		throw new RuntimeException(String.format("No SP address had been matched for targetURL[%s]", reqHostURL));
	}

	private IDPMetadata() {

	}

	/**
	 * Get the instance of IDPMetadata treated as configured within
	 * configuration file.<br />
	 * That is to say, the configured IDP's internal address is always used.<br />
	 * 
	 * @param context
	 * @return the shared instance loaded from the configuration file
	 */
	public static IDPMetadata getInstance(final ServletContext context) {
		if (instanceFromConfigFile == null) {
			synchronized (IDPMetadata.class) {
				if (instanceFromConfigFile == null) {
					instanceFromConfigFile = new IDPMetadata(context);
				}
			}
		}

		return instanceFromConfigFile;
	}

	/**
	 * The conf file path is resolved in one of three ways. Without a ConfFile parameter, the
	 * default file under CATALINA_HOME/../Conf is used. A value starting with "." is taken
	 * relative to CATALINA_HOME/webapps, so "./a.xml" becomes CATALINA_HOME/webapps/./a.xml. Any
	 * other value is used as given. SLDPath gets a leading "/" if it lacks one.
	 */
	private IDPMetadata(final ServletContext context) {
		String confFile = null;

		if (context != null) {
			confFile = context.getInitParameter("ConfFile");
			idpContextPath = context.getInitParameter("SLDPath");
		}
		if (idpContextPath == null) {
			idpContextPath = DEF_SLD_CONTEXTPATH;
		}

		if (!idpContextPath.startsWith("/")) {
			idpContextPath = "/" + idpContextPath;
		}

		if (confFile == null) {
			isUsingPrivateConf = false;
			confFile = CATALINA_HOME + File.separator + ".." + File.separator + "Conf" + File.separator + "b1-local-machine.xml";
		} else {
			isUsingPrivateConf = true;
			if (confFile.startsWith(".")) {
				confFile = CATALINA_HOME + File.separator + "webapps" + File.separator + confFile;
			}
		}

		loadLocalConf(confFile);
	}

	private void loadLocalConf(final String confFile) {
		// The protocol leaf may appear before or after the LicenseServer leaf, so the port change
		// is applied only after the whole file has been read.
		boolean isCorba = false;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {

				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					if (systemId.contains("b1-conf.dtd")) { // avoid going online
															// to get dtd
						return new InputSource(new StringReader(""));
					}
					return null;
				}
			});
			Document doc = builder.parse(new FileInputStream(confFile));

			// Returns every "node" element at any depth, in document order. A later node with the
			// same name overwrites values set by an earlier one.
			NodeList nodes = doc.getElementsByTagName("node");
			int length = nodes.getLength();

			for (int i = 0; i < length; i++) {
				Node n = nodes.item(i);
				// Every node and leaf must carry a name attribute, and every leaf that is read
				// must have a value child. Otherwise parsing stops and the catch below throws, so
				// no instance is made from a partly read file.
				String name = n.getAttributes().getNamedItem("name").getNodeValue();

				if (SBONODENAME.equalsIgnoreCase(name)) { // SAP Business One

					NodeList leaf = ((Element) n).getElementsByTagName("leaf");

					int llen = leaf.getLength();
					for (int j = 0; j < llen; j++) {
						Node ln = leaf.item(j);
						String lname = ln.getAttributes().getNamedItem("name").getNodeValue();

						if (LSLEAFNAME.equalsIgnoreCase(lname)) { // LicenseServer
							String url = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
							setIdpInternalAddress(url);
						} else if (CERTLEAFNAME.equalsIgnoreCase(lname)) { // certificate
							String idpCertificate = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
							// The value text is Base64-decoded and the resulting bytes are parsed
							// as one X.509 certificate.
							byte[] certRaw = Base64.decodeBase64(idpCertificate);
							try {
								CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
								idpCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certRaw));
							} catch (CertificateException e) {
								// should not be here
								throw new RuntimeException(e);
							}
						} else if (LSLEAFPROTOCOL.equalsIgnoreCase(lname)) {
							String protocol = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
							isCorba = "CORBA".equalsIgnoreCase(protocol);
						}
					}
				} else if (LSNODENAME.equalsIgnoreCase(name)) { // SLD
																// configuration
					NodeList leaf = ((Element) n).getElementsByTagName("leaf");

					int llen = leaf.getLength();
					for (int j = 0; j < llen; j++) {
						Node ln = leaf.item(j);
						String lname = ln.getAttributes().getNamedItem("name").getNodeValue();

						if (SULEAFNAME.equalsIgnoreCase(lname)) { // ServiceUsername
							serviceUser = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
							// Both credentials are stored encrypted in the file and are decrypted
							// with CipherUtils before being kept.
							serviceUser = CipherUtils.decrypt(serviceUser);
						} else if (SPLEAFNAME.equalsIgnoreCase(lname)) { // ServicePassword
							serviceUserPass = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
							serviceUserPass = CipherUtils.decrypt(serviceUserPass);
						}
					}
				}
			}
		} catch (Exception e) {
			// a missing or unreadable file, or a leaf without a value, leaves the IDP unknown
			throw new RuntimeException("Failed to read the IDP configuration " + confFile, e);
		}

		if (isCorba) {
			// for CORBA, the HTTP port is the configured port + 10
			int indexOfPort = idpInternalAddress.lastIndexOf(':');
			if (indexOfPort > 0) {
				Integer httpPort = Integer.valueOf(idpInternalAddress.substring(indexOfPort + 1)) + 10;
				idpInternalAddress = idpInternalAddress.substring(0, indexOfPort + 1) + httpPort;
			}
		}

		// If the fallback file is also unreadable, idpCert stays null and getIdpCertificate later
		// tries the remote metadata.
		if (idpCert == null) {
			idpCert = getDefaultCertificate();
		}
	}

	/**
	 * Setting the default socket factory affects every HttpsURLConnection opened afterwards in the
	 * JVM, not just the connections made here. The context is initialised with the default key and
	 * trust managers.
	 */
	private void prepareSSLContext() {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
		} catch (GeneralSecurityException e) {
			// should not be here
		}
		if (sslContext != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
	}

	/**
	 * Returns true only when the reply holds a CanAccessCompany element whose text parses as
	 * "true", ignoring case. A connection, HTTP or parse error, or a missing element, is logged
	 * and yields false.
	 */
	public boolean userCanAccessCompany(final Integer userID, final String dbserverName, final String companyDBName, final String sboUserCode) {
		HttpURLConnection connection = null;
		String url = null;
		try {
			if (idpInternalAddress.startsWith("https://")) {
				prepareSSLContext();
			}

			// Each value is wrapped in single quotes before URL encoding, so dbserverName "db1" is
			// sent as the encoding of "'db1'". userID is inserted unquoted, as in "Users(5)".
			url = getIdpInternalAddress() + getIDPContextPath() + "/Users(" + userID + ")/CanAccessCompany?DBInstance=" + StringUtils.encodeURL("'" + dbserverName + "'")
					+ "&CompanyDB=" + StringUtils.encodeURL("'" + companyDBName + "'") + "&SBOUser=" + StringUtils.encodeURL("'" + sboUserCode + "'");
			URL aUrl = new URL(url);
			if (logger.isInfoEnabled()) {
				logger.info("requesting " + url);
			}

			connection = (HttpURLConnection) aUrl.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the response must not declare a DOCTYPE or external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// the server answers <d:CanAccessCompany xmlns:d="...">: found by its local name
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(connection.getInputStream());

			NodeList list = doc.getElementsByTagNameNS("*", "CanAccessCompany");
			if (list.getLength() > 0) {
				String value = list.item(0).getTextContent();
				logger.info("return " + value);
				return Boolean.parseBoolean(value);
			}

			logger.info("return nothing");
		} catch (Exception e) {
			logger.error("Error while requesting " + url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return false;
	}

	/**
	 * Fills idpCert, idpAddress and the SSO, SLO and ARS paths from the first provider's first SSO
	 * endpoint. Any failure is only logged, leaving the fields as they were so the lazy getters
	 * try again on their next call.
	 */
	private void loadRemoteIdpMetadata() {
		HttpURLConnection connection = null;
		try {
			if (idpInternalAddress.startsWith("https://")) {
				prepareSSLContext();
			}

			URL aUrl = new URL(getIdpInternalMetadataAddress());
			connection = (HttpURLConnection) aUrl.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			List<SAML2MetadataTrustedProvider> providers = SAML2MetadataParser.parseSAML2Metadata(connection.getInputStream());
			// only the first provider is used
			SAML2MetadataTrustedIdP provider = (SAML2MetadataTrustedIdP) providers.get(0);
			String cert = provider.getSigningCertificateString();

			byte[] certRaw = Base64.decodeBase64(cert);
			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				idpCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certRaw));
			} catch (CertificateException e) {
				// should not be here
				throw new RuntimeException(e);
			}

			List<SAML2MetadataEndpoint> endpoints = provider.getSingleSignOnEndpoints();
			String location = null;
			int pathPivot = 0;
			if (endpoints != null && endpoints.size() > 0) {
				location = endpoints.get(0).getLocation();
				pathPivot = location.indexOf("/", "https://".length());
				// pathPivot is -1 if location contains only the host name
				idpAddress = location.substring(0, pathPivot);
				idpSSOPath = location.substring(pathPivot);

				// get slo path
				idpSLOPath = idpSSOPath.substring(0, idpSSOPath.lastIndexOf("sso")) + "slo";

				// get ars path
				idpARSPath = idpSSOPath.substring(0, idpSSOPath.lastIndexOf("sso")) + "ars";
			}

		} catch (Exception e) {
			logger.error("Error while retrieve remote Idp metadata", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Any error is caught and gives null, which loadLocalConf and getIdpCertificate treat as "no
	 * certificate yet".
	 */
	private static X509Certificate getDefaultCertificate() {
		X509Certificate idpCertificate = null;
		try {
			FileInputStream in = new FileInputStream(CATALINA_HOME + File.separator + "cert/saml.cer");
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			idpCertificate = (X509Certificate) certFactory.generateCertificate(in);
		} catch (Exception e) {
			// should not be here
		}
		return idpCertificate;
	}

	/**
	 * The remote load runs only when no certificate came from the file, the fallback or the
	 * setter. If it fails, null is returned and the next call tries again.
	 */
	public X509Certificate getIdpCertificate() {
		if (idpCert == null) {
			synchronized (this) {
				if (idpCert == null) {
					loadRemoteIdpMetadata();
				}
			}
		}
		return idpCert;
	}

	public void setIdpCertificate(final X509Certificate cer) {
		synchronized (this) {
			idpCert = cer;
		}
	}

	/**
	 * getIdpAddress may trigger the remote metadata fetch, which can also replace idpSSOPath.
	 */
	public String getIdpSSOAddress() {
		return getIdpAddress() + idpSSOPath;
	}

	public String getIdpSLOAddress() {
		return getIdpAddress() + idpSLOPath;
	}

	public String getIdpInternalMetadataAddress() {
		return idpInternalAddress + idpMetadataPath;
	}

	/**
	 * idpAddress is only ever set from remote metadata, so the first call on each instance fetches
	 * it. While fetching keeps failing, this returns null and retries on every call.
	 */
	public String getIdpAddress() {
		if (idpAddress == null || idpAddress.length() == 0) {
			synchronized (this) {
				if (idpAddress == null || idpAddress.length() == 0) {
					loadRemoteIdpMetadata();
				}
			}
		}
		return idpAddress;
	}

	public String getIDPServiceURL() {
		String idpAddr = getIdpAddress();
		// the context path always starts with "/"
		if (idpAddr.endsWith("/")) {
			return idpAddr + getIDPContextPath().substring(1);
		}
		return idpAddr + getIDPContextPath();
	}

	public String getServiceUserName() {
		return serviceUser;
	}

	public String getServiceUserPassword() {
		return serviceUserPass;
	}

	/**
	 * Null is stored as given; getIDPContextPath then restores the default the next time it is
	 * read.
	 */
	public void setIDPContextPath(String sldpath) {
		if (sldpath != null && !sldpath.startsWith("/")) {
			sldpath = "/" + sldpath;
		}

		idpContextPath = sldpath;
	}

	public String getIDPContextPath() {
		if (idpContextPath == null) {
			idpContextPath = DEF_SLD_CONTEXTPATH;
		}
		return idpContextPath;
	}

	public String getIdpInternalAddress() {
		return idpInternalAddress;
	}

	// addresses without a protocol default to https
	public void setIdpInternalAddress(final String idpInternalAddress) {
		String address = idpInternalAddress.toLowerCase();
		if (!address.startsWith("http://") && !address.startsWith("https://")) {
			this.idpInternalAddress = "https://" + address;
		} else {
			this.idpInternalAddress = address;
		}
	}

	/**
	 * The SSO address serves as the name, so calling this may trigger the remote metadata fetch.
	 */
	public String getDefaultIdPName() {
		return getIdpSSOAddress();
	}
	
	/**
	 * True only on instances from the request-based getInstance that matched an external SP
	 * address.
	 */
	public Boolean getIsExtranet() {
		return isExtranet;
	}

}
