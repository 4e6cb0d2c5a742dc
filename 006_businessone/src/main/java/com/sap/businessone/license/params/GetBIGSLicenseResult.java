/*
 * Result that returns pSessionsE as a plain string together with the inherited ReturnCode.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetBIGSLicenseResult extends LicenseResult {
	public String pSessionsE;
}
