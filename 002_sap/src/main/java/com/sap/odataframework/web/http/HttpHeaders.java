/*
 * HTTP header names as string constants, including the OData DataServiceVersion and X-HTTP-METHOD
 * headers.
 */
package com.sap.odataframework.web.http;

public final class HttpHeaders {
	public static final String CONTENT_TYPE="Content-Type";
	public static final String X_HTTP_METHOD="X-HTTP-METHOD";
	public static final String DATA_SERVICE_VERSION="DataServiceVersion";
	public static final String USER_AGENT="User-Agent";
	public static final String HOST="HOST";
	public static final String COOKIE="COOKIE";
}
