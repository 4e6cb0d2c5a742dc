/*
 * Categories whose lowercase names serve as JSON keys and regex keys. Without @XmlEnumValue, the
 * XML uses the constant names, such as MANDATORY.
 */
package com.sap.businessone.config.scope;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "scopeCategory")
@XmlEnum
enum TableCategory {
	MANDATORY("mandatory"), OPTIONAL("optional"), ILLEGAL("illegal");

	private String name;

	private TableCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
