/*
 * Parameter holder with strings wstrKey and wstrInstallNo, each bound by field access to an
 * element of its name.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLicenseNumParam {
	public String wstrKey;
	public String wstrInstallNo;
}
