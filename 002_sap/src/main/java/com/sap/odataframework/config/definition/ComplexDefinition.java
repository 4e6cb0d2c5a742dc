/*
 * Describes a structural type that also carries a service name and the method or class that owns
 * it. Its Builder writes straight into the wrapped instance, and build returns that same object,
 * so newBuilder(existing) edits an existing definition in place.
 */
package com.sap.odataframework.config.definition;

import java.lang.reflect.Method;

public class ComplexDefinition extends DefaultStructualTypeDefinition {

	private String serviceName;

	private Method method;

	private Class<?> ownerType;


	public ComplexDefinition() {
		super();
	}

	public String getServiceName() {
		return serviceName;
	}

	public static Builder newBuilder(ComplexDefinition definition) {
		return new Builder(definition);
	}

	public static Builder newBuilder() {
		return new Builder(new ComplexDefinition());
	}

	public static class Builder extends DefaultStructualTypeDefinition.Builder {

		private ComplexDefinition definition;

		public Builder(ComplexDefinition definition) {
			super(definition);
			this.definition = definition;
		}

		public Builder setServiceName(String serviceName) {
			definition.serviceName = serviceName;
			return this;
		}

		/**
		 * Also takes ownerType from the method's declaring class. A later setOwnerType call
		 * replaces that owner type and leaves the stored method as it is.
		 */
		public Builder setOwnerMethod(Method ownerMethod) {
			definition.method = ownerMethod;
			definition.ownerType = ownerMethod.getDeclaringClass();
			return this;
		}

		public Builder setOwnerType(Class<?> ownerType) {
			definition.ownerType = ownerType;
			return this;
		}

		public Class<?> getOwnerType() {
			return definition.ownerType;
		}

		public Method getOwnerMethod() {
			return definition.method;
		}

		public ComplexDefinition build() {
			return definition;
		}
	}
}
