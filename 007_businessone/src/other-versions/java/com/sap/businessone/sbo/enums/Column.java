/*
 * Maps symbolic column identifiers to exact database column names, which toString returns as text.
 * Each constant's prefix matches a Table constant name; for example, USR5_CLIENT_IP stands for
 * ClientIP under the USR5 prefix.
 */
package com.sap.businessone.sbo.enums;

public enum Column {
	OUSR_PASSWORD("PASSWORD"),
	OUSR_PASSWORD1("PASSWORD1"),
	OUSR_PASSWORD2("PASSWORD2"),
	OUSR_PASSWORD3("PASSWORD3"),
	OUSR_PASSWORD4("PASSWORD4"),
	OUSR_USER_CODE("USER_CODE"),
	OUSR_STDATA("STData"),
	OUSR_FAILED_LOGINS("FailedLog"), 
	OUSR_LAST_LOGIN_DATE("lastLogin"), 
	OUSR_LAST_LOGIN_TIME("LstLoginT"),
	OUSR_LAST_PWD_CHANGE("LastPwdSet"),
	OUSR_LOCKED("Locked"),
	OUSR_GROUPS("GROUPS"),
	OUSR_ONE_LOGIN_PASSWORD("OneLogPwd"),
	OUSR_PWD_NEVER_EXPIRES("PwdNeverEx"),
    OUSR_DOMAIN_USER("DomainUser"),
    
	SINF_VERSION("Version"),
    
	USR5_USER_CODE("UserCode"),
	USR5_ACTION("Action"),
	USR5_ACTION_BY("ActionBy"),
	USR5_CLIENT_IP("ClientIP"),
	USR5_CLIENT_NAME("ClientName"),
	USR5_PROCESS_ID("ProcessID"),
	USR5_DATE("Date"),
	USR5_TIME("Time"),
	USR5_Session_ID("SessionID"),
	
	OPPA_NUM_AUTH_BEFORE_LOCK("NumAuthLoc"),
	OPPA_PWD_EXPIRATION("PwdExp");
	
	private String value;
	Column(String value) {
		this.value = value;
	}
	/**
	 * Returns the stored name exactly as written, whose case varies between columns, for example
	 * lastLogin next to GROUPS.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
