/*
 * JAXB binding of one map entry element; with field access set, both attributes are read straight
 * into the fields.
 */
package com.sap.odataframework.core.command.context.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One &lt;entry key="..." value="..."/&gt; of a &lt;map&gt; in the command configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "entry")
public class Entry {

	@XmlAttribute(name = "key", required = true)
	protected String key;

	/**
	 * Optional, so this stays null when the element has no value attribute.
	 */
	@XmlAttribute(name = "value")
	protected String value;
}
