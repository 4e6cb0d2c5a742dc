/*
 * Each outcome has a fixed int given explicitly, so reordering the constants would not change the
 * exit codes. The codes run from 0 to 7 without gaps or repeats.
 */
package com.sap.businessone.installer.wizard;

/**
 * Outcome of an installer run. The code is the exit code of the process: main exits with it
 * whenever the status is not NO_ERROR.
 */
public enum ReturnCode {
	NO_ERROR(0),
	ERROR_VALIDATION(1),
	STOP_NOTHING_SELECTED(2),
	ERROR_ARGUMENT_PROCESSING(3),
	ERROR_SILENT_PROPERTY_FILE(4),
	ERROR_TEMPLATE_FILE(5),
	ERROR_PROPERTY_FILE(6),
	ERROR_ACTION_FAIL(7);

	private final int code;

	private ReturnCode(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
