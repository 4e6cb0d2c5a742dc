/*
 * Sends JSON requests to a backup service through an HttpClient built from a token, joining a
 * fixed URL prefix to a suffix given on each call. postData accepts 200 or 204; for any other
 * status it pulls a message element out of an XML error body and throws it as an IOException.
 * getData accepts only 200, and getStatusFromURL returns whatever status comes back. postData and
 * getData return the live response stream, which the caller must read and close.
 */
package com.sap.businessone.sld.utils;

import com.sap.sbo.odatathinclient.SSOECP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

/**
 * Connector for the backup service.
 * 
 */
public final class BackupServiceConnector {
    private static final Logger log = LoggerFactory.getLogger(BackupServiceConnector.class);
    private final String urlPrefix;    
    private HttpClient client = null;

    /**
     * Constructor.
     * 
     * @param urlPrefix
     *     URL prefix for the backup service; a trailing "/" is appended if missing.
     */
    public BackupServiceConnector(String urlPrefix, String token) {
        if (urlPrefix.endsWith("/")) {
            this.urlPrefix = urlPrefix;
        }else{
            this.urlPrefix = urlPrefix+"/";
        }
        
        // SSOECP serves as the HttpClient for all three request methods, built from the token
        // given here.
        this.client = new SSOECP(token);
    }    

    /**
     * Post data to the remote server and return the response content stream.
     */
    public InputStream postData(String urlPostfix, String content)
            throws IOException {
        if (StringUtils.isBlank(urlPrefix)) {
            throw new NullPointerException("URL prefix is null.");
        }
        String url = urlPrefix + urlPostfix;
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        httpPost.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
        HttpResponse response = client.execute(httpPost);
        final int status = response.getStatusLine().getStatusCode();
        // 204 No Content also counts as success; any other status, including other 2xx codes,
        // takes the error path.
        if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT) {
        	String error = null;
        	InputStream in = null;
    		try{    			
    			in = response.getEntity().getContent();   
    			// Only one read of up to 10240 bytes is examined, so a longer body, or one
    			// delivered in several pieces, is cut short.
    			byte[] b = new byte[10240];
    			int len = in.read(b);
    			if(len>0){
    				error = new String(b,0,len);
    				// The parser refuses DOCTYPE declarations and external entities before it
    				// reads the server's body.
    				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    		        DocumentBuilder parser = dbf.newDocumentBuilder(); 
    		        Document document = parser.parse(new ByteArrayInputStream(b, 0, len));
    		        // The text of the first message element replaces the raw body. If parsing
    		        // fails or no such element exists, the exception is printed and error keeps
    		        // the raw body text; if the content cannot be opened at all, error stays null.
    		        error = document.getElementsByTagName("message").item(0).getTextContent();
    			}else{
    				// An empty body, where read returns 0 or -1, leaves the numeric status as the
    				// message, for example "500".
    				error = String.valueOf(status);
    			}			
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			if (in != null) {
    				in.close();
    			}
    		}    		
            log.error(url);
            log.error("HTTP POST to backup service failed "
                   + response.getStatusLine().getStatusCode());      
            log.error(error);
            throw new IOException(error);
        }		
		// A successful response without an entity, as is usual for 204, returns null instead of a
		// stream.
		if(response.getEntity()==null){
			return null;
		}
        InputStream inputStream = null;            
        try {
            inputStream = response.getEntity().getContent();
            return inputStream;
        }catch(IOException e){
        	throw e;
        }catch(Exception e){
            log.error("error: ", e);
        }
        return null;
    }   
    
    /** 
     * GET the url and return the response content stream.
     */
    public InputStream getData(String urlPostfix) throws IOException {
        if (StringUtils.isBlank(urlPrefix)) {
            throw new NullPointerException("URL prefix is null.");
        }
        String url = urlPrefix + urlPostfix;
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        HttpResponse response = client.execute(httpGet);
        // Unlike postData, this treats 204 as a failure and does not read the body; the exception
        // message gives only the status code.
        if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("response code is "+response.getStatusLine().getStatusCode());
        }        
        InputStream inputStream = null;            
        try {
            inputStream = response.getEntity().getContent();
            return inputStream;
        }catch(IOException e){
        	throw e;
        }catch(Exception e){
            log.error("error: ", e);
        }
        return null;
    }
    
    /**
     * Returns the status line as-is, without checking the code; the body is discarded.
     */
    public StatusLine getStatusFromURL(String urlPostfix) throws IOException {
        if (StringUtils.isBlank(urlPrefix)) {
            throw new NullPointerException("URL prefix is null.");
        }
        String url = urlPrefix + urlPostfix;
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        HttpResponse response = client.execute(httpGet);
        // EntityUtils.consume reads the body to its end and closes its stream, which lets the
        // client reuse the connection.
        EntityUtils.consume(response.getEntity());
        return response.getStatusLine();
    }

}
