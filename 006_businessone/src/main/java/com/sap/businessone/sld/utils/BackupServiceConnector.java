/*
 * Wraps an HttpClient created from a token to call a backup service, using URLs built from a fixed
 * prefix plus a per-call suffix. postData sends JSON and returns the response body stream on 200
 * or 204. Any other status becomes an IOException whose message comes from the error body. getData
 * does the same for GET, but it accepts only 200 and does not read the error body.
 * getStatusFromURL returns the status line without judging it, and returned streams stay open for
 * the caller.
 */
package com.sap.businessone.sld.utils;

import com.sap.sbo.odatathinclient.SSOECP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public final class BackupServiceConnector {

	private static final Logger log = LoggerFactory.getLogger(BackupServiceConnector.class);
	/**
	 * Always ends with /, so a prefix svc and a suffix jobs join to svc/jobs.
	 */
	private final String urlPrefix;
	private HttpClient client = null;

	public BackupServiceConnector(String urlPrefix, String token)
	{
		// ensure the url prefix ends with slash
		if (urlPrefix.endsWith("/")) {
			this.urlPrefix = urlPrefix;
		} else {
			this.urlPrefix = urlPrefix + "/";
		}
		
		// One client serves every request made through this connector.
		client = new SSOECP(token);
	}
	
	public InputStream postData(String urlPostfix, String content) throws IOException {
		if (org.apache.commons.lang.StringUtils.isBlank(urlPrefix)) {
			throw new NullPointerException("URL prefix is null.");
		}
		
		String url = urlPrefix + urlPostfix;
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
		httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
		httpPost.setEntity(new StringEntity(
				content,
				ContentType.APPLICATION_JSON));
		
		HttpResponse response = client.execute(httpPost);
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT)
		{
			String error = null;
			InputStream in = null;
			try{
				in = response.getEntity().getContent();

				// limit the buffer to a fixed size. we don't need all the msg if it's too big.
				byte b[] = new byte[1024 * 10];
				int len = in.read(b);
				if(len > 0)
					{
						// The raw text stays as the message if XML parsing fails or the body has
						// no message element, because those exceptions are caught below.
						error = new String(b, 0, len);
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// External entities and DOCTYPE declarations are turned off so the parser
						// resolves nothing outside the response bytes.
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						DocumentBuilder parser = dbf.newDocumentBuilder();
						Document document = parser.parse(new ByteArrayInputStream(b, 0, len));
						error = document.getElementsByTagName("message").item(0).getTextContent();
					}
				else
				{
					// An empty body leaves the status code, for example 500, as the message.
					error = String.valueOf(status);
				}
			}catch(Exception e){
				log.error(LogUtils.getCurMethod()
							+ "response parse error::", e);
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
			log.error(url);
			log.error("HTTP POST to backup service failed "
					+ response.getStatusLine().getStatusCode());
			log.error(error);
			// Every non-success status ends here after logging, whether or not a message could be
			// extracted.
			throw new IOException(error);
		}
		
		// A response without a body, such as a 204 with no content, yields null rather than a
		// stream.
		if(response.getEntity() == null) {
			return null;
		}
		
		InputStream inputStream = null;
		// IOExceptions reach the caller; any other failure is logged and turned into a null
		// return.
		try {
			inputStream = response.getEntity().getContent();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(LogUtils.getCurMethod()
					+ "get response content error::", e);
			return null;
		}
		// the stream is left open for the caller to read
		return inputStream;
	}

	public InputStream getData(String urlPostfix) throws IOException
	{
		if (org.apache.commons.lang.StringUtils.isBlank(urlPrefix)) {
			throw new NullPointerException("URL prefix is null.");
		}
		
		String url = urlPrefix + urlPostfix;
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
		
		HttpResponse response = client.execute(httpGet);
		// Only 200 counts as success here; unlike postData, 204 is rejected.
		if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("response code is " + response.getStatusLine().getStatusCode());
		}
		
		InputStream inputStream = null;
		try {
			// A missing entity throws a NullPointerException here, which the generic catch logs
			// and turns into a null return.
			inputStream = response.getEntity().getContent();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(LogUtils.getCurMethod()
					+ "getting response content error::", e);
			return null;
		}
		// the stream is left open for the caller to read
		return inputStream;
	}
	
	/**
	 * Returns the status line without checking it; the response body is discarded.
	 */
	public StatusLine getStatusFromURL(String urlPostfix) throws IOException
	{
		if (org.apache.commons.lang.StringUtils.isBlank(urlPrefix)) {
			throw new NullPointerException("URL prefix is null.");
		}
		
		String url = urlPrefix + urlPostfix;
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
		
		HttpResponse response = client.execute(httpGet);
		// Consuming the entity releases the body so the connection can be reused; the caller must
		// check the returned status itself.
		EntityUtils.consume(response.getEntity());
		return response.getStatusLine();
	}
}
