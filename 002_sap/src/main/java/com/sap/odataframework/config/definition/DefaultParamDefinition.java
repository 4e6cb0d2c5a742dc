/*
 * Mutable description of one parameter: its Java name, service name, declared type, component type
 * and a nullable flag. It is filled through the nested Builder, which writes into the same
 * instance that build returns.
 */
package com.sap.odataframework.config.definition;

public class DefaultParamDefinition implements ParamDefinition {

	private String name;

	private String serviceName;

	private Class<?> type;

	private Class<?> componentType;

	/**
	 * Starts true, and the builder has no setter for it.
	 */
	private boolean isSimpleType = true;

	private boolean nullable;

	public boolean isNullable() {
		return nullable;
	}

	public String getName() {
		return name;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Class<?> getType() {
		return type;
	}

	public Class<?> getComponentType() {
		return componentType;
	}

	public boolean isSimpleType() {
		return isSimpleType;
	}

	public boolean isCollection() {
		// Compares class references. Type List.class with componentType String.class gives true,
		// String.class for both gives false, and a null componentType with any non-null type also
		// gives true.
		return type != componentType;
	}

	public static Builder newBuilder() {
		return new Builder(new DefaultParamDefinition());
	}

	public static Builder newBuilder(DefaultParamDefinition definition) {
		return new Builder(definition);
	}

	public static class Builder {
		private DefaultParamDefinition definition;

		public Builder(DefaultParamDefinition definition) {
			this.definition = definition;
		}

		public Builder setName(String name) {
			definition.name = name;
			return this;
		}

		public Builder setServiceName(String serviceName) {
			definition.serviceName = serviceName;
			return this;
		}

		public Builder setType(Class<?> type) {
			definition.type = type;
			return this;
		}

		public Builder setNullable(boolean nullable) {
			definition.nullable = nullable;
			return this;
		}

		public Builder setComponentType(Class<?> componentType) {
			definition.componentType = componentType;
			return this;
		}

		public DefaultParamDefinition build() {
			return definition;
		}
	}
}
