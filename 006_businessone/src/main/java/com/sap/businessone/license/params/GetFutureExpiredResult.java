/*
 * Result returning the pModules string beside the inherited ReturnCode; it declares nothing else.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetFutureExpiredResult extends LicenseResult {
	public String pModules;
}
