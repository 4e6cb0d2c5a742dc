/*
 * A role principal whose equals and hashCode use only its name. Any two instances with the same
 * name therefore count as one role in a Subject's principal set. DEFAULT_ROLE is the one shared
 * instance of that role.
 */
package com.sap.businessone.login;

import java.security.Principal;

/**
 * Role principal given to every user IMCCLoginModule lets in.
 */
public class IMCCRole implements Principal {
	public static final IMCCRole DEFAULT_ROLE = new IMCCRole("IMCCUser");

	private final String name;

	public IMCCRole(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IMCCRole && name.equals(((IMCCRole) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
