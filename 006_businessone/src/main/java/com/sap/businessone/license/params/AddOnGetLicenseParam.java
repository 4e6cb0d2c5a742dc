/*
 * JAXB parameter holder with four strings and two fields; field access maps each public field to
 * an XML element of the same name, so a rename changes the XML.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AddOnGetLicenseParam {
	public String Identifier;
	public String User;
	public String Company;
	public String PCName;
	public long lDate;
	public String sInstallNo;
}
