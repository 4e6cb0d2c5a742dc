/*
 * Unchecked exception that carries a string return code along with the usual message and cause, so
 * handlers can map a failure to one of the keys in ReturnCodeConstant. Every constructor leaves a
 * return code set: the one passed in or, when none is given or it is null, the common
 * internal-error key.
 */
package com.sap.businessone.exception;

public class GenericRuntimeExeption extends RuntimeException {

	/**
	 * Generated serial version UID for this class
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts at the internal-error key, so a constructor given a null code still ends with a
	 * usable value.
	 */
	private String returnCode = ReturnCodeConstant.RC_COMMON_INTERNAL_ERROR;

	public GenericRuntimeExeption(String rc, Throwable t){
		super(t);
		this.setReturnCode(rc);
	}
	
	public GenericRuntimeExeption(String rc, Throwable t, String message){
		super(message, t);
		this.setReturnCode(rc);
	}

	public GenericRuntimeExeption(String rc, String message){
		super(message);
		this.setReturnCode(rc);
	}
	
	public GenericRuntimeExeption(String message){
		super(message);
		this.setReturnCode(ReturnCodeConstant.RC_COMMON_INTERNAL_ERROR);
	}
	
	public GenericRuntimeExeption(Throwable t){
		super(t);
		this.setReturnCode(ReturnCodeConstant.RC_COMMON_INTERNAL_ERROR);
	}
	
	public GenericRuntimeExeption(Throwable t, String message){
		super(message, t);
		this.setReturnCode(ReturnCodeConstant.RC_COMMON_INTERNAL_ERROR);
	}
	
	/**
	 * Ignores null, so the field keeps the internal-error default set by its initializer.
	 */
	private void setReturnCode(String rc){
		if (rc != null){
			returnCode = rc;
		}
	}
	
	public String getReturnCode(){
		// Falls back to the internal-error key and stores it, so later calls return the same
		// value.
		if (returnCode == null){
			returnCode = ReturnCodeConstant.RC_COMMON_INTERNAL_ERROR;
		}
		
		return returnCode;
	}
}
