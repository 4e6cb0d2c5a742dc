/*
 * Breaks the first path segment and the remaining path text into an operation kind, entity set,
 * key, navigation property, link target and function import name, checking names against the
 * ODataService model. The constructor runs its rules in sequence, and later rules overwrite
 * earlier ones. The order is: metadata, entity set, navigation text, then the $links, $count and
 * $value handling. A function import lookup runs last and replaces the operation, entity set and
 * navigation property. If no rule matches, operation stays null.
 */
package com.sap.odataframework.web.resource.definition;

import com.sap.businessone.odata4j.config.FunImportInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.odataframework.web.resource.enums.ResourceOperation;

import org.apache.commons.lang.StringUtils;

public class RequestResourceDefinition {
    private ResourceOperation operation;
    private String functionName;
    private String entitySetName;
    private String entityId;
    private String targetNavProp;
    private String targetId;
    private boolean isSideEffecting = false;

    public ResourceOperation getOperation() {
        return operation;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getEntitySetName() {
        return entitySetName;
    }

    public String getEntityId() {
        return entityId;
    }
    
    public String getTargetNavProp(){
    	return targetNavProp;
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isSideEffecting() {
        return isSideEffecting;
    }

    public RequestResourceDefinition(ODataService odataService, String resourceName, String operationParens) {
        // An empty name or "$metadata" marks a metadata request, but processing continues, so
        // later rules can still replace that choice.
        if (StringUtils.isEmpty(resourceName) || resourceName.equals("$metadata")) {
            this.operation = ResourceOperation.METADATA;
            this.entitySetName = resourceName;
        }

        // entity set or single entity of the service
        if(StringUtils.containsAny(resourceName, new char[] {'(',')'}))
        {
        	// "Orders(1)" gives entityId "1" and resourceName "Orders". Quotes are kept, so
        	// "Orders('A')" gives entityId "'A'".
        	entityId =  StringUtils.substringBetween(resourceName, "(", ")");
        	resourceName = StringUtils.substringBefore(resourceName, "(");
        }
        
        // A name the service does not know as an entity set leaves operation unchanged.
        if(odataService.getEntityTypeInfoByEntitySetName(resourceName) != null){
        	this.operation = ResourceOperation.ENTITY;
        	this.entitySetName = resourceName;
        }
        // At most one leading and one trailing slash are removed, so "/Lines/" becomes "Lines".
        if (StringUtils.isNotEmpty(operationParens)){
            String temp = operationParens;
            if (StringUtils.startsWith(temp, "/")) temp = StringUtils.substringAfter(temp , "/");
            if (StringUtils.endsWith(temp, "/")) temp = StringUtils.substringBeforeLast(temp , "/");
            // for targetNavProp of entity
            targetNavProp = temp;
        }
         
        // for targetNavProp of $links
        if(StringUtils.contains(operationParens, "$links"))
        {
        	// "/$links/Lines(5)" gives targetId "5" and targetNavProp "Lines". Without "$links/"
        	// the text becomes empty, so targetNavProp ends up "". The shortened text is what the
        	// checks below see.
        	operationParens = StringUtils.substringAfter(operationParens, "$links/");
        	if(StringUtils.containsAny(operationParens, new char[] {'(',')'}))
        	{
        		this.targetId = StringUtils.substringBetween(operationParens, "(", ")");
        	}
        	targetNavProp = StringUtils.substringBefore(operationParens, "(");
        }
        
        // for targetNavProp of $count
        if(StringUtils.contains(operationParens, "$count")){
        	// replaceEach removes the earliest match, and "/$count" starts one character before
        	// "$count". So "/Lines/$count" becomes "/Lines", keeping the leading slash that the
        	// trimming above had removed.
        	targetNavProp = StringUtils.replaceEach(operationParens, new String[]{"$count", "/$count"}, new String[]{"", ""}); 
        }
        
        // for targetNavProp of $value
        if(StringUtils.contains(operationParens, "$value")){
        	// The same applies to $value: "/Name/$value" gives targetNavProp "/Name".
        	targetNavProp = StringUtils.replaceEach(operationParens, new String[]{"$value", "/$value"}, new String[]{"", ""}); 
        }
        
        // function import, looked up by resource name or by the path after it
        FunImportInfo functionInfo = odataService.findFunImportInfoByServiceName(resourceName);
        if(functionInfo == null){
        	functionInfo = odataService.findFunImportInfoByServiceName(operationParens);
        }
        if(functionInfo != null){
        	// A matched function import clears targetNavProp and takes its entity set from the
        	// import info, not from the path; entityId and targetId keep their parsed values.
        	targetNavProp = null;
        	this.operation = ResourceOperation.FUNCTION;
        	this.functionName = functionInfo.getServiceName();
        	this.entitySetName = functionInfo.getEntitySet();
        	this.isSideEffecting = functionInfo.IsSideEffecting();        	
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("class [");       
        sb.append(this.getClass().getName()).append("]");
        sb.append("; entitySetName=").append(entitySetName);
        sb.append("; entityId=").append(entityId);
        sb.append("; targetNavProp=").append(targetNavProp);
        sb.append("; targetId=").append(targetId);
        sb.append("; functionName=").append(functionName);
        sb.append("; isSideEffecting=").append(isSideEffecting);
        sb.append("; operation=").append(operation);
        return sb.toString();
    }
}
