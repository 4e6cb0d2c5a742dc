/*
 * Subtype of ValidationException with no members; its implicit constructor leaves severity WARNING
 * and the message null.
 */
package com.sap.businessone.installer.exceptions;

public class ParameterAssumptionException extends ValidationException
{
	private static final long serialVersionUID = 1L;
}
