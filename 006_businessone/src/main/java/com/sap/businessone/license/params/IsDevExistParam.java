/*
 * Parameter holder whose single field, sInstallNo, is bound to an element of that name.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IsDevExistParam {
	public String sInstallNo;
}
