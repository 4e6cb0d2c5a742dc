/*
 * Lombok adds getters for all fields but setters only for the mutable ones, since companyDB and
 * code are final. Identity rests on those two fields, so equality and hash code cannot change
 * while an instance sits in a set or map.
 */
package com.sap.businessone.dashboard;

import lombok.Getter;
import lombok.Setter;

/**
 * One dashboard of a deployed package in a company database (an ODAB row). Dashboards are equal
 * when company database and code are.
 */
@Getter
@Setter
public class Dashboard {
	private final String companyDB;
	private final String code;
	private int absEntry;
	private String name;
	private String uri;

	public Dashboard(String companyDB, String code) {
		this.companyDB = companyDB;
		this.code = code;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Dashboard)) {
			return false;
		}
		Dashboard other = (Dashboard) obj;
		// String.valueOf lets null fields take part: two dashboards with a null code and the same
		// database are equal.
		return String.valueOf(companyDB).equals(String.valueOf(other.companyDB))
				&& String.valueOf(code).equals(String.valueOf(other.code));
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals: the hash of companyDB times 31, plus the hash of
		// code.
		return 31 * String.valueOf(companyDB).hashCode() + String.valueOf(code).hashCode();
	}

	@Override
	public String toString() {
		return "Dashboard [companyDB=" + companyDB + ", code=" + code + ", absEntry=" + absEntry + ", name=" + name
				+ ", uri=" + uri + "]";
	}
}
