/*
 * Holds one FROM-clause range variable together with its restriction clauses. Equality and hashing
 * use only className and alias, so two entries for the same entity and alias are equal whatever
 * enhancements they carry.
 */
package com.sap.businessone.sld.ac.jpa;

import java.util.List;

/**
 * One range variable of a parsed JPQL FROM clause: the entity (or "alias.field" path for a
 * reference entity) and its alias, plus the restrictions generated for it.
 */
public class QueryEntity {

	private String className;

	private String alias;

	/**
	 * Null until setEnhancements is called; hasEnhancement treats null and an empty list alike.
	 */
	private List<String> enhancements;

	public QueryEntity(String className, String alias) {
		this.className = className;
		this.alias = alias;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * A path such as "o.customer" names the entity through a field of another alias.
	 */
	public boolean isReferenceEntity() {
		// Any dot makes it a reference: "o.customer" gives true, "Order" gives false, and a null
		// class name gives false.
		return className != null && className.contains(".");
	}

	public List<String> getEnhancements() {
		return enhancements;
	}

	public void setEnhancements(List<String> enhancements) {
		// The caller's list is stored, not copied, so later changes to that list show up here.
		this.enhancements = enhancements;
	}

	public boolean hasEnhancement() {
		return enhancements != null && !enhancements.isEmpty();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961. The fields are the same
		// two that equals compares, which keeps hash and equality consistent.
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((className == null) ? 0 : className.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		QueryEntity other = (QueryEntity) obj;
		// Each field is compared null-safely: two nulls match, and a null never matches a value.
		return (alias == null ? other.alias == null : alias.equals(other.alias))
				&& (className == null ? other.className == null : className.equals(other.className));
	}

	@Override
	public String toString() {
		return "QueryEntity [className=" + className + ", alias=" + alias + ", enhancements=" + enhancements + "]";
	}

}
