/*
 * A package-private JAXB node. Field access fills both attributes directly without setters, which
 * is why the class offers getters only.
 */
package com.sap.businessone.model.renew.permission.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One {@code <Model name="module/view" permission="1"/>} element of a user; the permission code is
 * a PermissionType code.
 */
@XmlRootElement(name = "Model")
@XmlAccessorType(XmlAccessType.FIELD)
class ModelNode {
	@XmlAttribute(name = "name")
	private String name;
	/**
	 * The field is a primitive int, so an element without a permission attribute leaves it at 0.
	 */
	@XmlAttribute(name = "permission")
	private int permissionCode;

	public String getName() {
		return name;
	}

	public int getPermissionCode() {
		return permissionCode;
	}
}
