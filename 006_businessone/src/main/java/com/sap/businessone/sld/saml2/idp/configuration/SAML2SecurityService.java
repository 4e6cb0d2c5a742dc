/*
 * Creates, stores and reloads the RSA private key and X.509 certificate used by the SAML2 identity
 * provider. A certificate comes either from createNewSelfSignedCert or from a PKCS12 file through
 * importSAML2Key, and both paths end in serializeSAMLCertificate. That method writes the
 * certificate as Base64-encoded PEM text and the private key as an encrypted, Base64
 * Java-serialized object, each into its own SecurityConfig row found by name. loadSAML2Certificate
 * reverses both encodings, using the same dbCipher for the key. Each row is committed in its own
 * transaction, so the certificate row can be saved even when the key step later fails.
 */
package com.sap.businessone.sld.saml2.idp.configuration;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.SInfo;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.utils.AssertUtils;
import com.sap.businessone.sld.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.AlgorithmId;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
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

@Service
public class SAML2SecurityService {
    private static Logger logger = LoggerFactory.getLogger(SAML2SecurityService.class);
    
    /*
     * SAML2 certificates properties 
     */
    private static final String DNAME = "cn=Administrator,ou=B1,o=SAP,c=CN";
    /**
     * The header and footer around the Base64 DER body make the stored text PEM. The X.509
     * CertificateFactory in unserializeSAMLCertificate accepts that form once the outer Base64
     * layer is removed.
     */
    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n";
    private static final String END_CERTIFICATE = "\n-----END CERTIFICATE-----";
    
    /**
     * Encrypts the Base64 key text before it is stored and decrypts it on load, so both directions
     * must go through this handler for stored keys to stay readable.
     */
    private CipherHandler dbCipher = new CipherHandler();
    
    /**
     * A null from generation becomes a RuntimeException. Storage errors are only logged inside
     * serializeSAMLCertificate, so a normal return does not prove that the rows were written.
     */
    public SAML2IdpCert createAndPersistSAML2IdpCert() { 
        SAML2IdpCert idpCert =  createNewSelfSignedCert();
        if (idpCert == null) {
            throw new RuntimeException("Failure on generating SAML2 certification");
        }else {
            serializeSAMLCertificate(idpCert.getPrivKey(), idpCert.getCert());
        }
        return idpCert;
    }
    
    /**
     * Upserts the certificate text into the row for the SAML2_CERTIFICATE option, creating a new
     * entity with a generated id and name when none exists. Exceptions are logged and not
     * rethrown.
     */
    private void persistSAMLCertification(String cryptedText) {
        AssertUtils.hasLength(cryptedText);
        SecurityConfig saml2Cert = getConfigOption(SecurityConfigDAOImpl.ConfigOption.SAML2_CERTIFICATE);
        if (saml2Cert == null) {
            saml2Cert = new SecurityConfig();
            saml2Cert.setId(IdGenerator.getIdGenerator().getNextId(SInfo.class));
            saml2Cert.setName(SInfoDAOImpl.InfoOption.SAML2_CERTIFICATE.toString());
        }
        saml2Cert.setValue(cryptedText);
        EntityManager em = JPASession.currentEntityManager();
        EntityTransaction et = em.getTransaction();
        try {
            // Joins a transaction the caller already opened instead of starting a second one; the
            // commit below then ends that transaction as well.
            if (!et.isActive())
                et.begin();
            em.persist(saml2Cert);
            et.commit();
        } catch (Exception e) {
            logger.error("Error on persist SAML2 certification", e);
        }
    }
    
    /**
     * Uses the same upsert pattern as the certificate, for the SAML2_PRIVATE_KEY row. The value
     * passed in is the already encrypted key text.
     */
    private void persistSAMLPrivateKey(String cryptedText) {
        AssertUtils.hasLength(cryptedText);
        SecurityConfig saml2PriKey = getConfigOption(SecurityConfigDAOImpl.ConfigOption.SAML2_PRIVATE_KEY);
        if (saml2PriKey == null) {
            saml2PriKey = new SecurityConfig();
            saml2PriKey.setId(IdGenerator.getIdGenerator().getNextId(SecurityConfig.class));
            saml2PriKey.setName(SecurityConfigDAOImpl.ConfigOption.SAML2_PRIVATE_KEY.toString());
        }
        saml2PriKey.setValue(cryptedText);
        EntityManager em = JPASession.currentEntityManager();
        EntityTransaction et = em.getTransaction();
        try {
            if (!et.isActive())
                et.begin();
            em.persist(saml2PriKey);
            et.commit();
        } catch (Exception e) {
            logger.error("Error on persist SAML2 private key", e);
        }
    }
    
