/*
 * Requires file, username and password. It encrypts the two credentials with the shared
 * SecureStorageCypherAdapter, replaces the username and password attributes of the sld Resource,
 * and writes server.xml back in place.
 */
package com.sap.businessone.sld.toolskit.cmd;

import com.sap.businessone.sld.sdk.cipher.handler.SecureStorageCypherAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes new database credentials, encrypted, into the sld data source of Tomcat's server.xml.
 */
public class UpdateDBCredential extends Command {
    static final String FILE = "file";
    static final String USERNAME = "username";
    static final String PASSWORD = "password";

    @Override
    public CommandReturn execute(Map<String, String> params) throws Exception {
	if (!hasValues(params, FILE, USERNAME, PASSWORD)) {
	    return new CommandReturn(CommandReturnCode.InvalidParameters);
	}
	// Every step that can fail here (getting the cipher, parsing, finding the Resource,
	// encrypting) runs before writeXML, so such a failure leaves the file as it was.
	SecureStorageCypherAdapter cipher = SecureStorageCypherAdapter.getInstance();
	Document doc = readXML(params.get(FILE));
	Element resource = getSLDResource(doc);
	resource.setAttribute("username", cipher.encrypt(params.get(USERNAME)));
	resource.setAttribute("password", cipher.encrypt(params.get(PASSWORD)));
	writeXML(doc, params.get(FILE));
	return new CommandReturn(CommandReturnCode.OK);
    }

    @Override
    public Set<String> getParameters() {
	// A new set is built on each call, so the caller gets its own copy.
	return new HashSet<String>(Arrays.asList(FILE, USERNAME, PASSWORD));
    }
}
