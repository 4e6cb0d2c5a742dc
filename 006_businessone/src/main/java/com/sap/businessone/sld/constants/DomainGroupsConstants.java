/*
 * Three string values, On, Off and Impersonate, used for domain groups.
 */
package com.sap.businessone.sld.constants;

public class DomainGroupsConstants
{
	public static final String ON	        = "On";
	public static final String OFF	        = "Off";
	public static final String IMPERSONATE	= "Impersonate";
}
