/*
 * Works out which command a request maps to from four inputs: the resource kind found by
 * RequestResourceDefinition, the HTTP method, the X-HTTP-METHOD override and the path text after
 * the resource. The constructor picks one rule set per resource kind and stores the outcome in
 * commandType, the object's only state. For a resource kind other than entity, function or
 * metadata, including a null one, commandType stays null.
 */
package com.sap.odataframework.web.resource.definition;

import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.web.resource.enums.ResourceOperation;
import com.sap.sbo.common.exception.SystemException;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpMethod;

public class OperationDefinition {
    /**
     * Package-private, assigned at most once, in the constructor.
     */
    CommandType commandType;

    public CommandType getCommandType() {
        return commandType;
    }

    /**
     * header and resource are dereferenced right away and must not be null; parameters is only
     * passed on to the entity rules.
     */
    public OperationDefinition(HttpMethod method, String operationParens, HttpHeaderDefinition header, RequestResourceDefinition resource, QueryParametersDefinition parameters) {
        ResourceOperation operObj = resource.getOperation();
        String headerMethod = header.getMethod();
        if (operObj == ResourceOperation.ENTITY) {
            commandType = doEntityRules(method, headerMethod, operationParens, resource, parameters);
        } else if (operObj == ResourceOperation.FUNCTION) {
            // Function calls ignore the HTTP method and the override header entirely.
            commandType = doFunctionRules(resource);
        } else if (operObj == ResourceOperation.METADATA) {
            commandType = CommandType.GET_METADATA;
        }
    }

    /**
     * An entity set name together with an entity id means a call bound to one entity:
     * side-effecting imports become actions, the rest functions. Without both, for example a
     * function import reached with no key, the result is CALL_FUNCTION.
     */
    private CommandType doFunctionRules(RequestResourceDefinition resource) {
        if (StringUtils.isNotEmpty(resource.getEntitySetName()) && resource.getEntityId() != null) {
            if (resource.isSideEffecting()) {
                return CommandType.CALL_ENTITY_ACTION;
            }
            return CommandType.CALL_ENTITY_FUNCTION;
        }
        return CommandType.CALL_FUNCTION;
    }

    /**
     * Maps the HTTP method, the X-HTTP-METHOD header and the path suffix to an entity command.
     */
    private CommandType doEntityRules(HttpMethod method, String headerMethod, String operationParens, RequestResourceDefinition resource, QueryParametersDefinition parameters) {
        // A link operation needs both "$links" in the path text and a navigation property resolved
        // by RequestResourceDefinition; "$links" alone is not enough.
        boolean islink = StringUtils.contains(operationParens, "$links") && StringUtils.isNotEmpty(resource.getTargetNavProp());
        // A null method throws NullPointerException from the switch. Methods other than PUT,
        // DELETE, POST and GET, such as PATCH or HEAD, reach the default and raise
        // SystemException.
        switch (method) {
        case PUT:
            if (islink)
            {
                return CommandType.UPDATE_LINK;
            }
            return CommandType.UPDATE_ENTITY;
        case DELETE:
            if (islink)
            {
                return CommandType.DELETE_LINK;
            }
            return CommandType.DELETE_ENTITY;
        case POST:
            // A POST whose override is MERGE, in any letter case, becomes MERGE_ENTITY. Since
            // method is POST at this point, any other override value falls through to the create
            // rules below.
            if (StringUtils.isNotEmpty(headerMethod)) {
                if (headerMethod.equalsIgnoreCase("MERGE")) {
                    return CommandType.MERGE_ENTITY;
                }
                switch (method) {
                case PUT:
                    return CommandType.UPDATE_ENTITY;
                case DELETE:
                    return CommandType.DELETE_ENTITY;
                default:
                    break;

                }
            }
            if (islink)
            {
                return CommandType.CREATE_LINK;
            }
            return CommandType.CREATE_ENTITY;
        case GET:
            // Order decides GET: $value with a key wins over $count, which wins over $links with a
            // key. For example, "/Name/$value" on Items('1') gives GET_VALUE, while
            // "/Lines/$count" gives GET_COUNT even with a key.
            if (StringUtils.contains(operationParens, "$value") && resource.getEntityId() != null) {
                return CommandType.GET_VALUE;
            }
            if (isCount(operationParens)) {
                return CommandType.GET_COUNT;
            }
            if (StringUtils.contains(operationParens, "$links") && resource.getEntityId() != null) {
                return CommandType.GET_LINKS;
            }
            // A keyed path with a navigation property, such as Orders(1)/Lines, reads a collection
            // and gives GET_ENTITIES; a keyed path without one gives GET_ENTITY.
            if (resource.getEntityId() != null) {
                if (StringUtils.isNotEmpty(resource.getTargetNavProp())) {
                    return CommandType.GET_ENTITIES;
                }
                return CommandType.GET_ENTITY;
            }
            return CommandType.GET_ENTITIES;
        default:
            throw new SystemException("P132S364");
        }
    }

    /**
     * Returns true when any of the listed query options is non-empty.
     */
    private boolean isGetEntities(QueryParametersDefinition parameters) {
        if (StringUtils.isNotEmpty(parameters.getCallback()) || StringUtils.isNotEmpty(parameters.getExpand())
                || StringUtils.isNotEmpty(parameters.getFilter())
                || StringUtils.isNotEmpty(parameters.getFormat())
                || StringUtils.isNotEmpty(parameters.getInlineCount())
                || StringUtils.isNotEmpty(parameters.getOrderBy())
                || StringUtils.isNotEmpty(parameters.getSelect())
                || StringUtils.isNotEmpty(parameters.getSkip())
                || StringUtils.isNotEmpty(parameters.getSkipToken())
                || StringUtils.isNotEmpty(parameters.getTop()))
        {
        	return true;
        }
        return false;
    }

    /**
     * Returns true whenever the text contains "$count" anywhere, for example "/Lines/$count";
     * StringUtils.contains returns false for null text.
     */
    private boolean isCount(String operationParens) {
        if (StringUtils.contains(operationParens, "$count")){
            return true;
        }
        if (StringUtils.contains(operationParens, "/$count/")){
            return true;
        }
        if (StringUtils.contains(operationParens, "/$count?")){
            return true;
        }
        if (StringUtils.contains(operationParens, "/$count/?")){
            return true;
        }        
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("class [");       
        sb.append(this.getClass().getName()).append("]");
        sb.append("; commandType=").append(commandType);
        return sb.toString();
    }
    
}
