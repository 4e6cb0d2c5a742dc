/*
 * JAXB binds the two attributes straight to the fields, so the accessors serve only other code.
 * The included flag takes no part in equality, so a set of tables holds one entry per name,
 * whatever the flag.
 */
package com.sap.businessone.config.scope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One table of a replication scope, written {@code <Table name="OINV" included="true"/>}. Tables
 * are equal when their names are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Table")
public class ScopeTable {
	@XmlAttribute(name = "name")
	private String name;
	/**
	 * A missing included attribute leaves the Java default, false.
	 */
	@XmlAttribute(name = "included")
	private boolean included;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isIncluded() {
		return included;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ScopeTable)) {
			return false;
		}
		String otherName = ((ScopeTable) obj).name;
		// Two tables without a name are equal; a named one and an unnamed one are not.
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public int hashCode() {
		// Matches equals: the hash depends only on the name, and is 0 when there is none.
		return name == null ? 0 : name.hashCode();
	}
}
