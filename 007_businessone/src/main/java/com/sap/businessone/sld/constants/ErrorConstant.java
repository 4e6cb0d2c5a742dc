/*
 * Three named integer error codes as public static final constants.
 */
package com.sap.businessone.sld.constants;

public class ErrorConstant {
	public static final int ParameterNotFound = 502;
	public static final int DBInstanceNotExists = 801;
	public static final int AFLNotInstalled = 320;
}
