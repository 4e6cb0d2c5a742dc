/*
 * Loads key/value settings from classpath resources into one Properties map and answers lookups
 * from it. The constructor loads the default file, then the odata4j file, then any further files
 * named under odata4j.custom.properties. Because each load overwrites existing keys, later files
 * take precedence. Missing files are skipped.
 */
package com.sap.odataframework;

import com.sap.businessone.odata4j.utils.ClassUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class DefaultSettings extends Settings {

	private Properties properties = new Properties();

	public DefaultSettings() {
		initProperties("/META-INF/default.properties");
		initProperties("/META-INF/odata4j.properties");
		initCustom();
	}

	/**
	 * The custom list is read after both base files, so either file may set it. Keys that a custom
	 * file sets for this list are never followed.
	 */
	private void initCustom() {
		String custom = properties.getProperty("odata4j.custom.properties");
		if (custom == null) {
			return;
		}

		// Paths split on commas or semicolons load in order, so "/a.properties;/b.properties" lets
		// b override a.
		StringTokenizer tokenizer = new StringTokenizer(custom, ",;");

		while (tokenizer.hasMoreTokens()) {
			String path = tokenizer.nextToken();
			initProperties(path);
		}
	}

	private void initProperties(String path) {
		// A leading "/" resolves from the classpath root. An absent resource silently contributes
		// nothing.
		InputStream inStream = this.getClass().getResourceAsStream(path);
		if (inStream == null) {
			return;
		}

		Properties oneProperties = new Properties();

		try {
			oneProperties.load(inStream);
			// Merging happens only after a full load, so a file that fails to read adds no keys.
			setProperty(oneProperties);
		} catch (IOException e) {
		}
	}

	private void setProperty(Properties oneProperties) {
		Enumeration<?> ee = oneProperties.propertyNames();
		while (ee.hasMoreElements()) {
			String key = ClassUtil.cast(String.class, ee.nextElement());
			properties.setProperty(key, oneProperties.getProperty(key));
		}
	}

	@Override
	protected String getImpl(String name) {
		return properties.getProperty(name);
	}
}
