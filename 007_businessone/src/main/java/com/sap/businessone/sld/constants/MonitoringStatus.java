/*
 * Monitoring states, each with a numeric code and an English label; lookups go from a code to a
 * state, or to a localised label read from ErrorProperties.
 */
package com.sap.businessone.sld.constants;

import com.sap.businessone.odata4j.config.ErrorProperties;

public enum MonitoringStatus {
	
	AVAILABLE(0, "Available"),
	AVAILABLE_WITH_WARNING(10, "Warning"),
	NOT_AVAILABLE(20, "Service Error"),
	NOT_REACHABLE(30, "Service Not Reachable"),
	INFRA_NOT_REACHABLE(40, "Machine Not Reachable"),
	/**
	 * UNKNOWN has code 5 though it is declared last, so codes do not follow declaration order.
	 */
	UNKNOWN(5, "Unknown");
	
	private final Integer code;
	private final String status;
	
	MonitoringStatus(Integer code, String status){
		this.code = code;
		this.status = status;
	}
	
	public Integer getIntValue(){
		return code;
	}
	
	public String getStringValue(){
		int code = 12050;
		if(equals(AVAILABLE))code = 12050;
		else if(equals(AVAILABLE_WITH_WARNING))code = 12051;
		else if(equals(NOT_AVAILABLE))code = 12052;
		else if(equals(NOT_REACHABLE))code = 12053;
		else if(equals(INFRA_NOT_REACHABLE))code = 12054;
		else code = 12055;
		
		// Each state picks its own message code, with UNKNOWN taking 12055; a null message text
		// falls back to the English label, e.g. NOT_REACHABLE gives "Service Not Reachable".
		String i18nStatus = ErrorProperties.getInstance().getErrorMessage(code).getMessage();
		if(i18nStatus == null){
			i18nStatus = status;
		}
		return i18nStatus;
	}
	
	public static String getStatus(Integer code){
		for(MonitoringStatus status : MonitoringStatus.values()){
			if(status.getIntValue().equals(code)){
				return status.getStringValue();
			}
		}
		return null;
	}
	
	/**
	 * A null or unmatched code returns null, the same as getStatus.
	 */
	public static MonitoringStatus getByCode(Integer code){
		for(MonitoringStatus status : MonitoringStatus.values()){
			if(status.getIntValue().equals(code)){
				return status;
			}
		}
		return null;
	}
}
