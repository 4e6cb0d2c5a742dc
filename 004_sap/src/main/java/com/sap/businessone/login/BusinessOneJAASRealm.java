/*
 * Makes sure the JVM-wide JAAS login configuration property is set before the Tomcat JAAS realm is
 * used. When the property is absent, the constructor copies a bundled configuration from the
 * classpath into a temporary file and points the property at that file. A property that is already
 * set is left untouched.
 */
package com.sap.businessone.login;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.catalina.realm.JAASRealm;

public class BusinessOneJAASRealm extends JAASRealm {
	private static final String LOGIN_CONFIG_FILE = "com/sap/businessone/login/jaas.conf";
	private static final Log log = LogFactory.getLogger(BusinessOneJAASRealm.class);
	
	public BusinessOneJAASRealm() {
		String loginConfig = System.getProperty("java.security.auth.login.config");
		if (loginConfig == null) {
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(LOGIN_CONFIG_FILE);
			// Only a missing resource is fatal here; failures while copying it are only logged
			// below.
			if (in == null) {
				throw new SecurityException("java.security.auth.login.config is not set and default login configuration file cannot be found from classpath");
			}
			
			FileOutputStream out = null;
			String tmpFolder = System.getProperty("java.io.tmpdir");
			try {
				File folder = new File(tmpFolder);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				// createTempFile gives each copy a unique name, so several realm instances or JVMs
				// sharing the temp folder do not overwrite each other; deleteOnExit removes the
				// copy when the JVM ends.
				File jaasConfig = File.createTempFile("jaas", ".conf", folder);
				jaasConfig.deleteOnExit();
				out = new FileOutputStream(jaasConfig);
				byte[] buffer = new byte[256];
				int size = 0;
				while ( (size = in.read(buffer)) != -1 ) {
					out.write(buffer, 0, size);
				}
				
				// The property is set only after the whole resource has been copied; if any step
				// throws, it stays unset and the exception is logged instead of propagated.
				System.setProperty("java.security.auth.login.config", jaasConfig.getCanonicalPath());
			} catch (Exception e) {
				log.error("Not able to write login config file to folder " + tmpFolder, e);
			} finally {
				// Both streams are closed here whatever happened above, and a failure to close is
				// only logged.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						log.error("JAAS error : input stream close error.", e);
					}
				}
				
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						log.error("JAAS error : output stream close error.", e);
					}
				}
			}
		}
	}
}
