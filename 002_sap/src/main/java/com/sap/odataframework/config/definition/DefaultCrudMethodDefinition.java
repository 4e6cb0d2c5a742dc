/*
 * Mutable implementation of CrudMethodDefinition, built on the instance method definition. Its
 * Builder extends the parent builder and keeps a second, typed reference to the same object, so
 * the inherited setters and the CRUD setters all write one instance.
 */
package com.sap.odataframework.config.definition;

import com.sap.odataframework.config.OperationType;

public class DefaultCrudMethodDefinition extends DefaultInstanceMethodDefinition implements CrudMethodDefinition {

	private Class<?> entityType;

	private OperationType operationType;

	/**
	 * Stays false unless the builder sets it.
	 */
	private boolean fromAnnotation = false;


	public DefaultCrudMethodDefinition() {
		super();
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public boolean isFromAnnotation() {
		return fromAnnotation;
	}

	public static DefaultCrudMethodDefinition.Builder newBuilder() {
		return new DefaultCrudMethodDefinition.Builder(new DefaultCrudMethodDefinition());
	}

	public static Builder newBuilder(DefaultCrudMethodDefinition definition) {
		return new Builder(definition);
	}

	public static class Builder extends DefaultInstanceMethodDefinition.Builder {

		private DefaultCrudMethodDefinition definition;

		public Builder(DefaultCrudMethodDefinition definition) {
			super(definition);
			this.definition = definition;
		}

		public DefaultCrudMethodDefinition.Builder setEntityType(Class<?> entityType) {
			definition.entityType = entityType;
			return this;
		}

		public DefaultCrudMethodDefinition.Builder setOperationType(OperationType operationType) {
			definition.operationType = operationType;
			return this;
		}

		public DefaultCrudMethodDefinition.Builder setFromAnnotation(boolean fromAnnotation) {
			definition.fromAnnotation = fromAnnotation;
			return this;
		}

		/**
		 * Returns the interface type, so callers need a cast to reach the concrete class. No copy
		 * is made.
		 */
		public CrudMethodDefinition build() {
			return definition;
		}
	}
}
