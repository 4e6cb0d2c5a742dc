/*
 * Describes a script to run with environment variables, stored in a ShellCommand that also tracks
 * which values are sensitive. Configuration-based setters read parameter values, use a fallback
 * when a value is empty, and during reconfiguration also pass the original value under a key with
 * the _OLD suffix.
 */
package com.sap.businessone.installer.machine.access.shell;

import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.util.Map;
import java.util.stream.Stream;

public final class ShellScript {

	/**
	 * Appended to a key for the pre-reconfiguration value, e.g. DB_PORT becomes DB_PORT_OLD.
	 */
	private static final String IDENTIFIER_OLD = "_OLD";

	private final String scriptPath;

	private final ShellCommand command;

	public ShellScript(String path) {
		this.scriptPath = path;
		// No timeout, since the command is built with zero.
		this.command = new ShellCommand();
	}

	public String path() {
		return this.scriptPath;
	}

	public ShellScript setVariable(String key, String value, String alternateValue, boolean sensitive) {
		// Null and empty both switch to the alternate; for example, value "" with alternate 30000
		// sets 30000, and the alternate may itself be empty.
		boolean useAlternate = value == null || value.isEmpty();
		this.command.setVariable(key, useAlternate ? alternateValue : value, sensitive);
		return this;
	}

	public ShellScript setVariable(String key, String value, String alternateValue) {
		return setVariable(key, value, alternateValue, false);
	}

	public ShellScript setVariable(String key, String value, boolean sensitive) {
		return setVariable(key, value, "", sensitive);
	}

	public ShellScript setVariable(String key, String value) {
		return setVariable(key, value, "", false);
	}

	public ShellScript setVariable(String key, Configuration config, Parameter valueId, String defaultValue) {
		ParameterAccess parameters = config.parameters();
		setVariable(key, parameters.getValue(valueId), defaultValue, valueId.isSensitive());
		// The old value is only set in reconfiguration mode and for a configurable parameter; it
		// uses the same default and sensitivity.
		if (config.options().is(InstallWizard.WizardPurpose.RECONFIGURATION) && parameters.isConfigurable(valueId)) {
			String original = parameters.getOriginalValue(valueId);
			setVariable(key + IDENTIFIER_OLD, original, defaultValue, valueId.isSensitive());
		}
		return this;
	}

	public ShellScript setVariable(String key, Configuration config, Parameter valueId1, Parameter valueId2) {
		ParameterAccess parameters = config.parameters();
		String value1 = parameters.getValue(valueId1);
		String value2 = parameters.getValue(valueId2);
		// Both variables are masked if either parameter is sensitive. Only the first parameter's
		// configurability decides whether the _OLD variable is set.
		boolean sensitive = Stream.of(valueId1, valueId2).anyMatch(Parameter::isSensitive);
		setVariable(key, value1, value2, sensitive);
		if (config.options().is(InstallWizard.WizardPurpose.RECONFIGURATION) && parameters.isConfigurable(valueId1)) {
			String original1 = parameters.getOriginalValue(valueId1);
			String original2 = parameters.getOriginalValue(valueId2);
			setVariable(key + IDENTIFIER_OLD, original1, original2, sensitive);
		}
		return this;
	}

	public ShellScript setVariable(String key, Configuration config, Parameter parameter) {
		return setVariable(key, config, parameter, "");
	}

	public ShellScript setVariables(Map<String, String> variables) {
		// Variables added this way are never marked sensitive.
		this.command.setVariables(variables, false);
		return this;
	}

	public Map<String, String> getVariables() {
		return this.command.getVariables();
	}

	public Map<String, String> getVariables(boolean sensivive) {
		return this.command.getVariables(sensivive);
	}

}
