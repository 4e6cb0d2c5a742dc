/*
 * Result returning the string sLicGenInfo together with the ReturnCode it inherits from
 * LicenseResult.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLicenseFileGenInfoResult extends LicenseResult {

	public String sLicGenInfo;
}
