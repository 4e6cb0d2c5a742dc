/*
 * Plain JPA mapping of the same OARI table with four columns: it has no shared-folder column and
 * no change-tracking or fetch-group hooks. Getters and setters read and write the fields directly.
 * The startup-mode methods translate between the letters M, A, D, C and the names Manual,
 * Automatic, Disabled, Mandatory.
 */
package com.sap.businessone.extension.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "OARI")
public class AssignmentInfoOld {

	@Id
	@Column(name = "AddOnID")
	private Integer id;

	/**
	 * Field initializers give every new instance group M and status Y.
	 */
	@Column(name = "EGroup")
	private String group = "M";

	@Column(name = "AStatus")
	private String status = "Y";
	
	@Column(name = "EventOrder")
	private Integer eventOrder;
	
	public AssignmentInfoOld() {
	}
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getEventOrder() {
		return eventOrder;
	}

	public void setEventOrder(Integer eventOrder) {
		this.eventOrder = eventOrder;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * A null or unknown letter reads as Manual; an unknown or null name passed to setStartupMode
	 * leaves the group as it was.
	 */
	public String getStartupMode() {
		if(StringUtils.equals(group, "M"))
			return "Manual";
		else if(StringUtils.equals(group, "A"))
			return "Automatic";
		else if(StringUtils.equals(group, "D"))
			return "Disabled";
		else if(StringUtils.equals(group, "C"))
			return "Mandatory";
		return "Manual";
	}

	public void setStartupMode(String mode) {
		if("Manual".equals(mode)){
			this.group = "M";
		}else	if("Automatic".equals(mode)){
			this.group = "A";
		}else	if("Disabled".equals(mode)){
			this.group = "D";
		}else	if("Mandatory".equals(mode)){
			this.group = "C";
		}
	}

	public void setStatus(boolean isEnabled) {
		this.status = isEnabled ? "Y" : "N";

	}
	
	

}
