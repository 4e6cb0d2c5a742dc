/*
 * Describes a function to be sourced from a script and called, holding its script path and name.
 * The ShellCommand inside it carries only the environment variables, their sensitivity and the
 * timeout; its argument list is not used here.
 */
package com.sap.businessone.installer.machine.access.shell;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;

import java.util.Map;

public final class ShellFunction {

	private final String functionName;

	private final String scriptPath;

	private final ShellCommand command;

	public ShellFunction(String sourceScript, String functionName, long timeout) {
		this.scriptPath = sourceScript;
		this.functionName = functionName;
		// The ShellCommand constructor presets LANG=C, so getVariables includes it.
		this.command = new ShellCommand(timeout);
	}

	public ShellFunction(String sourceScript, String functionName) {
		this(sourceScript, functionName, 0);
	}

	public String script() {
		return this.scriptPath;
	}

	public String name() {
		return this.functionName;
	}

	public ShellFunction setVariable(String key, String value, boolean sensitive) {
		this.command.setVariable(key, value, sensitive);
		return this;
	}

	public ShellFunction setVariable(String key, String value) {
		return setVariable(key, value, false);
	}

	public ShellFunction setVariable(String key, ParameterAccess parameters, Parameter parameter) {
		// The value is read from the parameter store, and the parameter itself decides whether it
		// is masked.
		String value = parameters.getValue(parameter);
		return setVariable(key, value, parameter.isSensitive());
	}

	public long getTimeout() {
		return this.command.getTimeout();
	}

	public Map<String, String> getVariables() {
		return this.command.getVariables();
	}

	public Map<String, String> getVariables(boolean sensivive) {
		return this.command.getVariables(sensivive);
	}

}
