/*
 * JAXB result exposing one string, pModulesInfo, plus the inherited ReturnCode; nothing here
 * parses its content.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetAllModulesStatusResult extends LicenseResult {
	public String pModulesInfo;
}
