/*
 * Maps a row of the Customers table and exposes it through the data service under the names in
 * each @DataServiceColumn, which differ from several field names such as cp, loc, empNum and grp.
 * The entity holds contact and classification values, plus lazily loaded links to a group, a
 * reseller, a user storage and the customer's tenants. Accessors only read and write the fields,
 * with no checks and no copies.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A hosted customer: the tenants of one company owner, with the group its users are in.
 */
@Entity
@Table(name = "Customers")
@DataService(entitySetName = "Customers", entityName = "Customer")
public class Customer extends BaseObject {

	private static final long serialVersionUID = 374928266047135427L;

	/**
	 * No generator is declared, so the id must be assigned before the row is persisted.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status;

	/**
	 * Exposed as ContactPerson; with no column name given, the database column takes the field
	 * name, up to 50 characters.
	 */
	@Column(length = 50)
	@DataServiceColumn(name = "ContactPerson")
	private String cp;

	@Column(length = 50)
	@DataServiceColumn(name = "Phone")
	private String phone;

	@Column(length = 100)
	@DataServiceColumn(name = "Email")
	private String email;

	@Column(length = 100)
	@DataServiceColumn(name = "Country")
	private String country;

	/**
	 * Exposed as Location in the data service.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Location")
	private String loc;

	@DataServiceColumn(name = "EmployeeCount")
	private Integer empNum;

	/**
	 * Stored with both date and time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "CreationDate")
	private Date creationDate;

	@Column(length = 100)
	@DataServiceColumn(name = "Type")
	private String type;

	@Column(length = 100)
	@DataServiceColumn(name = "Industry")
	private String industry;

	@Column(length = 100)
	@DataServiceColumn(name = "InstallationNumber")
	private String installationNumber;

	/**
	 * One-to-one through the Grp_Id foreign key; marked lazy, so the group is meant to be fetched
	 * on first access rather than with the customer.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Grp_Id")
	@DataServiceColumn(name = "Group")
	private Grp grp;

	/**
	 * Many customers may point at one reseller, joined on Reseller_Id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Reseller_Id")
	@DataServiceColumn(name = "Reseller")
	private Reseller reseller;

	/**
	 * Many customers may point at one user storage, joined on UsersStorage_Id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "UsersStorage_Id")
	@DataServiceColumn(name = "UsersStorage")
	private UsersStorage usersStorage;

	/** The customer's tenants (their Customer). */
	@OneToMany(mappedBy = "customer", fetch = FetchType.LAZY)
	@DataServiceColumn(name = "Tenants")
	private List<Tenant> tenants;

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

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public Integer getEmpNum() {
		return empNum;
	}

	public void setEmpNum(Integer empNum) {
		this.empNum = empNum;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getInstallationNumber() {
		return installationNumber;
	}

	public void setInstallationNumber(String installationNumber) {
		this.installationNumber = installationNumber;
	}

	public Grp getGrp() {
		return grp;
	}

	public void setGrp(Grp grp) {
		this.grp = grp;
	}

	public Reseller getReseller() {
		return reseller;
	}

	public void setReseller(Reseller reseller) {
		this.reseller = reseller;
	}

	public UsersStorage getUsersStorage() {
		return usersStorage;
	}

	public void setUsersStorage(UsersStorage usersStorage) {
		this.usersStorage = usersStorage;
	}

	/**
	 * Returns the field itself, so adding or removing elements changes this entity's collection.
	 * Because the relation is mappedBy "customer", the stored link changes only when a tenant's
	 * customer field changes.
	 */
	public List<Tenant> getTenants() {
		return tenants;
	}

	/**
	 * Replaces the collection reference only; the tenants' own customer fields are not touched.
	 */
	public void setTenants(List<Tenant> tenants) {
		this.tenants = tenants;
	}
}
