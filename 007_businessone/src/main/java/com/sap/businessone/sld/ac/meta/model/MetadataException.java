/*
 * Adds only a distinct type to RowAccessControlException, so model errors can be caught on their
 * own; each constructor hands its arguments straight to the parent.
 */
package com.sap.businessone.sld.ac.meta.model;

import com.sap.odataframework.ac.RowAccessControlException;

/**
 * Thrown when the authorization model or the entity metadata it refers to is inconsistent.
 */
public class MetadataException extends RowAccessControlException {

	private static final long serialVersionUID = 1L;

	public MetadataException(String message) {
		super(message);
	}

	public MetadataException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message is a MessageFormat pattern filled from args.
	 */
	public MetadataException(String messagePattern, Object... args) {
		// Java prefers the non-varargs (String, Throwable) constructor, so a call whose only extra
		// argument is a Throwable is treated as a cause, not a pattern argument.
		super(messagePattern, args);
	}

}
