/*
 * Parameter holder with four strings and two longs, lNum and lDate; each maps to a same-named
 * element, and the longs read as 0 when absent.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetBIGSLicenseParam {
	public String User;
	public String Company;
	public String PCName;
	public long lNum;
	public long lDate;
	public String sInstallNo;
}
