/*
 * Method definition for a function with two extra flags, whether it is bindable and whether it has
 * side effects. Both stay false until the Builder sets them, and build returns the same instance
 * the builder edited.
 */
package com.sap.odataframework.config.definition;

public class EntityFunDefinition extends DefaultInstanceMethodDefinition {

	private boolean isBindable;

	private boolean isSideEffecting;

	public boolean isBindable() {
		return isBindable;
	}

	public boolean isSideEffecting() {
		return isSideEffecting;
	}

	public static Builder newBuilder(EntityFunDefinition definition) {
		return new Builder(definition);
	}

	public static Builder newBuilder() {
		return new Builder(new EntityFunDefinition());
	}

	public static class Builder extends DefaultInstanceMethodDefinition.Builder {

		private EntityFunDefinition definition;

		public Builder(EntityFunDefinition definition) {
			super(definition);
			this.definition = definition;
		}

		public Builder setIsBindable(boolean isBindable) {
			definition.isBindable = isBindable;
			return this;
		}

		public Builder setIsSideEffecting(boolean isSideEffecting) {
			definition.isSideEffecting = isSideEffecting;
			return this;
		}

		/**
		 * Narrows build to this class so the flags can be read without a cast.
		 */
		public EntityFunDefinition build() {
			return definition;
		}
	}
}
