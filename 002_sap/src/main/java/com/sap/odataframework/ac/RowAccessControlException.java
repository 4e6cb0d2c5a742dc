/*
 * Signals a row access control failure as an ODataServiceException that always carries code 599.
 * The constructors differ only in how the message text and cause are supplied.
 */
package com.sap.odataframework.ac;

import com.sap.businessone.odata4j.enhance.ODataServiceException;

import java.text.MessageFormat;

public class RowAccessControlException extends ODataServiceException {

	private static final long serialVersionUID = 3132205308233090245L;

	public RowAccessControlException() {
		super(599);
	}

	public RowAccessControlException(String message, Throwable cause) {
		super(599, cause, message);
	}

	public RowAccessControlException(String message) {
		super(599, message, message);
	}

	public RowAccessControlException(Throwable cause) {
		super(599, cause);
	}

	/**
	 * The pattern is formatted with MessageFormat, e.g. "Row {0} denied" with 5 gives "Row 5
	 * denied". The result is passed as both message arguments.
	 */
	public RowAccessControlException(String messagePattern, Object... args) {
		super(599, MessageFormat.format(messagePattern, args), MessageFormat.format(messagePattern, args));
	}

	public RowAccessControlException(Throwable cause, String messagePattern, Object... args) {
		super(599, cause, MessageFormat.format(messagePattern, args));
	}

}
