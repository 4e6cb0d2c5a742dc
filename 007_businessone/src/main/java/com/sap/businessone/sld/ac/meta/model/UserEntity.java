/*
 * JAXB binds id, type and property to XML attributes through the annotated getters, and the
 * matching setters let the unmarshaller fill the fields. An absent attribute leaves its field
 * null, and no value is checked here, type included.
 */
package com.sap.businessone.sld.ac.meta.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One UserEntity element of the authorization XML: an entity that is restricted through the user
 * or group it belongs to. type is "Group" or "User"; property is the optional path from the entity
 * to that owner.
 */
public class UserEntity {

	private String id;

	private String type;

	private String property;

	@XmlAttribute(name = "id")
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "type")
	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@XmlAttribute(name = "property")
	public String getProperty() {
		return this.property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	@Override
	public String toString() {
		return "UserEntity [id=" + this.id + ", type=" + this.type + ", property=" + this.property + "]";
	}

}
