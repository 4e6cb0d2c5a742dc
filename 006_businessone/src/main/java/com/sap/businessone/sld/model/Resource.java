/*
 * Maps the Resources table as a JPA entity with an id, a name and a type, each with a data-service
 * name.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A resource (entity set or function) that permission items grant operations on.
 */
@DataService(entitySetName = "Resources", entityName = "Resource")
@Entity
@Table(name = "Resources")
public class Resource extends BaseObject {

	private static final long serialVersionUID = 773933880639034604L;

	/**
	 * Nothing generates this id, so the caller sets it before persisting.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 250)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * The type is free text of up to 100 characters; no list of allowed values is enforced here.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Type")
	private String type;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
