/*
 * Holds one upgrade simulation record as a bean whose fields are exposed under their
 * @DataServiceColumn names. Accessors only read and write their own field. Nothing checks the
 * values or keeps fields consistent with each other, such as endTime against startTime or duration
 * against both.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Date;

public class UpgradeSimulationParam {
	/**
	 * The IDs are boxed Integers, so an unset tenant or task ID reads back as null rather than 0.
	 */
	@DataServiceColumn(name = "TenantID")
	private Integer tenantID;
	@DataServiceColumn(name = "RootTaskID")
	private Integer rootTaskID;
	@DataServiceColumn(name = "FailedTaskID")
	private Integer failedTaskID;
	@DataServiceColumn(name = "CompanyName")
	private String companyName;
	@DataServiceColumn(name = "CompanyDBName")
	private String companyDBName;
	@DataServiceColumn(name = "SourceVersion")
	private String sourceVersion;
	@DataServiceColumn(name = "TargetVersion")
	private String targetVersion;
	/**
	 * Dates are stored and returned as the same mutable object the caller passed, so changing that
	 * object afterwards also changes this record.
	 */
	@DataServiceColumn(name = "StartTime")
	private Date startTime;
	@DataServiceColumn(name = "EndTime")
	private Date endTime;
	/**
	 * Unlike the other fields, duration is a primitive long. It defaults to 0 and can never be
	 * null, so 0 cannot be told apart from unset. This class does not fix its unit.
	 */
	@DataServiceColumn(name = "Duration")
	private long duration;
	/**
	 * Status is free text; no set of allowed values is enforced here.
	 */
	@DataServiceColumn(name = "Status")
	private String status;
	@DataServiceColumn(name = "FailedTaskDescription")
	private String failedTaskDescription;
	@DataServiceColumn(name = "LogFolder")
	private String logFolder;
	public Integer getTenantID() {
		return tenantID;
	}
	public void setTenantID(Integer tenantID) {
		this.tenantID = tenantID;
	}
	public Integer getRootTaskID() {
		return rootTaskID;
	}
	public void setRootTaskID(Integer rootTaskID) {
		this.rootTaskID = rootTaskID;
	}
	public Integer getFailedTaskID() {
		return failedTaskID;
	}
	public void setFailedTaskID(Integer failedTaskID) {
		this.failedTaskID = failedTaskID;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getCompanyDBName() {
		return companyDBName;
	}
	public void setCompanyDBName(String companyDBName) {
		this.companyDBName = companyDBName;
	}
	public String getSourceVersion() {
		return sourceVersion;
	}
	public void setSourceVersion(String sourceVersion) {
		this.sourceVersion = sourceVersion;
	}
	public String getTargetVersion() {
		return targetVersion;
	}
	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getFailedTaskDescription() {
		return failedTaskDescription;
	}
	public void setFailedTaskDescription(String failedTaskDescription) {
		this.failedTaskDescription = failedTaskDescription;
	}
	public String getLogFolder() {
		return logFolder;
	}
	public void setLogFolder(String logFolder) {
		this.logFolder = logFolder;
	}
}
