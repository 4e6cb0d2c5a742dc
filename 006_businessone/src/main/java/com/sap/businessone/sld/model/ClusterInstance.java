/*
 * JPA entity for one cluster instance in ClusterInstances. An instance is identified by a
 * sequence-generated id and a unique name, and its status is stored as the enum's name.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A server instance of a cluster; one of them is active at a time.
 */
@Entity
@Table(name = "ClusterInstances")
public class ClusterInstance extends BaseObject {

	private static final long serialVersionUID = 540488016461821636L;

	/**
	 * allocationSize 1 takes one sequence value per insert, so ids follow the sequence with no
	 * gaps held in memory.
	 */
	@Id
	@GeneratedValue(generator = "ClusterInstances")
	@SequenceGenerator(name = "ClusterInstances", sequenceName = "SEQ_CLUSTERINSTANCES_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(unique = true, length = 250)
	private String name;

	/**
	 * STRING stores "Active" or "Inactive", so renaming a constant breaks rows already saved,
	 * while reordering the constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(length = 20)
	private Status status;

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

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public static enum Status {
		Active, Inactive
	}
}
