/*
 * Builds a command line and its environment for execution, tracking which arguments and variable
 * values are sensitive so that getSanitizer can mask them. Builder methods return this for
 * chaining, and each instance starts with LANG=C, which later calls may overwrite.
 */
package com.sap.businessone.installer.machine.access.shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ShellCommand {

	/**
	 * Empty means no custom text; getDescription then derives one from the arguments.
	 */
	private String description = "";

	private final List<String> arguments;

	private final Map<String, String> envVariables;

	/**
	 * Holds values, not keys; getSanitizer and getVariables(boolean) match by value.
	 */
	private final Set<String> sensitiveValues;

	/**
	 * Zero, the default, means no timeout; hasTimeout treats any value up to zero the same.
	 */
	private final long timeout;

	public ShellCommand(long timeout) {
		this.arguments = new ArrayList<>();
		this.envVariables = new TreeMap<>();
		this.sensitiveValues = new HashSet<>();
		this.timeout = timeout;
		setVariable("LANG", "C");
	}

	public ShellCommand() {
		this(0);
	}

	public static ShellCommand create(String... arguments) {
		ShellCommand result = new ShellCommand();
		result.addArgument(Arrays.stream(arguments));
		return result;
	}

	public String getDescription() {
		// Without a description the masked argument list is used, e.g. [login, -p, XXXXXXXXXX]
		// when secret was added as sensitive.
		return this.description.isEmpty() ? getSanitizer().process(toString()) : this.description;
	}

	public ShellCommand setDescription(String value) {
		this.description = value == null ? "" : value;
		return this;
	}

	public ShellCommand setDescription(String format, Object... args) {
		return setDescription(String.format(format, args));
	}

	public List<String> getArguments() {
		return Collections.unmodifiableList(this.arguments);
	}

	public String getArgument(int index) {
		return this.arguments.get(index);
	}

	public ShellCommand addArgument(String argument, boolean sensitive) {
		// Null or whitespace-only arguments throw IllegalArgumentException. In the stream
		// overload, arguments before the bad one stay added.
		if (argument == null || argument.trim().isEmpty()) {
			throw new IllegalArgumentException("No argument was provided!");
		} else {
			this.arguments.add(argument);
			if (sensitive) {
				this.sensitiveValues.add(argument);
			}
			return this;
		}
	}

	public ShellCommand addArgument(String argument) {
		return addArgument(argument, false);
	}

	public ShellCommand addArgument(String argument, String value, boolean sensitive) {
		// Only the value can be sensitive; the option name is never masked.
		addArgument(argument, false);
		addArgument(value, sensitive);
		return this;
	}

	public ShellCommand addArgument(String argument, String value) {
		return addArgument(argument, value, false);
	}

	public ShellCommand addArgument(Stream<String> args) {
		args.forEach(arg -> addArgument(arg, false));
		return this;
	}

	public ShellCommand addArgument(List<String> args) {
		return addArgument(args.stream());
	}

	public ShellCommand addArgumentIf(boolean condition, String argument, boolean sensitive) {
		if (condition) {
			addArgument(argument, sensitive);
		}
		return this;
	}

	public ShellCommand addArgumentIf(boolean condition, String argument) {
		return addArgumentIf(condition, argument, false);
	}

	public ShellCommand addArgumentIf(boolean condition, String argument, String value, boolean sensitive) {
		if (condition) {
			addArgument(argument, value, sensitive);
		}
		return this;
	}

	public ShellCommand addArgumentIf(boolean condition, String argument, String value) {
		return addArgumentIf(condition, argument, value, false);
	}

	public ShellCommand setVariable(String key, String value, boolean sensitive) {
		this.envVariables.put(key, value);
		if (sensitive) {
			this.sensitiveValues.add(value);
		}
		return this;
	}

	public ShellCommand setVariable(String key, String value) {
		return setVariable(key, value, false);
	}

	public ShellCommand setVariables(Map<String, String> variables, boolean sensitive) {
		variables.entrySet().stream().forEach(e -> setVariable(e.getKey(), e.getValue(), sensitive));
		return this;
	}

	public Map<String, String> getVariables() {
		return new HashMap<>(this.envVariables);
	}

	public Map<String, String> getVariables(boolean sensivive) {
		// A variable counts as sensitive when its value equals any sensitive value, including one
		// from an argument, so identical values cannot be told apart.
		return this.envVariables.entrySet().stream().filter(entry -> this.sensitiveValues.contains(entry.getValue()) == sensivive)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	public long getTimeout() {
		return this.timeout;
	}

	public boolean hasTimeout() {
		return this.timeout > 0;
	}

	public SecuritySanitizer getSanitizer() {
		// use sensitive values as sensitive output data
		return SecuritySanitizer.forValues(this.sensitiveValues);
	}

	@Override
	public String toString() {
		// Uses List.toString, giving brackets with comma-separated arguments.
		return this.arguments.toString();
	}

}
