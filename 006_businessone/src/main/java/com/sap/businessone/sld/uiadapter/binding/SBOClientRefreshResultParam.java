/*
 * Carries four string values, two names and two versions, each bound through DataServiceColumn to
 * a column whose name is longer than its field's name.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class SBOClientRefreshResultParam {
	/**
	 * psName is bound to the PresentationServerName column and suName to ServiceUnitName. The
	 * getters and setters keep the short field names.
	 */
	@DataServiceColumn(name = "PresentationServerName")
	private String psName;

	@DataServiceColumn(name = "ClientVersion")
	private String clientVersion;

	@DataServiceColumn(name = "ServiceUnitName")
	private String suName;

	@DataServiceColumn(name = "ServiceUnitVersion")
	private String suVersion;

	public String getPsName() {
		return psName;
	}

	public void setPsName(String psName) {
		this.psName = psName;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getSuName() {
		return suName;
	}

	public void setSuName(String suName) {
		this.suName = suName;
	}

	public String getSuVersion() {
		return suVersion;
	}

	public void setSuVersion(String suVersion) {
		this.suVersion = suVersion;
	}

}
