/*
 * Exception for license manager failures that carries a return code, a cause and a server name.
 * Each constructor passes its arguments, in the same order, to the matching superclass
 * constructor.
 */
package com.sap.businessone.licenseProxy.service;

import com.sap.businessone.exception.GenericRuntimeExeption;

public class LicenseManagerException extends GenericRuntimeExeption       {

	private static final long serialVersionUID = 1L;

	public LicenseManagerException(Throwable cause) {
		super(cause);
	}

	public LicenseManagerException(String returnCode) {
		super(returnCode);
	}

	public LicenseManagerException(String returnCode, Throwable cause,
			String server) {
		super(returnCode, cause, server);
	}

	
	public LicenseManagerException(Throwable cause, String server) {
		super(cause, server);
	}

	public LicenseManagerException(String returnCode, String server) {
		super(returnCode, server);
	}

	

}
