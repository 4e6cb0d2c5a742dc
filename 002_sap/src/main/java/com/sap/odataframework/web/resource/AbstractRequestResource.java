package com.sap.odataframework.web.resource;

import com.sap.businessone.odata4j.config.ConfigHandler;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmGenerator;
import com.sap.businessone.odata4j.edm.builder.jpa.JPAODataEdmGenerator;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.producer.ODataProducer;
import com.sap.odataframework.core.producer.factory.ProducerFactory;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.odataframework.web.resource.definition.HttpHeaderDefinition;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.odataframework.web.resource.definition.OperationDefinition;
import com.sap.odataframework.web.resource.definition.QueryParametersDefinition;
import com.sap.odataframework.web.resource.definition.RequestResourceDefinition;
import com.sap.sbo.common.exception.BusinessException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Base for request resources. Turns an HTTP request into an ODataRequest by parsing header,
 * resource, URL query and operation, in that order.
 */
public abstract class AbstractRequestResource {

	private Logger log = LoggerFactory
			.getLogger(AbstractRequestResource.class);
 
	@Autowired
	protected ServletContext context;
 
	@Autowired
	protected ServletConfig config;
	
	@Autowired
	protected ProducerFactory factory;
	
	/**
	 * EDM metadata cache shared by all requests. It is keyed by service version only, so the
	 * namespace passed on the first call for a version is the one kept.
	 */
	protected Map<String,EdmDataServices> edmMetadatas = new ConcurrentHashMap<>();
	
	/**
	 * @Title: parseResource
	 * @Description: To parse request
	 * @param @param oDataService
	 * @param @param edmDataServices
	 * @param @param props
	 * @param @param method
	 * @param @param httpHeaders
	 * @param @param uriInfo
	 * @param @param resourceName
	 * @param @param operationParens
	 * @param @param payload
	 * @param @return    
	 * @return ODataRequest
	 */
	public ODataRequest parseResource(ODataService oDataService,
			EdmDataServices edmDataServices, Properties props, HttpMethod method,
			HttpHeaders httpHeaders, UriInfo uriInfo, String resourceName,
			String operationParens, String payload) {
		/** parse request header**/
		HttpHeaderDefinition header= this.parseHttpHeader(httpHeaders);
		/** parse resource **/
		RequestResourceDefinition resource = this.parseResource(oDataService, resourceName, operationParens);
		// A resource with no operation is rejected with P132B500 before the URL is parsed.
		if (resource.getOperation() == null) {
			throw new BusinessException("P132B500", new Object[]{resourceName});
		}
		/** parse request url**/
		QueryParametersDefinition parameters = this.parseUrl(uriInfo);
		/** parse operation **/
		OperationDefinition operation = this.parseOperation(method, operationParens, header, resource, parameters);
		
		return new ODataRequest(edmDataServices, props, header, resource, parameters, method,operation, payload);
	}
	
	/**
	 * @Title: getODataService
	 * @Description: To get the current version's oDataService in the ConfigHandler
	 * @param @param context
	 * @param @param version
	 * @param @return    
	 * @return ODataService
	 */
	protected ODataService getODataService(ServletContext context, String version) {
		log.debug("Current service version:{} ", version);
		// Depends on the "CONFIG_HANDLER" attribute the initial listener sets at startup.
		ConfigHandler configHandler = (ConfigHandler) context.getAttribute("CONFIG_HANDLER");
		return configHandler.getODataService(version);
	}
	
	/**
	 * @Title: getEdmDataServices
	 * @Description: To get EdmDataServices
	 * @param @param oDataService
	 * @param @param namespace
	 * @param @param version
	 * @param @return    
	 * @return EdmDataServices
	 */
	protected EdmDataServices getEdmDataServices(ODataService oDataService,String namespace,String version){
		// Get and put are separate steps, so concurrent first requests for one version may each
		// generate the EDM. The last put stays cached.
		EdmDataServices edmDataServices = this.edmMetadatas.get(version);
		if (edmDataServices == null) {
			EdmGenerator generator = new JPAODataEdmGenerator(oDataService, namespace);
			edmDataServices = generator.generateEdm(null).build();
			edmMetadatas.put(version, edmDataServices);
		}
		return edmDataServices;
	}
	
	/**
	 * @Title: getProducer
	 * @Description: To get the producer corresponding to commandType
	 * @param @param commandType
	 * @param @return    
	 * @return ODataProducer
	 */
	protected ODataProducer getProducer(CommandType commandType){
		return factory.getProducer(commandType);
	}
	
