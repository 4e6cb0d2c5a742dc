package com.sap.odataframework;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the configuration settings. System properties take precedence over
 * the values of the configured settings implementation.
 */

public class Settings {

	private static final Logger LOG = LoggerFactory.getLogger(Settings.class);

	private static Settings defaultImpl;

	/**
	 * Return the shared settings instance, created on first use
	 * 
	 * @return
	 */
	public static Settings getInstance() {
		return getDefImpl();
	}

	/**
	 * get the String value with a specific key
	 * 
	 * @param name
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static String get(String name) throws IllegalArgumentException {
		// A system property wins even when its value is empty.
		if (System.getProperty(name) != null) {
			return System.getProperty(name);
		}

		return getInstance().getImpl(name);
	}

	public static boolean getBoolean(String name) throws IllegalArgumentException {
		String value = get(name);
		// A missing key gives false.
		return Boolean.valueOf(value);
	}

	public static int getInt(String name) throws IllegalArgumentException {
		String value = get(name);
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.valueOf(value);
	}

	/**
	 * get the String value with a specific key from this implementation
	 * 
	 * @param name
	 * @return
	 * @throws IllegalArgumentException
	 * @see Settings#get(String)
	 */
	protected String getImpl(String name) throws IllegalArgumentException {
		// The base class has no values of its own, so only system properties resolve through it.
		return null;
	}

	private static Settings getDefImpl() {
		if (defaultImpl == null) {
			// Assigned before calling get, so the nested getInstance call returns this instance
			// instead of recursing.
			defaultImpl = new DefaultSettings();
			try {
				// Names an alternative Settings subclass; if it cannot be loaded or created, the
				// error is logged and DefaultSettings stays.
				String className = get("odata4j.configuration");
				if (className != null && !className.equals(defaultImpl.getClass()
						.getName())
				) {
					try {
						Class<?> clazz = Class.forName(className);
						defaultImpl = (Settings) clazz.newInstance();
					}
					catch(Exception e) {
						LOG.error("Can't initial the configuration class", e);
					}
				}
			} catch (IllegalArgumentException ex) {
			}
		}
		
		return defaultImpl;
	}
}
