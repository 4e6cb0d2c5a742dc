/*
 * Holds a complex type's service name, its Java class and its properties. The properties are
 * indexed by lower-cased Java name for case-insensitive lookup and by exact service name. The
 * OData version is fixed at construction: V3 if any property is a collection, otherwise V1.
 */
package com.sap.businessone.odata4j.config;

import com.sap.odataframework.core.enums.ODataVersion;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexTypeInfo {

	private String name;
	private ClassInfo typeInfo;
	/**
	 * When two properties share a lower-cased name, the later one replaces the earlier, both here
	 * and in getProperties.
	 */
	private Map<String, PropInfo> propertiesByName = new HashMap<String, PropInfo>();
	private Map<String, PropInfo> propertiesByServiceName = new HashMap<String, PropInfo>();
	private ODataVersion oDataVersion = ODataVersion.V1;

	private ODataService oDataService;

	public ComplexTypeInfo(String name, ClassInfo typeInfo,
			List<PropInfo> properties) {
		this.name = name;
		this.typeInfo = typeInfo;
		initProp(properties);
		setODataVersion(properties);

	}

	private void setODataVersion(List<PropInfo> properties) {
		for (PropInfo propInfo : properties) {
			if (propInfo.isCollection()) {
				oDataVersion = ODataVersion.V3;
			}
		}
	}

	private void initProp(List<PropInfo> properties) {
		for (PropInfo propInfo : properties) {
			propertiesByName.put(propInfo.getName().toLowerCase(), propInfo);
			propertiesByServiceName.put(propInfo.getServiceName(), propInfo);
		}
	}

	public ODataVersion getODataVersion() {
		return oDataVersion;
	}

	public String getName() {
		return name;
	}

	public ClassInfo getTypeInfo() {
		return typeInfo;
	}

	public Map<String, PropInfo> getPropertiesByName() {
		return propertiesByName;
	}

	public Map<String, PropInfo> getPropertiesByServiceName() {
		return propertiesByServiceName;
	}

	/**
	 * Package-private, so only code in this package attaches the owning service.
	 */
	void setODataService(ODataService oDataService) {
		this.oDataService = oDataService;
	}

	public ODataService getODataService() {
		return oDataService;
	}

	/**
	 * Lookup ignores case, so "CardCode" and "cardcode" find the same property; propName must not
	 * be null.
	 */
	public PropInfo findProperty(String propName) {
		return propertiesByName.get(propName.toLowerCase());
	}

	public PropInfo findPropertyByServiceName(String serviceName) {
		return propertiesByServiceName.get(serviceName);
	}

	public Collection<PropInfo> getProperties() {
		return Collections.unmodifiableCollection(propertiesByName.values());
	}

	@Override
	public String toString() {
		return "ComplexTypeInfo [name=" + name + ", typeInfo=" + typeInfo
				+ ", properties=" + propertiesByName + "]";
	}

}
