/*
 * Finds executors for service functions, for per-entity query interceptors, and for the before and
 * after hooks whose patterns match a given request name.
 */
package com.sap.odataframework.core.support.method;

import com.sap.businessone.odata4j.enhance.MethodExecutor;
import com.sap.odataframework.core.command.context.CommandContext;

import java.util.List;

public interface MethodExecutorSelector {
      
    public MethodExecutor<?> getServiceMethodExecutor(String serviceMethodName, CommandContext context);

    public MethodExecutor<Object[]> getQueryInterceptorMethodExecutor(Class<?> entityClass);
    
    public List<MethodExecutor<Object[]>> getBeforeHandleMethodExecutors(String requestName);
    
    public List<MethodExecutor<Object[]>> getAfterHandleMethodExecutors(String requestName);
}
