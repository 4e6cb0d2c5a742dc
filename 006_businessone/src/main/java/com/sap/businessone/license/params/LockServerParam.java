/*
 * Parameter holder pairing User with a long lSessionID; the capital D differs from
 * CloseSessionParam's lSessionId.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LockServerParam {
	public String User;
	public long lSessionID;
}
