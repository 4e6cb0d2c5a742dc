/*
 * An enum used as an OData complex type. Each constant carries a status string that starts as its
 * own name, so OK reports "OK" and ERROR reports "ERROR".
 */
package com.sap.businessone.sld.complextype;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * Whether SLD can read its own database, as SLDStatusCheck reports it: {"Status": "OK"} or
 * {"Status": "ERROR"}.
 */
public enum SLDStatus {

	OK,
	ERROR;

	/**
	 * The field belongs to the shared enum constant, so a value written through setStatus is seen
	 * by every later use of that constant.
	 */
	@DataServiceColumn(name = "Status")
	private String status = name();

	public String getStatus() {
		return status;
	}

	// with the getter, the OData layer takes "Status" for a property of the complex type
	public void setStatus(String status) {
		this.status = status;
	}
}
