package com.sap.businessone.odata4j.enhance;

import com.sap.businessone.odata4j.config.ErrorMessage;
import com.sap.businessone.odata4j.config.ErrorProperties;

import java.text.MessageFormat;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

public class ODataServiceException extends RuntimeException {

	private static final long serialVersionUID = 4927598931530249480L;

	private Integer errorCode;
	private Object[] args;
	/**
	 * Stays this when no cause is given, so getStackTraceString reports this exception's own
	 * frames.
	 */
	private Throwable root = this;

	public ODataServiceException(Throwable cause) {
		super(cause);
		setRoot(cause);
	}

	public ODataServiceException(int errorCode) {
		super(ErrorProperties.getInstance().getErrorMessage(errorCode).getMessage());
		this.errorCode = errorCode;
	}

	/**
	 * args fill the placeholders of the code's message, for getMessage as for getLocalizedMessage.
	 */
	public ODataServiceException(int errorCode, Object... args) {
		super(format(ErrorProperties.getInstance().getErrorMessage(errorCode).getMessage(), args));
		this.errorCode = errorCode;
		this.args = args;
	}

	public ODataServiceException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ODataServiceException(int errorCode, String message, Object... args) {
		super(message);
		this.errorCode = errorCode;
		this.args = args;
	}

	/**
	 * An error passed on from elsewhere: data is its message, args fill the placeholders of the
	 * code's message (fixed arity, so that (code, data) still fills the placeholder with data).
	 */
	public ODataServiceException(int errorCode, ODataServiceExceptionData data, Object[] args) {
		this(errorCode, String.valueOf(data), args);
	}

	public ODataServiceException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
		setRoot(cause);
	}

	public ODataServiceException(int errorCode, Throwable cause, Object... args) {
		super(cause);
		this.errorCode = errorCode;
		this.args = args;
		setRoot(cause);
	}

	public ODataServiceException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		setRoot(cause);
	}

	private void setRoot(Throwable cause) {
		// Follows the cause chain to its innermost exception: A caused by B caused by C gives C.
		root = cause;
		while (root.getCause() != null) {
			root = root.getCause();
		}
	}

	public Integer getErrorCode() {
		return this.errorCode;
	}

	public Object[] gerArgs() {
		return this.args;
	}

	@Override
	public String getLocalizedMessage() {
		if (errorCode != null) {
			ErrorMessage errorMessage = ErrorProperties.getInstance().getErrorMessage(errorCode);
			if (errorMessage == null) {
				return getMessage();
			}
			return format(errorMessage.getMessage(), args);
		} else {
			return getMessage();
		}
	}

	/**
	 * Apostrophes are doubled so MessageFormat prints them instead of treating them as quotes. For
	 * example, "can't open {0}" with "x" renders "can't open x". Numbers (ids) print as they are,
	 * without a thousands separator: 10010, not 10,010.
	 */
	private static String format(String message, Object[] args) {
		Object[] texts = args == null ? null : Arrays.stream(args).map(arg -> arg instanceof Number ? String.valueOf(arg) : arg).toArray();
		return MessageFormat.format(message.replace("'", "''"), texts);
	}

	public Integer getHttpStatus() {
		// An exception without a code answers 500, as FormatWriterFactory writes it.
		return errorCode == null ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : ErrorProperties.getInstance().getErrorMessage(errorCode).getHttpStatus();
	}

	public Throwable getRoot() {
		if (root == null) {
			return this;
		} else {
			return root;
		}
	}

	public String getStackTraceString() {
		StackTraceElement[] stes = root.getStackTrace();
		StringBuilder stackTrace = new StringBuilder();
		for (StackTraceElement ste : stes) {
			// Each frame is preceded by a newline, so the result starts with one. It is empty when
			// there are no frames.
			stackTrace.append('\n').append(ste.toString());
		}
		return stackTrace.toString();
	}

}
