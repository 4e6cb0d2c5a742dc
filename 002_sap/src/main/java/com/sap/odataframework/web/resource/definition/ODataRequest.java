/*
 * Bundles everything derived from one OData request into a single object that is handed on to
 * later processing. That covers the entity data model, the configuration, the parsed headers,
 * resource path and query options, the HTTP method, the resolved operation and the raw body. The
 * constructor fixes all of these. The batch and reference indexes are set afterwards through
 * setters and stay null until then.
 */
package com.sap.odataframework.web.resource.definition;

import com.sap.businessone.odata4j.edm.EdmDataServices;

import java.io.Serializable;
import java.util.Properties;

import org.springframework.http.HttpMethod;

public class ODataRequest implements Serializable {
    private static final long serialVersionUID = -7729701512908132839L;
    private Properties config;
    private HttpHeaderDefinition header;
    private RequestResourceDefinition resource;
    private QueryParametersDefinition parameters;
    private HttpMethod method;
    private OperationDefinition operation;
    private EdmDataServices edmDataServices;
    private String payload;
    private String batchIndex;
    private String refIndex;

    /**
     * Stores the parts as given, with no parsing or validation. Callers must therefore build the
     * header, resource and parameters first, and then the operation, since OperationDefinition is
     * computed from those three.
     */
    public ODataRequest(EdmDataServices edmDataServices, Properties config, HttpHeaderDefinition header, RequestResourceDefinition resource, QueryParametersDefinition parameters, HttpMethod method, OperationDefinition operation, String payload){
        this.edmDataServices = edmDataServices;
        this.config = config;
        this.header = header;
        this.resource = resource;
        this.parameters = parameters;
        this.method = method;
        this.operation = operation;
        this.payload = payload;
    }
    
    /**
     * Stays null unless a caller sets it; within these classes it is read only by its getter and
     * by toString.
     */
    public void setBatchIndex(String batchIndex){
        this.batchIndex = batchIndex;
    }
    
    /**
     * Kept apart from batchIndex and left out of toString.
     */
    public void setRefIndex(String refIndex){
        this.refIndex = refIndex;
    }
    
    public String getRefIndex(){
        return refIndex;
    }
    
    public String getBatchIndex(){
        return batchIndex;
    }

    public String getPayload() {
        return payload;
    }
    
    public OperationDefinition getOperation() {
        return operation;
    }

    public Properties getConfig() {
        return config;
    }

    public HttpHeaderDefinition getHeader() {
        return header;
    }

    public RequestResourceDefinition getResource() {
        return resource;
    }

    public QueryParametersDefinition getParameters() {
        return parameters;
    }

    public HttpMethod getMethod() {
        return method;
    }
    
    public EdmDataServices getEdmDataServices(){
        return edmDataServices;
    }

    /**
     * The payload and the whole config are printed in full, so the string grows with the request
     * body.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("class [");       
        sb.append(this.getClass().getName()).append("]");
        sb.append("; edmDataServices=").append(edmDataServices);
        sb.append("; config=").append(config);
        sb.append("; header=").append(header);
        sb.append("; resource=").append(resource);
        sb.append("; parameters=").append(parameters);
        sb.append("; operation=").append(operation);
        sb.append("; payload=").append(payload);
        sb.append("; method=").append(method);
        sb.append("; batchIndex=").append(batchIndex);
        return sb.toString();
    }
}
