/*
 * Maps one row of the LicenseModules table to a plain bean and publishes it in the LicenseModules
 * entity set, each field under the data service column name given in its annotation. Nothing is
 * derived here: counts, dates and the expired flag are stored and returned exactly as they were
 * set.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A licence module of a licence file: how many licences of one type it grants and until when.
 */
@Entity
@Table(name = "LicenseModules")
@DataService(entitySetName = "LicenseModules", entityName = "LicenseModule")
public class LicenseModule extends BaseObject {

	private static final long serialVersionUID = 196882586119537755L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 100)
	@DataServiceColumn(name = "InstallationNumber")
	private String installationNumber;

	@Column(length = 100)
	@DataServiceColumn(name = "Type")
	private String type;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * Total, available and quota counts are Integer, so a row with no value reads back as null
	 * rather than 0. Nothing here keeps available within total.
	 */
	@DataServiceColumn(name = "Total")
	private Integer total;

	@DataServiceColumn(name = "Available")
	private Integer available;

	@DataServiceColumn(name = "TotalQuota")
	private Integer totalQuota;

	/**
	 * TIMESTAMP keeps the time of day as well as the date, so a start or an expiry can fall
	 * partway through a day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "StartDate")
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "ExpirationDate")
	private Date expirationDate;

	/**
	 * A stored flag set by whoever writes the row. It is not computed from expirationDate, so the
	 * two can disagree until one of them is updated.
	 */
	@DataServiceColumn(name = "IsExpired")
	private Boolean isExpired;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getInstallationNumber() {
		return installationNumber;
	}

	public void setInstallationNumber(String installationNumber) {
		this.installationNumber = installationNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Integer getAvailable() {
		return available;
	}

	public void setAvailable(Integer available) {
		this.available = available;
	}

	public Integer getTotalQuota() {
		return totalQuota;
	}

	public void setTotalQuota(Integer totalQuota) {
		this.totalQuota = totalQuota;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Boolean getIsExpired() {
		return isExpired;
	}

	public void setIsExpired(Boolean isExpired) {
		this.isExpired = isExpired;
	}
}
