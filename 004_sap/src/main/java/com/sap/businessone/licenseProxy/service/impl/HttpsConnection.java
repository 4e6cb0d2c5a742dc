/*
 * Wraps one HttpURLConnection at a time and keeps a cookie map across requests to the same host. A
 * caller first calls open(method, url), which replaces any earlier connection and sets the token,
 * content-type, accept and cookie headers. For a body it then calls doOutput(true) before
 * send(data), which writes the body and records the first pair of the Set-Cookie header. The
 * result is then read through isSuccessful, getResponseCode, getResponse or getErrorMessage. The
 * constructor changes JVM-wide SSL system properties and the default socket factory, so every
 * HttpsURLConnection in the process is affected, not just this instance.
 */
package com.sap.businessone.licenseProxy.service.impl;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;
import com.sap.businessone.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class HttpsConnection {

	private static final Log logger = LogFactory.getLogger(HttpsConnection.class);
	
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_DELETE = "DELETE";
	
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded;charset=UTF-8";
	
    /**
     * Header name sent with SECURITY_TOKEN_VALUE on every open while needSecurityToken is true.
     */
    private static final String SECURITY_TOKEN_NAME = "SBO-SLD-APP-ID";
    private static final String SECURITY_TOKEN_VALUE = "YOUR_APP_ID";
    /**
     * Open multiplies this by 1000, giving a 30000 ms connect timeout; no read timeout is set.
     */
    private static final int DEFAULT_TIMEOUT_SECOND = 30;
    
	// the SLD reads the parameters of a function call from a JSON body
	private String contentType = CONTENT_TYPE_JSON;
	/**
	 * Null by default, and then open sends no accept header.
	 */
	private String acceptType;
	/**
	 * Keyed by cookie name; setJSessionId and send fill it, and open clears it when there is no
	 * current connection or the host changes.
	 */
	private Map<String, String> cookies;
	
	/**
	 * Null before the first open, after disconnect and after a failed open; most methods return
	 * early or substitute a value when it is null.
	 */
	private HttpURLConnection connection;
	/**
	 * Method of the last successful open; isSuccessful uses it to choose which status codes count
	 * as success.
	 */
	private String httpMethod = HTTP_METHOD_GET;
	private HostnameVerifier myVerifier;
	private X509TrustManager myTrustManager;
	private boolean needSecurityToken = true;

	public HttpsConnection() {

		cookies = new HashMap<String, String>();

		// Key and trust stores are served by the PKCS#11 provider
		System.setProperty("javax.net.ssl.keyStoreProvider", "SunPKCS11-mycard");
		System.setProperty("javax.net.ssl.keyStoreType", "PKCS11");

		System.setProperty("javax.net.ssl.trustStoreProvider", "SunPKCS11-mycard");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS11");

		prepareSSLProperties();
	}
	
	public HttpsConnection(boolean needSecurityToken) {
		this();
		this.needSecurityToken= needSecurityToken;
	}

	/**
	 * Builds a TLS context around the single trust manager; if getInstance or init fails, the
	 * error is logged and the existing default socket factory stays in place.
	 */
	private void prepareSSLProperties() {
		myVerifier = new MyHostnameVerifier();
		myTrustManager = new MyX509TrustManager();

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			X509TrustManager[] xtmArray = new X509TrustManager[] { myTrustManager };
			sslContext.init(null, xtmArray, new SecureRandom());
		} catch (GeneralSecurityException e) {
			logger.error(e);
		}

		if (sslContext != null) {
			// This replaces the process-wide default, so connections opened by other code after
			// this point also use this context.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
		}
	}
	
	/**
	 * Does nothing before open; a value added here appends to any existing header of that name.
	 */
	public void addRequestProperty(String paramName, String paramValue) {
		if (connection != null) {
			connection.addRequestProperty(paramName, paramValue);
		}
	}
	
	/**
	 * Replaces any existing value of the header, whereas addRequestProperty appends; it always
	 * returns true.
	 */
	public boolean setRequestParamater(String paramName, String paramValue){
		
		connection.setRequestProperty(paramName, paramValue);		
		return true;
	}

	public boolean disconnect() {

		if (connection != null) {
			connection.disconnect();
			// Nulling the field means the next open sees no connection and therefore clears the
			// cookie map.
			connection = null;
		}

		return true;
	}

	public String getJSessionId() {

		return getCookie("JSESSIONID");
	}

	/**
	 * The value reaches the Cookie header only on the next open to the same host, because open
	 * builds the header once and clears the map for a new or changed host; null is ignored and
	 * keeps any earlier value.
	 */
	public void setJSessionId(String jSessionId) {

		if (jSessionId != null) {
			cookies.put("JSESSIONID", jSessionId);
		}
	}

	public String getCookie(String cookieName) {
		
		return cookies.get(cookieName);
	}
	
	/**
	 * Joins all cookies into one header; for example {JSESSIONID=abc, x=1} gives "JSESSIONID=abc;
	 * x=1", in HashMap iteration order, and an empty map sets no header.
	 */
	public void setCookie() {

		if (connection == null) {
			return;
		}

		StringBuffer cookieString = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();

		while (it.hasNext()) {

			Map.Entry<String, String> aCookie = it.next();
			cookieString.append(aCookie.getKey());
			cookieString.append("=");
			cookieString.append(aCookie.getValue());

			if (it.hasNext()) {
				cookieString.append("; ");
			}
		}

		if (cookieString.length() > 0) {

			connection.setRequestProperty("Cookie", cookieString.toString());
		}
	}

	/**
	 * Returns false and leaves connection null on any exception, such as a malformed URL or a
	 * method that setRequestMethod rejects; otherwise it returns true with headers set but nothing
	 * sent yet.
	 */
	public boolean open(String method, String url) {
		
		Assert.notNull(method);
		Assert.notNull(url);
		
		if(logger.isDebugEnabled()){
			logger.debug("Method [ " + method + " ]; Target URL[ " + url + " ]");
		}

		try {
			URL aUrl = new URL(url);

			// Cookies are only kept while the host stays the same
			if (connection == null) {
				cookies.clear();
			} else if (!aUrl.getHost().equalsIgnoreCase(
					connection.getURL().getHost())) {
				cookies.clear();
			}

			// This must come after the host comparison, because disconnect nulls the connection
			// whose URL is compared.
			disconnect();
			connection = (HttpURLConnection) aUrl.openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(DEFAULT_TIMEOUT_SECOND * 1000);
			// Recorded only after setRequestMethod succeeds, so a failed open keeps the previous
			// method.
			httpMethod = method;
			
			if(needSecurityToken){
				connection.setRequestProperty(SECURITY_TOKEN_NAME, SECURITY_TOKEN_VALUE);
			}
            
			if(contentType != null){
				connection.setRequestProperty("Content-Type", contentType);
			}

			if(acceptType != null){
				connection.setRequestProperty("accept", acceptType);
			}
				
			// Other methods keep HttpURLConnection's default of no output, so a POST body needs
			// doOutput(true) before send.
			if (method.equals(HTTP_METHOD_GET)) {

				connection.setDoOutput(false);
			}

		} catch (Exception e) {
			logger.error("The connection to [ " + url + " ] is failed", e);
			connection = null;
			return false;
		}

		// Runs after the possible clearing above, so a new host never receives the old host's
		// cookies.
		setCookie();
		connection.setUseCaches(false);

		return true;
	}

	public void doOutput(boolean flag) {

		if (connection != null) {

			connection.setDoOutput(flag);
		}
	}

	/**
	 * Accepts GET with 200, POST with 201 or 204, and DELETE with 200 or 204; for example, a POST
	 * answered with 200 gives false, as does any other method or the 500 that getResponseCode
	 * substitutes.
	 */
	public boolean isSuccessful() {

		int responseCode = getResponseCode();

		if (httpMethod.equals(HTTP_METHOD_GET) && responseCode == 200) {

			return true;

		} else if (httpMethod.equals(HTTP_METHOD_POST)
				&& (responseCode == 204 || responseCode == 201)) {

			return true;

		} else if (httpMethod.equals(HTTP_METHOD_DELETE)
				&& (responseCode == 204 || responseCode == 200)) {

			return true;
		} else {

			return false;
		}
	}

	public int getResponseCode() {

		if (connection == null) {
			return 500;
		}

		try {
			// This call sends the request and waits for the reply if that has not already
			// happened.
			return connection.getResponseCode();
		} catch (IOException e) {
			logger.error(e);
			return 500;
		}
	}

	/**
	 * The body is written only when it is non-empty, and the stream is not closed here. Reading
	 * the Set-Cookie header afterwards completes the exchange. The method returns false only when
	 * there is no connection or the write fails.
	 */
	public boolean send(byte[] data) {

		if (connection == null) {
			return false;
		}

		OutputStream output = null;

		if (data != null && data.length > 0) {
			try {
				output = connection.getOutputStream();
				output.write(data);

			} catch (IOException e) {
				logger.error(e);
				return false;
			}
		}

		// When the server sends several Set-Cookie headers, getHeaderField returns only the last
		// one.
		String aSetcookie = connection.getHeaderField("Set-Cookie");

		if (aSetcookie != null) {

			// Only the leading name=value pair of the header is kept
			String[] setcookies = aSetcookie.split("; ");
			// For example, "JSESSIONID=abc; Path=/" becomes the parts "JSESSIONID=abc" and
			// "Path=/", and the first part gives the name JSESSIONID with the value abc.
			setcookies = setcookies[0].split("=");
			cookies.put(setcookies[0], setcookies[1]);
		}

		return true;
	}

	public String getHeader(String field) {

		if (connection == null) {

			return null;
		}

		return connection.getHeaderField(field);
	}
	
	public InputStream getErrorStream(){
		
		if (connection != null) {

			return connection.getErrorStream();
		}
		
		return null;
	}
	
	/**
	 * Returns the error body as text, null when there is no connection or no error body, or the
	 * exception's message if reading fails; the stream is not closed here.
	 */
	public String getErrorMessage(){
		
		InputStream input = null;
		
		try{

			if (connection == null) {
	
				return null;
			}
			
			input = connection.getErrorStream();
			
			if(input == null){
				return null;
			}
						
			return StringUtil.getStringFromInputStream(input);
			
		}catch(Exception e){
			logger.error(e);
			return e.getMessage();
		}		
	}

	/**
	 * HttpURLConnection throws here for error statuses; that is logged and null is returned, and
	 * the body must then be read through getErrorStream or getErrorMessage.
	 */
	public InputStream getResponse() {

		InputStream input = null;

		if (connection != null) {
			try {
				input = connection.getInputStream();
			} catch (IOException e) {
				logger.error(e);
			}
		}

		return input;
	}

	public String getAcceptType() {
		return acceptType;
	}

	/**
	 * Takes effect only on the next open.
	 */
	public void setAcceptType(String acceptType) {
		this.acceptType = acceptType;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Null suppresses the Content-Type header on the next open.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
