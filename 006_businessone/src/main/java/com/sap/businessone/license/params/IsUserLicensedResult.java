/*
 * Result adding a primitive boolean IsUserLicensed, false when absent, to the inherited
 * ReturnCode.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IsUserLicensedResult extends LicenseResult {
	public boolean IsUserLicensed;
}
