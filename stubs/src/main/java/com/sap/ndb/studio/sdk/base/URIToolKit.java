/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.base;

import com.sap.ndb.studio.sdk.base.exceptions.InvalidInputException;
import com.sap.ndb.studio.sdk.base.exceptions.InvalidURIException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the URIs that address a system, a package and a model object. A system name reads
 * "SID:host:port:user[:schema]"; its URI is hdb://host:port/SID?user=user[&amp;schema=schema],
 * packages and objects add path segments: /SID/package and /SID/package/name.type.
 */
public class URIToolKit {

	private URIToolKit() {
	}

	public static URI getURIFromSystemName(String systemName) {
		String[] parts = systemName.split(":", -1);
		if (parts.length < 4) {
			throw new IllegalArgumentException("System name must read SID:host:port:user[:schema]: " + systemName);
		}
		String query = "user=" + parts[3] + (parts.length > 4 ? "&schema=" + parts[4] : "");
		try {
			return new URI("hdb", null, parts[1], Integer.parseInt(parts[2]), "/" + parts[0], query, null);
		} catch (URISyntaxException | NumberFormatException e) {
			throw new IllegalArgumentException("Invalid system name " + systemName, e);
		}
	}

	public static String getUserName(URI uri) throws InvalidURIException {
		String query = uri.getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("user=")) {
					return pair.substring("user=".length());
				}
			}
		}
		throw new InvalidURIException("No user in " + uri);
	}

	public static URI createPackageURI(URI systemUri, String packageName) throws InvalidInputException {
		if (packageName == null || packageName.isEmpty()) {
			throw new InvalidInputException("Package name is empty");
		}
		return withPath(systemUri, systemPath(systemUri) + "/" + packageName);
	}

	public static URI getObjectURI(URI packageUri, String resourceType, String name) throws InvalidInputException {
		if (name == null || name.isEmpty() || resourceType == null) {
			throw new InvalidInputException("Object name or type is empty");
		}
		return withPath(packageUri, packageUri.getPath() + "/" + name + "." + resourceType);
	}

	/** The store key of the system an URI belongs to: host:port/SID. */
	public static String getSystemKey(URI uri) {
		return uri.getHost() + ":" + uri.getPort() + systemPath(uri);
	}

	/** The package an URI addresses (second path segment), or null for a system URI. */
	public static String getPackageName(URI uri) {
		String[] segments = uri.getPath().split("/");
		return segments.length > 2 ? segments[2] : null;
	}

	/** The object file name (name.type) an URI addresses, or null for a package URI. */
	public static String getObjectFileName(URI uri) {
		String[] segments = uri.getPath().split("/");
		return segments.length > 3 ? segments[3] : null;
	}

	private static String systemPath(URI uri) {
		String[] segments = uri.getPath().split("/");
		return "/" + segments[1];
	}

	private static URI withPath(URI base, String path) {
		try {
			return new URI(base.getScheme(), null, base.getHost(), base.getPort(), path, base.getQuery(), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
