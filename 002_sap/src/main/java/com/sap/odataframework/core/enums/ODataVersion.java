/*
 * Maps the protocol version text to a constant, and back again through asString.
 */
package com.sap.odataframework.core.enums;

/**
 * OData protocol versions, as written in the DataServiceVersion header.
 */
public enum ODataVersion {
	V1("1.0"), V2("2.0"), V3("3.0");

	public final String asString;

	private ODataVersion(String asString) {
		this.asString = asString;
	}

	/**
	 * "1.0", "2.0" or "3.0"; any other text throws IllegalArgumentException.
	 */
	public static ODataVersion parse(String value) {
		for (ODataVersion version : values()) {
			// Leading and trailing blanks are ignored, so " 2.0 " gives V2; value must not be
			// null.
			if (version.asString.equals(value.trim())) {
				return version;
			}
		}
		throw new IllegalArgumentException("Unknown DataServiceVersion " + value);
	}
}
