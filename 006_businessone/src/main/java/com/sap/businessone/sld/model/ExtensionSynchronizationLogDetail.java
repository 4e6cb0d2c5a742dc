/*
 * Maps one row of ExtensionSynchronizationLogDetails, linked lazily to the
 * ExtensionSynchronizationLog it belongs to. It records an extension's name, version, provider and
 * type, the outcome status, the time, an error message and details. All fields are plain values
 * with direct accessors, and the id comes from a database sequence.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The result for one extension of a synchronization of the extension repository.
 */
@Entity
@Table(name = "ExtensionSynchronizationLogDetails")
@DataService(entitySetName = "ExtensionSynchronizationLogDetails", entityName = "ExtensionSynchronizationLogDetail")
public class ExtensionSynchronizationLogDetail extends BaseObject {

	private static final long serialVersionUID = 132231022583518700L;

	/**
	 * Each insert draws the next value of SEQ_EXTENSIONSYNCHRONIZATIONLOGDETAILS_ID; with
	 * allocationSize 1, no block of ids is cached in memory.
	 */
	@Id
	@GeneratedValue(generator = "ExtensionSynchronizationLogDetails")
	@SequenceGenerator(name = "ExtensionSynchronizationLogDetails", sequenceName = "SEQ_EXTENSIONSYNCHRONIZATIONLOGDETAILS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ExtensionSynchronizationLog_Id")
	private ExtensionSynchronizationLog extensionSynchronizationLog;

	/**
	 * Name, version, provider and type are text copied into the row, not a reference to an
	 * extension entity, so the row keeps its values even if the extension later changes.
	 */
	@Column(length = 250)
	@DataServiceColumn(name = "ExtensionName")
	private String extensionName;

	@Column(length = 100)
	@DataServiceColumn(name = "ExtensionVersion")
	private String extensionVersion;

	@Column(length = 250)
	@DataServiceColumn(name = "ExtensionProvider")
	private String extensionProvider;

	@Column(length = 100)
	@DataServiceColumn(name = "ExtensionType")
	private String extensionType;

	/**
	 * Free text of up to 100 characters; no enum limits the values it can take.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status;

	/**
	 * Stored with both date and time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "DateTime")
	private Date dateTime;

	/**
	 * Defined for up to 2048 characters, with details allowing 4000; nothing in this class
	 * shortens longer values.
	 */
	@Column(length = 2048)
	@DataServiceColumn(name = "ErrorMessage")
	private String errorMessage;

	@Column(length = 4000)
	@DataServiceColumn(name = "Details")
	private String details;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ExtensionSynchronizationLog getExtensionSynchronizationLog() {
		return extensionSynchronizationLog;
	}

	public void setExtensionSynchronizationLog(ExtensionSynchronizationLog extensionSynchronizationLog) {
		this.extensionSynchronizationLog = extensionSynchronizationLog;
	}

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}

	public String getExtensionVersion() {
		return extensionVersion;
	}

	public void setExtensionVersion(String extensionVersion) {
		this.extensionVersion = extensionVersion;
	}

	public String getExtensionProvider() {
		return extensionProvider;
	}

	public void setExtensionProvider(String extensionProvider) {
		this.extensionProvider = extensionProvider;
	}

	public String getExtensionType() {
		return extensionType;
	}

	public void setExtensionType(String extensionType) {
		this.extensionType = extensionType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
