/*
 * Spring DispatcherServlet front that forces UTF-8 when the client sent no request encoding and
 * wraps the request in an ODataRequestHandler proxy. URIs ending in /ExportCSV are then served
 * directly as a CSV download. All other requests are published in WebContext and dispatched
 * normally. On the dispatch path the WebContext is cleared and the JPA session closed in finally,
 * whether or not dispatch throws; the CSV path touches neither.
 */
package com.sap.odataframework.web.context.servlet;

import com.sap.businessone.odata4j.enhance.ODataRequestHandler;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.DispatcherServlet;

public class DefaultODataServlet extends DispatcherServlet {

  private static final long serialVersionUID = 6867822140024313719L;
  private final Logger logger = LoggerFactory.getLogger(DefaultODataServlet.class);


	
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void service(ServletRequest req, ServletResponse res)
      throws ServletException, IOException {

    HttpServletRequest request;
    HttpServletResponse response;
    try {
      request = (HttpServletRequest) req;
      response = (HttpServletResponse) res;
      if (request.getCharacterEncoding() == null) {
        // Must come before any parameter is read, because the servlet API ignores a later encoding
        // change once the body has been parsed.
        request.setCharacterEncoding("utf-8");
      }
    } catch (ClassCastException e) {
      throw e;
    }
    
    
    // The proxy uses the original request's class loader, and all later code sees only the proxy.
    HttpServletRequest _request = this.getHttpServletRequestProxy(request);
    // Suffix match on the URI: /x/ExportCSV is exported, while /x/ExportCSV/ is dispatched.
    if(_request.getRequestURI().endsWith("/ExportCSV"))
    	this.exportCSV(_request, response);
    else{
	    WebContext.putWebContext(_request, response);
	        
	    try {
	  		super.service(_request, response);
	  	} catch (Exception t) {
	  		throw t;
	  	} finally {
	  	    WebContext.clear();
	  	    // the thread's entity manager ends with the request (Tomcat reuses the thread)
	  	    JPASession.closeSession();
	  	}
    }
  }
  
	private HttpServletRequest getHttpServletRequestProxy(
			HttpServletRequest request) {
		Class<?>[] interfaces = { HttpServletRequest.class };
		return (HttpServletRequest) Proxy.newProxyInstance(request.getClass()
				.getClassLoader(), interfaces, new ODataRequestHandler(request));

	}
	
	private void exportCSV(HttpServletRequest request, HttpServletResponse response) throws IOException{
		response.setContentType("text/csv");
		response.setCharacterEncoding("utf-8");
	    response.setHeader("Content-Disposition", "attachment; filename=\"default.csv\"");
	    
	    OutputStream os = response.getOutputStream();
	    
	    // The literal four-character sequence backslash r backslash n in the parameter becomes a
	    // real CRLF, so the parameter text a\r\nb is written as two lines.
	    String data = request.getParameter("data").replace("\\r\\n", "\r\n");
	    // Writes the UTF-8 byte order mark first so readers can detect the encoding.
	    os.write(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf});
		os.write(data.getBytes("UTF-8"));
	    os.flush();
	}

}
