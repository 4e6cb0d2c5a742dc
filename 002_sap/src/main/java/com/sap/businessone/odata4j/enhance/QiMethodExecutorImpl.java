/*
 * Runs a configured service method by reflection on a fixed target, passing the ordered argument
 * array straight to invoke. Reflection failures and exceptions from the method become error 101,
 * except an ODataServiceException thrown by the method itself, which passes through as is.
 */
package com.sap.businessone.odata4j.enhance;

import com.sap.businessone.odata4j.config.ServiceMethod;

import java.lang.reflect.InvocationTargetException;

public class QiMethodExecutorImpl implements MethodExecutor<Object[]> {

	private Object instance;
	private ServiceMethod serviceMethod;

	public QiMethodExecutorImpl(Object instance, ServiceMethod serviceMethod) {
		this.instance = instance;
		this.serviceMethod = serviceMethod;
	}

	@Override
	public Object executeMethod(Object[] args) {
		try {
			return serviceMethod.getMethod().invoke(instance, args);
		} catch (IllegalAccessException e) {
			throw new ODataServiceException(101, e);
		} catch (IllegalArgumentException e) {
			throw new ODataServiceException(101, e);
		} catch (InvocationTargetException e) {
			// The class must match exactly, so a subclass of ODataServiceException is still
			// wrapped as 101.
			if (e.getTargetException().getClass() == ODataServiceException.class) { // throw internal exception directly
				throw (ODataServiceException) e.getTargetException();
			} else {
				throw new ODataServiceException(101, e);
			}
		}
	}

	@Override
	public ServiceMethod getServiceMethod() {
		return serviceMethod;
	}

}
