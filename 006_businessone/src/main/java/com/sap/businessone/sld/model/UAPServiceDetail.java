/*
 * Adds to ComponentDetail a required one-to-one link to a UAPService, exposed under the
 * data-service name SpInfo.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * Details of a UAP service. Rows with the discriminator value "UAPService" load as this type; the
 * row owns the link to its service (UAPServiceDaoImpl deletes them with the service).
 */
@Entity
@DiscriminatorValue("UAPService")
@DataService(entitySetName = "UAPServiceDetails", entityName = "UAPServiceDetail")
public class UAPServiceDetail extends ComponentDetail {

	private static final long serialVersionUID = 5306188420931745260L;

	/**
	 * optional = false means a detail cannot be persisted without its service. With no fetch type
	 * given, a one-to-one loads the service eagerly together with the detail.
	 */
	@OneToOne(optional = false)
	@JoinColumn(name = "UAPService_Id")
	@DataServiceColumn(name = "SpInfo")
	private UAPService service;

	public UAPService getService() {
		return service;
	}

	public void setService(UAPService service) {
		this.service = service;
	}
}
