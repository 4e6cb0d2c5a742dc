/*
 * Single call that returns a LicenseServer reference for the requested UTF type.
 */
package com.sap.businessone.license.corba;

public interface LicenseServerFactoryOperations {
	public LicenseServer GetLicenseServer(LicenseClientUTFType utfType);
}
