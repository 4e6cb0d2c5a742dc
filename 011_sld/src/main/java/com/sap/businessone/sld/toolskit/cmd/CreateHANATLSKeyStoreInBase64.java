/*
 * Reads one X.509 certificate from the file named by the certificate parameter and puts it into a
 * new in-memory JKS keystore under the alias hana. It returns that keystore, as Base64 text, in
 * the message of an OK result.
 */
package com.sap.businessone.sld.toolskit.cmd;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Makes the trust store for TLS connections to a HANA server from the server's certificate (PEM or
 * DER): a JKS keystore holding that certificate, returned as a Base64 string. That string is the TLS
 * key of a database server instance; the server writes it back to a keystore file and names that
 * file as the trustStore of its JDBC URL.
 */
public class CreateHANATLSKeyStoreInBase64 extends Command {
    static final String CERTIFICATE = "certificate";

    @Override
    public CommandReturn execute(Map<String, String> params) throws Exception {
	if (!hasValues(params, CERTIFICATE)) {
	    return new CommandReturn(CommandReturnCode.InvalidParameters);
	}
	Certificate certificate;
	try (InputStream in = new FileInputStream(params.get(CERTIFICATE))) {
	    // Only the first certificate in the file is read; an unreadable file or one holding no
	    // certificate ends in an exception.
	    certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
	}
	KeyStore keyStore = KeyStore.getInstance("JKS");
	// Loading with no stream creates the empty store; without this step setCertificateEntry throws
	// KeyStoreException.
	keyStore.load(null, null);
	keyStore.setCertificateEntry("hana", certificate);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// the JDBC URL names no trust store password, so the store is written with an empty one
	keyStore.store(out, new char[0]);
	// The Base64 alphabet holds no &, < or >, so the text passes through the XML escaping
	// unchanged.
	return new CommandReturn(CommandReturnCode.OK, Base64.encodeBase64String(out.toByteArray()));
    }

    @Override
    public Set<String> getParameters() {
	return Collections.singleton(CERTIFICATE);
    }
}
