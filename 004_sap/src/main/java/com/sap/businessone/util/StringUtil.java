/*
 * Stateless helpers that accept null. They cover number parsing, trimming and line joining of
 * text, reading streams and CLOBs into strings, and server addresses. For addresses,
 * getHostFromJdbcUrl and getPortFromJdbcUrl split "host:port" or "host,port", getSQLServerJDBCUrl
 * builds a URL, and compareByNormalizedServerName combines the split with the default-port rule to
 * decide whether two addresses name the same server.
 */
package com.sap.businessone.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * String helpers shared by the module.
 */
public class StringUtil {

	/**
	 * normalizeServerName treats this port as implied, so writing it out or leaving it off names
	 * the same server.
	 */
	private static final int SQLSERVER_DEFAULT_PORT = 1433;

	private StringUtil() {
	}

	/**
	 * True for null and for a string without any character.
	 */
	public static boolean isEmpty(String str) {
		// A string of blanks such as " " is not empty here.
		return str == null || str.length() == 0;
	}

	/**
	 * Returns -1 for null, blank or non-numeric text.
	 */
	public static int parseInt(String str) {
		if (str == null) {
			return -1;
		}
		try {
			// Surrounding blanks are trimmed, so " 42 " gives 42. The text "-1" also gives -1, the
			// same answer as bad input.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static byte[] getBytesUtf8(String str) {
		// Null passes through as null. Otherwise the bytes are always UTF-8, whatever the platform
		// default is.
		return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A server address is written "host:port" or "host,port" (SQL Server style); this returns the
	 * host part, or the whole address when it has no port.
	 */
	public static String getHostFromJdbcUrl(String address) {
		if (address == null) {
			return null;
		}
		int index = portSeparatorIndex(address);
		// For "b1host,30015" the host is "b1host". An address without a separator comes back whole
		// and trimmed.
		return index < 0 ? address.trim() : address.substring(0, index).trim();
	}

	/**
	 * The port part of "host:port" or "host,port", or null when the address has none.
	 */
	public static String getPortFromJdbcUrl(String address) {
		if (address == null) {
			return null;
		}
		int index = portSeparatorIndex(address);
		// For "b1host:1433 " the port is "1433". The text after the separator is not checked to be
		// a number.
		return index < 0 ? null : address.substring(index + 1).trim();
	}

	private static int portSeparatorIndex(String address) {
		// A comma is looked for first and wins over any colon, and for each the last occurrence
		// counts. So "a:b,1433" splits into "a:b" and "1433", and "h:1:2" splits at the second
		// colon.
		int index = address.lastIndexOf(',');
		return index >= 0 ? index : address.lastIndexOf(':');
	}

	/**
	 * Builds a SQL Server JDBC URL; a port of zero or less leaves the port out so the driver uses
	 * its default.
	 */
	public static String getSQLServerJDBCUrl(String serverAddress, int port, String databaseName) {
		StringBuilder url = new StringBuilder("jdbc:sqlserver://").append(serverAddress);
		// For ("b1host", 1433, "SBODEMOUS") the URL ends in b1host:1433;databaseName=SBODEMOUS. A
		// port of 0 and a null or empty name leave out both suffixes, leaving only the scheme and
		// server.
		if (port > 0) {
			url.append(':').append(port);
		}
		if (!isEmpty(databaseName)) {
			url.append(";databaseName=").append(databaseName);
		}
		return url.toString();
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String getStringFromInputStream(InputStream input) throws IOException {
		// A null stream gives null without reading anything.
		if (input == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// All bytes are gathered first and decoded once. A multi-byte character split across
			// two 4096-byte reads is therefore still decoded correctly.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// The stream is closed even when a read fails, so the caller must not use it
			// afterwards.
			input.close();
		}
	}

	/**
	 * The text of a CLOB (or NCLOB), null for a null value.
	 */
	public static String ClobToString(Clob clob) throws SQLException, IOException {
		if (clob == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Both readers are closed in reverse order even when reading fails.
		try (Reader reader = clob.getCharacterStream(); BufferedReader br = new BufferedReader(reader)) {
			char[] buffer = new char[4096];
			int n;
			while ((n = br.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
		}
		return sb.toString();
	}

	/**
	 * Compares two server names ignoring case, surrounding blanks, the kind of port separator
	 * ("host,1433" equals "HOST:1433") and an explicit SQL Server default port.
	 */
	public static boolean compareByNormalizedServerName(String serverName1, String serverName2) {
		if (serverName1 == null || serverName2 == null) {
			// Two nulls match, but a null never matches a name.
			return serverName1 == serverName2;
		}
		return normalizeServerName(serverName1).equals(normalizeServerName(serverName2));
	}

	private static String normalizeServerName(String serverName) {
		// Only the host is lowercased. The port goes on as the trimmed text from the address.
		String host = getHostFromJdbcUrl(serverName).toLowerCase();
		String port = getPortFromJdbcUrl(serverName);
		// "HOST,1433" gives host "host" and port "1433", which is the default, so the result is
		// "host", the same as for "host" or "host:1433". "host:1500" keeps its port and gives
		// "host:1500". A port that is not a number parses to -1 and is kept.
		if (port == null || parseInt(port) == SQLSERVER_DEFAULT_PORT) {
			return host;
		}
		return host + ":" + port;
	}

	/**
	 * Replaces every line break (CR LF, CR or LF) with a blank so the text stays on one line.
	 */
	public static String replaceLineBreak(String str) {
		if (str == null) {
			return null;
		}
		// CR LF is matched before the single characters, so a Windows line end gives one blank,
		// not two: "a\r\nb" becomes "a b".
		return str.replaceAll("\\r\\n|\\r|\\n", " ");
	}

	/**
	 * The first maxLength characters of the string, or the string itself when it is shorter.
	 */
	public static String substring(String str, int maxLength) {
		// For non-null text maxLength must not be negative, or substring throws. ("abcdef", 3)
		// gives "abc", and ("ab", 3) gives "ab".
		if (str == null || str.length() <= maxLength) {
			return str;
		}
		return str.substring(0, maxLength);
	}
}
