/*
 * Maps each registered function class to one instance, taken from the Spring bean factory when a
 * bean of that type exists and otherwise created with its no-argument constructor, and injects the
 * framework context into annotated fields. The constructor fills this map once; later lookups only
 * read it and wrap the owning instance and its ServiceMethod in a new executor on each call. Hook
 * lookups return the before or after methods whose regular expression is found in the request
 * name.
 */
package com.sap.odataframework.core.support.method;

import com.sap.businessone.odata4j.annotation.ODataContext;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.ServiceManager;
import com.sap.businessone.odata4j.config.ServiceMethod;
import com.sap.businessone.odata4j.enhance.MethodExecutor;
import com.sap.businessone.odata4j.enhance.QiMethodExecutorImpl;
import com.sap.businessone.odata4j.enhance.ServiceMethodExecutorImpl;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ListableBeanFactory;

public class MethodExecutorSelectorImpl implements MethodExecutorSelector {

	private ServiceManager serviceManager;

	/**
	 * Keyed by the declared function class; a class whose setup threw is absent, so lookups for
	 * its methods pass a null instance to the executor.
	 */
	private Map<Class<?>, Object> serviceInstances = new HashMap<Class<?>, Object>();
	private static Logger log = LoggerFactory
			.getLogger(MethodExecutorSelectorImpl.class);
	private ODataService oDataService;

	public MethodExecutorSelectorImpl(ServiceManager serviceManager,
			ODataService oDataService) {
		super();
		this.serviceManager = serviceManager;
		this.oDataService = oDataService;
		init();
	}

	/**
	 * 为每个Function所在的类获取Bean或反射实例化，注入ODataContext并注册该实例.
	 */
	private void init() {

		for (Class<?> clazz : serviceManager.getFunctionClass()) {
			log.debug("Initiate Function Class: {} ", clazz.getName());
			try {
				Object serviceInstance = null;
				// When several beans match, the loop stops at the first whose class equals clazz
				// exactly; failing that, the last bean fetched is kept, e.g. names [proxyA, subA]
				// with no exact match keep subA.
				String[] names = ((ListableBeanFactory) oDataService
						.getBeanFactory()).getBeanNamesForType(clazz);
				for (String name : names) {
					serviceInstance = oDataService.getBeanFactory().getBean(
							name);
					if (serviceInstance.getClass() == clazz) {
						break;
					}
				}
				if (serviceInstance == null) {
					// Reached only when no bean of the type exists; needs an accessible
					// no-argument constructor, otherwise the error is logged and the class is left
					// out of the map.
					serviceInstance = clazz.newInstance();
				}
				setODataContext(clazz, serviceInstance);
				serviceInstances.put(clazz, serviceInstance);
			} catch (Exception e) {
				log.error(
						"Initiate Function Class error clazz Name:{} , exception:{}",
						clazz.getSimpleName(), e);
			}
		}
	}

	private void setODataContext(Class<?> clazz, Object instance)
			throws IllegalArgumentException, IllegalAccessException {

		// Only fields declared on clazz itself are scanned, not inherited ones; a field typed
		// ServiceManager or a subtype of it gets the manager, while only an exactly
		// ODataService-typed field gets the service.
		for (Field field : clazz.getDeclaredFields()) {
			if (ServiceManager.class.isAssignableFrom(field.getType())
					&& field.getAnnotation(ODataContext.class) != null) {
				field.setAccessible(true);
				field.set(instance, serviceManager);
			} else if (ODataService.class == field.getType()
					&& field.getAnnotation(ODataContext.class) != null) {
				field.setAccessible(true);
				field.set(instance, oDataService);
			}
		}

	}

	@Override
	public MethodExecutor<Map<String, Object>> getServiceMethodExecutor(
			String serviceMethodName, CommandContext context) {

		ServiceMethod serviceMethod = serviceManager
				.getServiceMethod(serviceMethodName);
		Object serviceInstance = serviceInstances.get(serviceMethod
				.getOwnerClass());

		return new ServiceMethodExecutorImpl(serviceInstance, serviceMethod);
	}

	@Override
	public MethodExecutor<Object[]> getQueryInterceptorMethodExecutor(
			Class<?> entityClass) {

		// Enhanced entity classes are mapped back to their plain type first, so the interceptor
		// registered for the plain class is found; null means none is registered.
		ServiceMethod serviceMethod = serviceManager
				.getQueryInterceptor(ClassUtil
						.toPureTypeIfDynaEnhance(entityClass));
		if (serviceMethod == null) {
			return null;
		}

		Object serviceInstance = serviceInstances.get(serviceMethod
				.getOwnerClass());
		MethodExecutor<Object[]> executor = new QiMethodExecutorImpl(
				serviceInstance, serviceMethod);

		return executor;
	}

	@Override
	public List<MethodExecutor<Object[]>> getAfterHandleMethodExecutors(
			String requestName) {
		List<MethodExecutor<Object[]>> methods = new ArrayList<MethodExecutor<Object[]>>();
		for (ServiceMethod sm : serviceManager.getAfterServiceMethods()) {
			Object serviceInstance = serviceInstances.get(sm.getOwnerClass());
			MethodExecutor<Object[]> executor = new QiMethodExecutorImpl(
					serviceInstance, sm);
			// The pattern is compiled on every call and matched with find, so it may hit any part
			// of the name: "Orders" matches "Orders(1)/Items", while "^Orders$" requires the whole
			// name. Result order follows the manager's list.
			Pattern pattern = Pattern.compile(sm.getPattern());
			Matcher matcher = pattern.matcher(requestName);
			if (matcher.find()) {
				methods.add(executor);
			}
		}

		return methods;
	}

	@Override
	public List<MethodExecutor<Object[]>> getBeforeHandleMethodExecutors(
			String requestName) {
		List<MethodExecutor<Object[]>> methods = new ArrayList<MethodExecutor<Object[]>>();
		for (ServiceMethod sm : serviceManager.getBeforeServiceMethods()) {
			Object serviceInstance = serviceInstances.get(sm.getOwnerClass());
			MethodExecutor<Object[]> executor = new QiMethodExecutorImpl(
					serviceInstance, sm);
			// Same matching as the after hooks: a fresh Pattern per hook per call, searched with
			// find rather than a whole-name match.
			Pattern pattern = Pattern.compile(sm.getPattern());
			Matcher matcher = pattern.matcher(requestName);
			if (matcher.find()) {
				methods.add(executor);
			}
		}

		return methods;
	}
}
