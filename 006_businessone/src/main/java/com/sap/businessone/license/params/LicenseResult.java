/*
 * Abstract base giving each extending result a long ReturnCode; JAXB's default access binds this
 * public field into subclass XML.
 */
package com.sap.businessone.license.params;

public abstract class LicenseResult {
	public long ReturnCode;
}
