/*
 * Maps the TaskAuthorizations table as a JPA entity that links a group to a task type and records
 * a permission type text. Both links are many-to-one and lazy, and the id comes from a database
 * sequence.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Permits a group to run tasks of one type.
 */
@Entity
@Table(name = "TaskAuthorizations")
@DataService(entitySetName = "TaskAuthorizations", entityName = "TaskAuthorization")
public class TaskAuthorization extends BaseObject {

	private static final long serialVersionUID = 673894484473951269L;

	/**
	 * Drawn from SEQ_TASKAUTHORIZATIONS_ID at persist, one value per insert since allocationSize
	 * is 1; the id is null before that.
	 */
	@Id
	@GeneratedValue(generator = "TaskAuthorizations")
	@SequenceGenerator(name = "TaskAuthorizations", sequenceName = "SEQ_TASKAUTHORIZATIONS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Many rows can name the same group and the same task type, and no unique constraint is
	 * declared on the pair, so the same pair may appear more than once.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Grp_Id")
	@DataServiceColumn(name = "Group")
	private Grp grp;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TaskType_Id")
	@DataServiceColumn(name = "TaskType")
	private TaskType taskType;

	/**
	 * Free text of up to 100 characters; its allowed values are not checked here.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "PermissionType")
	private String permissionType;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Grp getGrp() {
		return grp;
	}

	public void setGrp(Grp grp) {
		this.grp = grp;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public String getPermissionType() {
		return permissionType;
	}

	public void setPermissionType(String permissionType) {
		this.permissionType = permissionType;
	}
}
