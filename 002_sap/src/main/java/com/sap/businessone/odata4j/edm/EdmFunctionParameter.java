/*
 * Describes one parameter of a function import: its name, EDM type, optional entity set name and
 * direction mode, with documentation and annotations held by the EdmItem base. Instances are
 * immutable and are created only through the nested Builder. newBuilder(existing, context) hands
 * the work to the context, which calls back into Builder.newBuilder to copy the existing
 * parameter.
 */
package com.sap.businessone.odata4j.edm;

import com.sap.businessone.odata4j.core.ImmutableList;

public class EdmFunctionParameter extends EdmItem {

	public enum Mode {
		In, Out, InOut
	}

	private final String name;
	private final EdmType type;

	private final String entitySetName;

	private final Mode mode;

	/**
	 * Private, so Builder.build is the only way to create an instance.
	 */
	private EdmFunctionParameter(String name, EdmType type,
			String entitySetName, Mode mode, EdmDocumentation doc, ImmutableList<EdmAnnotation<?>> annots) {
		super(doc, annots);
		this.name = name;
		this.type = type;
		this.entitySetName = entitySetName;
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public EdmType getType() {
		return type;
	}

	public String getEntitySetName() {
		return entitySetName;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * Parameters do not declare whether they may be null, so the metadata leaves Nullable out.
	 */
	public Boolean isNullable() {
		return null;
	}

	public static Builder newBuilder() { return new Builder(); }

	public static Builder newBuilder(EdmFunctionParameter functionParameter, BuilderContext context) {
		return context.newBuilder(functionParameter, new Builder());
	}

	public static class Builder extends EdmItem.Builder<EdmFunctionParameter, Builder> {

		private String name;
		private EdmType type;
		private String entitySetName;
		private EdmType.Builder<?,?> typeBuilder;
		private Mode mode;

		/**
		 * Copies only name, type and mode; the source's entity set name, documentation and
		 * annotations are not carried into the new builder.
		 */
		@Override Builder newBuilder(EdmFunctionParameter functionParameter, EdmItem.BuilderContext context) {
			return new Builder().setName(functionParameter.name).setType(functionParameter.type).setMode(functionParameter.mode);
		}

		public EdmFunctionParameter build() {
			// A type builder set through the overload of setType takes precedence over a plain
			// type and is built at this point; the collected annotations are frozen into an
			// ImmutableList.
			return new EdmFunctionParameter(name, null != typeBuilder ? typeBuilder.build() : type, entitySetName, mode, getDocumentation(), ImmutableList.copyOf(getAnnotations()));
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setType(EdmType type) {
			this.type = type;
			return this;
		}

		public Builder setEntitySetName(String entitySetName) {
			this.entitySetName = entitySetName;
			return this;
		}

		/**
		 * Stores a builder that is built later, in build(); a plain type set earlier stays stored
		 * but is ignored while this field is non-null.
		 */
		public Builder setType(EdmType.Builder<?,?> typeBuilder) {
			this.typeBuilder = typeBuilder;
			return this;
		}

		public Builder setMode(Mode mode) {
			this.mode = mode;
			return this;
		}

		/**
		 * Shortcut for an input parameter: sets mode In together with name, type and entity set.
		 * It leaves typeBuilder untouched, so a type builder set earlier still wins in build().
		 */
		public Builder input(String name, EdmType type, String entitySetName) {
			this.mode = Mode.In;
			this.name = name;
			this.type = type;
			this.entitySetName = entitySetName;
			return this;
		}
	}

}
