/*
 * Produces raw value responses: the string form of a function import's object result when the
 * value itself is requested, or of one property of a single entity. Function contexts are handled
 * first and always end there. Entity contexts act only when the request targets an EdmProperty. A
 * null value ends in a BusinessException naming the resource, while a result count other than one
 * for a property raises a RuntimeException.
 */
package com.sap.odataframework.core.command.support.convert;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.producer.Responses;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;
import com.sap.odataframework.core.command.context.support.FunctionContextImpl;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.sbo.common.exception.BusinessException;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;

public class ValueResponseCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext context) {
		if(context instanceof FunctionContext){
			FunctionContext fc = (FunctionContext)context;
			// a value request on a function import returning an object answers with the raw result
			
			Boolean forGetValue = fc.isGetValue();
			EdmFunctionImport functionImport = fc.getFunctionImport();

			// Applies only when value access is requested and the result type is
			// RESULT_TYPE_OBJECT; a null flag counts as not requested, and other function requests
			// pass through untouched.
			if (forGetValue != null && forGetValue && "RESULT_TYPE_OBJECT".equals(fc.getReturnType())) {
				((FunctionContextImpl)fc).setReturnType("RESULT_TYPE_OBJECT");

				Object value = fc.getResults();				
				// The function import's name is used only in the error raised for a null result.
				setResponse(value, fc, functionImport.getName());
			}
			return false;
		}
		
		EntityContext entityContext = (EntityContext)context;
		Collection<Object> results = (Collection<Object>) entityContext.getResults();
		if (entityContext.getEdmPropertyBase() instanceof EdmProperty) {
			EdmProperty propInfo = (EdmProperty)entityContext.getEdmPropertyBase();
			
			// Unlike SetOEntitiesResponseCommand, a count other than one is an error here rather
			// than a silent skip.
			if (results.size() != 1) {
				throw new RuntimeException("Expected one and only one result for property, found " + results.size());
			}
			// Reflection failures and null getter results both come back as null.
			Object value = getPropertyValue(results.iterator().next(), entityContext);
			if (value == null) {
				throw new RuntimeException("Expected one and only one result for property, found " + results.size());
			}
			setResponse(value, entityContext, propInfo.getName());
			return false;
		}
		return false;
	}

	/**
	 * Same lookup as in SetOEntitiesResponseCommand: the service property name is mapped to the
	 * Java property name, which is then read through its getter, with reflection errors mapped to
	 * null.
	 */
	private Object getPropertyValue(Object entity, EntityContext context) {
		ODataService oDataService = context.getMetadata().getODataService();
		EntityTypeInfo eti = oDataService.getEntityTypeInfoByEntitySetName(context.getEntitySetName());
		PropInfo propInfo = eti.findPropertyByServiceName(context.getEdmPropertyBase().getName());
		try {
			return PropertyUtils.getProperty(entity, propInfo.getName());
		} catch (IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
		
	}

	/**
	 * Any non-null value is sent as its toString text, so an Integer 42 becomes the body 42; null
	 * raises a BusinessException with the resource name as its argument.
	 */
	private void setResponse(Object value, CommandContext context, String resoureName) {
		if(value == null){
			throw new BusinessException("P132B102", new Object[]{resoureName});
		}
		((AbstractCommandContext)context).setResponse(Responses.value(value.toString()));
	}
	
}
