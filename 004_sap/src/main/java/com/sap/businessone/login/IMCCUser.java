/*
 * Keeps a user name and a target schema, and builds the principal name from the two each time it
 * is asked. Equality, hash and text all follow that combined name. Both parts can be changed
 * through setters, which also changes hashCode, so a user should not be altered while it sits in a
 * hash-based set.
 */
package com.sap.businessone.login;

import java.security.Principal;

/**
 * A B1 user logged on to one company schema. Its principal name is the login name
 * "&lt;schema&gt;\&lt;user&gt;" that IMCCLoginModule accepts.
 */
public class IMCCUser implements Principal {
	private String userName;
	private String targetSchema;

	public IMCCUser() {
	}

	public IMCCUser(String userName, String targetSchema) {
		this.userName = userName;
		this.targetSchema = targetSchema;
	}

	@Override
	public String getName() {
		return targetSchema + "\\" + userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The company schema the user logged on to.
	 */
	public String getCompany() {
		return targetSchema;
	}

	public void setTargetSchema(String targetSchema) {
		this.targetSchema = targetSchema;
	}

	@Override
	public boolean equals(Object obj) {
		// Two users match only when both schema and user name agree, because the comparison runs
		// on the combined name.
		return obj instanceof IMCCUser && getName().equals(((IMCCUser) obj).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
