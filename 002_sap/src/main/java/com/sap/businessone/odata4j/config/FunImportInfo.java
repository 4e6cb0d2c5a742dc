/*
 * Describes one function import: the Java method that runs it, its service name, parameters, bound
 * entity set, flags and HTTP method. The constructor derives from the method whether the result is
 * a collection and which HTTP method applies. getReturnType unwraps the element class of a
 * collection or array result, and parameters are looked up by position or by name.
 */
package com.sap.businessone.odata4j.config;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpMethod;

public class FunImportInfo {

	private ClassInfo functionClassInfo;
	private String serviceName;
	private Method method;
	private List<ParamInfo> paramInfos;
	private boolean isReturnCollection;
	private String httpMethod;
	private String entitySet;
	private boolean isBindable;
	private boolean isSideEffecting;
	private boolean isIgnoreRowAccessControl;

	public FunImportInfo(
			ClassInfo functionClassInfo, 
			Method method,
			String serviceName, 
			String entitySet,
			boolean isBindable,
			boolean isSideEffecting,
			boolean isIgnoreRowAccessControl, 
			List<ParamInfo> paramInfos) {

		this.functionClassInfo = functionClassInfo;
		this.serviceName = serviceName;
		this.paramInfos = paramInfos;
		this.method = method;
		this.isReturnCollection = returnIsCollection(method);
		this.isBindable = isBindable;
		this.isSideEffecting = isSideEffecting;
		this.isIgnoreRowAccessControl = isIgnoreRowAccessControl;
		this.entitySet = entitySet;

		setHttpMethod();

	}
	
	private void setHttpMethod(){
		WebGet webGet = this.method.getAnnotation(WebGet.class);
		WebInvoke webInvoke = this.method.getAnnotation(WebInvoke.class);

		// default method is GET
		if (webGet != null || webInvoke != null) {
			this.httpMethod = webGet == null ? webInvoke.method().toString() : HttpMethod.GET.toString();
		}else{
			this.httpMethod = HttpMethod.GET.toString();
		}	
	}
	
	public String getHttpMethod(){
		return this.httpMethod;
	}
	
	private boolean returnIsCollection(Method method) {
		Class<?> returnType = method.getReturnType();

		if (Collection.class.isAssignableFrom(returnType)) {
			return true;
		}
		if (returnType.isArray()) {
			return true;
		}
		return false;

	}
	
	/**
	 * Returns the element class for collection and array results: a List<Order> return gives
	 * Order, Order[] gives Order, and any other return type is returned as is. A collection result
	 * must be declared with a type argument for the ParameterizedType cast to hold.
	 */
	public Class<?> getReturnType(){
		
		Class<?> returnType = this.method.getReturnType();
		if (Collection.class.isAssignableFrom(returnType)) {
			Type type = this.method.getGenericReturnType();
			ParameterizedType pt = (ParameterizedType) type;
			return (Class<?>) pt.getActualTypeArguments()[0];	
		}
		
		if (returnType.isArray()) {
			return returnType.getComponentType();
		}
		
		return returnType;

	}

	public boolean isReturnCollection() {
		return isReturnCollection;
	}

	public String getEntitySet() {
		return entitySet;
	}

	public boolean IsBindable() {
		return isBindable;
	}

	public boolean IsSideEffecting() {
		return isSideEffecting;
	}

	public boolean ignoreRowAccessControl() {
		return isIgnoreRowAccessControl;
	}

	public ClassInfo getFunctionClassInfo() {
		return functionClassInfo;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Method getServiceMethod() {
		return this.method;
	}

	public Collection<ParamInfo> getParamInfos() {
		return Collections.unmodifiableCollection(paramInfos);
	}

	/**
	 * Positional lookup; an index outside the list throws IndexOutOfBoundsException.
	 */
	public ParamInfo findParamInfo(int index) {
		return paramInfos.get(index);
	}

	/**
	 * Returns the first parameter whose Java name matches exactly, or null when none does.
	 */
	public ParamInfo findParamInfo(String name) {
		for (ParamInfo paramInfo : paramInfos) {
			if (paramInfo.getName().equals(name)) {
				return paramInfo;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "FunImportInfo [function=" + functionClassInfo + ", serviceName=" + serviceName + ", paramInfos=" + paramInfos + "]";
	}

}
