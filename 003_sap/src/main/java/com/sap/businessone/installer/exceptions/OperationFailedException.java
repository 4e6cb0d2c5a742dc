/*
 * Unchecked failure carrying an int code next to its message, which callers read back through
 * getCode.
 */
package com.sap.businessone.installer.exceptions;

/**
 * Unchecked. An operation on a machine failed; the code is the operation's exit code or one of
 * the callers' own codes.
 */
public class OperationFailedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor and never changed.
	 */
	private final int code;

	public OperationFailedException(final int code, final String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}
}
