/*
 * Holds the result of a shell execution: the exit code plus the output and error streams as lists
 * of lines. Callers check the code directly or through hasCodeOrElseThrow, read lines or joined
 * text, and extract key=value data; CheckResult consumes the line lists.
 */
package com.sap.businessone.installer.machine.access.shell;

import com.sap.businessone.installer.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReturnValue {

	private final int code;

	private final List<String> output;

	private final List<String> error;

	public ReturnValue(int code, List<String> info, List<String> error) {
		this.code = code;
		this.output = Objects.requireNonNull(info);
		this.error = Objects.requireNonNull(error);
	}

	public ReturnValue(int code, String info, String error) {
		// Each string becomes a one-element list, so even "" counts as a line: new ReturnValue(1)
		// prints as [code = 1, out = , err = ].
		this(code, Arrays.asList(info), Arrays.asList(error));
	}

	public ReturnValue(int returnCode) {
		this(returnCode, "", "");
	}

	public ReturnValue() {
		this(0, "", "");
	}

	public int getCode() {
		return this.code;
	}

	public boolean hasCode(int value) {
		return this.code == value;
	}

	/**
	 * The supplier is only invoked when the code differs, so building the exception costs nothing
	 * on success.
	 */
	public <X extends Throwable> void hasCodeOrElseThrow(int value, Supplier<? extends X> exceptionSupplier) throws X {
		if (this.code != value) {
			throw exceptionSupplier.get();
		}
	}

	public String getOutput() {
		return String.join(Constants.LINE_SEPARATOR, this.output);
	}

	public List<String> getOutputLines() {
		return new ArrayList<>(this.output);
	}

	public String getOutputLine(int index) {
		// Throws IndexOutOfBoundsException for a bad index; the two-argument overload returns the
		// default instead.
		return this.output.get(index);
	}

	public String getOutputLine(int index, String defaultValue) {
		return index >= 0 && index < this.output.size() ? this.output.get(index) : defaultValue;
	}

	public String getOutputData(String key) {
		// The key goes unescaped into a regex and find looks anywhere in a line, so key PORT on
		// the line MYPORT=30015  yields 30015; the first matching line wins and no match gives "".
		Pattern pattern = Pattern.compile(key + "=(.*)");
		return this.output.stream().map(pattern::matcher).filter(Matcher::find).map(m -> m.group(1)).findFirst().orElse("").trim();
	}

	public String getError() {
		return String.join(Constants.LINE_SEPARATOR, this.error);
	}

	public List<String> getErrorLines() {
		return new ArrayList<>(this.error);
	}

	public String getErrorLine(int index) {
		return this.error.get(index);
	}

	public static ReturnValue create(int code, String... output) {
		// These factories use an empty error list, so toString omits the err part entirely.
		return new ReturnValue(code, Arrays.asList(output), Collections.emptyList());
	}

	public static ReturnValue create(String... output) {
		return new ReturnValue(0, Arrays.asList(output), Collections.emptyList());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[code = ").append(this.code);
		if (!this.output.isEmpty()) {
			builder.append(", out = ").append(getOutput().trim());
		}
		if (!this.error.isEmpty()) {
			builder.append(", err = ").append(getError().trim());
		}
		builder.append(']');
		return builder.toString();
	}

}
