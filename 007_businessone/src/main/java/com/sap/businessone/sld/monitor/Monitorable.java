/*
 * Declares what a monitored entity exposes: an integer id plus a monitoring status string, time
 * and message that monitors read and write.
 */
package com.sap.businessone.sld.monitor;

import java.util.Date;

public interface Monitorable {

	public Integer getId();

	public void setId(Integer id);

	public String getMonitoringStatus();

	public void setMonitoringStatus(String monitoringStatus);

	public Date getMonitoringTime();

	public void setMonitoringTime(Date monitoringTime);

	public String getMonitoringMessage();

	public void setMonitoringMessage(String monitoringMessage);

}
