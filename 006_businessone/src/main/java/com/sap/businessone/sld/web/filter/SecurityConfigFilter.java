/*
 * Strips the SAML private key value from responses to requests whose last URI segment contains
 * SecurityConfigs, and passes every other request through unchanged. For those requests the
 * response is wrapped, its encoding set to UTF-8, the chain run and the wrapper flushed
 * afterwards. The wrap hook decodes the body, blanks the key value in XML or JSON form, and
 * renames the key.
 */
package com.sap.businessone.sld.web.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityConfigFilter implements Filter {

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String urlStr = httpRequest.getRequestURI();
		String path = "";
		// For "/b1s/SecurityConfigs/" the last slash is the trailing one, so the search restarts
		// one character earlier and path becomes "/SecurityConfigs/". A URI whose only slash is at
		// index 0 leaves path empty and goes straight through.
		int lastSeprartorIndex = urlStr.lastIndexOf('/');
		if(lastSeprartorIndex == urlStr.length() - 1 && urlStr.length() > 1)
			lastSeprartorIndex = urlStr.lastIndexOf('/', urlStr.length() - 2);
		if(lastSeprartorIndex > 0 && urlStr.length() > 0)
			path = urlStr.substring(lastSeprartorIndex);
		if (!path.contains("SecurityConfigs")) {
			chain.doFilter(request, response);
		} else {
			SecurityConfigResponseWrapper wrapper = new SecurityConfigResponseWrapper(
					((HttpServletResponse) response)) {
				public byte[] wrap(byte[] content) throws UnsupportedEncodingException {
					String contentstr = new String(content, getCharacterEncoding());
					// Bodies starting with an XML declaration are matched with the element
					// markers; any other body is treated as JSON.
					if(contentstr.startsWith("<?xml version=")) {
						String samlKeyStartStr = "saml2_private_key</d:Name><d:Value>";
						String samlKeyEndtStr = "</d:Value>";
						contentstr = hidePrivateKey(contentstr, samlKeyStartStr, samlKeyEndtStr);
					} else {
						String samlKeyStartStr = "\"saml2_private_key\", \"Value\" : \"";
						String samlKeyEndtStr = "\"";
						contentstr = hidePrivateKey(contentstr, samlKeyStartStr, samlKeyEndtStr);
					}
					// The rename runs whether or not a value was found, so the key name never
					// appears in the output.
					contentstr = contentstr.replace("saml2_private_key", "saml2_Data");
					return contentstr.getBytes(getCharacterEncoding());
				}
			};
			wrapper.setCharacterEncoding("UTF-8");
			chain.doFilter(request, wrapper);
			wrapper.flushWrapper();
		}
	}
	
	/**
	 * Takes the text between the first start marker and the next end marker and deletes every
	 * occurrence of that text in the content. For
	 * "...saml2_private_key</d:Name><d:Value>ABC</d:Value>" the value becomes empty. A missing
	 * marker or an empty value returns the content unchanged.
	 */
	private String hidePrivateKey(String contentstr, String samlKeyStartStr, String samlKeyEndtStr) {
		int samlKeyStartIndex = contentstr.indexOf(samlKeyStartStr);
		if(samlKeyStartIndex < 0)
			return contentstr;
		samlKeyStartIndex += samlKeyStartStr.length();
		int samlKeyEndIndex = contentstr.indexOf(samlKeyEndtStr, samlKeyStartIndex);
		String samlPkey = "";
		if(samlKeyStartIndex > 0 && samlKeyEndIndex > samlKeyStartIndex)
			samlPkey = contentstr.substring(samlKeyStartIndex, samlKeyEndIndex);
		if (samlPkey.length() > 0) {
			contentstr = contentstr.replace(samlPkey, "");
		}
		return contentstr;
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {
	}

}
