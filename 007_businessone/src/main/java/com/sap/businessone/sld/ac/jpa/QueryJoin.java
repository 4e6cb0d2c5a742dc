/*
 * Describes one join in a parsed query: its kind, the entity on each side and the column on each
 * side. It is a mutable value object whose equals and hashCode compare all five fields, so joins
 * built from the same parts count as equal in sets and maps.
 */
package com.sap.businessone.sld.ac.jpa;

public class QueryJoin {

	private QueryJoinType type;
	
	private QueryEntity leftClass;
	
	private QueryEntity rightClass;
	
	private String leftColumn;
	
	private String rightColumn;
	
	/**
	 * Leaves every field null; equals and hashCode treat two nulls as matching.
	 */
	public QueryJoin() {
	}

	public QueryJoin(QueryJoinType type, QueryEntity leftClass,
			QueryEntity rightClass, String leftColumn, String rightColumn) {
		super();
		this.type = type;
		this.leftClass = leftClass;
		this.rightClass = rightClass;
		this.leftColumn = leftColumn;
		this.rightColumn = rightColumn;
	}

	public QueryJoinType getType() {
		return type;
	}

	public QueryEntity getLeftClass() {
		return leftClass;
	}

	public QueryEntity getRightClass() {
		return rightClass;
	}

	public String getLeftColumn() {
		return leftColumn;
	}

	public String getRightColumn() {
		return rightColumn;
	}

	/**
	 * Changing a field after the join is stored in a hashed collection changes its hash, so the
	 * collection would no longer find it.
	 */
	public void setType(QueryJoinType type) {
		this.type = type;
	}

	public void setLeftEntity(QueryEntity leftClass) {
		this.leftClass = leftClass;
	}

	public void setRightEntity(QueryEntity rightClass) {
		this.rightClass = rightClass;
	}

	public void setLeftColumn(String leftColumn) {
		this.leftColumn = leftColumn;
	}

	public void setRightColumn(String rightColumn) {
		this.rightColumn = rightColumn;
	}

	@Override
	public String toString() {
		return "QueryJoin [type=" + type + ", leftClass=" + leftClass
				+ ", rightClass=" + rightClass + ", leftColumn=" + leftColumn
				+ ", rightColumn=" + rightColumn + "]";
	}

	@Override
	public int hashCode() {
		// Each field folds in with multiplier 31 and a null field counts as 0, so an all-null join
		// hashes to 31^5 = 28629151.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((leftColumn == null) ? 0 : leftColumn.hashCode());
		result = prime * result
				+ ((leftClass == null) ? 0 : leftClass.hashCode());
		result = prime * result
				+ ((rightColumn == null) ? 0 : rightColumn.hashCode());
		result = prime * result
				+ ((rightClass == null) ? 0 : rightClass.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain QueryJoin.
		if (getClass() != obj.getClass())
			return false;
		QueryJoin other = (QueryJoin) obj;
		if (leftColumn == null) {
			if (other.leftColumn != null)
				return false;
		} else if (!leftColumn.equals(other.leftColumn))
			return false;
		if (leftClass == null) {
			if (other.leftClass != null)
				return false;
		} else if (!leftClass.equals(other.leftClass))
			return false;
		if (rightColumn == null) {
			if (other.rightColumn != null)
				return false;
		} else if (!rightColumn.equals(other.rightColumn))
			return false;
		if (rightClass == null) {
			if (other.rightClass != null)
				return false;
		} else if (!rightClass.equals(other.rightClass))
			return false;
		// Enum constants are single instances, so reference comparison is enough.
		if (type != other.type)
			return false;
		return true;
	}
	
}
