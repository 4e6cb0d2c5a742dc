/*
 * Maps the SInfos table as a JPA entity of name–value pairs. Unlike the other entities here it has
 * no @DataService annotation, though its fields carry data-service column names.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named value the server keeps about itself (version, keys...), in the SInfos table.
 */
@Entity
@Table(name = "SInfos")
public class SInfo extends BaseObject {

	private static final long serialVersionUID = 708661467307434840L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Names are declared unique, so each name holds one value; a value may run to 4000 characters.
	 */
	@Column(unique = true, length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(length = 4000)
	@DataServiceColumn(name = "Value")
	private String value;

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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
