/*
 * Holds the string keys used as return codes, grouped as common, SLD and IMCE entries;
 * GenericRuntimeExeption uses the internal-error key when no code is given.
 */
package com.sap.businessone.exception;

/**
 * Each value is a dotted key of area, subject and condition, e.g. "sld.port.missing" for a missing
 * SLD port.
 */
public class ReturnCodeConstant {
	
	// Common
	public static String RC_COMMON_INTERNAL_ERROR = "common.internal.error";
	public static String RC_COMMON_MANDATORY_PARAMETER_MISSING = "common.mandatory.parameter.missing";
	public static String RC_COMMON_DB_ACCESSFAILURE = "common.db.accessFailure";
	
	// SLD
	public static String RC_SLD_ADDRESS_MISSING = "sld.address.missing";

	// SLD
	public static String RC_SLD_PORT_MISSING = "sld.port.missing";

	// SLD
	public static String RC_SLD_PROTOCOL_MISSING = "sld.protocol.missing";

	// SLD
	public static String RC_SLD_STATUS_INVALID = "sld.status.invalid";
	
	// SLD
	public static String RC_SLD_LOGIN_INVALID_CREDENTIAL = "sld.login.invalidCredential";

	// SLD
	public static String RC_SLD_CONN_UNREACHABLE = "sld.conn.unreachable";
	
	// SLD
	public static String RC_SLD_SERVICETOKEN_INVALID = "sld.serviceToken.invalid";
	
	// SLD
	public static String RC_SLD_SERVICETOKEN_PERMISSION_REQUIRED = "sld.serviceToken.permissionRequired";
	
	// IMCE
	public static String RC_IMCE_LOGIN_LICENSE_REQUIRED = "imce.login.licenseRequired";
}
