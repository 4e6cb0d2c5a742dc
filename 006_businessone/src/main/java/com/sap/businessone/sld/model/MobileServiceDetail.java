/*
 * Adds to ComponentDetail a required link to one MobileService, published through the data service
 * as SpInfo.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * Details of a mobile service. Rows with the discriminator value "MobileService" load as this type;
 * the row owns the link to its service.
 */
@Entity
@DiscriminatorValue("MobileService")
@DataService(entitySetName = "MobileServiceDetails", entityName = "MobileServiceDetail")
public class MobileServiceDetail extends ComponentDetail {

	private static final long serialVersionUID = 3921768842207351209L;

	/**
	 * With optional = false, every detail must reference a mobile service, so persisting one with
	 * a null mobileService fails. No fetch type is given, so this one-to-one loads eagerly.
	 */
	@OneToOne(optional = false)
	@JoinColumn(name = "MobileService_Id")
	@DataServiceColumn(name = "SpInfo")
	private MobileService mobileService;

	public MobileService getMobileService() {
		return mobileService;
	}

	public void setMobileService(MobileService mobileService) {
		this.mobileService = mobileService;
	}
}
