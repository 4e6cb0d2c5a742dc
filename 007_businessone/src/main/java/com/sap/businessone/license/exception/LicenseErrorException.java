/*
 * Signals a license server failure of type LicenseError, carrying one LICENSE_ERROR value as its
 * sole argument.
 */
package com.sap.businessone.license.exception;

import com.sap.businessone.license.enums.Enums;

public class LicenseErrorException extends LicenseServerException {
	
	private static final long serialVersionUID = 5261273557857210360L;
	
	public LicenseErrorException(Enums.LICENSE_ERROR error) {
		super(ServerExceptionType.LicenseError, error);
	}
	
	public Enums.LICENSE_ERROR getLicenseError() {
		if(this.getArgs() != null) {
			// The constructor passes the error as the only vararg, so it sits at index 0.
			return (Enums.LICENSE_ERROR) this.getArgs()[0];
		}
		
		return null;
	}

}
