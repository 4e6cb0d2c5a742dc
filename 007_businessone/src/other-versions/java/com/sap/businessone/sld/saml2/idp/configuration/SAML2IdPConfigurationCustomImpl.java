/*
 * Provides the SAML2 identity-provider configuration. It holds a signing certificate and private
 * key in static fields, builds a local IdP from the SSO and SLO URLs, and keeps a per-instance
 * registry of trusted service providers. The static initializer loads the certificate through
 * SecurityConfigService inside a JPA transaction. It generates and stores a new self-signed RSA
 * certificate when none is stored, the key is missing or the certificate has expired, and the
 * constructor repeats that check. localIdP is static, so each construction replaces the IdP
 * returned by every instance.
 */
package com.sap.businessone.sld.saml2.idp.configuration;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.SecurityConfigService;
import com.sap.security.saml2.cfg.custom.SAML2LocalIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.AlgorithmId;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SerialNumber;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class SAML2IdPConfigurationCustomImpl implements
		SAML2IdPConfiguration, Serializable {
	private static final long serialVersionUID = -4529236594209191045L;
	// Initialized before DNAME, since getHostname() may log
	private static Logger logger = LoggerFactory.getLogger(SAML2IdPConfigurationCustomImpl.class);
	/**
	 * Computed once at class load; when host lookup fails it uses the fallback name set in
	 * getHostname.
	 */
	public static final String DNAME = "cn=" + getHostname()
			+ ",ou=B1,o=SAP,c=CN";
	private static SAML2LocalIdPCustomImpl localIdP;
	private static X509Certificate cert;
	private static PrivateKey privKey;
	/**
	 * Set to the same certificate as cert after each load, and given to every trusted service
	 * provider created by addSP.
	 */
	private static X509Certificate dummyCert;

	private Map<String, SAML2TrustedSPCustomImpl> trustedSPs = new HashMap<String, SAML2TrustedSPCustomImpl>();

	private static String getHostname() {
		String hostname = "Unkonw";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.error("Failed to get hostname certificate", e);
		}

		return hostname;
	}

	static {
		// Holds the class lock that the constructor also takes before reloading, so loads never
		// overlap.
		synchronized (SAML2IdPConfigurationCustomImpl.class) {
			loadSAMLCertificate();
		}
	}

	private static void loadSAMLCertificate() {
		// Class loading needs a current EntityManager and a bean factory from WebContext.
		EntityManager em = JPASession.currentEntityManager();
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		try {
			SecurityConfigService configService = (SecurityConfigService) WebContext
					.getBeanFactory().getBean(SecurityConfigService.class);
			cert = configService.unserializeSAMLCertificate();
			privKey = configService.unserializeSAMLPrivateKey();

			if ((cert == null) || (privKey == null)
					|| cert.getNotAfter().before(
							new Date(System.currentTimeMillis()))) {
				initSAMLCertificate();
				// Re-reads the store so the static fields hold what was persisted. If generation
				// failed, cert can stay null or expired.
				cert = configService.unserializeSAMLCertificate();
				privKey = configService.unserializeSAMLPrivateKey();
			}

			dummyCert = cert;

			transaction.commit();
		} catch (Exception e) {
			// Any failure is logged and the transaction rolled back, leaving the static fields
			// with whatever had been assigned before the error.
			logger.error("Failed to update SAML certificate", e);
			transaction.rollback();
		}
	}

	private static void initSAMLCertificate() {
		SecurityConfigService configService = (SecurityConfigService) WebContext
				.getBeanFactory().getBean(SecurityConfigService.class);
		int keysize = 2048;
		// Validity is in days. getSelfCertificate takes seconds, so 3650 * 86,400 gives
		// 315,360,000 seconds.
		long validity = 3650L;
		try {
			CertAndKeyGen keypair = new CertAndKeyGen("RSA", "SHA256WithRSA",
					null);

			X500Name x500Name = new X500Name(DNAME);
			keypair.generate(keysize);
			PrivateKey privateKey = keypair.getPrivateKey();
			X509Certificate oldCert = keypair.getSelfCertificate(x500Name,
					new Date(), validity * 24L * 60L * 60L);

			String sigAlgName = oldCert.getSigAlgName();

			// The generated certificate is decoded again to get an editable X509CertInfo for
			// resetting validity, serial, names and extensions.
			byte[] encoded = oldCert.getEncoded();
			X509CertImpl certImpl = new X509CertImpl(encoded);
			X509CertInfo certInfo = (X509CertInfo) certImpl.get("x509.info");

			Date firstDate = new Date();
			Date lastDate = new Date();
			// Because validity is a long, 3650 * 86,400,000 = 315,360,000,000 ms is computed
			// without int overflow.
			lastDate.setTime(firstDate.getTime() + validity * 1000L * 24L * 60L
					* 60L);
			CertificateValidity interval = new CertificateValidity(firstDate,
					lastDate);

			certInfo.set("validity", interval);

			SerialNumber serialNumber = new SerialNumber(
					new Random().nextInt() & 0x7FFFFFFF);
			certInfo.set("serialNumber", new CertificateSerialNumber(
					serialNumber.getNumber()));

			certInfo.set("subject.dname", x500Name);
			certInfo.set("issuer.dname", x500Name);

			X509CertImpl newCert = new X509CertImpl(certInfo);
			// This first signing only produces the algorithm identifier, which is copied into
			// certInfo below.
			newCert.sign(privateKey, sigAlgName);

			AlgorithmId sigAlgid = (AlgorithmId) newCert.get("x509.algorithm");

			certInfo.set("algorithmID.algorithm", sigAlgid);

			// Version value 2 means X.509 v3, which the extensions set next require.
			certInfo.set("version", new CertificateVersion(2));

			CertificateExtensions ext = new CertificateExtensions();
			// Both key identifiers come from the generated public key. The authority identifier
			// also names the issuer and repeats the serial number.
			ext.set("SubjectKeyIdentifier",
					new SubjectKeyIdentifierExtension(new KeyIdentifier(
							oldCert.getPublicKey()).getIdentifier()));

			GeneralNames generalNames = new GeneralNames();
			generalNames.add(new GeneralName(x500Name));
			ext.set(
					"AuthorityKeyIdentifier",
					new AuthorityKeyIdentifierExtension(new KeyIdentifier(
							oldCert.getPublicKey()), generalNames,
							serialNumber));

			// Non-critical basic constraints marking the certificate as a CA, with -1 meaning no
			// path length limit.
			ext.set("BasicConstraints", new BasicConstraintsExtension(false,
					true, -1));

			certInfo.set("extensions", ext);
			// Rebuilt and signed again so the final signature covers the copied algorithm, version
			// and extensions.
			newCert = new X509CertImpl(certInfo);
			newCert.sign(privateKey, sigAlgName);

			configService.serializeSAMLCertificate(privateKey, newCert);
		} catch (Exception e) {
			// Errors are only logged; the caller then re-reads whatever is already stored.
			logger.error("Can not init SAML Certificate", e);
		}
	}

	public SAML2IdPConfigurationCustomImpl(String SSOURL, String SLOURL) {
		// Reloads when the certificate is missing or expired, checking again under the class lock.
		// Only a still-null certificate aborts construction, so an expired one is used.
		if ((cert == null) || cert.getNotAfter().before(new Date(System.currentTimeMillis()))) {
			synchronized (SAML2IdPConfigurationCustomImpl.class) {
				if ((cert == null) || cert.getNotAfter()
						.before(new Date(System.currentTimeMillis()))) {
					loadSAMLCertificate();
				}
			}
			if (cert == null) {
				throw new IllegalStateException("SAML certificate is not available");
			}
		}

		String SSOPath = SSOURL.substring(SSOURL.indexOf("/", "https://"
				.length() + 1));
		String SLOPath = SLOURL.substring(SLOURL.indexOf("/", "https://"
				.length() + 1));

		localIdP = new SAML2LocalIdPCustomImpl(SSOURL, privKey, privKey);
		localIdP.setSigningCertificate(cert);

		localIdP.setIsToSignMetadata(true);

		localIdP.setIsToIncludeCertInSignatures(true);

		localIdP.setSingleSignOnLocation(SSOPath);
		localIdP.setSingleLogoutLocation(SLOPath);
		// Only the HTTP-POST binding is advertised for single sign-on and logout.
		localIdP.getSingleLogoutSupportedBindings().add(
				SAML2Binding.HTTP_POST_BINDING);
		localIdP.getSingleSignOnSupportedBindings().add(
				SAML2Binding.HTTP_POST_BINDING);
	}

	public SAML2TrustedSPCustomImpl addSP(String trustedSPName,
			String trustedSPACSUrl) {
		return addSP(trustedSPName, trustedSPACSUrl, null);
	}

	public SAML2TrustedSPCustomImpl addSP(String trustedSPName,
			String trustedSPACSUrl, String sloUrl) {
		if (sloUrl == null) {
			sloUrl = trustedSPACSUrl.substring(0, trustedSPACSUrl
					.lastIndexOf("/acs"))
					+ "/slo";
		}

		SAML2TrustedSPSBOCustomImpl trustedSP = new SAML2TrustedSPSBOCustomImpl(
				trustedSPName, dummyCert, trustedSPACSUrl, sloUrl);
		trustedSP.setSignSingleLogoutMessages(false);

		// Keys are lower-cased and getTrustedSP lower-cases its argument, so lookups ignore case.
		// Adding the same name again replaces the earlier entry.
		this.trustedSPs.put(trustedSPName.toLowerCase(), trustedSP);

		return trustedSP;
	}

	public SAML2LocalIdP getLocalIdP() {
		return localIdP;
	}

	public SAML2TrustedSP getTrustedSP(String name) {
		return (SAML2TrustedSP) this.trustedSPs.get(name.toLowerCase());
	}

	public SAML2TrustedSP getTrustedSP(byte[] id) {
		return null;
	}
}
