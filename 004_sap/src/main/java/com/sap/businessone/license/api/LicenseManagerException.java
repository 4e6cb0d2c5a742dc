/*
 * Unchecked exception declared by LicenseManager operations. It is built from a cause, from a
 * String.format message, or from a server exception type with its arguments.
 */
package com.sap.businessone.license.api;

import com.sap.businessone.license.LicenseServerException;

public class LicenseManagerException extends RuntimeException{

	private static final long serialVersionUID = 1L;
	protected LicenseServerException.ServerExceptionType exceptionType;
	protected Object[] args;
	
	public LicenseManagerException(){
		super();
	}
	
	public LicenseManagerException(Throwable cause){
		super(cause);
	}
	
	public LicenseManagerException(Throwable cause,String  messageFormat, Object... args){
		super(String.format(messageFormat, args),cause);
	}
	
	public LicenseManagerException(String  messageFormat, Object... args){
		super(String.format(messageFormat, args));
	}

	/**
	 * This form sets no message and no cause; the type and arguments are kept only in the
	 * protected fields.
	 */
	public LicenseManagerException(LicenseServerException.ServerExceptionType type, Object... objs){
		this.exceptionType = type;
		args = objs;
	}
}
