/*
 * Represents one node of the XML tree of dependencies under an authorization entity, with
 * attributes id, ref, refBy and refTable and nested DependentEntity children of the same type.
 * validate checks this node's attributes, then recurses depth-first into the children and stops at
 * the first failure. The index and size accessors need the children list to be set.
 */
package com.sap.businessone.sld.ac.meta.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.StringUtils;

public class DependentEntity {

	private String id;
	private String ref;
	private String refBy;
	private String refTable;
	private List<DependentEntity> dependents;

	@XmlAttribute(name = "id")
	public String getId() {
		return this.id;
	}

	@XmlAttribute(name = "ref")
	public String getRef() {
		return this.ref;
	}

	@XmlAttribute(name = "refBy")
	public String getRefBy() {
		return this.refBy;
	}

	@XmlAttribute(name = "refTable")
	public String getRefTable() {
		return this.refTable;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public void setRefBy(String refBy) {
		this.refBy = refBy;
	}

	public void setRefTable(String refTable) {
		this.refTable = refTable;
	}

	@XmlElement(name = "DependentEntity")
	public List<DependentEntity> getDependents() {
		return this.dependents;
	}

	public void setDependents(List<DependentEntity> dependents) {
		this.dependents = dependents;
	}

	public boolean validate() {
		return validateInternal() && validateDependents();
	}

	/**
	 * Null or empty children pass. The first child whose validate fails, at any depth, returns
	 * false at once.
	 */
	boolean validateDependents() {
		if ((this.dependents != null) && !this.dependents.isEmpty()) {
			for (DependentEntity entity : this.dependents) {
				boolean validate = entity.validate();
				if (!validate) {
					return validate;
				}
			}
		}
		return true;
	}

	boolean validateInternal() {

		/*
		 * Validate id is not empty
		 */
		if (StringUtils.isBlank(this.id)) {
			return false;
		}

		/*
		 * If this dependency is based on a table, all 3 other attributes need
		 * to be set.
		 */
		if (!StringUtils.isBlank(this.refTable)) {
			if (StringUtils.isBlank(this.ref) || StringUtils.isBlank(this.refBy)) {
				return false;
			}

			/*
			 * If this dependency is not based on a table, exactly one of the
			 * dependency attributes (ref, refBy) has to be set.
			 */
		} else {
			// The XOR is true, and the node is rejected, when both are set (false ^ true) or both
			// are blank (true ^ false). ref alone gives false ^ false and refBy alone gives true ^
			// true, so each of those is accepted.
			if (StringUtils.isBlank(this.ref) ^ !StringUtils.isBlank(this.refBy)) {
				return false;
			}
		}

		return true;
	}

	public DependentEntity getDependentEntity(int i) {
		return this.dependents.get(i);
	}

	public int size() {
		return this.dependents.size();
	}

	@Override
	public String toString() {
		return "DependentEntity [id=" + this.id + ", ref=" + this.ref + ", refBy=" + this.refBy + ", refTable="
				+ this.refTable + ", dependents=" + this.dependents + "]";
	}
}
