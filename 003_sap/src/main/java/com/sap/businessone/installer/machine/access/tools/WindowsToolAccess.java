/*
 * Provides the Windows tool operations, mostly by calling functions in two PowerShell helper
 * scripts through ShellAccess, with inputs passed as named variables. keytool is run directly for
 * certificate checks. Results are taken from exit code 0 and trimmed output, with a fallback value
 * when the code differs.
 */
package com.sap.businessone.installer.machine.access.tools;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class WindowsToolAccess implements ToolAccess {
	private static final String SCRIPT_TOOL_SLD = "\\WizardUtils_sld.ps1";
	private static final String SCRIPT_TOOL_SYSTEM = "\\WizardUtils_system.ps1";
	/**
	 * Maps feature keys to the component names sent as COMPONENT to the registration check; keys
	 * absent here yield null.
	 */
	private static final Map<FeatureKey, String> SLD_FEATURE_NAMES = new HashMap<>();

	static {
		SLD_FEATURE_NAMES.put(FeatureKey.LICENSE, "LicenseServers");
		SLD_FEATURE_NAMES.put(FeatureKey.JOB_SERVICE, "Mailers");
		SLD_FEATURE_NAMES.put(FeatureKey.B1A_COMMON, "AnalyticsServices");
		SLD_FEATURE_NAMES.put(FeatureKey.XAPP, "XAppServices");
		SLD_FEATURE_NAMES.put(FeatureKey.B1_SERVICE_LAYER_COMPONENT, "B1ServiceLayers");
		SLD_FEATURE_NAMES.put(FeatureKey.BCK_BackupService, "BackupServices");
		SLD_FEATURE_NAMES.put(FeatureKey.MOBILE_SERVICE, "MobileServices");
		SLD_FEATURE_NAMES.put(FeatureKey.COMMON, "CommonDBServices");
	}

	private final ShellAccess shell;

	public WindowsToolAccess(ShellAccess shell) {
		this.shell = shell;
	}

	private static String quote(String arg) {
		// Surrounds the argument with three double quotes on each side, e.g. C:\a b.zip becomes
		// """C:\a b.zip""".
		return "\"\"\"" + arg + "\"\"\"";
	}

	@Override
	public String calculateMD5(String path) {
		ShellFunction function = new ShellFunction(SCRIPT_TOOL_SYSTEM, "Compute-Hash-MD5");
		// Returns the trimmed hash printed by the script function, or an empty string on a
		// non-zero exit.
		ReturnValue result = shell.execute(function, quote(path));
		return result.hasCode(0) ? result.getOutput().trim() : "";
	}

	@Override
	public ReturnValue checkCertificate(String path, String password) {
		Path javaPath = Paths.get(shell.getEnv("JAVA_BIN"));
		// keytool is resolved as a sibling of the java binary named by JAVA_BIN.
		Path keytool = javaPath.resolveSibling("keytool");
		ShellCommand command = new ShellCommand()
			.addArgument(keytool.toString())
			.addArgument("-list")
			.addArgument("-storetype", "PKCS12")
			.addArgument("-keystore", path)
			.addArgument("-storepass", password, true);
		return shell.execute(command);
	}

	@Override
	public String readSldVersion(String address, String port) {
		ShellFunction function = new ShellFunction(SCRIPT_TOOL_SLD, "Get-SldVersion")
			.setVariable("LANDSCAPE_SERVER_ADDRESS", address)
			.setVariable("LANDSCAPE_SERVER_PORT", port);
		ReturnValue result = shell.execute(function);
		return result.hasCode(0) ? result.getOutput().trim() : "";
	}

	@Override
	public String readSldType(String address, String port) {
		ShellFunction function = new ShellFunction(SCRIPT_TOOL_SLD, "Get-SldType")
			.setVariable("LANDSCAPE_SERVER_ADDRESS", address)
			.setVariable("LANDSCAPE_SERVER_PORT", port);
		ReturnValue result = shell.execute(function);
		// The type is lower-cased; a non-zero exit gives an empty string.
		return result.hasCode(0) ? result.getOutput().trim().toLowerCase() : "";
	}

	@Override
	public String readSldDynamicKey(String address, String port, String user, String password) {
		ShellFunction function = new ShellFunction(SCRIPT_TOOL_SLD, "Get-DynamicKey")
			.setVariable("LANDSCAPE_SERVER_ADDRESS", address)
			.setVariable("LANDSCAPE_SERVER_PORT", port)
			.setVariable("SITE_USER", user, true)
			.setVariable("SITE_PASSWD", password, true);
		ReturnValue result = shell.execute(function);
		// On failure the result is the string "2" rather than an empty string.
		return result.hasCode(0) ? result.getOutput().trim() : String.valueOf(2);
	}

	@Override
	public boolean checkSldLogin(String address, String port, String user, String password, String protocol) {
		ShellFunction function = new ShellFunction(SCRIPT_TOOL_SLD, "Test-SldLogin")
			.setVariable("LANDSCAPE_SERVER_ADDRESS", address)
			.setVariable("LANDSCAPE_SERVER_PORT", port)
			.setVariable("SLD_SERVER_PROTOCOL", protocol)
			.setVariable("SITE_USER", user, true)
			.setVariable("SITE_PASSWD", password, true);
		ReturnValue result = shell.execute(function);
		// Unlike the Linux version, login success here is read from the exit code rather than from
		// the printed text.
		return result.hasCode(0);
	}

	@Override
	public boolean checkSldComponentRegistration(String address, String port, String user, String password, FeatureKey feature) {
		ShellFunction function = new ShellFunction(SCRIPT_TOOL_SLD, "Test-SldComponentRegistration")
			.setVariable("LANDSCAPE_SERVER_ADDRESS", address)
			.setVariable("LANDSCAPE_SERVER_PORT", port)
			.setVariable("SITE_USER", user, true)
			.setVariable("SITE_PASSWD", password, true)
			.setVariable("COMPONENT", SLD_FEATURE_NAMES.get(feature));
		ReturnValue result = shell.execute(function);
		// Registration counts only when the output is a single digit 1-9 or two or more digits:
		// "0" fails, "7" and "12" pass, and non-numeric text fails.
		return result.hasCode(0) && result.getOutput().trim().matches("([1-9]|\\d\\d+)");
	}

}
