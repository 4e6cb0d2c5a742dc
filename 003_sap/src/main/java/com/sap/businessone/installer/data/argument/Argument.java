/*
 * Maps command-line tokens to installer options. Each constant holds one or more accepted
 * spellings, and parse searches all constants for an exact token match, turning any unknown token
 * into an InstallerException with an argument-processing return code.
 */
package com.sap.businessone.installer.data.argument;

import com.sap.businessone.installer.exceptions.InstallerException;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.ReturnCode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

public enum Argument
{
	DEBUG("--debug"),
	HELP("-h"),
	VERSION("-v"),
	TEMPORARY_FOLDER("-d"),
	EXPAND("--expand"),

	CONFIGURATION("--configuration"),
	TEMPLATE_FILE("-t"),
	PARAMETER_FILE("-f"),
	PARAMETERS("--parameters"),

	/**
	 * Constants with two identifiers accept either spelling, so both "--install" and "-i" parse to
	 * INSTALLATION_MODE.
	 */
	INSTALLATION_MODE("--install", "-i"),
	UNINSTALLATION_MODE("--uninstall", "-u"),
	RECONFIGURATION_MODE("--reconfigure", "-r"),
	VERIFICATION_MODE("--validate", "-va"),
	COMPONENT_DETECTION_MODE("--detect-components"),

	MEMORY_REQUIREMENT_TOMCAT("--mem-tomcat"),
	IGNORE_RPM_DEPENDENCIES("--nodeps"),
	DISABLE_ROLLBACK("--disable-rollback"),

	TRIGGER_FAIL_MATRIX("--triggerFail");

	private final Set<String> identifiers;

	private Argument(final String... argOptions)
	{
		this.identifiers = new HashSet<>(Arrays.asList(argOptions));
	}

	/**
	 * Checks constants in declaration order and returns the first whose set holds the whole token.
	 * The match is case-sensitive, so "-I" or "--install=x" fail, and so does a null token.
	 */
	public static Argument parse(final String arg) throws InstallerException
	{
		return Stream
			.of(Argument.values())
			.filter(key -> key.identifiers.contains(arg))
			.findFirst()
			.orElseThrow(() -> new InstallerException(ReturnCode.ERROR_ARGUMENT_PROCESSING, Translation.of("error.argument.invalid")));
	}
}
