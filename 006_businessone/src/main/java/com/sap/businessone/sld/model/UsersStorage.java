/*
 * Maps the UsersStorages table as a JPA entity that extends BaseSharedFolder with its own id, two
 * URIs, a user name and password, and monitoring fields. Resellers link to it many-to-one, so one
 * storage can serve several resellers.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sharedFolder.BaseSharedFolder;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A network folder in which the users of customers and resellers get their own folders.
 */
@Entity
@Table(name = "UsersStorages")
@DataService(entitySetName = "UsersStorages", entityName = "UsersStorage")
public class UsersStorage extends BaseSharedFolder {

	private static final long serialVersionUID = 407548538826373170L;

	/**
	 * Caller-assigned, as no generator is declared.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The first URI is declared unique, so where the schema carries the constraint two storages
	 * cannot share it; uri2 has no such rule and may repeat or be null.
	 */
	@Column(unique = true, length = 2000)
	@DataServiceColumn(name = "URI")
	private String uri;

	@Column(length = 2000)
	@DataServiceColumn(name = "URI2")
	private String uri2;

	/**
	 * The user name and the password each fit in 250 characters, and the entity keeps them exactly
	 * as given to the setters.
	 */
	@Column(length = 250)
	@DataServiceColumn(name = "UserName")
	private String userName;

	@Column(length = 250)
	@DataServiceColumn(name = "UserPassword")
	private String userPassword;

	@Column(length = 100)
	private String monitoringStatus;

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

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri2() {
		return uri2;
	}

	public void setUri2(String uri2) {
		this.uri2 = uri2;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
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
