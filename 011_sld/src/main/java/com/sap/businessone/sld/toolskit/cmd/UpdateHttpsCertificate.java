/*
 * First checks that the keystore opens with the given password. Then it sets keystoreFile and the
 * encrypted keystorePass on every Connector whose SSLEnabled is "true" in any case, and saves
 * server.xml only when at least one connector changed. The server.xml path comes from the file
 * parameter shared with UpdateDBCredential.
 */
package com.sap.businessone.sld.toolskit.cmd;

import com.sap.businessone.sld.sdk.cipher.handler.SecureStorageCypherAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Points the HTTPS connectors (SSLEnabled="true") of Tomcat's server.xml at another keystore. The
 * keystore must open with the given password; the password is written encrypted.
 */
public class UpdateHttpsCertificate extends Command {
    static final String KEYSTORE_FILE = "keystorefile";
    static final String KEYSTORE_PASS = "keystorepass";

    @Override
    public CommandReturn execute(Map<String, String> params) throws Exception {
	if (!hasValues(params, UpdateDBCredential.FILE, KEYSTORE_FILE, KEYSTORE_PASS)) {
	    return new CommandReturn(CommandReturnCode.InvalidParameters);
	}
	// Made absolute so the attribute names the very file checked here, whatever directory the tool
	// ran from.
	String keystoreFile = new File(params.get(KEYSTORE_FILE)).getAbsolutePath();
	String keystorePass = params.get(KEYSTORE_PASS);
	// KeyStore.load fails on a wrong password or a file that is no keystore
	try (InputStream in = new FileInputStream(keystoreFile)) {
	    KeyStore.getInstance(KeyStore.getDefaultType()).load(in, keystorePass.toCharArray());
	}

	// server.xml is read only after the keystore check, so a wrong password leaves it untouched.
	Document doc = readXML(params.get(UpdateDBCredential.FILE));
	String encrypted = SecureStorageCypherAdapter.getInstance().encrypt(keystorePass);
	NodeList connectors = doc.getElementsByTagName("Connector");
	int updated = 0;
	for (int i = 0; i < connectors.getLength(); i++) {
	    Element connector = (Element) connectors.item(i);
	    // Connectors without SSLEnabled yield "" and are skipped, so a plain HTTP connector keeps
	    // its settings.
	    if ("true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"))) {
		connector.setAttribute("keystoreFile", keystoreFile);
		connector.setAttribute("keystorePass", encrypted);
		updated++;
	    }
	}
	// Returning before writeXML keeps the file unchanged when no connector matched.
	if (updated == 0) {
	    return new CommandReturn(CommandReturnCode.FAIL, "No HTTPS connector in " + params.get(UpdateDBCredential.FILE));
	}
	writeXML(doc, params.get(UpdateDBCredential.FILE));
	return new CommandReturn(CommandReturnCode.OK);
    }

    @Override
    public Set<String> getParameters() {
	return new HashSet<String>(Arrays.asList(UpdateDBCredential.FILE, KEYSTORE_FILE, KEYSTORE_PASS));
    }
}
