/*
 * Records which of the four operations (insert, update, delete, query) are allowed on one named
 * resource. The nested Builder sets the name and turns flags on or off by writing directly into
 * the wrapped object. build hands back that same object.
 */
package com.sap.businessone.sld.app;

public class ResourcePermission {

	private String name;
	/**
	 * All four flags start true, so a permission built with only a name allows every operation.
	 */
	private boolean insertable = true;
	private boolean updatable = true;
	private boolean deletable = true;
	private boolean queryable = true;

	public String getName() {
		return name;
	}

	public boolean isInsertable() {
		return insertable;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public boolean isQueryable() {
		return queryable;
	}

	public static Builder newBuilder() {
		return new Builder(new ResourcePermission());
	}

	public static class Builder {

		private ResourcePermission rp;

		public Builder(ResourcePermission rp) {
			this.rp = rp;
		}

		public void setName(String name) {
			rp.name = name;
		}

		public void setInsertable(boolean insertable) {
			rp.insertable = insertable;
		}

		public void setUpdatable(boolean updatable) {
			rp.updatable = updatable;
		}

		public void setDeletable(boolean deletable) {
			rp.deletable = deletable;
		}

		public void setQueryable(boolean queryable) {
			rp.queryable = queryable;
		}

		public ResourcePermission build() {
			return rp;
		}

	}

}
