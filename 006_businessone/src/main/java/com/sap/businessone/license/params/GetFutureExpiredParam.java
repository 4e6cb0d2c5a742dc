/*
 * Parameter holder with a long lFutureDate and a string sInstallNo, each mapped to an element of
 * its name.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetFutureExpiredParam {
	public long lFutureDate;
	public String sInstallNo;
}
