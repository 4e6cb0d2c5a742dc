/*
 * Unchecked installer error that carries a ReturnCode with its message, so a handler can report a
 * specific status; a TString message is turned into text when the exception is constructed.
 */
package com.sap.businessone.installer.exceptions;

import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.ReturnCode;

public final class InstallerException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final ReturnCode code;

	public InstallerException(final ReturnCode code, final String message)
	{
		super(message);
		this.code = code;
	}

	public InstallerException(final ReturnCode code, final TString message)
	{
		this(code, message.toString());
	}

	public ReturnCode getCode()
	{
		return this.code;
	}
}
