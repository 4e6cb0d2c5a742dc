/*
 * Lets code that expects an HttpServletResponse run with no client behind it. One int field holds
 * whatever status sendError or setStatus set last, starting at SC_OK, and getStatus reads it back.
 * Nothing is buffered or sent, so isCommitted stays false whatever has been called.
 */
package com.sap.businessone.sld.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response that work run outside an HTTP request puts into the web context. Only the status
 * is kept; every other method returns null, 0 or false, or does nothing.
 */
class HttpServletResponseMock implements HttpServletResponse {

	/**
	 * Starts at SC_OK (200), so a caller that checks getStatus before any status was set reads
	 * success.
	 */
	private int status = SC_OK;

	@Override
	public void addCookie(Cookie cookie) {
	}

	@Override
	public boolean containsHeader(String name) {
		return false;
	}

	/**
	 * A caller that builds links from this result gets null back, not the URL it passed in; the
	 * three other encode methods behave the same way.
	 */
	@Override
	public String encodeURL(String url) {
		return null;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return null;
	}

	@Override
	public String encodeUrl(String url) {
		return null;
	}

	@Override
	public String encodeRedirectUrl(String url) {
		return null;
	}

	/**
	 * Keeps only the code and drops the message. Nothing is thrown and the response does not
	 * become committed, so a later setStatus can still overwrite the code.
	 */
	@Override
	public void sendError(int sc, String msg) throws IOException {
		this.status = sc;
	}

	@Override
	public void sendError(int sc) throws IOException {
		this.status = sc;
	}

	@Override
	public void sendRedirect(String location) throws IOException {
	}

	@Override
	public void setDateHeader(String name, long date) {
	}

	@Override
	public void addDateHeader(String name, long date) {
	}

	@Override
	public void setHeader(String name, String value) {
	}

	@Override
	public void addHeader(String name, String value) {
	}

	@Override
	public void setIntHeader(String name, int value) {
	}

	@Override
	public void addIntHeader(String name, int value) {
	}

	/**
	 * Last write wins: whichever of setStatus or sendError ran last decides what getStatus
	 * returns.
	 */
	@Override
	public void setStatus(int sc) {
		this.status = sc;
	}

	@Override
	public void setStatus(int sc, String sm) {
		this.status = sc;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getHeader(String name) {
		return null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		return null;
	}

	@Override
	public String getCharacterEncoding() {
		return null;
	}

	@Override
	public String getContentType() {
		return null;
	}

	/**
	 * Code that writes a body must not run against this response, because both the stream getter
	 * and getWriter return null rather than a sink.
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return null;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		return null;
	}

	@Override
	public void setCharacterEncoding(String charset) {
	}

	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void setContentType(String type) {
	}

	@Override
	public void setBufferSize(int size) {
	}

	@Override
	public int getBufferSize() {
		return 0;
	}

	@Override
	public void flushBuffer() throws IOException {
	}

	@Override
	public void resetBuffer() {
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	@Override
	public void reset() {
	}

	@Override
	public void setLocale(Locale loc) {
	}

	@Override
	public Locale getLocale() {
		return null;
	}
}
