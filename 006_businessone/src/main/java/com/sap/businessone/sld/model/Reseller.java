/*
 * Maps the Resellers table as a JPA entity whose id comes from a database sequence, and gives the
 * exposed fields data-service names. A reseller links to one group through a one-to-one join, and
 * to a users storage that many resellers may share; both links are fetched lazily. @Id sits on a
 * field, so the provider uses field access and the accessors are plain pass-throughs for callers.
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A reseller: a partner whose group manages customers and may own shared resources.
 */
@Entity
@Table(name = "Resellers")
@DataService(entitySetName = "Resellers", entityName = "Reseller")
public class Reseller extends BaseObject {

	private static final long serialVersionUID = 657217427212771635L;

	/**
	 * The id is drawn from sequence SEQ_RESELLERS_ID when the entity is persisted, so it is null
	 * on a new object until then. With allocationSize 1, each insert takes exactly one sequence
	 * value and no block of values is held in memory.
	 */
	@Id
	@GeneratedValue(generator = "Resellers")
	@SequenceGenerator(name = "Resellers", sequenceName = "SEQ_RESELLERS_ID", allocationSize = 1)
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
	 * Exposed as ContactPerson, but JPQL queries use the field name cp.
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
	 * Exposed as Location, just as empNum below is exposed as EmployeeCount.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Location")
	private String loc;

	@DataServiceColumn(name = "EmployeeCount")
	private Integer empNum;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "CreationDate")
	private Date creationDate;

	/**
	 * A Boolean wrapper, so it has three states: true, false, or null for a row where it was never
	 * set.
	 */
	@DataServiceColumn(name = "IsShared")
	private Boolean isShared;

	/**
	 * One-to-one through column Grp_Id; the group is loaded on first access, which needs an open
	 * persistence context.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Grp_Id")
	@DataServiceColumn(name = "Group")
	private Grp grp;

	/**
	 * Many resellers can point to the same storage through UsersStorage_Id; this link is lazy as
	 * well.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "UsersStorage_Id")
	@DataServiceColumn(name = "UsersStorage")
	private UsersStorage usersStorage;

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

	public Boolean getIsShared() {
		return isShared;
	}

	public void setIsShared(Boolean isShared) {
		this.isShared = isShared;
	}

	public Grp getGrp() {
		return grp;
	}

	public void setGrp(Grp grp) {
		this.grp = grp;
	}

	public UsersStorage getUsersStorage() {
		return usersStorage;
	}

	public void setUsersStorage(UsersStorage usersStorage) {
		this.usersStorage = usersStorage;
	}
}
