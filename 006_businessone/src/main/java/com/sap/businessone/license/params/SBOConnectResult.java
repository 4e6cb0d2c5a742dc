/*
 * Result returning SessionE as a string together with the ReturnCode inherited from LicenseResult.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SBOConnectResult extends LicenseResult {
	public String SessionE;
}
