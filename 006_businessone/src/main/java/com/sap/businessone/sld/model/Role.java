/*
 * Maps the Roles table as a JPA entity and links each role to many permission items through the
 * RolePermissionItems join table.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A role of a group; its permission items say what the group's users may do.
 */
@Entity
@Table(name = "Roles")
@DataService(entitySetName = "Roles", entityName = "Role")
public class Role extends BaseObject {

	private static final long serialVersionUID = 439866794633093526L;

	/**
	 * Assigned by the caller, since no generator is declared.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Role owns this many-to-many, so adding items to the list or removing them changes the rows
	 * of RolePermissionItems (Role_Id, PermissionItem_Id) when flushed. On a new Role the list is
	 * null until set; on a loaded Role it is fetched lazily on first access.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "RolePermissionItems", joinColumns = @JoinColumn(name = "Role_Id"), inverseJoinColumns = @JoinColumn(name = "PermissionItem_Id"))
	@DataServiceColumn(name = "PermissionItems")
	private List<PermissionItem> permissionItems;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PermissionItem> getPermissionItems() {
		return permissionItems;
	}

	public void setPermissionItems(List<PermissionItem> permissionItems) {
		this.permissionItems = permissionItems;
	}
}
