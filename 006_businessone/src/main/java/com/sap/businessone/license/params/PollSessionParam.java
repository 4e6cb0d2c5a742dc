/*
 * Parameter holder with two strings, User and SIDs, each bound to an element of the same name.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PollSessionParam {
	public String User;
	public String SIDs;
}
