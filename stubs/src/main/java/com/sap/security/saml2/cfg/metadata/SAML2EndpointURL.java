/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the base URL that endpoint locations of generated metadata are resolved against.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.metadata;

public class SAML2EndpointURL {

	private final String url;

	public SAML2EndpointURL(String url) {
		if (url == null || url.indexOf("://") < 0) {
			throw new IllegalArgumentException("Not an absolute URL: " + url);
		}
		this.url = url;
	}

	/**
	 * A location that is a path ("/sld/saml2/idp/sso") is put after the scheme, host and port of
	 * this URL; an absolute one is kept.
	 */
	public String resolve(String location) {
		if (location.indexOf("://") >= 0) {
			return location;
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		String hostPart = pathStart < 0 ? url : url.substring(0, pathStart);
		return hostPart + (location.startsWith("/") ? location : "/" + location);
	}
}
