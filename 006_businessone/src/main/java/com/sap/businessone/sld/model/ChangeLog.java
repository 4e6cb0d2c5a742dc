/*
 * JPA entity for one row of ChangeLogs: who did which operation on which resource, when, and
 * through which service request. Its details live in ChangeLogDetail rows. toSecurityString gives
 * the text the security code is built from, and toString gives a shorter form for logs. Details
 * cascade for every operation, so persisting or removing a log also persists or removes its
 * details.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One change (add, update, delete, read) of a resource, with the values of its properties in
 * the change log details. The security code is the SHA-1 of the security strings of the log and of
 * its details, so a changed row no longer matches it.
 */
@Entity
@Table(name = "ChangeLogs")
@DataService(entitySetName = "ChangeLogs", entityName = "ChangeLog")
public class ChangeLog extends BaseObject {

	private static final long serialVersionUID = 776275156575886053L;

	/**
	 * Assigned by the caller, since no generator is declared.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 100)
	@DataServiceColumn(name = "Operation")
	private String operation;

	@Column(length = 250)
	@DataServiceColumn(name = "ResourceType")
	private String resourceType;

	@Column(length = 100)
	@DataServiceColumn(name = "ResourceID")
	private String resourceId;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "TimeStamp")
	private Date timeStamp;

	/**
	 * The user name is a separate column, so the log still names the user when this link is null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "User_Id")
	@DataServiceColumn(name = "User")
	private User user;

	@Column(length = 250)
	@DataServiceColumn(name = "UserName")
	private String userName;

	@Column(length = 2000)
	@DataServiceColumn(name = "ServiceRequest")
	private String serviceRequest;

	@Column(length = 100)
	@DataServiceColumn(name = "ServiceRequestID")
	private String serviceRequestID;

	@Column(length = 100)
	@DataServiceColumn(name = "ServiceRequestType")
	private String serviceRequestType;

	/**
	 * Hidden from the data service and left out of toSecurityString, since it is derived from that
	 * string.
	 */
	@Column(length = 100)
	private String securityCode;

	/**
	 * Owned by the changeLog field of ChangeLogDetail. Adding a detail to this list alone does not
	 * set that field, so the caller sets both sides before saving.
	 */
	@OneToMany(mappedBy = "changeLog", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@DataServiceColumn(name = "ChangeLogDetails")
	private List<ChangeLogDetail> changeLogDetails;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getServiceRequest() {
		return serviceRequest;
	}

	public void setServiceRequest(String serviceRequest) {
		this.serviceRequest = serviceRequest;
	}

	public String getServiceRequestID() {
		return serviceRequestID;
	}

	public void setServiceRequestID(String serviceRequestID) {
		this.serviceRequestID = serviceRequestID;
	}

	public String getServiceRequestType() {
		return serviceRequestType;
	}

	public void setServiceRequestType(String serviceRequestType) {
		this.serviceRequestType = serviceRequestType;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public List<ChangeLogDetail> getChangeLogDetails() {
		return changeLogDetails;
	}

	public void setChangeLogDetails(List<ChangeLogDetail> changeLogDetails) {
		this.changeLogDetails = changeLogDetails;
	}

	/**
	 * Like toString, but without the id and the security code. The time is given in
	 * milliseconds, which reads the same for the Date set here and the Timestamp loaded back.
	 */
	public String toSecurityString() {
		// Nulls print as "null". For example, operation "Add" on resource "5" at 1000 ms, with the
		// rest null, gives "ChangeLog [operation=Add, resourceType=null, resourceId=5,
		// timeStamp=1000, userName=null, serviceRequest=null, serviceRequestID=null,
		// serviceRequestType=null]". Changing the format or the order of the fields changes every
		// code built over it, so stored codes would stop matching.
		return "ChangeLog [operation=" + operation + ", resourceType=" + resourceType + ", resourceId=" + resourceId
				+ ", timeStamp=" + (timeStamp == null ? null : timeStamp.getTime()) + ", userName=" + userName
				+ ", serviceRequest=" + serviceRequest + ", serviceRequestID=" + serviceRequestID
				+ ", serviceRequestType=" + serviceRequestType + "]";
	}

	@Override
	public String toString() {
		// Prints the Date through its own toString, so the output is for reading only. It includes
		// the id but leaves out the service request fields.
		return "ChangeLog [id=" + id + ", operation=" + operation + ", resourceType=" + resourceType + ", resourceId="
				+ resourceId + ", timeStamp=" + timeStamp + ", userName=" + userName + "]";
	}
}
