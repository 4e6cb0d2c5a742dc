/*
 * Checked base for validation problems, graded INFO, WARNING or ERROR. Constructors that omit the
 * severity use WARNING, and TString messages are rendered with toString at construction.
 */
package com.sap.businessone.installer.exceptions;

import com.sap.businessone.installer.utils.translation.TString;

public class ValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public enum Severity
	{
		INFO, WARNING, ERROR;
	}

	private final Severity severity;

	public ValidationException(final Severity severity, final String message)
	{
		super(message);
		this.severity = severity;
	}

	public ValidationException(final Severity severity, final TString message)
	{
		super(message.toString());
		this.severity = severity;
	}

	public ValidationException(final String message)
	{
		this(Severity.WARNING, message);
	}

	public ValidationException(final TString message)
	{
		this(Severity.WARNING, message.toString());
	}

	/**
	 * Leaves the message null, but must still assign WARNING because the final severity field has
	 * to be set on every constructor path.
	 */
	public ValidationException()
	{
		this.severity = Severity.WARNING;
	}

	public final Severity getSeverity()
	{
		return this.severity;
	}
}
