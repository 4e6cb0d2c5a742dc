/*
 * Result with four long values plus the inherited ReturnCode; being primitives, any absent element
 * unmarshals as 0 rather than null.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLicenseInfoResult extends LicenseResult {

	public long lNum;
	public long lAvailable;
	public long lStart;
	public long lEnd;
}
