/*
 * Base for named model properties that carry a name and an optional second name, dstName, with
 * documentation and annotations kept by EdmItem. Its Builder holds the same two names, and its
 * setters return the concrete builder type so that subclass call chains keep their type.
 */
package com.sap.businessone.odata4j.edm;

import com.sap.businessone.odata4j.core.DstNamed;
import com.sap.businessone.odata4j.core.ImmutableList;
import com.sap.businessone.odata4j.core.Named;

public abstract class EdmPropertyBase extends EdmItem implements Named,
		DstNamed {

	private final String name;
	private final String dstName;

	/**
	 * dstName stays null when this constructor is used.
	 */
	protected EdmPropertyBase(EdmDocumentation documentation,
			ImmutableList<EdmAnnotation<?>> annotations, String name) {
		super(documentation, annotations);
		this.name = name;
		this.dstName = null;
	}

	protected EdmPropertyBase(EdmDocumentation documentation,
			ImmutableList<EdmAnnotation<?>> annotations, String name,
			String dstName) {
		super(documentation, annotations);
		this.name = name;
		this.dstName = dstName;
	}

	public String getName() {
		return name;
	}

	public String getDstName() {
		return dstName;
	}

	public static abstract class Builder<T, TBuilder> extends
			EdmItem.Builder<T, TBuilder> implements Named, DstNamed {

		private String name;
		private String dstName;

		Builder(String name) {
			this(name, null);
		}

		Builder(String name, String dstName) {
			this.name = name;
			this.dstName = dstName;
		}

		public String getName() {
			return name;
		}

		public String getDstName() {
			return dstName;
		}

		/**
		 * The unchecked cast assumes TBuilder is the concrete subclass's own builder type; the
		 * setters return this builder typed as TBuilder so callers can keep chaining.
		 */
		@SuppressWarnings("unchecked")
		public TBuilder setName(String name) {
			this.name = name;
			return (TBuilder) this;
		}

		@SuppressWarnings("unchecked")
		public TBuilder setDstName(String dstName) {
			this.dstName = dstName;
			return (TBuilder) this;
		}

	}

}
