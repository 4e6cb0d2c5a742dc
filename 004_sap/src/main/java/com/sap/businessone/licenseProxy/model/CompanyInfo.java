/*
 * Lombok generates the accessors for the company fields. The credential list is final and starts
 * empty, so callers add entries through the list that getDBCredentails returns rather than
 * replacing it.
 */
package com.sap.businessone.licenseProxy.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A company (tenant) as the SLD reports it, with the database credentials handed out for it.
 */
@Getter
@Setter
public class CompanyInfo {
	private String id;
	private String name;
	private String dbName;
	private String version;
	private String localization;
	/**
	 * The explicit getter returns this live list, not a copy. CompanyDBCredential is a non-static
	 * inner class, so each one needs an enclosing CompanyInfo, as in info.new
	 * CompanyDBCredential().
	 */
	private final List<CompanyDBCredential> dBCredentails = new ArrayList<CompanyDBCredential>();

	public List<CompanyDBCredential> getDBCredentails() {
		return dBCredentails;
	}

	@Override
	public String toString() {
		return "CompanyInfo [id=" + id + ", name=" + name + ", dbName=" + dbName + ", version=" + version
				+ ", localization=" + localization + "]";
	}

	/**
	 * A database user of this company; read-only users may only select.
	 */
	@Getter
	@Setter
	public class CompanyDBCredential {
		private String userName;
		private String userPassword;
		private boolean readOnly;

		/**
		 * Accepts the SLD's text form: "true", "Y" or "1" (any case) mean read-only.
		 */
		public void setReadOnly(String readOnly) {
			// Anything else, including null, "yes" or "0", gives false. "1" must match exactly,
			// while "true" and "Y" ignore case.
			this.readOnly = readOnly != null
					&& (readOnly.equalsIgnoreCase("true") || readOnly.equalsIgnoreCase("Y") || readOnly.equals("1"));
		}

		public void setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
		}
	}
}
