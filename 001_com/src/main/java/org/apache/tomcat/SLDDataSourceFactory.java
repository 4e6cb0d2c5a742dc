/*
 * Turns the JNDI Reference of a DataSource resource into a pooled data source. Its address values
 * become Properties, the account fields are decrypted, the URL is rewritten, and Tomcat's
 * BasicDataSourceFactory builds the pool from the result. All work happens within one lookup call,
 * and nothing is kept between calls.
 */
package org.apache.tomcat;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.b1.sld.cipher.adapter.SecureStorageCipherAdapter;
import com.sap.businessone.sld.CipherAdapterBuilder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;

/**
 * Factory of the server's JNDI data source "sld" (the factory attribute of its Resource in
 * conf/server.xml). The Resource keeps username and password encrypted, as the installer and the
 * account tools write them: 001's CommandUpdate and UpdateAccount with secure storage (read back
 * here as their ParseXML reads it), the installer and 011's UpdateDBCredential with the cipher of
 * this installation (placeholder values such as "XX" stay as they are). A HANA URL is refined with
 * its TLS settings, and Tomcat's connection pool is built from the result.
 */
public class SLDDataSourceFactory implements ObjectFactory {

	/**
	 * Only these two attributes are decrypted; every other attribute reaches the pool as written.
	 */
	private static final String[] ENCRYPTED = { "username", "password" };

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		// Returning null tells JNDI that this factory does not handle the object.
		if (!(obj instanceof Reference) || !"javax.sql.DataSource".equals(((Reference) obj).getClassName())) {
			return null;
		}
		Properties properties = new Properties();
		for (Enumeration<RefAddr> addrs = ((Reference) obj).getAll(); addrs.hasMoreElements();) {
			RefAddr addr = addrs.nextElement();
			// Properties rejects null values, so address entries without content are left out
			// instead of failing the lookup.
			if (addr.getContent() != null) {
				properties.setProperty(addr.getType(), addr.getContent().toString());
			}
		}
		CipherAdapter<String, String> cipher = CipherAdapterBuilder.build();
		for (String key : ENCRYPTED) {
			String value = properties.getProperty(key);
			// Missing, empty and dummy values go to the pool as written.
			if (value != null && !value.isEmpty() && !DataSourcePropertyHelper.isDummyData(value)) {
				String plain;
				try {
					// Secure storage is tried first, then the installation cipher. Any exception
					// from cipher.decrypt ends the lookup.
					plain = SecureStorageCipherAdapter.getInstance().decrypt(value);
				} catch (CipherException e) { // not protected by secure storage
					plain = cipher.decrypt(value);
				}
				properties.setProperty(key, plain);
			}
		}
		String url = properties.getProperty("url");
		properties.setProperty("url",
				DataSourcePropertyHelper.refineJDBCURL4HANA(url) + DataSourcePropertyHelper.getHANATLSConfig(properties));
		return BasicDataSourceFactory.createDataSource(properties);
	}
}
