/*
 * Holds the IDP and SP addresses as static state that init fills from a ServletContext and the
 * static getters read. Until init runs, the three addresses are null and the external SP set is
 * empty. Each init replaces all four values, so a later call overwrites what an earlier one set.
 * buildHostOnlyURL reduces a URL to protocol, host and port through StringUtils.
 */
package com.sap.businessone.saml2.sp.configuration;

import com.sap.b1.sld.common.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * The addresses of the IDP and of this SP, read from the web application's context parameters:
 * IDPAddress and IDPExtAddress (the IDP as reached from the intranet and from outside), SPAddress
 * and SPExtAddress (this application's intranet address and its external addresses, separated by
 * ";"). IDPMetadata picks the IDP address that matches the host a request came in on.
 */
public final class SAML2SPManager {

	/**
	 * volatile, so the values init writes in one thread are seen by request threads that read the
	 * getters.
	 */
	private static volatile String idpAddress;
	private static volatile String idpExtAddress;
	private static volatile String spAddress;
	private static volatile Set<String> spExtAddress = Collections.emptySet();

	private SAML2SPManager() {
	}

	public static void init(final ServletContext context) {
		idpAddress = trimToNull(context.getInitParameter("IDPAddress"));
		idpExtAddress = trimToNull(context.getInitParameter("IDPExtAddress"));
		spAddress = trimToNull(context.getInitParameter("SPAddress"));
		// A LinkedHashSet keeps the configured order and drops repeated addresses. Blank parts, as
		// in "a;;b" or after a trailing ";", are skipped.
		Set<String> addresses = new LinkedHashSet<String>();
		String extAddresses = context.getInitParameter("SPExtAddress");
		if (extAddresses != null) {
			for (String address : extAddresses.split(";")) {
				if (trimToNull(address) != null) {
					addresses.add(address.trim());
				}
			}
		}
		// Published unmodifiable, so callers of getSPExtAddress cannot change the shared
		// configuration.
		spExtAddress = Collections.unmodifiableSet(addresses);
	}

	public static String getIDPAddress() {
		return idpAddress;
	}

	public static String getIDPExtAddress() {
		return idpExtAddress;
	}

	public static String getSPAddress() {
		return spAddress;
	}

	public static Set<String> getSPExtAddress() {
		return spExtAddress;
	}

	/**
	 * Protocol, host and port of the URL, e.g. "https://host:443" for "https://host/app/x?y=1".
	 * Returns the text unchanged when it is not an absolute URL.
	 */
	public static String buildHostOnlyURL(final String url) {
		String[] hostInfo = StringUtils.getHostInfoFromURL(url);
		if (hostInfo == null) {
			return url;
		}
		return hostInfo[0] + "://" + hostInfo[1] + ":" + hostInfo[2];
	}

	private static String trimToNull(final String value) {
		return StringUtils.isEmpty(value) || value.trim().length() == 0 ? null : value.trim();
	}
}
