/*
 * Result with a primitive boolean IsLogging, which reads false when its element is absent, plus
 * ReturnCode.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetIsLoggingResult extends LicenseResult {
	public boolean IsLogging;
}
