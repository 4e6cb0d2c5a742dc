/*
 * Describes a function import whose fields are all final and filled when Builder.build() runs. The
 * builder first builds the entity set, return type and parameters from their own builders and
 * passes the results to the private constructor, which reads the name, HTTP method, binding set
 * name and the three flags straight from the builder. The package-private
 * newBuilder(functionImport, context) goes the other way, turning a built import back into a
 * builder through the context.
 */
package com.sap.businessone.odata4j.edm;

import com.sap.businessone.odata4j.core.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A function import (service operation) of an entity container. Besides its name, parameters,
 * return type, entity set and HTTP method it says whether it is bound to an entity set
 * (getBindingEntitySetName), whether it changes data (side-effecting), and whether it runs
 * without row access control.
 */
public class EdmFunctionImport extends EdmItem {

	private final String name;
	/**
	 * Null when the builder had no entity set builder.
	 */
	private final EdmEntitySet entitySet;
	/**
	 * Built from the return type builder if one was set, else the plain return type, which may be
	 * null.
	 */
	private final EdmType returnType;
	private final String httpMethod;
	private final ImmutableList<EdmFunctionParameter> parameters;
	/**
	 * EdmDataServices.getStaticBindingFunctions compares this with an entity set name, and only
	 * when isBindable is true.
	 */
	private final String bindingEntitySetName;
	private final boolean isBindable;
	private final boolean isSideEffecting;
	private final boolean ignoreRowAccessControl;

	/**
	 * Receives the entity set, return type and parameters already built; every other field comes
	 * from the builder, so the builder must be fully set before build().
	 */
	private EdmFunctionImport(Builder builder, EdmEntitySet entitySet, EdmType returnType,
			ImmutableList<EdmFunctionParameter> parameters) {
		// Documentation and annotations come from the EdmItem part of the builder.
		super(builder.getDocumentation(), ImmutableList.copyOf(builder.getAnnotations()));
		this.name = builder.name;
		this.entitySet = entitySet;
		this.returnType = returnType;
		this.httpMethod = builder.httpMethod;
		this.parameters = parameters;
		this.bindingEntitySetName = builder.bindingEntitySetName;
		this.isBindable = builder.isBindable;
		this.isSideEffecting = builder.isSideEffecting;
		this.ignoreRowAccessControl = builder.ignoreRowAccessControl;
	}

	public String getName() {
		return name;
	}

	public EdmEntitySet getEntitySet() {
		return entitySet;
	}