    /**
     * The certificate is persisted first, as PEM text with its UTF-8 bytes Base64-encoded once
     * more. The key follows as Java serialization, then Base64, then encryption. An exception in
     * the key step leaves the committed certificate row in place.
     */
    public void serializeSAMLCertificate(PrivateKey privateKey, X509Certificate cert) {
        try {
            String certData = BEGIN_CERTIFICATE + Base64.encodeBase64String(cert.getEncoded()) + END_CERTIFICATE;
            persistSAMLCertification(Base64.encodeBase64String(certData.getBytes(CharacterSet.UTF8.toString())));
            
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutput = new ObjectOutputStream(byteStream);
            // Java serialization ties the stored key to its implementation class;
            // unserializeSAMLPrivateKey reads it back with readObject and a cast to PrivateKey.
            objOutput.writeObject(privateKey);
            persistSAMLPrivateKey(dbCipher.encrypt(Base64.encodeBase64String(byteStream.toByteArray())));
        } catch (Exception e) {
            logger.error("Error while serialize SAML certificate", e);
        }
    }
    
    /**
     * Builds a 2048-bit RSA key and a SHA256WithRSA certificate for DNAME, valid 3650 days. The
     * certificate from CertAndKeyGen only supplies the signature algorithm name, the encoding and
     * the public key. Its info block is copied and rewritten with a fresh validity window, a
     * random serial, DNAME as both subject and issuer, version 3 and extensions, and then
     * re-signed. Any exception is logged and yields null.
     */
    private static SAML2IdpCert createNewSelfSignedCert() {
        int keysize = 2048;
        long validity = 3650;
        SAML2IdpCert cert = null;
        
        try {
            CertAndKeyGen keypair = new CertAndKeyGen("RSA", "SHA256WithRSA", null);
            X500Name x500Name = new X500Name(DNAME);
            keypair.generate(keysize);
            PrivateKey privateKey = keypair.getPrivateKey();
            // This call takes validity in seconds: 3650 * 86,400 = 315,360,000.
            X509Certificate oldCert = keypair.getSelfCertificate(x500Name, new Date(), validity * 24 * 60 * 60);
            String sigAlgName = oldCert.getSigAlgName();
            byte[] encoded = oldCert.getEncoded();
            X509CertImpl certImpl = new X509CertImpl(encoded);
            X509CertInfo certInfo = (X509CertInfo) certImpl.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
            Date firstDate = new Date();
            Date lastDate = new Date();
            // This computation is in long milliseconds: 3650 * 86,400,000 = 315,360,000,000 ms,
            // about ten years from firstDate.
            lastDate.setTime(firstDate.getTime() + validity * 1000L * 24L * 60L * 60L);
            CertificateValidity interval = new CertificateValidity(firstDate, lastDate);
            certInfo.set(X509CertInfo.VALIDITY, interval);
            
            // Masking with 0x7fffffff clears the sign bit, so the serial falls in 0..2,147,483,647
            // and is never negative.
            SerialNumber serialNumber = new SerialNumber(new SecureRandom().nextInt() & 0x7fffffff);
            certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(serialNumber.getNumber()));
            certInfo.set(X509CertInfo.SUBJECT + "." + X509CertInfo.DN_NAME,x500Name);
            certInfo.set(X509CertInfo.ISSUER + "." + X509CertInfo.DN_NAME, x500Name);
            X509CertImpl newCert = new X509CertImpl(certInfo);
            // The first signature yields the algorithm id written into certInfo below. The
            // certificate is then rebuilt and signed again, so the final signature covers the
            // algorithm, version and extensions.
            newCert.sign(privateKey, sigAlgName);
            AlgorithmId sigAlgid = (AlgorithmId) newCert.get(X509CertImpl.SIG_ALG);
            certInfo.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, sigAlgid);
            certInfo.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3 ));
            CertificateExtensions ext = new CertificateExtensions();
            // The subject and authority key identifiers come from the same public key because the
            // certificate is its own issuer. The authority extension also carries DNAME and the
            // serial.
            ext.set(SubjectKeyIdentifierExtension.NAME, new SubjectKeyIdentifierExtension(new KeyIdentifier(oldCert.getPublicKey()).getIdentifier()));
            GeneralNames  generalNames = new GeneralNames();
            generalNames.add(new GeneralName(x500Name));
            ext.set(AuthorityKeyIdentifierExtension.NAME, new AuthorityKeyIdentifierExtension(new KeyIdentifier(oldCert.getPublicKey()), generalNames, serialNumber));
            // The extension is non-critical and marks the certificate as not a CA; a path length
            // of -1 sets no length limit.
            ext.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(false,  false, -1));
            certInfo.set(X509CertInfo.EXTENSIONS, ext);
            newCert = new X509CertImpl(certInfo);
            newCert.sign(privateKey, sigAlgName);
            cert = new SAML2IdpCert(newCert,privateKey);
        } catch (Exception e) {
            logger.error("Can not init SAML2 Certificate", e);
        }
        return cert;
    }
    
    /**
     * Either part can be null when its row is missing, empty or undecodable, and the pair is still
     * built with that null.
     */
    public SAML2IdpCert loadSAML2Certificate() {
        X509Certificate cert = unserializeSAMLCertificate(getSAMLCertification());
        PrivateKey privKey = unserializeSAMLPrivateKey(getSAMLPrivateKey());
        return new SAML2IdpCert(cert, privKey);
    }
    
    /**
     * Maps a missing row or empty value to null so that unserializeSAMLPrivateKey returns early.
     */
    private String getSAMLPrivateKey() {
        SecurityConfig config = getConfigOption(SecurityConfigDAOImpl.ConfigOption.SAML2_PRIVATE_KEY);
        if (config == null || config.getValue() == null || config.getValue().length() == 0) {
            return null;
        }
        return config.getValue();
    }
    
    /**
     * This method is package-private and, like the key getter, turns a missing or empty row into
     * null.
     */
    String getSAMLCertification() {
        SecurityConfig info = getConfigOption(SecurityConfigDAOImpl.ConfigOption.SAML2_CERTIFICATE);
        if (info ==null || info.getValue() == null || info.getValue().length()==0) {
            return null;
        }
        return info.getValue();
    }
    
    /**
     * Decoding the outer Base64 layer gives the PEM text that the factory parses. Returns null on
     * empty input or on any decode or parse error.
     */
    public X509Certificate unserializeSAMLCertificate(String certAsBase64String) {
        if (certAsBase64String==null || certAsBase64String.isEmpty()) {
            return null;
        }
        X509Certificate cert = null;
        try {
            byte[] certRaw = Base64.decodeBase64(certAsBase64String);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");  
            cert = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(certRaw));
        } catch (Exception e) {
            logger.error("Error while unserialize SAML public certificate", e);
        }
        return cert;
    }
    
    /**
     * Reverses the storage steps in order: decrypt, decode Base64, then readObject. Returns null
     * on empty input or any failure.
     */
    public PrivateKey unserializeSAMLPrivateKey(String ciphertext) {
        if (ciphertext ==null||ciphertext.isEmpty()) {
            return null;
        }
        PrivateKey privKey = null;
        try {
            byte[] certRaw = Base64.decodeBase64(dbCipher.decrypt(ciphertext));
            ObjectInputStream objInput = new ObjectInputStream(new ByteArrayInputStream(certRaw));
            privKey = (PrivateKey) objInput.readObject();
        } catch (Exception e) {
            logger.error("Error while unserialize SAML private key", e);
        }
        return privKey;
    }
    
    /**
     * An empty or null path does nothing. With no alias, the first alias the keystore enumerates
     * is used, and one password opens both the store and the key. Rows are written only when both
     * certificate and key are found. A null password or an empty keystore throws inside the try
     * and is only logged.
     */
    public void importSAML2Key(String keystorePath, String keystorePwd, String keyAlias) {
        String type = "PKCS12";//support .p12 type for the moment
        if (keystorePath != null && keystorePath.length() > 0) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(keystorePath);
                KeyStore keystore = KeyStore.getInstance(type);
                keystore.load(in, keystorePwd.toCharArray());
                X509Certificate cert = null;
                if (keyAlias == null || keyAlias.length() == 0) {
                    Enumeration<String> allAlias = keystore.aliases();
                    keyAlias = allAlias.nextElement();
                }
                cert = (X509Certificate) keystore.getCertificate(keyAlias);
                PrivateKey privateKey = (PrivateKey) keystore.getKey(keyAlias, keystorePwd.toCharArray());
                if (cert != null && privateKey != null) {
                    serializeSAMLCertificate(privateKey, cert);
                }
            } catch (Exception e) {
                logger.error("Error on SAML2 key import", e);
            }finally {
                // The file stream is closed here even when loading or parsing throws.
                StreamUtils.close(in);
            }
            
        }
    }
    
    /**
     * If several rows share the name, the first one returned is used; null means no row exists.
     */
    private SecurityConfig getConfigOption(SecurityConfigDAOImpl.ConfigOption option) {
        List<SecurityConfig> config = JPASession.currentEntityManager().createQuery("SELECT c FROM SecurityConfig c WHERE c.name=:name", SecurityConfig.class)
                .setParameter("name", option.toString())
                .getResultList();
        if (CollectionUtils.isEmpty(config)) {
            return null;
        }
        return config.get(0);
    }
}
