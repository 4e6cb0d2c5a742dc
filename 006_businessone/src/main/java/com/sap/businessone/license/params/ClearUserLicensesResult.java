/*
 * JAXB result with no fields of its own, so its XML carries only the inherited ReturnCode.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ClearUserLicensesResult extends LicenseResult {
}
