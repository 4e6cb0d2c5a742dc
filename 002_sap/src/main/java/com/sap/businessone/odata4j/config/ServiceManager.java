/*
 * Read-only lookup over the configured service operations: function-import methods by service
 * name, the classes that declare them, before and after handlers, and query interceptors keyed by
 * class.
 */
package com.sap.businessone.odata4j.config;

import java.util.Collection;

public interface ServiceManager {

    public abstract Collection<Class<?>> getFunctionClass();

    public abstract Collection<ServiceMethod> getBeforeServiceMethods();

    public abstract Collection<ServiceMethod> getAfterServiceMethods();

    public abstract Collection<ServiceMethod> getServiceMethods();

    public abstract ServiceMethod getQueryInterceptor(Class<?> clazz);

    public abstract ServiceMethod getServiceMethod(String serviceMethodName);
}
