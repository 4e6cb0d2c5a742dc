/*
 * A principal identified only by its name and compared without regard to case.
 */
package com.sap.businessone.login;

import java.security.Principal;

public class SearchPrincipal implements Principal {
	private String name;
	public SearchPrincipal(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	
	public boolean equals(Object ob) {
		if (ob instanceof SearchPrincipal) {
			SearchPrincipal principal = (SearchPrincipal)ob;
			return this.name.equalsIgnoreCase(principal.getName());
		}
		return false;
	}
	
	/**
	 * Hashing the upper-cased name keeps principals that equals treats as the same, such as
	 * "admin" and "ADMIN", at the same hash code.
	 */
	public int hashCode() {
		return name.toUpperCase().hashCode();
	}
}