	public EdmType getReturnType() {
		return returnType;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public List<EdmFunctionParameter> getParameters() {
		return parameters;
	}

	public String getBindingEntitySetName() {
		return bindingEntitySetName;
	}

	public boolean IsBindable() {
		return isBindable;
	}

	public boolean IsSideEffecting() {
		return isSideEffecting;
	}

	public boolean ignoreRowAccessControl() {
		return ignoreRowAccessControl;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Package-private; the context receives the import together with a new, empty Builder and
	 * returns the builder to use.
	 */
	static Builder newBuilder(EdmFunctionImport functionImport, BuilderContext context) {
		return context.newBuilder(functionImport, new Builder());
	}

	public static class Builder extends EdmItem.Builder<EdmFunctionImport, Builder> {

		private String name;
		private EdmEntitySet.Builder entitySet;
		private String entitySetName;
		private EdmType returnType;
		private EdmType.Builder<?, ?> returnTypeBuilder;
		private String returnTypeName;
		private String httpMethod;
		private final List<EdmFunctionParameter.Builder> parameters = new ArrayList<EdmFunctionParameter.Builder>();
		private boolean isCollection;
		private String bindingEntitySetName;
		private boolean isBindable;
		private boolean isSideEffecting;
		private boolean ignoreRowAccessControl;

		@Override
		Builder newBuilder(EdmFunctionImport functionImport, BuilderContext context) {
			// The return type is set as a built EdmType, not as a builder, so build() passes it on
			// unchanged.
			Builder builder = new Builder().setName(functionImport.name).setHttpMethod(functionImport.httpMethod)
					.setReturnType(functionImport.returnType)
					.setBindingEntitySetName(functionImport.bindingEntitySetName)
					.setIsBindable(functionImport.isBindable).setIsSideEffecting(functionImport.isSideEffecting)
					.setIgnoreRowAccessControl(functionImport.ignoreRowAccessControl);
			// With no entity set the builder's stays null, and build() then passes null.
			if (functionImport.entitySet != null) {
				builder.setEntitySet(EdmEntitySet.newBuilder(functionImport.entitySet, context));
			}
			// Each parameter is turned back into a builder with the same context, keeping the
			// original order.
			for (EdmFunctionParameter parameter : functionImport.parameters) {
				builder.parameters.add(EdmFunctionParameter.newBuilder(parameter, context));
			}
			return builder.setDocumentation(functionImport.getDocumentation());
		}

		/**
		 * Builds the entity set, return type and parameter builders held; a return type builder
		 * wins over a plain return type.
		 */
		public EdmFunctionImport build() {
			// Parameters are built in the order they were added, which is the order getParameters
			// later returns.
			List<EdmFunctionParameter> builtParameters = new ArrayList<EdmFunctionParameter>();
			for (EdmFunctionParameter.Builder parameter : parameters) {
				builtParameters.add(parameter.build());
			}
			return new EdmFunctionImport(this, entitySet == null ? null : entitySet.build(),
					returnTypeBuilder != null ? returnTypeBuilder.build() : returnType, ImmutableList.copyOf(builtParameters));
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setEntitySet(EdmEntitySet.Builder entitySet) {
			this.entitySet = entitySet;
			return this;
		}

		/**
		 * Stored apart from the value of the other overload, and neither overload clears the
		 * other.
		 */
		public Builder setReturnType(EdmType returnType) {
			this.returnType = returnType;
			return this;
		}

		public Builder setReturnType(EdmType.Builder<?, ?> returnType) {
			this.returnTypeBuilder = returnType;
			return this;
		}

		public Builder setHttpMethod(String httpMethod) {
			this.httpMethod = httpMethod;
			return this;
		}

		public Builder addParameters(EdmFunctionParameter.Builder... parameters) {
			return addParameters(Arrays.asList(parameters));
		}

		/**
		 * Appends to what was added before; a null list throws NullPointerException from addAll.
		 */
		public Builder addParameters(List<EdmFunctionParameter.Builder> parameters) {
			this.parameters.addAll(parameters);
			return this;
		}

		public Builder setBindingEntitySetName(String bindingEntitySetName) {
			this.bindingEntitySetName = bindingEntitySetName;
			return this;
		}

		/**
		 * Unless this is true, getStaticBindingFunctions never lists the import, whatever its
		 * binding entity set name.
		 */
		public Builder setIsBindable(boolean isBindable) {
			this.isBindable = isBindable;
			return this;
		}

		public Builder setIsSideEffecting(boolean isSideEffecting) {
			this.isSideEffecting = isSideEffecting;
			return this;
		}

		public Builder setIgnoreRowAccessControl(boolean ignoreRowAccessControl) {
			this.ignoreRowAccessControl = ignoreRowAccessControl;
			return this;
		}

		public String getEntitySetName() {
			return entitySetName;
		}

		/**
		 * Kept on the builder only; build() takes the entity set from setEntitySet instead.
		 */
		public Builder setEntitySetName(String entitySetName) {
			this.entitySetName = entitySetName;
			return this;
		}

		public String getReturnTypeName() {
			return returnTypeName;
		}

		/**
		 * Kept on the builder only; build() takes the return type from the setReturnType overloads
		 * instead.
		 */
		public Builder setReturnTypeName(String returnTypeName) {
			this.returnTypeName = returnTypeName;
			return this;
		}

		public boolean isCollection() {
			return isCollection;
		}

		public Builder setIsCollection(boolean isCollection) {
			this.isCollection = isCollection;
			return this;
		}

		public String getName() {
			return name;
		}

		public String getHttpMethod() {
			return httpMethod;
		}

		/**
		 * Returns the live list, so adding to it adds parameters to the next build().
		 */
		public List<EdmFunctionParameter.Builder> getParameters() {
			return parameters;
		}
	}
}
