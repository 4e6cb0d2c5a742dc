/*
 * Maps the rows of a database view as a read model of users for the first service version. Because
 * the table name points at the view, the columns come from the view's definition, and writes
 * through this entity depend on the database allowing them on that view.
 */
package com.sap.businessone.sld.model.w1;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A system user with the id of its role, as the first version of the service reads it from the
 * Users_View_v01 view (like B1UserBindingv1 from B1UserBindings_View_v01).
 */
@Entity
@Table(name = "Users_View_v01")
public class Userv1 extends BaseObject {

	private static final long serialVersionUID = 706303926840555785L;

	@Id
	@DataServiceColumn(name = "Id")
	private Integer id;

	/**
	 * Names may be up to 250 characters, longer than the 100 allowed for status.
	 */
	@Column(length = 250)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status;

	/**
	 * A Boolean, so besides true and false it can be null when the view gives no value; callers
	 * must not unbox it blindly.
	 */
	@DataServiceColumn(name = "Deleted")
	private Boolean deleted;

	/**
	 * Only the role's id, not a relation, so no role entity is loaded with the user.
	 */
	@DataServiceColumn(name = "RoleId")
	private Integer roleId;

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}
}
