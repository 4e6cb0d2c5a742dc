/*
 * Maps the TaskProperties table as a JPA entity: one named value with a description, belonging to
 * a task through Task_Id.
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
 * A named parameter of a task, in the TaskProperties table.
 */
@Entity
@Table(name = "TaskProperties")
@DataService(entitySetName = "TaskProperties", entityName = "TaskProperty")
public class TaskProperty extends BaseObject {

	private static final long serialVersionUID = 437279802775909014L;

	/**
	 * Caller-assigned, as no generator is declared.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The name is not declared unique, so one task can hold several properties under the same
	 * name.
	 */
	@Column(length = 250)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * The value is text of up to 4000 characters, so numbers or flags stored here must be parsed
	 * by the caller.
	 */
	@Column(length = 4000)
	@DataServiceColumn(name = "Value")
	private String value;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * Many properties point to one task; the task is loaded lazily, so reading it needs an open
	 * persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Task_Id")
	@DataServiceColumn(name = "Task")
	private Task task;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}
}
