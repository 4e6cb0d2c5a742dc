/*
 * Maps one extension operation log row to the ExtensionStartStopLogs table through JPA, and
 * exposes the same fields as an OData entity through the DataService annotations. Each field has
 * both a column mapping and a DataServiceColumn name, so the table column and the OData property
 * are defined side by side. Plain getters and setters move values in and out and do no checks of
 * their own.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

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
 * The table name and the OData entity set name are the same string.
 */
@Entity
@Table(name = "ExtensionStartStopLogs")
@DataService(entitySetName = "ExtensionStartStopLogs", entityName = "ExtensionStartStopLog")
public class ExtensionStartStopLog extends BaseObject {
	private static final long serialVersionUID = -5818090166842630596L;

	/**
	 * Each new row takes its id from sequence SEQ_EXTENSIONSTARTSTOPLOGS_ID. With allocationSize
	 * 1, every insert draws exactly one value rather than a cached block. The column is named Id,
	 * while OData exposes it as ID.
	 */
	@Id
	@GeneratedValue(generator = "ExtensionStartStopLogs")
	@SequenceGenerator(name = "ExtensionStartStopLogs", sequenceName = "SEQ_EXTENSIONSTARTSTOPLOGS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	@Column(name = "Id")
	private Integer id;

	/**
	 * The column is declared NOT NULL, but the setter accepts null, so a missing name is only
	 * rejected when the row is written.
	 */
	@Column(nullable = false)
	@DataServiceColumn(name = "ExtensionName")
	private String extensionName;

	@Column(nullable = false)
	@DataServiceColumn(name = "ExtensionVersion")
	private String extensionVersion;

	/**
	 * This column and hostName have no nullable flag, so either may stay unset.
	 */
	@Column
	@DataServiceColumn(name = "ExtensionIdentifier")
	private String extensionIdentifier;

	@Column
	@DataServiceColumn(name = "HostName")
	private String hostName;

	@Column(nullable = false)
	@DataServiceColumn(name = "CompanyName")
	private String companyName;

	@Column(nullable = false)
	@DataServiceColumn(name = "UserName")
	private String userName;

	@Column(nullable = false)
	@DataServiceColumn(name = "Operation")
	private String operation;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "Timestamp")
	public Date timestamp;

	/**
	 * This column is optional and stays null unless error text is set.
	 */
	@Column
	@DataServiceColumn(name = "ErrorInfo")
	private String errorInfo;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extName) {
		this.extensionName = extName;
	}

	public String getExtensionVersion() {
		return extensionVersion;
	}

	public void setExtensionVersion(String extensionVersion) {
		this.extensionVersion = extensionVersion;
	}

	public String getExtensionIdentifier() {
		return extensionIdentifier;
	}

	public void setExtensionIdentifier(String extensionIdentifier) {
		this.extensionIdentifier = extensionIdentifier;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	/**
	 * The output includes every field except timestamp.
	 */
	@Override
	public String toString() {
		return "ExtensionSyncLog [id=" + id + ", extensionName=" + extensionName + ", extensionVersion="
				+ extensionVersion + ", extensionIdentifier=" + extensionIdentifier + ", hostName=" + hostName
				+ ", companyName=" + companyName + ", userName=" + userName + ", operation=" + operation
				+ ", errorInfo=" + errorInfo + "]";
	}
}
