/*
 * Unchecked wrapper for SQLException with an optional String.format message; a format that does
 * not match its arguments throws IllegalFormatException while the exception is being built.
 */
package com.sap.b1.common.jdbc;

import java.sql.SQLException;

public class SQLExecException extends RuntimeException{
	
	private static final long serialVersionUID = 1L;

	public SQLExecException(SQLException cause) {
		super(cause);
	}
	
	public SQLExecException(SQLException cause, String messageFormat, Object... args) {		
		super(String.format(messageFormat, args), cause);
	}
	
	public SQLExecException(String messageFormat, Object... args) {		
		super(String.format(messageFormat, args));
	}

}
