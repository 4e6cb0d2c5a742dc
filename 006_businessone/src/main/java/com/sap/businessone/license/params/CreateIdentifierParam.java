/*
 * Parameter holder with two strings, Addon and sInstallNo, each marshalled under its own field
 * name.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateIdentifierParam {
	public String Addon;
	public String sInstallNo;
}
