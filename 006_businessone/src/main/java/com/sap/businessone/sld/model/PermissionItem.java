/*
 * Maps a row of PermissionItems, published as an entity set, that pairs a name and an operation
 * with the resource they apply to.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An operation on a resource that a role permits.
 */
@Entity
@Table(name = "PermissionItems")
@DataService(entitySetName = "PermissionItems", entityName = "PermissionItem")
public class PermissionItem extends BaseObject {

	private static final long serialVersionUID = 748208360026840979L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 250)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * The operation is free text of up to 100 characters; nothing here checks it against a fixed
	 * set.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Operation")
	private String operation;

	/**
	 * Many items may share one resource. It is loaded lazily and published as Resource.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Resource_Id")
	@DataServiceColumn(name = "Resource")
	private Resource resource;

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

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
