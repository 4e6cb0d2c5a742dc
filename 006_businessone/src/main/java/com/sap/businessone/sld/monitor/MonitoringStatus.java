/*
 * Severity levels for monitored components, each pairing a numeric code with an English label.
 * Monitors compare codes and treat higher values as worse, and a level becomes localized text
 * through message codes 12050 to 12055.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.config.ErrorProperties;

public enum MonitoringStatus {
	AVAILABLE(new Integer(0), "Available"), 
	AVAILABLE_WITH_WARNING(new Integer(10), "Warning"), 
	NOT_AVAILABLE(new Integer(20), "Service Error"), 
	NOT_REACHABLE(new Integer(30), "Service Not Reachable"), 
	INFRA_NOT_REACHABLE(new Integer(40), "Machine Not Reachable"),
	/**
	 * UNKNOWN has code 5, between AVAILABLE and AVAILABLE_WITH_WARNING, so code comparisons rank
	 * it as mild.
	 */
	UNKNOWN(new Integer(5), "Unknown");

	private final Integer code;
	private final String status;

	private MonitoringStatus(Integer code, String status) {
		this.code = code;
		this.status = status;
	}

	public Integer getIntValue() {
		return code;
	}
	
	public String getStringValue() {
		int code;
		
		if (this.equals(AVAILABLE)) {
			code = 12050;
		} else if (this.equals(AVAILABLE_WITH_WARNING)) {
			code = 12051;
		} else if (this.equals(NOT_AVAILABLE)) {
			code = 12052;
		} else if (this.equals(NOT_REACHABLE)) {
			code = 12053;
		} else if (this.equals(INFRA_NOT_REACHABLE)) {
			code = 12054;
		} else {
			code = 12055;
		}
		
		// The localized message wins; the built-in label is used only when the lookup gives a null
		// message.
		String i18nStatus = ErrorProperties.getInstance().getErrorMessage(code).getMessage();
		if (i18nStatus == null) {
			i18nStatus = status;
		}

		return i18nStatus;
	}
	
	/**
	 * Both lookups compare codes with equals and return null when no level matches, including for
	 * a null code.
	 */
	public static String getStatus(Integer code) {
		for (MonitoringStatus status : MonitoringStatus.values()) {
			if (status.getIntValue().equals(code)) {
				return status.getStringValue();
			}
		}
		
		return null;
	}
	
	public static MonitoringStatus getByCode(Integer code) {
		for (MonitoringStatus status : MonitoringStatus.values()) {
			if (status.getIntValue().equals(code)) {
				return status;
			}
		}
		
		return null;
	}
}
