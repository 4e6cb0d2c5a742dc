/*
 * Builds a UriInfo view of one request from a URI builder that is built once in the constructor.
 * The constructor fills every field (scheme, host, port with a per-scheme default, path with
 * doubled slashes collapsed, decoded query and parsed parameters), and the getters only read them.
 * The context path plus servlet path form the prefix that getPath strips off to get the resource
 * part, and that getBaseUri appends to scheme, host and port. The URI-returning getters rebuild
 * their strings on each call.
 */
package com.sap.odataframework.web.http;

import com.sap.odataframework.spring.ServletUriComponentsBuilder;
import com.sap.odataframework.spring.UriComponents;
import com.sap.odataframework.spring.UriComponentsBuilder;
import com.sap.odataframework.utils.WebUtils;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.MultiValueMap;

public class UriInfoImpl implements UriInfo {

	private UriComponentsBuilder builder;
	private UriComponents components;
	private String host;
	private String requestURI;
	private int port;
	private String scheme;
	private String contextPath;
	private String servletPath; 
	private String contextServletPath;

	private String query;

	private MultiValueMap<String, String> queryParams;
	
	public UriInfoImpl(UriComponentsBuilder builder, String contextPath, String servletPath){
		this.builder = builder;
		this.components = this.builder.build();
		this.contextPath = (contextPath == null) ? "" : contextPath;
		this.servletPath = (servletPath == null) ? "" : servletPath;

		scheme = components.getScheme();
		host = components.getHost();
		// A URI without an explicit port reports -1, so https falls back to 443 and http to 80;
		// any other scheme keeps -1.
		if (components.getScheme().equalsIgnoreCase("https")
				&& components.getPort() == -1) {
			port = 443;
		} else if (components.getScheme().equalsIgnoreCase("http") && 
				components.getPort() == -1) {
			port = 80;
		} else {
			port = components.getPort();
		}
		this.requestURI = components.getPath();
		// Collapses repeated slashes so the prefix match in getPath still works; for example
		// /ctx//odata/Items becomes /ctx/odata/Items.
		if (StringUtils.contains(requestURI, "//")) {
			requestURI = StringUtils.replace(requestURI, "//", "/");
		}
		this.contextServletPath = this.contextPath + this.servletPath;
		
		// The decoded query is kept only for toString, while queryParams is parsed from the raw,
		// undecoded query string.
		query = (StringUtils.isNotEmpty(components.getQuery())) ? WebUtils
				.pathDecode(components.getQuery()) : null;
		queryParams = WebUtils.getStructuredParams(components.getQuery(), "&",
				true);
		
	}
	
	public String getHost(){
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getScheme() {
		return scheme;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public String getServletPath() {
		return servletPath;
	}

	public String getContextServletPath() {
		return this.contextServletPath;
	}
	
	@Override
	public String getPath() {
		String path = null;
		
		if (!StringUtils.isEmpty(this.contextServletPath)) {
			// Takes what follows the last occurrence of the prefix; for example
			// /ctx/odata/Items(1) with prefix /ctx/odata gives /Items(1), then Items(1). If the
			// prefix does not occur, the result is the empty string.
			path = StringUtils.substringAfterLast(this.requestURI, this.contextServletPath);
		} else {
			path = requestURI;
		}
		if (path.startsWith("/")) {
			path = StringUtils.substring(path, 1);// eliminate the first character '/'
		}
		return path;
	}

	@Override
	public URI getRequestUri() {
		return components.toUri();
	}

	@Override
	public URI getAbsolutePath() {
		String absolutePath = new StringBuilder().append(scheme).append(":")
				.append("//").append(host).append(":").append(port)
				.append(requestURI).append("/").toString();
		if (absolutePath.endsWith("/")) {
			absolutePath = StringUtils.substring(absolutePath, 0,
					absolutePath.length() - 1);
		}
		return URI.create(absolutePath);
	}

	@Override
	public UriComponentsBuilder getRequestUriBuilder() {
		return ServletUriComponentsBuilder.fromUri(getRequestUri());
	}

	@Override
	public UriComponentsBuilder getAbsolutePathBuilder() {
		return ServletUriComponentsBuilder.fromUri(getAbsolutePath());
	}

	@Override
	public UriComponentsBuilder getBaseUriBuilder() {
		return ServletUriComponentsBuilder.fromUri(getBaseUri());
	}

	@Override
	public URI getBaseUri() {
		String basePath = new StringBuilder().append(scheme).append(":")
				.append("//").append(host).append(":").append(port)
				.append(contextPath).append(servletPath).toString();
		if (!basePath.endsWith("/")) {
			basePath = basePath + "/";
		}
		return URI.create(basePath);
	}

	@Override
	public MultiValueMap<String, String> getQueryParameters() {
		return queryParams;
	}

	@Override
	public String getBasePath() {
		// Uses only the context path, so an empty context path yields "/".
		String basePath = getContextPath();
		if (!basePath.endsWith("/")) {
			basePath = basePath + "/";
		}
		return basePath;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("class [");
		sb.append(this.getClass().getName()).append("]");
		sb.append("; requestUri=").append(getRequestUri().toString());
		sb.append("; queryPara=").append(query);
		return sb.toString();
	}
}
