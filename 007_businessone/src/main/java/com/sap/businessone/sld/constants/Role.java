/*
 * Integer role ids; the values run 1, 2, 3, 5, with no constant for 4.
 */
package com.sap.businessone.sld.constants;

public final class Role {
	public final static int ONDEMAND_OPERATOR = 1;
	public final static int SAP_BUSSINESS_ONE_USER = 2;
	public final static int ANONYMOUS_USER = 3;
	public final static int RESELLER = 5;
}
