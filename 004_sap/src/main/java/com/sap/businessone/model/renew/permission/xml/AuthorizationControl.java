/*
 * JAXB reads and writes this class through its fields. Each repeated User child becomes one
 * UserNode. The list starts empty, so a document without users still yields a usable list.
 */
package com.sap.businessone.model.renew.permission.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of an authorization document: {@code <AuthorizationControl><User id="1">...</User></AuthorizationControl>}.
 */
@XmlRootElement(name = "AuthorizationControl")
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthorizationControl {
	@XmlElement(name = "User")
	private List<UserNode> users = new ArrayList<UserNode>();

	/**
	 * Only the xml package can call this. It returns the field itself rather than a copy, so
	 * changing the list changes what is marshalled.
	 */
	List<UserNode> getUsers() {
		return users;
	}
}
