/*
 * Binds a customer row to fields named by DataServiceColumn, with nested binding objects for the
 * users storage and for each user and tenant. Scalar fields are strings or boxed numbers, so any
 * of them may be null when its column is absent. The list getters return the live lists, and the
 * list setters keep the caller's reference without copying, so whoever holds a list shares it with
 * this object.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.complextype.UserParam;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer to provision: its own data (the columns of the Customer entity), its users, and the
 * tenants to create for it. The lists start empty.
 */
public class CustomerParam {

	/**
	 * Boxed, so an unset ID reads as null and is not confused with an ID of 0.
	 */
	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * "Customer" or "TrialCustomer".
	 */
	@DataServiceColumn(name = "Type")
	private String type;

	@DataServiceColumn(name = "Status")
	private String status;

	@DataServiceColumn(name = "InstallationNumber")
	private String installationNumber;

	@DataServiceColumn(name = "ContactPerson")
	private String contactPerson;

	@DataServiceColumn(name = "Country")
	private String country;

	@DataServiceColumn(name = "Description")
	private String description;

	@DataServiceColumn(name = "Email")
	private String email;

	/**
	 * Integer rather than int, so a missing count stays null instead of turning into 0.
	 */
	@DataServiceColumn(name = "EmployeeCount")
	private Integer employeeCount;

	@DataServiceColumn(name = "Industry")
	private String industry;

	@DataServiceColumn(name = "Location")
	private String location;

	@DataServiceColumn(name = "Phone")
	private String phone;

	/**
	 * Carried as one opaque string, which this class neither parses nor limits in size.
	 */
	@DataServiceColumn(name = "ExtraData")
	private String extraData;

	/**
	 * For a trial customer: the trial request the customer is created for.
	 */
	@DataServiceColumn(name = "TrialRequestID")
	private Integer trialRequestID;

	/**
	 * Where the folders of the customer's users are created.
	 */
	@DataServiceColumn(name = "UsersStorage")
	private UsersStorageParam usersStorageParam;

	/**
	 * UserParam comes from the complextype package, while the other nested types here sit in this
	 * binding package.
	 */
	@DataServiceColumn(name = "Users")
	private List<UserParam> users = new ArrayList<UserParam>();

	/**
	 * Each TenantParam keeps its own users list, so users listed here and users listed on a tenant
	 * are separate lists.
	 */
	@DataServiceColumn(name = "Tenants")
	private List<TenantParam> tenants = new ArrayList<TenantParam>();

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getInstallationNumber() {
		return installationNumber;
	}

	public void setInstallationNumber(String installationNumber) {
		this.installationNumber = installationNumber;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getEmployeeCount() {
		return employeeCount;
	}

	public void setEmployeeCount(Integer employeeCount) {
		this.employeeCount = employeeCount;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public Integer getTrialRequestID() {
		return trialRequestID;
	}

	public void setTrialRequestID(Integer trialRequestID) {
		this.trialRequestID = trialRequestID;
	}

	public UsersStorageParam getUsersStorageParam() {
		return usersStorageParam;
	}

	public void setUsersStorageParam(UsersStorageParam usersStorageParam) {
		this.usersStorageParam = usersStorageParam;
	}

	/**
	 * Hands out the list itself, so adding to the result adds users to this customer.
	 */
	public List<UserParam> getUsers() {
		return users;
	}

	/**
	 * Keeps the caller's list as it is, and passing null makes getUsers return null from then on.
	 */
	public void setUsers(List<UserParam> users) {
		this.users = users;
	}

	public List<TenantParam> getTenants() {
		return tenants;
	}

	/**
	 * Replaces the list reference with no copy, so later changes the caller makes to its list show
	 * up here.
	 */
	public void setTenants(List<TenantParam> tenants) {
		this.tenants = tenants;
	}
}
