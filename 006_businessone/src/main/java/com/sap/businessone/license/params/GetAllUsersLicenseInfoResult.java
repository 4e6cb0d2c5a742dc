/*
 * JAXB result exposing pUsersLicInfo as an unparsed string next to the ReturnCode inherited from
 * LicenseResult.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetAllUsersLicenseInfoResult extends LicenseResult {
	public String pUsersLicInfo;
}
