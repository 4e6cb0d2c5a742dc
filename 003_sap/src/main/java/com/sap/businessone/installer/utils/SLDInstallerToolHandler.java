/*
 * Runs the helper jar SLDInstallerTool.jar with the Java binary named by the JAVA_BIN environment
 * value, and maps its exit code and text output to plain results. toolCommand places the jar under
 * INSTALL_SCRIPT_TEMP_DIR, while sldGetAlgoKey and getVersion place it under a root directory the
 * caller gives. In both cases the separator before the jar name depends on whether the
 * configuration's translation id contains "windows". cleanOutput strips the tool's marker text and
 * trailing newlines before some results are compared.
 */
package com.sap.businessone.installer.utils;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class SLDInstallerToolHandler
{

	/**
	 * Marker that precedes the payload in the tool's output; cleanOutput drops everything up to
	 * and including it.
	 */
	private static final String TOOL_RESULT_TEXT = "true&";
	/**
	 * Maps feature keys to the entity type names passed to -getComponentList.
	 */
	private static final Map<FeatureKey, String> SLD_FEATURE_NAMES = new HashMap<>();
	private static final String SLD_INSTALLER_TOOL_PATH_LINUX = "/SLDInstallerTool.jar";
	private static final String SLD_INSTALLER_TOOL_PATH_WIN = "\\SLDInstallerTool.jar";

	static
	{
		SLD_FEATURE_NAMES.put(FeatureKey.LICENSE, "LicenseServers");
		SLD_FEATURE_NAMES.put(FeatureKey.JOB_SERVICE, "Mailers");
		SLD_FEATURE_NAMES.put(FeatureKey.B1A_COMMON, "AnalyticsServices");
		SLD_FEATURE_NAMES.put(FeatureKey.XAPP, "XAppServices");
		SLD_FEATURE_NAMES.put(FeatureKey.B1_SERVICE_LAYER_COMPONENT, "B1ServiceLayers");
		SLD_FEATURE_NAMES.put(FeatureKey.BCK_BackupService, "BackupServices");
		SLD_FEATURE_NAMES.put(FeatureKey.MOBILE_SERVICE, "MobileServices");
		SLD_FEATURE_NAMES.put(FeatureKey.COMMON, "CommonDBServices");
	}

	private SLDInstallerToolHandler()
	{
		throw new UnsupportedOperationException();
	}

	private static String getInstallerToolPath(final Machine machine)
	{
		// The check is case-sensitive, so only an id containing lowercase "windows" picks the
		// backslash path.
		return machine.getWizard()
			.configuration()
			.translationId()
			.contains("windows")
					? SLD_INSTALLER_TOOL_PATH_WIN
					: SLD_INSTALLER_TOOL_PATH_LINUX;
	}

	private static ShellCommand toolCommand(final Machine machine)
	{
		final String javaExe = machine.accessShell()
			.getEnv("JAVA_BIN");
		final String instTmpDir = machine.accessShell()
			.getEnv("INSTALL_SCRIPT_TEMP_DIR");
		return new ShellCommand()
			.addArgument(javaExe)
			.addArgument("-jar", instTmpDir + getInstallerToolPath(machine));
	}

	@Deprecated
	public static String getType(final Machine machine, final String address, final String user, final String password)
	{
		final ShellCommand command = toolCommand(machine).addArgument("-sldtype")
			.addArgument("-addr", address)
			.addArgument("-siteusername", user, true)
			.addArgument("-siteuserpwd", password, true);
		final ReturnValue result = machine.accessShell()
			.execute(command);
		// A non-zero exit code gives "error" before the output is examined.
		if (!result.hasCode(0))
		{
			return "error";
		}
		// The login failure text is searched for in the raw output, before cleaning.
		if (result.getOutput()
			.contains("Login failed, please confirm that the credential is correct"))
		{
			return "invalid-credentials";
		}
		final String output = cleanOutput(result.getOutput()).trim()
			.toLowerCase();
		// After cleaning, trimming and lowercasing, only "od" or "op" pass through, and any other
		// text, including empty output, gives "error".
		switch (output)
		{
			case "od" :
			case "op" :
				return output;
			default :
				return "error";
		}
	}

	@Deprecated
	public static boolean login(final Machine machine, final String address, final String user, final String password)
	{
		final ShellCommand command = toolCommand(machine).addArgument("-login")
			.addArgument("-addr", address)
			.addArgument("-siteusername", user, true)
			.addArgument("-siteuserpwd", password, true);
		final ReturnValue result = machine.accessShell()
			.execute(command);
		// The exit code is not checked, and only an output that equals "true" once lowercased,
		// without trimming, counts as a successful login.
		return "true".equals(result.getOutput()
			.toLowerCase());
	}

	@Deprecated
	public static int sldGetAlgoKey(final Machine machine, final String rootDir, final String sldUrl, final String user,
		final String passwd)
	{
		final String javaExe = machine.accessShell()
			.getEnv("JAVA_BIN");
		final String toolJar = rootDir + getInstallerToolPath(machine);
		final ShellCommand command = new ShellCommand()
			.addArgument(javaExe)
			.addArgument("-jar", toolJar)
			.addArgument("-dynamickey")
			.addArgument("-addr", sldUrl)
			.addArgument("-siteusername", user, true)
			.addArgument("-siteuserpwd", passwd, true);
		final ReturnValue returnValue = machine.accessShell()
			.execute(command);
		final String result = cleanOutput(returnValue.getOutput());
		// Falls back to 2 when the cleaned output is not an integer; the exit code is not checked,
		// so a failed run also yields 2.
		int algo = 2;
		try
		{
			algo = Integer.parseInt(result);
		}
		catch (final NumberFormatException e)
		{
			algo = 2;
		}
		return algo;
	}

	@Deprecated
	public static String getVersion(final Machine machine, final String rootDir, final String url)
	{
		final String javaExe = machine.accessShell()
			.getEnv("JAVA_BIN");
		final String toolJar = rootDir + getInstallerToolPath(machine);
		final ShellCommand command = new ShellCommand()
			.addArgument(javaExe)
			.addArgument("-jar", toolJar)
			.addArgument("-version")
			.addArgument("-addr", url);
		// Stays "000000" unless the run exits with 0 and the trimmed output is either six digits
		// or of the form "10.00.SP01.PL02".
		String version = "000000";
		final ReturnValue result = machine.accessShell()
			.execute(command);
		if (result.hasCode(0) && result.getOutput()
			.trim()
			.matches("\\d{6}"))
		{
			version = result.getOutput()
				.trim();
		}
		if (result.hasCode(0) && result.getOutput()
			.trim()
			.matches("(\\d+)\\.(\\d\\d)\\.SP(\\d\\d)\\.PL(\\d\\d)"))
		{
			version = result.getOutput()
				.trim();
		}
		return version;
	}

	private static String cleanOutput(final String cryptedItem)
	{
		// The recursion removes text up to the last "true&" and then any trailing "\n" characters,
		// so "x true&op\n" becomes "op\n" and then "op".
		final int index = cryptedItem.indexOf(TOOL_RESULT_TEXT);
		if (index >= 0)
		{
			return cleanOutput(cryptedItem.substring(index + TOOL_RESULT_TEXT.length()));
		}
		else if (cryptedItem.endsWith("\n"))
		{
			return cleanOutput(cryptedItem.substring(0, cryptedItem.length() - 1));
		}
		return cryptedItem;
	}

	@Deprecated
	public static boolean isFeatureRegisteredOnSLD(final Machine machine, final String address, final String user,
		final String password,
		final FeatureKey feature)
	{
		// Features missing from the map return false without running the tool.
		if (!SLD_FEATURE_NAMES.containsKey(feature))
		{
			return false;
		}
		final String featureString = SLD_FEATURE_NAMES.get(feature);
		final ShellCommand command = toolCommand(machine).addArgument("-getComponentList")
			.addArgument("-entityType", featureString)
			.addArgument("-addr", address)
			.addArgument("-siteusername", user, true)
			.addArgument("-siteuserpwd", password, true);
		final ReturnValue result = machine.accessShell()
			.execute(command);
		// A feature counts as registered on exit code 0 with trimmed output other than exactly
		// "0&nolist".
		return result.hasCode(0) && !result.getOutput()
			.trim()
			.matches("0\\&nolist");
	}

	public static boolean isServiceUnitExist(final Machine machine, final String address, final String user,
		final String password,
		final String dbAddress)
	{
		final ShellCommand command = toolCommand(machine).addArgument("-isSUExist")
			.addArgument("-addr", address)
			.addArgument("-siteusername", user, true)
			.addArgument("-siteuserpwd", password, true)
			.addArgument("-dburl", dbAddress);
		final ReturnValue result = machine.accessShell()
			.execute(command);
		// Any output on exit code 0 that does not contain "false" counts as existing, including
		// empty output.
		if (result.hasCode(0) && !result.getOutput()
			.contains("false"))
		{
			return true;
		}
		return false;
	}

	public static boolean isBackupServiceExist(final Machine machine, final String address, final String user,
		final String password,
		final String link)
	{
		final ShellCommand command = toolCommand(machine).addArgument("-isbackupservice")
			.addArgument("-addr", address)
			.addArgument("-siteusername", user, true)
			.addArgument("-siteuserpwd", password, true)
			.addArgument("-url", link);
		final ReturnValue result = machine.accessShell()
			.execute(command);
		if (result.hasCode(0) && !result.getOutput()
			.contains("false"))
		{
			return true;
		}
		return false;
	}

	public static boolean isBackupServiceExist(final Machine machine, final String address, final String user,
		final String password,
		final String name,
		final String port)
	{
		// This overload sends "name:port" as -dburl, whereas the other overload sends the link as
		// -url.
		final ShellCommand command = toolCommand(machine).addArgument("-isbackupservice")
			.addArgument("-addr", address)
			.addArgument("-siteusername", user, true)
			.addArgument("-siteuserpwd", password, true)
			.addArgument("-dburl", name + ":" + port);

		final ReturnValue result = machine.accessShell()
			.execute(command);
		if (result.hasCode(0) && !result.getOutput()
			.contains("false"))
		{
			return true;
		}
		return false;
	}

}
