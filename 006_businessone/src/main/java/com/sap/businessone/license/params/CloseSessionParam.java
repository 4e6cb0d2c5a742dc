/*
 * Parameter holder pairing User with a long lSessionId; the lowercase d makes its element name
 * differ from lSessionID elsewhere.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CloseSessionParam {
	public String User;
	public long lSessionId;
}
