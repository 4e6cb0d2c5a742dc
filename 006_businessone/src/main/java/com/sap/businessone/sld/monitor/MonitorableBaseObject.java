/*
 * Adds monitoring state to persistent entities: a status, the time it was recorded and a message,
 * each mapped to a column through JPA annotations. Subclasses inherit plain getters and setters
 * for Monitorable that store values as given.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.base.BaseObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

public abstract class MonitorableBaseObject extends BaseObject implements Monitorable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The schema limits this to 100 characters, and the setter does not check the length.
	 */
	@Column(length=100)
	protected String monitoringStatus;
	
	/**
	 * Mapped as a full timestamp, so the time of day is kept along with the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	protected Date monitoringTime;
	
	@Column(length=2048)
	protected String monitoringMessage;

	@Override
	public String getMonitoringStatus() {
		return monitoringStatus;
	}

	@Override
	public void setMonitoringStatus(String monitoringStatus) {
		this.monitoringStatus = monitoringStatus;
	}

	@Override
	public Date getMonitoringTime() {
		return monitoringTime;
	}

	@Override
	public void setMonitoringTime(Date monitoringTime) {
		this.monitoringTime = monitoringTime;
	}

	@Override
	public String getMonitoringMessage() {
		return monitoringMessage;
	}

	@Override
	public void setMonitoringMessage(String monitoringMessage) {
		this.monitoringMessage = monitoringMessage;
	}

}
