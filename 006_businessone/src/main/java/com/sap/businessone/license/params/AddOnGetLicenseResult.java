/*
 * Result adding a long plSessionID and a string SessionE to the ReturnCode inherited from
 * LicenseResult.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AddOnGetLicenseResult extends LicenseResult {

	public long plSessionID;
	public String SessionE;
}
