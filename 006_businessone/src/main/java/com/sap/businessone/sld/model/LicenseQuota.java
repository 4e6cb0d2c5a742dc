/*
 * Maps a row of LicenseQuotas that ties a customer to a quota for one module. The class has no
 * @DataService, so it is kept in the database but not published as an entity set.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * How many licences of one module a customer may assign.
 */
@Entity
@Table(name = "LicenseQuotas")
public class LicenseQuota extends BaseObject {

	private static final long serialVersionUID = 738802453121495304L;

	/**
	 * Ids come from the SEQ_LICENSEQUOTAS_ID sequence, one value per insert (allocationSize 1), so
	 * a new quota has a null id until it is persisted.
	 */
	@Id
	@GeneratedValue(generator = "LicenseQuotas")
	@SequenceGenerator(name = "LicenseQuotas", sequenceName = "SEQ_LICENSEQUOTAS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Many quotas may point to one customer. The customer is loaded lazily on first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Customer_Id")
	private Customer customer;

	@Column(length = 100)
	private String moduleName;

	private Integer quotaNumber;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public Integer getQuotaNumber() {
		return quotaNumber;
	}

	public void setQuotaNumber(Integer quotaNumber) {
		this.quotaNumber = quotaNumber;
	}
}
