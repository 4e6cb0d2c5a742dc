/*
 * In-memory HTTP response that holds one part of a batch reply: it keeps headers by name in the
 * order they were added, plus a single entity. Most status, locale, parameter, iterator and
 * header-replacing methods throw SystemException instead of acting. The batch parser fills it
 * through addHeader and setEntity and reads the Content-Type back with getFirstHeader.
 */
package com.sap.businessone.odata4j.consumer;

import com.sap.businessone.odata4j.producer.resources.HeaderMap;
import com.sap.sbo.common.exception.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.springframework.util.MultiValueMap;

/**
 * This is simple implementation for http comp HttpResponse
 * 
 */
public class BatchHttpResponse implements HttpResponse {
	/**
	 * Maps each header name to every header added under it, so repeated names keep all their
	 * values in insertion order.
	 */
	private MultiValueMap<String, Header> headers = new HeaderMap<Header>();
	private HttpEntity entity;

	/** Not supported */
	@Override
	public ProtocolVersion getProtocolVersion() {
		throw new SystemException("P132S364");
	}

	@Override
	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	@Override
	public Header[] getHeaders(String name) {
		// An unknown name gives an empty array rather than null, unlike getFirstHeader and
		// getLastHeader.
		if (!containsHeader(name))
			return new Header[0];
		return headers.get(name).toArray(new Header[headers.get(name).size()]);
	}

	@Override
	public Header getFirstHeader(String name) {
		if (!containsHeader(name)) {
			return null;
		}
		return headers.getFirst(name);
	}

	@Override
	public Header getLastHeader(String name) {
		if (!containsHeader(name)) {
			return null;
		}

		// With headers "a" then "b" added under one name, this returns "b".
		List<Header> headers = this.headers.get(name);
		return headers.get(headers.size() - 1);
	}

	@Override
	public Header[] getAllHeaders() {
		List<Header> allHeaders = new ArrayList<Header>();
		// Headers come out grouped by name, in the map's order of names, and in insertion order
		// within each name.
		for (List<Header> oneHeaders : this.headers.values()) {
			for (Header header : oneHeaders)
				allHeaders.add(header);
		}
		return allHeaders.toArray(new Header[allHeaders.size()]);
	}

	@Override
	public void addHeader(Header header) {
		// The header is stored under its own name, so lookups must use that same spelling.
		this.headers.add(header.getName(), header);
	}

	@Override
	public void addHeader(String name, String value) {
		// Wraps the name and value in a BasicHeader so that both addHeader overloads store through
		// the same map entry.
		Header header = new BasicHeader(name, value);
		addHeader(header);
	}

	@Override
	public void setHeader(Header header) {
		throw new SystemException("P132S364");
	}

	@Override
	public void setHeader(String name, String value) {
	}

	@Override
	public void setHeaders(Header[] headers) {
		throw new SystemException("P132S364");
	}

	@Override
	public void removeHeader(Header header) {
		throw new SystemException("P132S364");
	}

	@Override
	public void removeHeaders(String name) {
		throw new SystemException("P132S364");
	}

	@Override
	public HeaderIterator headerIterator() {
		throw new SystemException("P132S364");
	}

	@Override
	public HeaderIterator headerIterator(String name) {
		throw new SystemException("P132S364");
	}

	@Override
	public HttpParams getParams() {
		throw new SystemException("P132S364");
	}

	@Override
	public void setParams(HttpParams params) {
	}

	@Override
	public StatusLine getStatusLine() {
		throw new SystemException("P132S364");
	}

	@Override
	public void setStatusLine(StatusLine statusline) {
		throw new SystemException("P132S364");
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code) {
		throw new SystemException("P132S364");
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code, String reason) {
		throw new SystemException("P132S364");
	}

	@Override
	public void setStatusCode(int code) throws IllegalStateException {
		throw new SystemException("P132S364");
	}

	@Override
	public void setReasonPhrase(String reason) throws IllegalStateException {
		throw new SystemException("P132S364");
	}

	/**
	 * Returns whatever setEntity stored last, or null before any call.
	 */
	@Override
	public HttpEntity getEntity() {
		return entity;
	}

	@Override
	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	@Override
	public Locale getLocale() {
		throw new SystemException("P132S364");
	}

	@Override
	public void setLocale(Locale loc) {
		throw new SystemException("P132S364");
	}

}
