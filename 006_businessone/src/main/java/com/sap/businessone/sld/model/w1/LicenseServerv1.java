/*
 * Maps rows of the LicenseServers table as the first service version reads them. Unlike the
 * entities annotated with @DataService, it declares no entity set name of its own, and all its
 * members are plain accessors.
 */
package com.sap.businessone.sld.model.w1;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The licence server a licence file belongs to, as the first version of the service shows it.
 */
@Entity
@Table(name = "LicenseServers")
public class LicenseServerv1 extends BaseObject {

	private static final long serialVersionUID = 98365496282520259L;

	@Id
	@DataServiceColumn(name = "Id")
	private Integer id;

	/**
	 * The column name is given explicitly here, while port below gets its column name from the JPA
	 * default.
	 */
	@Column(name = "Name", length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Integer rather than int, so a missing port reads as null, not 0.
	 */
	@DataServiceColumn(name = "Port")
	private Integer port;

	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status;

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

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
