/*
 * Maps one parent-child edge between groups in GroupRelationships, keeping both ends as bare group
 * ids rather than mapped relations.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Makes one group the child of another; a child group's users are seen by the parent's.
 */
@Entity
@Table(name = "GroupRelationships")
@DataService(entitySetName = "GroupRelationships", entityName = "GroupRelationship")
public class GroupRelationship extends BaseObject {

	private static final long serialVersionUID = 288692681155198604L;

	/**
	 * No generator is declared, so the id must be assigned before the row is persisted.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Child and parent are plain integers, so nothing in the mapping checks that either id names a
	 * group.
	 */
	@DataServiceColumn(name = "GroupID")
	private Integer groupID;

	@DataServiceColumn(name = "ParentGroup")
	private Integer parentGroup;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getGroupID() {
		return groupID;
	}

	public void setGroupID(Integer groupID) {
		this.groupID = groupID;
	}

	public Integer getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(Integer parentGroup) {
		this.parentGroup = parentGroup;
	}
}
