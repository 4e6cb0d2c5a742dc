/*
 * Splits a batch reply body into one response per part. A line starting with "HTTP" opens a part,
 * the header lines after it are copied onto a BatchHttpResponse, and the next line becomes that
 * part's body entity. Only parts that reach a body line are returned.
 */
package com.sap.businessone.odata4j.consumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

@SuppressWarnings("deprecation")
public class ODataBatchResponseParser {

	public List<HttpResponse> parse(HttpEntity httpEntity) {

		List<HttpResponse> responses = new ArrayList<HttpResponse>();

		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(
					httpEntity.getContent(), Charset.forName("UTF-8")));
			String line = "";
			HttpResponse response = new BatchHttpResponse();

			// Set after a status line, so any text before the first status line, and after each
			// body line, is skipped until the next "HTTP" line.
			boolean isResponse = false;

			while ((line = br.readLine()) != null) {
				if (line.startsWith("HTTP")) {
					pareseHeader(response, br);
					isResponse = true;
					continue;
				}

				if (!isResponse)
					continue;

				Header header = response.getFirstHeader("Content-Type");
				if (header == null) {
					response.setEntity(new StringEntity(line));
				} else {
					// Expects "type; charset=name", or "type" alone, read as UTF-8. For example, "application/json; charset=utf-8"
					// gives ss[0] "application/json" and charset "utf-8".
					String ss[] = header.getValue().split(";");
					Charset charSet = ss.length > 1 ? Charset.forName(ss[1].split("=")[1])
							: Charset.forName("UTF-8");

					response.setEntity(new StringEntity(line, ContentType
							.create(ss[0], charSet)));
				}

				responses.add(response);
				isResponse = false;
				response = new BatchHttpResponse();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return responses;
	}

	private void pareseHeader(HttpResponse response, BufferedReader br)
			throws IOException {
		String line = "";
		// Stops at the first empty line or at end of stream. Each header is split at its first
		// colon and its value trimmed, so "Content-Type: text/plain" stores "text/plain".
		while ((line = br.readLine()) != null && !line.equals("")) {
			Integer idx = line.indexOf(':');
			String key = line.substring(0, idx.intValue());
			String value = line.substring(idx.intValue() + 1).trim();

			response.addHeader(key, value);
		}

	}
}
