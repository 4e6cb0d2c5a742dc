/*
 * Reads the OData system query options from a request URI into string fields, keeping only the
 * first value of each. Values stay raw text: $top is not converted to a number, and an absent
 * option is null. Building the object also registers the URI with WebContext, which is a side
 * effect of the constructor.
 */
package com.sap.odataframework.web.resource.definition;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.odataframework.web.http.UriInfo;

import org.springframework.util.MultiValueMap;

public class QueryParametersDefinition {

    private String inlineCount;
    private String top;
    private String skip;
    private String filter;
    private String orderBy;
    private String format;
    private String callback;
    private String skipToken;
    private String expand;
    private String select;
    private UriInfo uriInfo;
    

    public UriInfo getUriInfo() {
        return uriInfo;
    }

    public String getInlineCount() {
        return inlineCount;
    }

    public String getTop() {
        return top;
    }

    public String getSkip() {
        return skip;
    }

    public String getFilter() {
        return filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getFormat() {
        return format;
    }

    public String getCallback() {
        return callback;
    }

    public String getSkipToken() {
        return skipToken;
    }

    public String getExpand() {
        return expand;
    }

    public String getSelect() {
        return select;
    }
    
    /**
     * Checks only the path, not the query string, so ?$format=json after "$value" does not change
     * the result.
     */
    public boolean isGetValue(){
    	return uriInfo.getPath().endsWith("$value");
    }

    public QueryParametersDefinition(UriInfo uriInfo){
        // getFirst returns null for an option that is absent, so each field below is null when its
        // option is not given.
        MultiValueMap<String, String> parameters = uriInfo.getQueryParameters();

        inlineCount = parameters.getFirst("$inlinecount");
        top = parameters.getFirst("$top");
        skip = parameters.getFirst("$skip");
        filter = parameters.getFirst("$filter");
        orderBy = parameters.getFirst("$orderby");
        format = parameters.getFirst("$format");
        callback = parameters.getFirst("$callback");
        // Both spellings are accepted, and "$skiptoken" wins when present. ?$skipToken=abc gives
        // "abc", while ?$skiptoken=x&$skipToken=y gives "x".
        skipToken = parameters.containsKey("$skiptoken") ? parameters.getFirst("$skiptoken") : parameters.getFirst("$skipToken");
        expand = parameters.getFirst("$expand");
        select = parameters.getFirst("$select");
        this.uriInfo = uriInfo;
        // Constructing this object also hands uriInfo to WebContext, so creating one does more
        // than fill fields.
        WebContext.putUriInfo(uriInfo);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("class [");       
        sb.append(this.getClass().getName()).append("]");
        sb.append("; inlineCount=").append(inlineCount);
        sb.append("; top=").append(top);
        sb.append("; skip=").append(skip);
        sb.append("; filter=").append(filter);
        sb.append("; orderBy=").append(orderBy);
        sb.append("; format=").append(format);
        sb.append("; callback=").append(callback);
        sb.append("; skipToken=").append(skipToken);
        sb.append("; expand=").append(expand);
        sb.append("; select=").append(select);
        sb.append("; uriInfo=").append(uriInfo);
        return sb.toString();
    }
}
