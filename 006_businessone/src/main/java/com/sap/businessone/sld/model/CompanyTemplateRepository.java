/*
 * JPA entity for one template folder row in CompanyTemplateRepositories, a kind of
 * BaseSharedFolder. It keeps the folder's unique URI, local mount point, the login name and
 * password used to reach it, and a description. It also holds an optional lazy link to a Reseller
 * and monitoring fields hidden from the data service. A static LOCK shared by all instances
 * serializes code that grants a repository.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sharedFolder.BaseSharedFolder;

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
 * A network folder holding company database templates, which a reseller may own.
 */
@Entity
@Table(name = "CompanyTemplateRepositories")
@DataService(entitySetName = "CompanyTemplateRepositories", entityName = "CompanyTemplateRepository")
public class CompanyTemplateRepository extends BaseSharedFolder {

	private static final long serialVersionUID = 837657334453092328L;

	/**
	 * No generator, so the caller sets the id.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Unique, so the same URI cannot be stored twice; the column holds up to 2000 characters.
	 */
	@Column(unique = true, length = 2000)
	@DataServiceColumn(name = "URI")
	private String uri;

	@Column(length = 2000)
	@DataServiceColumn(name = "MountPoint")
	private String mountPoint;

	@Column(length = 250)
	@DataServiceColumn(name = "UserName")
	private String userName;

	@Column(length = 250)
	@DataServiceColumn(name = "UserPassword")
	private String userPassword;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * One-to-one with the reseller through Reseller_Id. A null link leaves the repository with no
	 * reseller.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Reseller_Id")
	@DataServiceColumn(name = "Reseller")
	private Reseller reseller;

	@Column(length = 100)
	private String monitoringStatus;

	/**
	 * Stored as a full timestamp, and not exposed to the data service.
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

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Reseller getReseller() {
		return reseller;
	}

	public void setReseller(Reseller reseller) {
		this.reseller = reseller;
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

	/**
	 * Held while a repository is granted to a reseller, so two grants do not race.
	 */
	public static final Object LOCK = new Object();
}
