/*
 * Parameter holder pairing User with a long lSessionID, matching LockServerParam's field names and
 * types exactly.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionVerifyParam {
	public String User;
	public long lSessionID;
}
