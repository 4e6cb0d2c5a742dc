/*
 * Runs a service function and stores its result in the context. It binds the context's entity to
 * the first parameter of a bindable function, looks up the Java method executor for the function
 * name through the selector, and invokes it, optionally without row access control. A void method
 * ends right after the call. Otherwise the result is stored as a plain object or collection, or as
 * an entity list with its entity set name, depending on whether the declared return type has
 * entity type info.
 */
package com.sap.odataframework.core.command.support.function;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.ServiceMethod;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmFunctionParameter;
import com.sap.businessone.odata4j.enhance.MethodExecutor;
import com.sap.odataframework.ac.auth.IAction;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;
import com.sap.odataframework.core.command.context.support.FunctionContextImpl;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.sbo.common.exception.BusinessException;

import java.util.Arrays;
import java.util.Map;

/**
 * make a function call
 * 
 *
 */
public class CallFunctionCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext commandContext) {
		// Both the result limit and the query limit take this command's max results.
		final FunctionContext context = (FunctionContext) commandContext;
		((AbstractCommandContext) context).setMaxResults(this.getMaxResults());
		((AbstractCommandContext) context).setQueryMaxResults(this.getMaxResults());

		EdmFunctionImport edmFunctionImport = context.getFunctionImport();
		final Map<String, Object> params = context.getParameters();

		// A function is bound only if it is bindable, has at least one parameter, and that first
		// parameter names an entity set. In that case the context entity, when present, is put
		// into the parameter map under that parameter's name.
		if (edmFunctionImport.IsBindable() && edmFunctionImport.getParameters().size() > 0
				&& edmFunctionImport.getParameters().get(0).getEntitySetName() != null) {

			Object entity = context.getJpaEntity();
			if (entity != null) {
				EdmFunctionParameter bindableParameter = edmFunctionImport.getParameters().get(0);
				params.put(bindableParameter.getName(), entity);
				((FunctionContextImpl) context).setParameters(params);
			}

		}

		// get the JAVA method info
		final MethodExecutor executor = this.getSelector().getServiceMethodExecutor(edmFunctionImport.getName(),
				context);
		ServiceMethod serviceMethod = executor.getServiceMethod();

		// Execute the JAVA method
		Object returnValue = null;
		// Row access control is bypassed only when an authorization service is configured and the
		// function import asks to ignore it; otherwise the method runs directly.
		if (this.getAuthorizationService() != null && edmFunctionImport.ignoreRowAccessControl()) {
			returnValue = this.getAuthorizationService().doWithoutAccessControl(new IAction<Object>() {
				@Override
				public Object excute() {
					return executor.executeMethod(params);
				}
			});
		} else {
			returnValue = executor.executeMethod(params);
		}

		((FunctionContextImpl) context).setServiceMethod(serviceMethod);
		// A non-void method that returns null raises P132B500 with the function name.
		if (serviceMethod.getReturnType() != void.class && returnValue == null) {
			throw new BusinessException("P132B500", edmFunctionImport.getName());
		}

		// if no return, end the method
		if (serviceMethod.getReturnType() == void.class) {
			if(context.isBatchContext())
				return true;
			else
				return false;
		}

		// get the return type
		EntityTypeInfo eti = getEntitTypeInfo(context, serviceMethod);
		// If the declared return type has no entity type info, the result is handled as a plain
		// object.
		if (eti == null) {
			setContextForObject(context, returnValue, serviceMethod);
		} else {
			setContextForEntity(context, returnValue, serviceMethod);
		}
		if(context.isBatchContext())
			return true;
		else
			return false;
	}

	private void setContextForObject(CommandContext context, Object returnValue, ServiceMethod serviceMethod) {
		Object contextReturnValue = returnValue;
		// Object arrays are stored as lists, so an array [a, b] becomes a two-element List.
		if (returnValue.getClass().isArray()) {
			contextReturnValue = Arrays.asList((Object[]) returnValue);
		}
		((FunctionContextImpl) context).setResults(contextReturnValue);
		if (serviceMethod.isReturnCollection()) {
			((FunctionContextImpl) context).setReturnType("RESULT_TYPE_COLLECTION_OBJECT");
		} else {
			((FunctionContextImpl) context).setReturnType("RESULT_TYPE_OBJECT");
		}
	}

	@SuppressWarnings("unchecked")
	private void setContextForEntity(CommandContext context, Object returnValue, ServiceMethod serviceMethod) {
		Object contextReturnValue = returnValue;
		if (returnValue.getClass().isArray()) {
			contextReturnValue = Arrays.asList((Object[]) returnValue);
		}
		// A non-collection result e becomes the one-element list [e]. For collection results, the
		// converted array or the value itself is kept.
		if (!serviceMethod.isReturnCollection()) {
			contextReturnValue = Arrays.asList(returnValue);
		}
		((FunctionContextImpl) context).setEntitySetName(getEntitTypeInfo(context, serviceMethod).getEntitySetName());
		((FunctionContextImpl) context).setResults(contextReturnValue);

		((FunctionContextImpl) context).setReturnType("RESULT_TYPE_ENTITY_LIST");
	}

	private EntityTypeInfo getEntitTypeInfo(CommandContext context, ServiceMethod serviceMethod) {
		ODataService oDataService = context.getMetadata().getODataService();
		// The Java method's declared return type, not the runtime class of the returned value,
		// decides the entity type info.
		Class<?> simpleType = serviceMethod.getReturnType();
		return oDataService.getEntityTypeInfoByClass(simpleType);
	}

}
