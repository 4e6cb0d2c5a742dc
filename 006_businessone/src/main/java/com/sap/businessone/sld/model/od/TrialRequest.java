/*
 * Maps one row of the TrialRequests table and also publishes it through the OData layer as the
 * TrialRequest entity of the TrialRequests set. Each field carries both its JPA mapping and its
 * service property name, and the two can differ. The class holds state only: plain getters and
 * setters, with no checks or defaults, so any rule on the values must be kept by the callers.
 */
package com.sap.businessone.sld.model.od;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A request for a trial made by a prospective customer.
 */
@Entity
@Table(name = "TrialRequests")
@DataService(entitySetName = "TrialRequests", entityName = "TrialRequest")
public class TrialRequest extends BaseObject {

	private static final long serialVersionUID = 539755302743089721L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 100)
	@DataServiceColumn(name = "Email")
	private String email;

	/**
	 * Free text of at most 100 characters; nothing here restricts which statuses may be stored.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "RequestStatus")
	private String requestStatus;

	/**
	 * TIMESTAMP keeps the time of day as well as the date, so two requests on the same day still
	 * order correctly.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "RequestDate")
	private Date requestDate;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "LastModifiedDate")
	private Date lastModifiedDate;

	/**
	 * Lazy fetch means the Customer may not be read with the request; touching it after the
	 * persistence context that loaded this object has closed can fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Customer_Id")
	@DataServiceColumn(name = "Customer")
	private Customer customer;

	/**
	 * The Java name is user, the column Processor_Id and the service property Processor; a rename
	 * must keep all three in step.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Processor_Id")
	@DataServiceColumn(name = "Processor")
	private User user;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(String requestStatus) {
		this.requestStatus = requestStatus;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
