/*
 * Parameter holder pairing a long algorithm with a string publicKey, both mapped to same-named
 * elements.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HandShakeParam {
	public long algorithm;
	public String publicKey;
}
