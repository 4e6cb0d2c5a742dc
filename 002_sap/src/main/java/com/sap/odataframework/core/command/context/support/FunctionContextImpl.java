/*
 * Context for calling a function import, built on the entity context. One constructor is for a
 * call with no entity set or key, the other is for a call bound to an entity set and key. The
 * service method is not passed to either constructor and stays null until setServiceMethod is
 * called. The resource name comes from the function import, not from the entity set.
 */
package com.sap.odataframework.core.command.context.support;

import com.sap.businessone.odata4j.config.ServiceMethod;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.enums.CommandType;

import java.util.Map;

public class FunctionContextImpl extends EntityContextImpl implements FunctionContext{
	
	private EdmFunctionImport functionImport;
	private Map<String, Object> parameters;
	private boolean isGetValue;
	private ServiceMethod serviceMethod;

	public boolean isGetValue() {
		return isGetValue;
	}
	
	public EdmFunctionImport getFunctionImport() {
		return functionImport;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
	
	/**
	 * Chains to the no-argument parent constructor, so entitySetName and entitykey are null and
	 * the set-based getters have no name to look up.
	 */
	public FunctionContextImpl(CommandType commandType, EdmDataServices metadata, QueryInfo queryInfo,
								EdmFunctionImport functionImport, Map<String, Object> parameters,  boolean isGetValue) {
		this.commandType = commandType;
		this.metadata = metadata;
		this.queryInfo = queryInfo;
		this.functionImport = functionImport;
		this.parameters = parameters;
		this.isGetValue = isGetValue;
	}
	
	/**
	 * isGetValue keeps its default of false on this path, and navProp and edmPropertyBase stay
	 * null.
	 */
	public FunctionContextImpl(CommandType commandType, EdmDataServices metadata, 
								String entitySetName, OEntityKey oEntityKey, QueryInfo queryInfo, 
								EdmFunctionImport functionImport, Map<String, Object> parameters) {
		super(commandType, metadata, entitySetName, oEntityKey);
		this.queryInfo = queryInfo;
		this.functionImport = functionImport;
		this.parameters = parameters;
	}
	
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public void setServiceMethod(ServiceMethod serviceMethod) {
		this.serviceMethod = serviceMethod;
	}

	public ServiceMethod getServiceMethod() {
		return serviceMethod;
	}

	@Override
	public BaseResponse getResponse() {
		return response;
	}

	/**
	 * Needs a non-null functionImport, since both constructors store whatever was passed in.
	 */
	@Override
	public String getResourceName() {
		return functionImport.getName();
	}
	
	
}
