/*
 * Pairs a CommandReturnCode with an optional text and renders both as a single XML line; getCode
 * gives the tool's exit status.
 */
package com.sap.businessone.sld.toolskit.cmd;

/**
 * Result of a command, printed by the tool as one XML element: the code, its name, and the output
 * of the command or the message of the exception that made it fail.
 */
public class CommandReturn {
    private final CommandReturnCode code;
    private final String message;

    public CommandReturn(CommandReturnCode code) {
	this(code, (String) null);
    }

    public CommandReturn(CommandReturnCode code, Exception e) {
	// A null exception leaves the message out, but an exception whose message is null is printed
	// as the text "null" through String.valueOf.
	this(code, e == null ? null : String.valueOf(e.getMessage()));
    }

    public CommandReturn(CommandReturnCode code, String message) {
	this.code = code;
	this.message = message;
    }

    public int getCode() {
	return code.getCode();
    }

    public String toXMLString() {
	StringBuilder sb = new StringBuilder("<CommandReturn><Code>").append(code.getCode()).append("</Code><Status>")
		.append(code.name()).append("</Status>");
	if (message != null) {
	    sb.append("<Message>").append(escape(message)).append("</Message>");
	}
	return sb.append("</CommandReturn>").toString();
    }

    private static String escape(String text) {
	// The ampersand is replaced first so the entities added next are not escaped again: "a<b&c"
	// becomes "a&lt;b&amp;c".
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
