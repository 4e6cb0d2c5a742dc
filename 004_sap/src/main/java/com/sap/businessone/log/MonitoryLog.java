/*
 * A Lombok bean that only carries values: every field gets a getter and setter, and nothing here
 * checks, derives or defaults any of them.
 */
package com.sap.businessone.log;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One monitoring record as read back from the COMMON.MONITOR table.
 */
@Getter
@Setter
public class MonitoryLog {
	private String serverName;
	private String companyName;
	private MonitoryLogger.Category errCategory;
	private MonitoryLogger.MONITOR_ERROR error;
	private String errorDetail;
	private Date createDate;
}
