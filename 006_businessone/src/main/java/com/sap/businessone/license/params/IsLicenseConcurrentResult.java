/*
 * Result with no fields of its own; its answer travels only through the inherited ReturnCode.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IsLicenseConcurrentResult extends LicenseResult {
}
