/*
 * A LicenseServerException of type LicenseError that carries one license error code as its first
 * argument and gives it back on request.
 */
package com.sap.businessone.license;

import com.sap.businessone.license.api.Enums;

public class LicenseErrorException extends LicenseServerException {

	private static final long serialVersionUID = 1L;

	public LicenseErrorException(Enums.LICENSE_ERROR error) {
		super(ServerExceptionType.LicenseError, error);
	}

	public Enums.LICENSE_ERROR getLicenseError() {
		if(getArgs()!=null)
			return (Enums.LICENSE_ERROR)getArgs()[0];
		return null;
	}
	
	
}
