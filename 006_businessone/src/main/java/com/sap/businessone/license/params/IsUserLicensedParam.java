/*
 * Parameter holder with three strings, wstrUser, wstrModule and wstrInstallNo, each marshalled
 * under its exact field name.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IsUserLicensedParam {
	public String wstrUser;
	public String wstrModule;
	public String wstrInstallNo;
}
