/*
 * Describes one function import parameter by Java name and service name; a parameter is nullable
 * unless stated otherwise. The component type, declared parameter type and collection flag are set
 * afterwards through a package-private setter, and until then the two types are null and
 * isCollection is false.
 */
package com.sap.businessone.odata4j.config;

public class ParamInfo {

	private String name;
	private String serviceName;
	private boolean nullable;
	private Class<?> componentType;
	private Class<?> parameterType;
	private boolean isCollection = false;

	public ParamInfo(String name, String serviceName, boolean nullable) {
		super();
		this.name = name;
		this.serviceName = serviceName;
		this.nullable = nullable;
	}

	public ParamInfo(String name, String serviceName) {
		this(name, serviceName, true);
	}

	public String getName() {
		return name;
	}

	public String getServiceName() {
		return serviceName;
	}

	public boolean isNullable() {
		return nullable;
	}

	void setComponentType(Class<?> componentType, Class<?> parameterType, boolean isCollection) {
		this.componentType = componentType;
		this.parameterType = parameterType;
		this.isCollection = isCollection;
	}

	public Class<?> getParameterType() {
		return parameterType;
	}

	public Class<?> getComponentType() {
		return componentType;
	}

	public boolean isCollection() {
		return this.isCollection;
	}

	@Override
	public String toString() {
		return "ParamInfo [name=" + name + ", serviceName=" + serviceName + ", nullable=" + nullable + ", componentType=" + componentType
				+ "]";
	}

}
