/*
 * Parameter holder with two strings, wstrModule and wstrInstallNo, bound by field access to
 * same-named elements.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLicenseInfoParam {
	public String wstrModule;
	public String wstrInstallNo;
}
