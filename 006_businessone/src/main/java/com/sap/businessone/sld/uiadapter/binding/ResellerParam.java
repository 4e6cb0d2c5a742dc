/*
 * Binds a reseller row to fields named by DataServiceColumn, mixing plain columns, single nested
 * references to repositories, and lists of nested authorizations, service units and users. Plain
 * fields are strings or boxed numbers and may be null, and the two repository references stay null
 * until set. List getters return the live lists, and list setters keep the caller's reference
 * without a copy.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.complextype.TaskAuthorizationParam;
import com.sap.businessone.sld.complextype.UserParam;

import java.util.ArrayList;
import java.util.List;

/**
 * A reseller to create: its own data, the task types it is authorized for, the service units and
 * repositories it may use, and its users. The lists start empty.
 */
public class ResellerParam {

	/**
	 * Boxed, so a reseller without an ID yet reads as null rather than 0.
	 */
	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Status")
	private String status;

	@DataServiceColumn(name = "ContactPerson")
	private String contactPerson;

	@DataServiceColumn(name = "Country")
	private String country;

	@DataServiceColumn(name = "Description")
	private String description;

	@DataServiceColumn(name = "Email")
	private String email;

	@DataServiceColumn(name = "EmployeeCount")
	private Integer employeeCount;

	@DataServiceColumn(name = "Location")
	private String location;

	@DataServiceColumn(name = "Phone")
	private String phone;

	/**
	 * TaskAuthorizationParam and UserParam come from the complextype package, while the other
	 * nested types sit in this binding package.
	 */
	@DataServiceColumn(name = "Auths")
	private List<TaskAuthorizationParam> auths = new ArrayList<TaskAuthorizationParam>();

	/**
	 * ServiceUnitParam is the same type TenantParam uses for its service unit, so both refer to
	 * service units the same way.
	 */
	@DataServiceColumn(name = "ServiceUnits")
	private List<ServiceUnitParam> serviceUnits = new ArrayList<ServiceUnitParam>();

	/**
	 * A single reference rather than a list, so a reseller names at most one implementation
	 * repository, and null means none was given.
	 */
	@DataServiceColumn(name = "ImplementationRepository")
	private ImplementationRepositoryParam implementationRepository;

	/**
	 * Also a single reference by ID, null until setCompanyTemplateRepository is called.
	 */
	@DataServiceColumn(name = "CompanyTemplateRepository")
	private CompanyTemplateRepositoryParam companyTemplateRepository;

	@DataServiceColumn(name = "Users")
	private List<UserParam> users = new ArrayList<UserParam>();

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	/**
	 * Returns the list itself, so adding to it changes this reseller's authorizations directly.
	 */
	public List<TaskAuthorizationParam> getAuths() {
		return auths;
	}

	/**
	 * Stores the given list without copying, and passing null makes getAuths return null
	 * afterwards.
	 */
	public void setAuths(List<TaskAuthorizationParam> auths) {
		this.auths = auths;
	}

	public List<ServiceUnitParam> getServiceUnits() {
		return serviceUnits;
	}

	public void setServiceUnits(List<ServiceUnitParam> serviceUnits) {
		this.serviceUnits = serviceUnits;
	}

	public ImplementationRepositoryParam getImplementationRepository() {
		return implementationRepository;
	}

	public void setImplementationRepository(ImplementationRepositoryParam implementationRepository) {
		this.implementationRepository = implementationRepository;
	}

	public CompanyTemplateRepositoryParam getCompanyTemplateRepository() {
		return companyTemplateRepository;
	}

	public void setCompanyTemplateRepository(CompanyTemplateRepositoryParam companyTemplateRepository) {
		this.companyTemplateRepository = companyTemplateRepository;
	}

	public List<UserParam> getUsers() {
		return users;
	}

	/**
	 * Replaces the users list reference, so changes the caller later makes to its list are seen
	 * here too.
	 */
	public void setUsers(List<UserParam> users) {
		this.users = users;
	}
}
