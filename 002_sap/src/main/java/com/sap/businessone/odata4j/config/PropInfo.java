/*
 * Carries the configuration of one entity property: Java name, service name, default value,
 * maximum length and the unique, nullable and updatable flags given at construction. Its Java
 * type, component type and collection flag are filled later by EntityTypeInfo from the matching
 * entity field, so they stay null and false for a property whose name matches no field, ignoring
 * case.
 */
package com.sap.businessone.odata4j.config;

public class PropInfo {

	private String name;
	private String serviceName;
	private int maxLength = -1;
	private boolean unique = false;
	private boolean nullable = true;
	private boolean updatable = true;
	private Class<?> type;
	private Class<?> componentType;
	private boolean isCollection = false;
	private String defValue;

	public PropInfo(String name, String serviceName, String defValue, int maxLength, boolean unique, boolean nullable, boolean updatable) {
		this.name = name;
		this.serviceName = serviceName;
		this.defValue = defValue;
		this.maxLength = maxLength;
		this.unique = unique;
		this.nullable = nullable;
		this.updatable = updatable;
	}

	public PropInfo(String name, String serviceName, int maxLength, boolean unique, boolean nullable, boolean updatable) {
		this(name, serviceName, null, maxLength, unique, nullable, updatable);
	}


	/**
	 * This form sets unique and updatable to false and leaves the default value null.
	 */
	public PropInfo(String name, String serviceName, int maxLength,boolean nullable) {
		this(name,serviceName,null,maxLength,false,nullable,false);
	}


	public String getName() {
		return name;
	}
	
	public boolean getUpdatable(){
		return updatable;
	}

	public String getServiceName() {
		return serviceName;
	}


	public String getDefValue() {
		return defValue;
	}

	void setType(Class<?> type) {
		this.type = type;
	}

	/**
	 * For an array or collection field, componentType is the element class and isCollection is
	 * true; otherwise it equals the field type.
	 */
	void setComponentType(Class<?> componentType, boolean isCollection) {
		this.componentType = componentType;
		this.isCollection = isCollection;
	}

	public boolean isCollection() {
		return isCollection;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isNullable() {
		return nullable;
	}

	public Class<?> getComponentType() {
		return componentType;
	}

	public Class<?> getType() {
		return type;
	}

	@Override
	public String toString() {
		return "PropInfo [name=" + name + ", serviceName=" + serviceName + ", defValue=" + defValue + "]";
	}
}
