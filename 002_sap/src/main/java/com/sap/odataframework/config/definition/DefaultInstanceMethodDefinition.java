/*
 * Holds the owning class, service name, reflective Method, return component type and parameters of
 * a callable method. Parameters are keyed by service name, so lookup by service name is direct
 * while lookup by Java name scans the values. The nested Builder changes the wrapped instance, and
 * build returns that same object.
 */
package com.sap.odataframework.config.definition;

import com.sap.sbo.common.exception.SystemException;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultInstanceMethodDefinition implements InstanceMethodDefinition {

	private Class<?> ownerType;

	private String serviceName;

	private Method invokeMethod;

	private Class<?> returnComponentType;

	/**
	 * The LinkedHashMap keeps parameters in the order they were first added, and
	 * findParamDefinitions exposes that order.
	 */
	private Map<String, ParamDefinition> params = new LinkedHashMap<String, ParamDefinition>();


	public Class<?> getOwnerType() {
		return ownerType;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Method getInvokeMethod() {
		return invokeMethod;
	}

	public Class<?> getReturnComponentType() {
		return returnComponentType;
	}

	public ParamDefinition findParamDefinitionByServiceName(String serviceName) {
		return params.get(serviceName);
	}

	public Collection<ParamDefinition> findParamDefinitions() {
		// Read-only view over the live map, so parameters added later through a builder show up in
		// it.
		return Collections.unmodifiableCollection(params.values());
	}

	public static Builder newBuilder(DefaultInstanceMethodDefinition definition) {
		return new Builder(definition);
	}

	public static Builder newBuilder() {
		return new Builder(new DefaultInstanceMethodDefinition());
	}

	public static class Builder {

		private DefaultInstanceMethodDefinition definition;

		public Builder(DefaultInstanceMethodDefinition definition) {
			this.definition = definition;
		}

		public Builder setOwnerType(Class<?> ownerType) {
			definition.ownerType = ownerType;
			return this;
		}

		public Builder setServiceName(String serviceName) {
			definition.serviceName = serviceName;
			return this;
		}

		public Builder setInvokMethod(Method invokeMethod) {
			definition.invokeMethod = invokeMethod;
			return this;
		}

		public Builder setReturnComponentType(Class<?> returnComponentType) {
			definition.returnComponentType = returnComponentType;
			return this;
		}

		/**
		 * Matches on the Java name, not the service name, and wraps the match in a builder that
		 * edits it in place. If nothing matches, it throws SystemException with the name and the
		 * method name. The cast needs each stored parameter to be a DefaultParamDefinition.
		 */
		public DefaultParamDefinition.Builder findParamDefinitionByName(String name) {
			for (ParamDefinition def : definition.params.values()) {
				if (def.getName().equals(name)) {
					return DefaultParamDefinition.newBuilder((DefaultParamDefinition) def);
				}
			}
			throw new SystemException("P132S343", new Object[]{name, definition.invokeMethod.getName()});
		}

		public InstanceMethodDefinition build() {
			return definition;
		}

		public Builder addParamDefinition(ParamDefinition paramDefinition) {
			// Rejects a second parameter with the same service name; mergeParamDefinition replaces
			// one instead.
			if (definition.params.containsKey(paramDefinition.getServiceName())) {
				throw new SystemException("P132S344", new Object[]{paramDefinition.getServiceName()});
			}
			definition.params.put(paramDefinition.getServiceName(), paramDefinition);
			return this;
		}

		public Builder mergeParamDefinition(ParamDefinition propertyDefinition) {

			// Overwrites any entry with this service name, and the replaced entry keeps its
			// original place in iteration order.
			definition.params.put(propertyDefinition.getServiceName(), propertyDefinition);
			return this;
		}
	}
}
