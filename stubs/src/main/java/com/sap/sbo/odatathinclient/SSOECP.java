/*
 * Stand-in for com.sap.sbo.odatathinclient.SSOECP of the OData thin client library (which cannot be
 * had): an HTTP client that signs on with a service token. Plain: it sends the token as the "PL"
 * cookie, which the server's SAML identity provider accepts from enhanced clients, on every request
 * and hands the requests on to Apache HttpClient.
 */
package com.sap.sbo.odatathinclient;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class SSOECP extends CloseableHttpClient {

	private final String token;
	private final CloseableHttpClient delegate = HttpClients.createDefault();

	public SSOECP(String token) {
		this.token = token;
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		request.addHeader("Cookie", "PL=" + token);
		return delegate.execute(target, request, context);
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}

	@Override
	public HttpParams getParams() {
		return delegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}
}
