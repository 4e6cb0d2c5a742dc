/*
 * JPA subclass of ComponentDetail for analytics servers, stored in the detail table under the
 * discriminator "B1ahServer". It adds a required link to its server.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * Details of an analytics server. Rows with the discriminator value "B1ahServer" load as this type;
 * the row owns the link to its server (B1ahServerDaoImpl deletes them with the server).
 */
@Entity
@DiscriminatorValue("B1ahServer")
@DataService(entitySetName = "B1ahServerDetails", entityName = "B1ahServerDetail")
public class B1ahServerDetail extends ComponentDetail {

	private static final long serialVersionUID = -6127435912867302715L;

	/**
	 * With optional = false, the provider rejects a detail that has no server. The join column
	 * B1ahServer_Id is in the detail table, and a one-to-one is fetched eagerly by default, so
	 * loading a detail also loads its server.
	 */
	@OneToOne(optional = false)
	@JoinColumn(name = "B1ahServer_Id")
	@DataServiceColumn(name = "SpInfo")
	private B1ahServer ahServer;

	public B1ahServer getAhServer() {
		return ahServer;
	}

	public void setAhServer(B1ahServer ahServer) {
		this.ahServer = ahServer;
	}
}
