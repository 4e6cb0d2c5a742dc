/*
 * Unchecked exception for model deployment failures; the constructors wrap a cause, a message
 * built with String.format, or both.
 */
package com.sap.businessone.model.renew.exception;

public class ModelException extends RuntimeException
{

	private static final long serialVersionUID = -391562257511119119L;

	public ModelException(Throwable throwable)
	{
		super(throwable);
	}
	
	public ModelException(Throwable throwable, String msgFormat, Object... args)
	{
		super(String.format(msgFormat, args), throwable);
	}
	
	public ModelException(String msgFormat, Object... args)
	{
		super(String.format(msgFormat, args));
	}
}
