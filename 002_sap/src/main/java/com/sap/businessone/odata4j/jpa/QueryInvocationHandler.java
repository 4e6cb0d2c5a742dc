/*
 * Dynamic-proxy handler that forwards Query calls to the wrapped query, with exceptions. equals is
 * identity against the proxy and hashCode is the handler's own. getTargetQuery returns the raw
 * query, and so does unwrap with a null class or a type the proxy already is.
 */
package com.sap.businessone.odata4j.jpa;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

public class QueryInvocationHandler implements InvocationHandler{
	private Query query;
	
	public QueryInvocationHandler(Query query){
		this.query=query;
	}
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
		if(method.getName().equals("equals")){
			return proxy==args[0];
		}else if(method.getName().equals("hashCode")){
			return hashCode();
		}else if(method.getName().equals("getTargetQuery")){
			return this.query;
		}else if(method.getName().equals("unwrap")){
			Class<?> cls=(Class<?>)args[0];
			if((cls==null)||cls.isInstance(proxy)){
				return this.query;
			}
		}
		try{
			// unwrap calls not handled above reach the real query here. getResultList returns a
			// fresh ArrayList copy of the results.
			Object result=method.invoke(this.query,args);
			if(method.getName().equals("getResultList")){
				// in this case, just wrap a copy of result list.
				List<Object> results=new ArrayList<Object>();
				for(Object o:(List<?>)result){
					results.add(o);
				}
				return results;
			}
			// Chained setters return the proxy, so later calls on the chain stay wrapped.
			if(result instanceof Query){ // Query chain call case
				return proxy;
			}else{ // No Query chain, return method result.
				return result;
			}
		}catch(InvocationTargetException ex){
			// The query's own exception is thrown instead of the reflective wrapper, so callers
			// see the JPA exception directly.
			throw ex.getTargetException();
		}
	}
}
