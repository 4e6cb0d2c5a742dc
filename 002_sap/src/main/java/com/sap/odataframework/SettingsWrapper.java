/*
 * Instance-method copy of the Settings lookups: a JVM system property wins, otherwise the shared
 * Settings instance answers.
 */
package com.sap.odataframework;

public class SettingsWrapper {
	public String get(String name) throws IllegalArgumentException {
		if (System.getProperty(name) != null) {
			return System.getProperty(name);
		}

		return Settings.getInstance()
				.getImpl(name);
	}

	public boolean getBoolean(String name) throws IllegalArgumentException {
		String value = this.get(name);
		// A missing key yields false.
		return Boolean.valueOf(value);
	}

	public int getInt(String name) throws IllegalArgumentException {
		String value = this.get(name);
		// Throws NumberFormatException on missing or non-numeric values.
		return Integer.valueOf(value);
	}
}
