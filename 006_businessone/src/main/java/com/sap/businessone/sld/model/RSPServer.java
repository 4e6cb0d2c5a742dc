/*
 * Holds one row of the RSPServers table as a JPA entity, and gives each exposed field a
 * data-service name through @DataServiceColumn. Because @Id sits on a field, the provider uses
 * field access: it reads and writes the fields directly, so the getters and setters serve callers
 * and hold no logic. Every rule here comes from the mapping annotations.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sp.ServiceProviderGenericObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A remote support platform server a service unit may point to.
 */
@Entity
@Table(name = "RSPServers")
@DataService(entitySetName = "RSPServers", entityName = "RSPServer")
public class RSPServer extends ServiceProviderGenericObject {

	private static final long serialVersionUID = 341484687693700888L;

	/**
	 * No generator is declared, so the caller must assign the id before persisting.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Declared unique, so where the schema carries the constraint, a second server with the same
	 * name fails when its insert is flushed.
	 */
	@Column(name = "Name", unique = true, length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(name = "AccessURL", length = 2000)
	@DataServiceColumn(name = "AccessURL")
	private String accessUrl;

	/**
	 * No column name is given, so the column takes the field name; the unnamed monitoring columns
	 * below do the same.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Version")
	private String version;

	/**
	 * Fetched lazily: the machine is loaded on first access, which needs an open persistence
	 * context.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id")
	@DataServiceColumn(name = "Machine")
	private LogicalMachine logicalMachine;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * A new object starts as Online; loading a row replaces this with the stored value, even when
	 * that value is null.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus;

	@Column(length = 100)
	private String monitoringStatus;

	/**
	 * TIMESTAMP keeps both the date and the time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	@Column(length = 2048)
	private String monitoringMessage;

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

	public String getAccessUrl() {
		return accessUrl;
	}

	public void setAccessUrl(String accessUrl) {
		this.accessUrl = accessUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public LogicalMachine getLogicalMachine() {
		return logicalMachine;
	}

	public void setLogicalMachine(LogicalMachine logicalMachine) {
		this.logicalMachine = logicalMachine;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLifeCycleStatus() {
		return lifeCycleStatus;
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		this.lifeCycleStatus = lifeCycleStatus;
	}

	public String getMonitoringStatus() {
		return monitoringStatus;
	}

	public void setMonitoringStatus(String monitoringStatus) {
		this.monitoringStatus = monitoringStatus;
	}

	public Date getMonitoringTime() {
		return monitoringTime;
	}

	public void setMonitoringTime(Date monitoringTime) {
		this.monitoringTime = monitoringTime;
	}

	public String getMonitoringMessage() {
		return monitoringMessage;
	}

	public void setMonitoringMessage(String monitoringMessage) {
		this.monitoringMessage = monitoringMessage;
	}
}
