/*
 * Binds a tenant row to fields named by DataServiceColumn, with nested references for the service
 * unit, company database, SBO shared folder and licence file, and lists of users and extensions.
 * The customer link is a bare CustomerID number rather than a nested CustomerParam. Most fields
 * are boxed or strings and start null, while the one primitive flag starts false. List getters
 * return the live lists, and list setters keep the caller's reference without copying.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.complextype.UserParam;

import java.util.ArrayList;
import java.util.List;

/**
 * A tenant to create, register, duplicate or update: the service unit and company database it
 * lives in, its shared folder, licence file, users and extensions. The lists start empty.
 */
public class TenantParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Links to the customer by number only, so nothing here checks that such a customer exists.
	 */
	@DataServiceColumn(name = "CustomerID")
	private Integer customerID;

	@DataServiceColumn(name = "Status")
	private String status;

	@DataServiceColumn(name = "Purpose")
	private String purpose;

	@DataServiceColumn(name = "ContactPerson")
	private String contactPerson;

	@DataServiceColumn(name = "Phone")
	private String phone;

	@DataServiceColumn(name = "Email")
	private String email;

	@DataServiceColumn(name = "Description")
	private String description;

	@DataServiceColumn(name = "ExtraData")
	private String extraData;

	@DataServiceColumn(name = "ServiceUnit")
	private ServiceUnitParam serviceUnit;

	@DataServiceColumn(name = "CompanyDatabase")
	private CompanyDatabaseParam companyDatabase;

	@DataServiceColumn(name = "SBOSharedFolder")
	private SBOSharedFolderParam sboSharedFolder;

	/**
	 * A reference by ID, where null means no licence file was given.
	 */
	@DataServiceColumn(name = "LicenseFile")
	private LicenseFileParam licenseFile;

	/**
	 * UserParam comes from the complextype package and is the same type CustomerParam and
	 * ResellerParam use for their users.
	 */
	@DataServiceColumn(name = "Users")
	private List<UserParam> users = new ArrayList<UserParam>();

	@DataServiceColumn(name = "Extensions")
	private List<ExtensionParam> extensions = new ArrayList<ExtensionParam>();

	/**
	 * Whether a user given by system user name that SLD does not know yet is created.
	 */
	@DataServiceColumn(name = "CreateUserIfDoesNotExist")
	private boolean createUserIfDoesNotExist;

	/**
	 * Whether the company database is upgraded in place after the tenant is registered.
	 */
	@DataServiceColumn(name = "Upgrade")
	private Boolean upgrade;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getCustomerID() {
		return customerID;
	}

	public void setCustomerID(Integer customerID) {
		this.customerID = customerID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public ServiceUnitParam getServiceUnit() {
		return serviceUnit;
	}

	public void setServiceUnit(ServiceUnitParam serviceUnit) {
		this.serviceUnit = serviceUnit;
	}

	public CompanyDatabaseParam getCompanyDatabase() {
		return companyDatabase;
	}

	public void setCompanyDatabase(CompanyDatabaseParam companyDatabase) {
		this.companyDatabase = companyDatabase;
	}

	public SBOSharedFolderParam getSboSharedFolder() {
		return sboSharedFolder;
	}

	public void setSboSharedFolder(SBOSharedFolderParam sboSharedFolder) {
		this.sboSharedFolder = sboSharedFolder;
	}

	public LicenseFileParam getLicenseFile() {
		return licenseFile;
	}

	public void setLicenseFile(LicenseFileParam licenseFile) {
		this.licenseFile = licenseFile;
	}

	/**
	 * Returns the live list, so adding to the result adds users to this tenant.
	 */
	public List<UserParam> getUsers() {
		return users;
	}

	/**
	 * Keeps the given list without a copy, and passing null makes getUsers return null afterwards.
	 */
	public void setUsers(List<UserParam> users) {
		this.users = users;
	}

	public List<ExtensionParam> getExtensions() {
		return extensions;
	}

	public void setExtensions(List<ExtensionParam> extensions) {
		this.extensions = extensions;
	}

	/**
	 * Never null, because the field is a primitive boolean, so a tenant built without it set reads
	 * as false.
	 */
	public boolean isCreateUserIfDoesNotExist() {
		return createUserIfDoesNotExist;
	}

	public void setCreateUserIfDoesNotExist(boolean createUserIfDoesNotExist) {
		this.createUserIfDoesNotExist = createUserIfDoesNotExist;
	}

	/**
	 * Returns the boxed value, which has three states: true, false, or null when unset. Using it
	 * directly in an if or with ! unboxes it, which throws NullPointerException on null.
	 */
	public Boolean isUpgrade() {
		return upgrade;
	}

	public void setUpgrade(Boolean upgrade) {
		this.upgrade = upgrade;
	}
}
