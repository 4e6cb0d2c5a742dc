/*
 * Parameter holder with eight fields, five strings and three longs; field access maps each to a
 * same-named element, and missing longs read as 0.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SBOConnectParam {
	public String User;
	public String Company;
	public String PCName;
	public String winUser;
	public long winSessionID;
	public long lDate;
	public String sInstallNo;
	public long lIntension;
}
