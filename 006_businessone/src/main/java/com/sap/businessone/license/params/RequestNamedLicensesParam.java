/*
 * Parameter holder with three strings and two longs; lDate and lSessionID unmarshal as 0 when
 * their elements are absent, and names map directly.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestNamedLicensesParam {
	public String User;
	public long lDate;
	public long lSessionID;
	public String sCmpLocalization;
	public String sCmpVersion;
}
