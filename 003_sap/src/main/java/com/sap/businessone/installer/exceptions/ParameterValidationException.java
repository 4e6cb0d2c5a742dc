/*
 * Validation failure tied to the Parameter that caused it, so callers can point at the offending
 * setting. Each constructor funnels into the (Parameter, Severity, String) one; the two without a
 * severity use WARNING, and TString messages are converted with toString before they reach the
 * base class.
 */
package com.sap.businessone.installer.exceptions;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.TString;

public class ParameterValidationException extends ValidationException
{
	private static final long serialVersionUID = 1L;

	private final Parameter parameter;

	public ParameterValidationException(final Parameter parameter, final Severity severity, final String message)
	{
		super(severity, message);
		this.parameter = parameter;
	}

	public ParameterValidationException(final Parameter parameter, final Severity severity, final TString message)
	{
		this(parameter, severity, message.toString());
	}

	/**
	 * Defaults to WARNING, the same default ValidationException uses when no severity is given.
	 */
	public ParameterValidationException(final Parameter parameter, final String message)
	{
		this(parameter, Severity.WARNING, message);
	}

	public ParameterValidationException(final Parameter parameter, final TString message)
	{
		this(parameter, Severity.WARNING, message.toString());
	}

	public final Parameter getParameter()
	{
		return this.parameter;
	}
}
