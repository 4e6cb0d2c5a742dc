/*
 * Static helpers for the licence client: detecting the operating system from the os.name property
 * and formatting byte arrays as hex.
 */
package com.sap.businessone.license;

import com.sap.businessone.license.api.Enums;

/**
 * Helpers of the licence client.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * The operating system family this JVM runs on: Windows when os.name starts with "Windows",
	 * Linux otherwise.
	 */
	public static Enums.OS getOs() {
		String osName = System.getProperty("os.name", "");
		// The check ignores case, and a missing property becomes "", so it counts as Linux.
		return osName.toLowerCase().startsWith("windows") ? Enums.OS.Windows : Enums.OS.Linux;
	}

	/**
	 * Bytes as upper-case hex text, two digits per byte; null gives "null".
	 */
	public static String byte2hex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xFF maps a negative byte into 0–255, so -1 prints as "FF" and 10 as
			// "0A".
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
