/*
 * Result holder with one string field, pHK, plus the ReturnCode inherited from LicenseResult.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetHardwareKeyResult extends LicenseResult {
	public String pHK;
}
