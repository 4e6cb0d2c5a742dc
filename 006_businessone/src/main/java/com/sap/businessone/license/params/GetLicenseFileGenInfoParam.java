/*
 * Parameter holder whose sole field, sInstallNo, is marshalled as an element of that name.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLicenseFileGenInfoParam {
	public String sInstallNo;
}
