/*
 * Reads server.xml, takes the sld Resource, loads the JDBC driver its URL calls for, connects with
 * or without decrypted credentials, and closes the connection at once; reaching OK means the
 * connection opened.
 */
package com.sap.businessone.sld.toolskit.cmd;

import com.sap.businessone.sld.sdk.cipher.handler.SecureStorageCypherAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Opens a connection with the sld data source of Tomcat's server.xml: its URL and its encrypted
 * credentials (none when the username is empty, as with integrated security).
 */
public class TestDBConnection extends Command {

    @Override
    public CommandReturn execute(Map<String, String> params) throws Exception {
	if (!hasValues(params, UpdateDBCredential.FILE)) {
	    return new CommandReturn(CommandReturnCode.InvalidParameters);
	}
	Element resource = getSLDResource(readXML(params.get(UpdateDBCredential.FILE)));
	String url = resource.getAttribute("url");
	if (url.startsWith("jdbc:sap://")) {
	    Class.forName("com.sap.db.jdbc.Driver");
	} else {
	    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	}
	String user = resource.getAttribute("username");
	Connection conn;
	if (user.isEmpty()) {
	    conn = DriverManager.getConnection(url);
	} else {
	    SecureStorageCypherAdapter cipher = SecureStorageCypherAdapter.getInstance();
	    // Both attributes are decrypted here, so they must hold values written encrypted, as
	    // UpdateDBCredential writes them.
	    conn = DriverManager.getConnection(url, cipher.decrypt(user), cipher.decrypt(resource.getAttribute("password")));
	}
	// A failed connection throws before this line, so only a successful one reaches OK.
	conn.close();
	return new CommandReturn(CommandReturnCode.OK);
    }

    @Override
    public Set<String> getParameters() {
	return Collections.singleton(UpdateDBCredential.FILE);
    }
}
