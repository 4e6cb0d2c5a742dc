/*
 * Marshalled by JAXB through its fields. Both child objects are created along with the instance,
 * so neither is ever null, including in the no-argument form that JAXB uses when unmarshalling.
 */
package com.sap.businessone.model.renew.permission.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of a permission service call: {@code <ServiceResult><Status code="0"/><Information content="..."/></ServiceResult>}.
 */
@XmlRootElement(name = "ServiceResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceResult {
	@XmlElement(name = "Status")
	private Status status = new Status();
	@XmlElement(name = "Information")
	private Message message = new Message();

	public ServiceResult() {
	}

	/**
	 * The two values go into the children that already exist rather than replacing them.
	 */
	public ServiceResult(int code, String content) {
		status.setCode(code);
		message.setContent(content);
	}
}
