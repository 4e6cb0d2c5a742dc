/*
 * Property of a structural type. It extends the parameter definition with uniqueness,
 * updatability, a maximum length and a complex-type flag, and these are set through a Builder that
 * edits the wrapped instance.
 */
package com.sap.odataframework.config.definition;

public class EntityPropertyDefinition extends DefaultParamDefinition {

	private boolean unique = false;

	/**
	 * Declares its own nullable, defaulting to true, which hides the parent's field. isNullable
	 * and the builder's setNullable in this class both use this field.
	 */
	private boolean nullable = true;

	private boolean updatable = true;

	private boolean isComplexType = false;

	/**
	 * Stays at -1 until setMaxLength is called.
	 */
	private int maxLength = -1;

	public boolean isUnique() {
		return unique;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isComplexType() {
		return isComplexType;
	}

	public static Builder newBuilder(EntityPropertyDefinition definition) {
		return new Builder(definition);
	}

	public static Builder newBuilder() {
		return new Builder(new EntityPropertyDefinition());
	}

	public static class Builder extends DefaultParamDefinition.Builder {
		private EntityPropertyDefinition definition;


		public Builder(EntityPropertyDefinition definition) {
			super(definition);
			this.definition = definition;
		}

		public Builder setUnique(boolean unique) {
			definition.unique = unique;
			return this;
		}

		public Builder setNullable(boolean nullable) {
			definition.nullable = nullable;
			return this;
		}

		public Builder setUpdatable(boolean updatable) {
			definition.updatable = updatable;
			return this;
		}

		public Builder setMaxLength(int maxLength) {
			definition.maxLength = maxLength;
			return this;
		}

		public EntityPropertyDefinition build() {
			return definition;
		}
	}
}
