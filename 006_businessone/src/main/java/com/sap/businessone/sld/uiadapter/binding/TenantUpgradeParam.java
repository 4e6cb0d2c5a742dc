/*
 * Carries the options for a tenant upgrade request as a plain bean whose fields are exposed under
 * their @DataServiceColumn names. Every getter returns the field as stored and every setter
 * overwrites it, with no checks.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.List;

import javax.persistence.Column;

public class TenantUpgradeParam {
	@DataServiceColumn(name = "ConfirmWarnings")
	private List<Integer> confirmWarnings;
	
	@DataServiceColumn(name = "NewCompanyDatabaseName")
	private String newCompanyDBName;
	
    /**
     * Sets the persisted column length to Integer.MAX_VALUE so ExtraData is not held to a default
     * column length.
     */
    @Column(length = Integer.MAX_VALUE)
    @DataServiceColumn(name = "ExtraData")
    private String extraData;
    
    /**
     * Boxed Boolean, so it reads back as null, not false, until it is set.
     */
    @DataServiceColumn(name = "UpgradeSimulation")
    private Boolean upgradeSimulation;
	
	public String getNewCompanyDBName() {
		return newCompanyDBName;
	}
	public void setNewCompanyDBName(String newCompanyDBName) {
		this.newCompanyDBName = newCompanyDBName;
	}
	

	public List<Integer> getConfirmWarnings() {
		return confirmWarnings;
	}
	public void setConfirmWarnings(List<Integer> confirmWarnings) {
		this.confirmWarnings = confirmWarnings;
	}
	
	public String getExtraData() {
		return extraData;
	}
	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	
	public Boolean getUpgradeSimulation() {
		return upgradeSimulation;
	}
	public void setUpgradeSimulation(Boolean upgradeSimulation) {
		this.upgradeSimulation = upgradeSimulation;
	}
	
	@Override
	public String toString() {
		// extraData is left out of this string; only the other three fields appear.
		return "TenantUpgradeParam [confirmWarnings=" + confirmWarnings
				+ ", newCompanyDBName=" + newCompanyDBName
				+ ", upgradeSimulation=" + upgradeSimulation + "]";
	}
}
