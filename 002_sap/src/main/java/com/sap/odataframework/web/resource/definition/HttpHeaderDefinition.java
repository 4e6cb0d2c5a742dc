/*
 * Captures selected request headers once, at construction, into fields that later request handling
 * reads through getters; there are no setters, so the values stay fixed. Most fields are raw
 * header values looked up by name. The content type and the DataServiceVersion header go through
 * two private helpers instead. As a result the media type is never null, and the version falls
 * back to V1 when the header is absent.
 */
package com.sap.odataframework.web.resource.definition;

import com.sap.odataframework.core.enums.ODataVersion;

import java.nio.charset.Charset;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class HttpHeaderDefinition {
	private List<Charset> encoding;
	private String cookie;
	private String hostName;
	private String userAgent;
	private String method;
	private MediaType mediaType;
	private List<MediaType> acceptableMediaTypes;
	private ODataVersion dataServiceVersion;
	private String contentId;
    
	public ODataVersion getDataServiceVersion() {
		return dataServiceVersion;
	}

	public List<MediaType> getAcceptableMediaTypes() {
		return acceptableMediaTypes;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public List<Charset> getEncoding() {
		return encoding;
	}

	public String getCookie() {
		return cookie;
	}

	public String getHostName() {
		return hostName;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getMethod() {
		return method;
	}
	
	public String getContentId(){
		return contentId;
	}
	
	public HttpHeaderDefinition(HttpHeaders httpHeaders){
		// X-HTTP-METHOD carries the method override that OperationDefinition checks on POST
		// requests, for example MERGE.
		this.method = httpHeaders.getFirst("X-HTTP-METHOD");
		this.mediaType = getMediaType(httpHeaders);
		this.hostName = httpHeaders.getFirst("HOST");
		this.encoding = httpHeaders.getAcceptCharset();
		this.cookie = httpHeaders.getFirst("COOKIE");
		this.userAgent = httpHeaders.getFirst("User-Agent");
		// Spring's getAccept and getAcceptCharset return empty lists rather than null when the
		// header is missing.
		this.acceptableMediaTypes = httpHeaders.getAccept();
		this.dataServiceVersion = getDataServiceVersion(httpHeaders);
		this.contentId = httpHeaders.getFirst("Content-ID");
	}

	private MediaType getMediaType(HttpHeaders httpHeaders) {
		if (httpHeaders != null  && httpHeaders.getContentType()!= null) {
			// form posts are treated as JSON
			if (httpHeaders.getContentType().isCompatibleWith(MediaType.APPLICATION_FORM_URLENCODED)
				|| httpHeaders.getContentType().isCompatibleWith(MediaType.MULTIPART_FORM_DATA)) {
				return MediaType.APPLICATION_JSON;
			}
			return httpHeaders.getContentType();
		}else{
			return MediaType.APPLICATION_JSON;
		}
	}
	
	/**
	 * Only the text before the first semicolon is parsed, so a header value of "2.0;NetFx" passes
	 * "2.0" to ODataVersion.parse; an absent header keeps the V1 default.
	 */
	private ODataVersion getDataServiceVersion(HttpHeaders httpHeaders){
		String odataServiceVersion = httpHeaders.getFirst("DataServiceVersion");
		ODataVersion version = ODataVersion.V1;
		if(odataServiceVersion != null){
			String[] parts = odataServiceVersion.split(";");
			version = ODataVersion.parse(parts[0]);
		}
		
		return version;
	}
	

    /**
     * The string leaves out the acceptable media types and the content id.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("class [");       
        sb.append(this.getClass().getName()).append("]");        
        sb.append("; mediaType=").append(mediaType);
        sb.append("; encoding=").append(encoding);
        sb.append("; cookie=").append(cookie);
        sb.append("; hostName=").append(hostName);
        sb.append("; userAgent=").append(userAgent);
        sb.append("; dataServiceVersion=").append(dataServiceVersion);
        sb.append("; method=").append(method);
        return sb.toString();
    }
}
