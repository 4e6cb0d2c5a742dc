/*
 * Names the columns of the OUSR, CINF, SINF, USR5 and OPPA tables as constants whose toString
 * returns the literal column name, so a constant can be placed straight into query text. Constants
 * are grouped by table only through their prefix; no constant is tied to a Table value.
 * CINF_VERSION and SINF_VERSION both render as "Version", so a column cannot be told apart by its
 * string alone.
 */
package com.sap.businessone.sbo.enums;

public enum Column {
	/**
	 *  Columns of table OUSR. 
	 */
	OUSR_PASSWORD ("PASSWORD"),
	OUSR_PASSWORD1 ("PASSWORD1"),
	OUSR_PASSWORD2 ("PASSWORD2"),
	OUSR_PASSWORD3 ("PASSWORD3"),
	OUSR_PASSWORD4 ("PASSWORD4"),
	OUSR_USER_CODE ("USER_CODE"),
	OUSR_STDATA ("STData"),
	OUSR_FAILED_LOGINS ("FailedLog"),
	OUSR_LAST_LOGIN_DATE ("lastLogin"),
	OUSR_LAST_LOGIN_TIME ("LstLoginT"),
	OUSR_LAST_PWD_CHANGE ("LastPwdSet"),
	OUSR_LOCKED ("Locked"),
	OUSR_GROUPS ("GROUPS"),
	OUSR_ONE_LOGIN_PASSWORD ("OneLogPwd"),
	OUSR_PWD_NEVER_EXPIRES ("PwdNeverEx"),
	OUSR_DOMAIN_USER ("DomainUser"),
	OUSR_DECRYPT_TYPE ("dType"),
	
	/**
	 * Columns of table CINF. 
	 */
	CINF_VERSION ("Version"),
	
	/**
	 * Columns of table SINF. 
	 */
	SINF_VERSION ("Version"),
	SINF_SHRPATH ("ShrPath"),
	
	/**
	 * Columns of table USR5.
	 */
	USR5_USER_CODE ("UserCode"),          
    USR5_ACTION ("Action"),                
    USR5_ACTION_BY ("ActionBy"),               
    USR5_CLIENT_IP ("ClientIP"),              
    USR5_CLIENT_NAME ("ClientName"),
    USR5_PROCESS_ID ("ProcessID"), 
    USR5_DATE ("Date"),
    USR5_TIME ("Time"),
    USR5_Session_ID ("SessionID"),
	
    /**
     * Columns of table OPPA.
     */
    OPPA_NUM_AUTH_BEFORE_LOCK ("NumAuthLoc"),
    OPPA_PWD_EXPIRATION ("PwdExp");
	
    private String value;
	
	Column(String value){
		this.value = value;
	}
	
	/**
	 * Returns the stored column name rather than the constant name, so OUSR_FAILED_LOGINS prints
	 * as FailedLog.
	 */
	@Override
	public String toString(){
		return this.value;
	}
}
