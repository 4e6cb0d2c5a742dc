/*
 * Runs a configured service method by reflection, building its positional arguments from a map
 * keyed by each parameter's service name. Failures surface as the ODataServiceException when that
 * is the cause, otherwise as a RuntimeException around the cause.
 */
package com.sap.businessone.odata4j.enhance;

import com.sap.businessone.odata4j.config.ParamInfo;
import com.sap.businessone.odata4j.config.ServiceMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ServiceMethodExecutorImpl implements MethodExecutor<Map<String, Object>> {

	private Object instance;
	private ServiceMethod serviceMethod;

	public ServiceMethodExecutorImpl(Object instance, ServiceMethod serviceMethod) {
		this.instance = instance;
		this.serviceMethod = serviceMethod;
	}

	@Override
	public Object executeMethod(Map<String, Object> params) {

		Method method = serviceMethod.getMethod();
		Class<?>[] parameterTypes = method.getParameterTypes();
		Object[] values = new Object[parameterTypes.length];
		int i = 0;
		// Arguments follow the order of getParameters; a name absent from the map yields null,
		// e.g. params {a=1} for parameters a, b gives [1, null].
		for (ParamInfo paramInfo : serviceMethod.getParameters()) {
			Object value = params.get(paramInfo.getServiceName());
			values[i++] = value;
		}

		try {
			return method.invoke(instance, values);
		} catch (Exception e) {
			// instanceof also lets subclasses of ODataServiceException through unwrapped, unlike
			// the exact class check in QiMethodExecutorImpl.
			if (e.getCause() instanceof ODataServiceException) {
				throw (ODataServiceException) e.getCause();
			} else if (e instanceof InvocationTargetException && e.getCause() != null) {
				throw new RuntimeException(e.getCause());
			} else if (e.getCause() != null) {
				throw new RuntimeException(e.getCause());
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public ServiceMethod getServiceMethod() {
		return serviceMethod;
	}

}
