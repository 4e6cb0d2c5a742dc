/*
 * Holds one authorization entity read from XML: its id, resource type, exclusive-assignment and
 * self-contained flags as attributes, and a list of DependentEntity children. validate combines a
 * check on this entity's own fields with a recursive check of every dependent, and each
 * DependentEntity in turn checks its own children. The index and size accessors read the
 * dependents list directly, so they need it to have been set.
 */
package com.sap.businessone.sld.ac.meta.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.StringUtils;

public class AuthorizationEntity {

	private String id;

	private String classSimpleName;

	private String resourceType;

	private boolean exclusiveAssignment;

	private boolean selfContained;

	private List<DependentEntity> dependents;

	/**
	 * Indexes into dependents, which must be non-null, and follows List.get for indexes outside 0
	 * to size()-1.
	 */
	public DependentEntity getDependentEntity(int i) {
		return this.dependents.get(i);
	}

	@XmlElement(name = "DependentEntity")
	public List<DependentEntity> getDependents() {
		return this.dependents;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return this.id;
	}

	@XmlAttribute(name = "selfContained")
	public boolean isSelfContained() {
		return this.selfContained;
	}

	/**
	 * What kind of Resource this AuthorizationEntity represents.
	 */
	@XmlAttribute(name = "resourceType")
	public String getResourceType() {
		return this.resourceType;
	}

	@XmlAttribute(name = "exclusiveAssignment")
	public boolean isExclusiveAssignment() {
		return this.exclusiveAssignment;
	}

	public void setDependents(List<DependentEntity> dependents) {
		this.dependents = dependents;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSelfContained(boolean selfContained) {
		this.selfContained = selfContained;
	}

	public String getClassSimpleName() {
		return this.classSimpleName;
	}

	public void setClassSimpleName(String classSimpleName) {
		this.classSimpleName = classSimpleName;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public void setExclusiveAssignment(boolean exclusiveAssignment) {
		this.exclusiveAssignment = exclusiveAssignment;
	}

	public int size() {
		return this.dependents.size();
	}

	/**
	 * Short-circuits, so dependents are only walked when the id check passes.
	 */
	public boolean validate() {
		return validateInternal() && validateDependents();
	}

	/**
	 * A null or empty dependents list is valid. Otherwise the first failing dependent, checked
	 * recursively through its own children, makes the whole entity invalid.
	 */
	boolean validateDependents() {
		if ((this.dependents != null) && !this.dependents.isEmpty()) {
			for (DependentEntity entity : this.dependents) {
				boolean validate = entity.validate();
				if (!validate) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only the id is required, and resourceType and the flags are not checked. Blank means null,
	 * empty or whitespace only, so an id of "  " fails.
	 */
	boolean validateInternal() {
		/*
		 * Validate id is not empty
		 */
		if (StringUtils.isBlank(this.id)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "AuthorizationEntity [id=" + this.id + ", classSimpleName=" + this.classSimpleName + ", resourceType="
				+ this.resourceType + ", exclusiveAssignment=" + this.exclusiveAssignment + ", selfContained="
				+ this.selfContained + ", dependents=" + this.dependents + "]";
	}

}
