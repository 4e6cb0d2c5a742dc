/*
 * Dynamic-proxy handler for TypedQuery that forwards calls to the wrapped query, except for a few.
 * equals compares the proxy by identity, and hashCode comes from the handler. getTargetTypedQuery
 * and getTargetQuery both return the raw query, as does unwrap with a null class or a type the
 * proxy already is.
 */
package com.sap.businessone.odata4j.jpa;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.TypedQuery;

public class TypedQueryInvocationHandler<T> implements InvocationHandler{
	private TypedQuery<T> query;
	
	public TypedQueryInvocationHandler(TypedQuery<T> query){
		this.query=query;
	}
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
		if(method.getName().equals("equals")){
			return proxy==args[0];
		}else if(method.getName().equals("hashCode")){
			return hashCode();
		}else if(method.getName().equals("getTargetTypedQuery")||method.getName().equals("getTargetQuery")){
			return this.query;
		}else if(method.getName().equals("unwrap")){
			Class<?> cls=(Class<?>)args[0];
			if((cls==null)||cls.isInstance(proxy)){
				return this.query;
			}
		}
		try{
			// getResultList hands back a new ArrayList holding the same elements. Other results
			// pass through unchanged.
			Object result=method.invoke(this.query,args);
			if(method.getName().equals("getResultList")){
				// in this case, just wrap a copy of result list.
				List<Object> results=new ArrayList<Object>();
				for(Object o:(List<?>)result){
					results.add(o);
				}
				return results;
			}
			// Only results that are TypedQuery are swapped for the proxy, keeping chained calls
			// wrapped.
			if(result instanceof TypedQuery){ // Query chain call case
				return proxy;
			}else{ // No Query chain, return method result.
				return result;
			}
		}catch(InvocationTargetException ex){
			// The query's own exception is thrown instead of the reflective wrapper.
			throw ex.getTargetException();
		}
	}
}
