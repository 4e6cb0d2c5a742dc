/*
 * Receives every non-batch GET, POST, PUT and DELETE request and passes it to a producer. A
 * ResourceBuilder first parses the servlet request and headers, and its getters then supply the
 * resource name, operation parentheses, URI info, method and headers. After a SOAP POST to "mex"
 * is refused and any DELETE body is dropped, the inherited receiveRequest turns these values into
 * an ODataRequest. The command type of that request's operation picks the producer, whose response
 * is returned unchanged.
 */
package com.sap.odataframework.web.resource.support;

import com.sap.odataframework.core.producer.ODataProducer;
import com.sap.odataframework.web.http.ResourceBuilder;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.odataframework.web.resource.AbstractRequestResource;
import com.sap.odataframework.web.resource.RequestResource;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/*******************************************************************************
 * Generic the odata request.
 * 
 */

@Controller
public class GenericRequestResource extends AbstractRequestResource implements RequestResource
{
  private Logger log = LoggerFactory.getLogger(GenericRequestResource.class);

  /**
   * 用来接收客户端的请求(PUT,GET,POST,DELETE)
   */
  @Override
  // Every path under the servlet ($batch has its own, more specific mapping); GET and DELETE
  // requests come without a body.
  @RequestMapping(value = "/**", method = {
    RequestMethod.GET,
    RequestMethod.POST,
    RequestMethod.PUT,
    RequestMethod.DELETE
  })
  @ResponseBody
  public ResponseEntity handleRequest(@RequestHeader HttpHeaders headers,
                                      HttpServletRequest request,
                                      HttpServletResponse pResponse,
                                      @RequestBody(required = false) String payload)
  {
	//请求转换处理器, 用于处理应该向producer发送什么样的请求
    ResourceBuilder builder = new ResourceBuilder();
    // Must run before the getters below, because they read what this call parsed.
    builder.buildRequest(request, headers);

    // This name is only compared when the method is POST, because of short-circuit evaluation; a
    // null name would then throw NullPointerException.
    String resourceName = builder.getResourceName();
    String operationParens = builder.getOperationParens();
    UriInfo uriInfo = builder.getUriInfo();
    HttpMethod httpMethod = builder.getHttpMethod(request.getMethod());
    HttpHeaders httpHeaders = builder.getHttpHeaders(); 

    // Reject SOAP posts to the 'mex' resource
    if ((httpMethod == HttpMethod.POST) && (resourceName.equals("mex")))
    {
      // The null check comes first because a POST may carry no Content-Type header; only content
      // types beginning with application/soap+xml are refused.
      if ((httpHeaders.getContentType() != null)
          && (httpHeaders.getContentType().toString().startsWith("application/soap+xml")))
      {
        // Answers 405 without reaching any producer.
        return Response.status(HttpServletResponse.SC_METHOD_NOT_ALLOWED).build();
      }
    }
    
    if(httpMethod ==HttpMethod.DELETE){
    	// Any body sent with a DELETE is discarded, so the producer always gets a null payload for
    	// deletes.
    	payload = null;
    }

    //解析出request中的信息,包含资源名称、资源操作以及uri\body等
    ODataRequest req = receiveRequest(httpMethod, httpHeaders, uriInfo, resourceName, operationParens, payload);
    //根据request中的资源操作判断需要给负责器发送的是什么producer 
    ODataProducer  producer = super.getProducer(req.getOperation().getCommandType());
    //资源管理器, 用于管理Request资源(增删改查批量查询)
    return producer.processing(req);
  }
}
