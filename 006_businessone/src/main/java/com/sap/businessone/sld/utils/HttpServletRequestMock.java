/*
 * Implements the whole HttpServletRequest interface while keeping state in just two fields: a
 * name-to-object attribute map and a lazily made session. getAttribute, setAttribute,
 * removeAttribute and getAttributeNames all go through the one HashMap, and both getSession forms
 * go through getSession(boolean). Callers of any other method must handle null results themselves.
 * For example, getHeaders and getParameterNames return null rather than an empty enumeration, so a
 * loop over them needs a null check first.
 */
package com.sap.businessone.sld.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request that work run outside an HTTP request (tasks, background threads) puts into the web
 * context. Only the attributes and one session (an HttpSessionMock, created on first use) work;
 * every other method returns null, 0 or false, or does nothing.
 */
class HttpServletRequestMock implements HttpServletRequest {

	/**
	 * A plain HashMap, so one instance must not be used from several threads without outside
	 * locking. It accepts a null name or a null value.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Null until getSession(true) or getSession() first runs. After that, the same object is
	 * returned for the life of this request.
	 */
	private HttpSession session;

	@Override
	public String getAuthType() {
		return null;
	}

	@Override
	public Cookie[] getCookies() {
		return null;
	}

	@Override
	public long getDateHeader(String name) {
		return 0;
	}

	@Override
	public String getHeader(String name) {
		return null;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		return null;
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return null;
	}

	@Override
	public int getIntHeader(String name) {
		return 0;
	}

	@Override
	public String getMethod() {
		return null;
	}

	@Override
	public String getPathInfo() {
		return null;
	}

	@Override
	public String getPathTranslated() {
		return null;
	}

	@Override
	public String getContextPath() {
		return null;
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public String getRequestedSessionId() {
		return null;
	}

	@Override
	public String getRequestURI() {
		return null;
	}

	@Override
	public StringBuffer getRequestURL() {
		return null;
	}

	@Override
	public String getServletPath() {
		return null;
	}

	@Override
	public HttpSession getSession(boolean create) {
		// With create false and no session yet, the result is null. A later call with create true
		// makes the session once, and every call after returns that same object.
		if (session == null && create) {
			session = new HttpSessionMock();
		}
		return session;
	}

	@Override
	public HttpSession getSession() {
		// Delegates with create true, so this form never returns null and creates the session on
		// its first call.
		return getSession(true);
	}

	@Override
	public String changeSessionId() {
		// Returns null and leaves the session field as it is.
		return null;
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	/**
	 * Accepts any credentials without effect, so getRemoteUser and getUserPrincipal stay null
	 * afterwards.
	 */
	@Override
	public void login(String username, String password) throws ServletException {
	}

	@Override
	public void logout() throws ServletException {
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		return null;
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		// Returns null both for an absent name and for a name stored with a null value.
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// Enumerates the live key set, so setting or removing an attribute while walking the
		// enumeration can throw ConcurrentModificationException.
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public String getCharacterEncoding() {
		return null;
	}

	@Override
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
	}

	@Override
	public int getContentLength() {
		return 0;
	}

	@Override
	public long getContentLengthLong() {
		return 0;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// There is no body, so getInputStream and getReader both return null, not empty streams.
		return null;
	}

	@Override
	public String getParameter(String name) {
		// Every parameter lookup returns null, so code reading request parameters sees them all as
		// missing.
		return null;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return null;
	}

	@Override
	public String[] getParameterValues(String name) {
		return null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return null;
	}

	@Override
	public String getProtocol() {
		return null;
	}

	@Override
	public String getScheme() {
		return null;
	}

	@Override
	public String getServerName() {
		return null;
	}

	@Override
	public int getServerPort() {
		return 0;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return null;
	}

	@Override
	public String getRemoteAddr() {
		return null;
	}

	@Override
	public String getRemoteHost() {
		return null;
	}

	@Override
	public void setAttribute(String name, Object o) {
		// Stores a null value as an entry instead of removing the name, so the name still shows up
		// in getAttributeNames.
		attributes.put(name, o);
	}

	@Override
	public void removeAttribute(String name) {
		// Removing a name that is not present leaves the map unchanged.
		attributes.remove(name);
	}

	@Override
	public Locale getLocale() {
		return null;
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return null;
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	@Override
	public String getRealPath(String path) {
		return null;
	}

	@Override
	public int getRemotePort() {
		return 0;
	}

	@Override
	public String getLocalName() {
		return null;
	}

	@Override
	public String getLocalAddr() {
		return null;
	}

	@Override
	public int getLocalPort() {
		return 0;
	}

	@Override
	public ServletContext getServletContext() {
		// Null here, so code that reaches the servlet context through this request gets nothing to
		// work with.
		return null;
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {
		return null;
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
		return null;
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public AsyncContext getAsyncContext() {
		return null;
	}

	@Override
	public DispatcherType getDispatcherType() {
		// Returns null rather than a DispatcherType, so a switch or equals call on the result must
		// guard for null first.
		return null;
	}
}
