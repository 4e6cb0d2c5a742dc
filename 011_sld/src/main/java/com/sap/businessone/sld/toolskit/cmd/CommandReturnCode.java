/*
 * Fixed outcomes with numeric codes 0 to 4; each constant's name is also printed as the Status.
 */
package com.sap.businessone.sld.toolskit.cmd;

/**
 * Outcome of a command; the code is the tool's exit status.
 */
public enum CommandReturnCode {
    OK(0), FAIL(1), CommandNotFound(2), InvalidParameters(3), UnknownError(4);

    private final int code;

    CommandReturnCode(int code) {
	this.code = code;
    }

    public int getCode() {
	return code;
    }
}