	/**
	 * @Title: getServletConfig
	 * @Description: To get init parameters of servletConfig, falling back to those of servletContext
	 * @param @param config
	 * @param @return    
	 * @return Properties
	 */
	protected Properties getServletConfig(ServletConfig config) {
		log.debug("initialization ServletConfig parameter... ");
		Properties props = new Properties();
		// Servlet init parameters win. Context init parameters only fill keys still missing, e.g.
		// if both define "odata4j.version", the servlet value is used.
		for (Enumeration<?> en = config.getInitParameterNames(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			props.put(key, config.getInitParameter(key));
		}
		for (Enumeration<?> en = config.getServletContext().getInitParameterNames(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			if(props.getProperty(key) == null) {
				props.put(key, config.getServletContext().getInitParameter(key));
			}
		}
		return props;
	}
	
	/**
	 * @Title: parseOperation
	 * @Description: To parse operation
	 * @param @param method
	 * @param @param operationParens
	 * @param @param header
	 * @param @param resource
	 * @param @param parameters
	 * @param @return    
	 * @return OperationDefinition
	 */
	private OperationDefinition parseOperation(HttpMethod method, String operationParens,
			HttpHeaderDefinition header, RequestResourceDefinition resource,
			QueryParametersDefinition parameters) {
		return new OperationDefinition(method, operationParens, header, resource, parameters);
	}
	
	/**
	 * @Title: parseResource
	 * @Description: To parse the resource
	 * @param @param oDataService
	 * @param @param resourceName
	 * @param @param operationParens
	 * @param @return    
	 * @return RequestResourceDefinition
	 */
	private RequestResourceDefinition parseResource(
			ODataService oDataService, String resourceName,
			String operationParens) {
		return new RequestResourceDefinition(oDataService, resourceName, operationParens);
	}
	
	/**
	 * @Title: parseUrl
	 * @Description: To parse url
	 * @param @param uriInfo
	 * @param @return    
	 * @return QueryParametersDefinition
	 */
	private QueryParametersDefinition parseUrl(UriInfo uriInfo) {
		return new QueryParametersDefinition(uriInfo);
	}
	
	/**
	 * @Title: parseHttpHeader
	 * @Description: To parse header
	 * @param @param httpHeaders
	 * @param @return    
	 * @return HttpHeaderDefinition
	 */
	private HttpHeaderDefinition parseHttpHeader(HttpHeaders httpHeaders) {
		return new HttpHeaderDefinition(httpHeaders);
	}
	
	/**
	 * @Title: receiveRequest
	 * @Description: To receive a request
	 * @param @param httpMethod
	 * @param @param httpHeaders
	 * @param @param uriInfo
	 * @param @param resourceName
	 * @param @param operationParens
	 * @param @param payload
	 * @param @return    
	 * @return ODataRequest
	 */
	protected ODataRequest receiveRequest(HttpMethod httpMethod, HttpHeaders httpHeaders, UriInfo uriInfo, 
			String resourceName, String operationParens, String payload) {
		// Reorders the arguments for the private overload.
		return receiveRequest(httpMethod, httpHeaders, resourceName, operationParens, uriInfo, payload);
	}
	
	/**
	 * @Title: receiveRequest
	 * @Description: To receive a request
	 * @param @param httpMethod
	 * @param @param httpHeaders
	 * @param @param uriInfo
	 * @param @param resourceName
	 * @param @param operationParens
	 * @param @return    
	 * @return ODataRequest
	 */
	protected ODataRequest receiveRequest(HttpMethod httpMethod, HttpHeaders httpHeaders, UriInfo uriInfo, 
			String resourceName, String operationParens) {
		// For requests without a body; the payload passed on is null.
		return receiveRequest(httpMethod, httpHeaders, resourceName, operationParens, uriInfo, null);
	}
	
	/**
	 * @Title: receiveRequest
	 * @Description: To receive a request
	 * @param @param httpMethod
	 * @param @param httpHeaders
	 * @param @param resourceName
	 * @param @param operationParens
	 * @param @param uriInfo
	 * @param @param payload
	 * @param @return    
	 * @return ODataRequest
	 */
	private ODataRequest receiveRequest(HttpMethod httpMethod, HttpHeaders httpHeaders, String resourceName, 
			String operationParens, UriInfo uriInfo, String payload) {
		Properties props = getServletConfig(config);
		// Context attributes overwrite init parameters of the same name. Properties rejects null
		// values, so all four attributes must be set before any request arrives.
		props.put("odata4j.jpa.edmNamespace", context.getAttribute("odata4j.jpa.edmNamespace"));
		props.put("odata4j.jpa.maxResults", context.getAttribute("odata4j.jpa.maxResults"));
		props.put("odata4j.service.max.version", context.getAttribute("odata4j.service.max.version"));
		props.put("odata4j.jpa.persistenceUnitName", context.getAttribute("odata4j.jpa.persistenceUnitName"));
		
		// The "odata4j.version" init parameter selects both the ODataService and the EDM cache
		// entry.
		String version = props.getProperty("odata4j.version");
		ODataService odataService = getODataService(context, version);
		EdmDataServices edmDataServices = getEdmDataServices(odataService,(String)context.getAttribute("odata4j.jpa.edmNamespace"),version);
		ODataRequest request = parseResource(odataService, edmDataServices, props, httpMethod, httpHeaders, uriInfo, resourceName, operationParens, payload);
		// Output depends on the "project.log.level" system property equalling "debug" in any case,
		// not on the logger's own level.
		if (System.getProperty("project.log.level") != null &&
				System.getProperty("project.log.level").equalsIgnoreCase("debug")) {
			print(request);
		}
		return request;
	}
	
	/**
	 * Logs a one-line summary: method, entity set, entity id and function name.
	 */
	private void print(ODataRequest req){
		StringBuilder sb = new StringBuilder();
		sb.append("  httpMethod=").append(req.getMethod());
		sb.append("; resourceName=").append(req.getResource().getEntitySetName());
		sb.append("; id=").append(req.getResource().getEntityId());
		sb.append("; functionName=").append(req.getResource().getFunctionName());

		log.debug("ODataRequest:{}", sb);
	}
}
