/*
 * Maps one row of DataAccessAuths: a grant tying a group id to a resource given by type name and
 * id, with an owner flag and the user and time of the last change. It carries no @DataService
 * annotation, and it keeps the group as a bare id rather than a mapped relation.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Grants a group access to one resource (an entity of a resource type, by id).
 */
@Entity
@Table(name = "DataAccessAuths")
public class DataAccessAuth extends BaseObject {

	private static final long serialVersionUID = 322406178685043819L;

	/**
	 * Ids come from SEQ_DATAACCESSAUTHS_ID with allocationSize 1, so each insert takes the next
	 * database value and no ids are reserved in memory.
	 */
	@Id
	@GeneratedValue(generator = "DataAccessAuths")
	@SequenceGenerator(name = "DataAccessAuths", sequenceName = "SEQ_DATAACCESSAUTHS_ID", allocationSize = 1)
	private Integer id;

	/**
	 * A plain integer column, so the mapping neither joins the group nor checks that it exists.
	 */
	@Column(name = "Grp_Id")
	private Integer grp_Id;

	@Column(length = 250)
	private String resourceType;

	private Integer resourceId;

	/**
	 * A boxed Boolean, so null is possible besides true and false.
	 */
	private Boolean isOwner;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;

	private Integer updateUser;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getGrp_Id() {
		return grp_Id;
	}

	public void setGrp_Id(Integer grp_Id) {
		this.grp_Id = grp_Id;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public Integer getResourceId() {
		return resourceId;
	}

	public void setResourceId(Integer resourceId) {
		this.resourceId = resourceId;
	}

	public Boolean getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(Boolean isOwner) {
		this.isOwner = isOwner;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Integer getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(Integer updateUser) {
		this.updateUser = updateUser;
	}
}
