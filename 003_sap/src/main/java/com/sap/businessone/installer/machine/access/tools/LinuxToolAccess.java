/*
 * Provides the Linux tool operations by invoking md5sum, the JDK keytool and the SLD installer jar
 * through ShellAccess. The java executable and the jar's folder come from the shell's JAVA_BIN and
 * INSTALL_SCRIPT_TEMP_DIR environment values. The SLD version, dynamic key and component
 * registration queries throw UnsupportedOperationException here.
 */
package com.sap.businessone.installer.machine.access.tools;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class LinuxToolAccess implements ToolAccess {
	/**
	 * Appended directly to the install-script temp directory to locate the jar, which is why it
	 * keeps a leading slash.
	 */
	private static final String SLD_INSTALLER_TOOL_PATH = "/SLDInstallerTool.jar";

	private final ShellAccess shell;

	public LinuxToolAccess(ShellAccess shell) {
		this.shell = shell;
	}

	@Override
	public String calculateMD5(String path) {
		// Resolves a relative path against the JVM's working directory before handing it to
		// md5sum.
		Path absolutePath = Paths.get(path).toAbsolutePath();
		ShellCommand command = ShellCommand.create("/bin/md5sum", absolutePath.toString());
		ReturnValue result = shell.execute(command);
		if (result.hasCode(0)) {
			// Splitting on one space still leaves the hash as the first element despite the
			// two-space separator; any failure ends in an empty string.
			final String[] values = result.getOutput().trim().split(" ");
			if (values.length > 0) {
				return values[0].trim(); // Actually output is: <md5>space-space<filename>
			}
		}
		return "";
	}

	@Override
	public ReturnValue checkCertificate(String path, String password) {
		Path javaPath = Paths.get(shell.getEnv("JAVA_BIN"));
		// keytool is looked up next to the java binary, e.g. JAVA_BIN /opt/jdk/bin/java gives
		// /opt/jdk/bin/keytool.
		Path keytool = javaPath.resolveSibling("keytool");
		ShellCommand command = new ShellCommand()
			.addArgument(keytool.toString())
			.addArgument("-list")
			.addArgument("-storetype", "PKCS12")
			.addArgument("-keystore", path)
			.addArgument("-storepass", password, true);
		// The raw result is returned, and the caller judges success from its code or output.
		return shell.execute(command);
	}

	@Override
	public String readSldVersion(String address, String port) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String readSldType(String address, String port) {
		String javaExe = shell.getEnv("JAVA_BIN");
		String instTmpDir = shell.getEnv("INSTALL_SCRIPT_TEMP_DIR");
		ShellCommand command = new ShellCommand()
			.addArgument(javaExe)
			.addArgument("-jar", instTmpDir + SLD_INSTALLER_TOOL_PATH)
			.addArgument("-sldtype")
			.addArgument("-addr", String.format("%s:%s", address, port));
		ReturnValue result = shell.execute(command);
		// Output is lower-cased before "true&" is removed, so "TRUE&Abc" becomes "abc"; a non-zero
		// exit gives an empty string.
		return result.hasCode(0) ? result.getOutput().trim().toLowerCase().replace("true&", "") : "";
	}

	@Override
	public String readSldDynamicKey(String address, String port, String user, String password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean checkSldLogin(String address, String port, String user, String password, String protocol) {
		String javaExe = shell.getEnv("JAVA_BIN");
		String instTmpDir = shell.getEnv("INSTALL_SCRIPT_TEMP_DIR");
		ShellCommand command = new ShellCommand()
			.addArgument(javaExe)
			.addArgument("-jar", instTmpDir + SLD_INSTALLER_TOOL_PATH)
			.addArgument("-login")
			.addArgument("-addr", String.format("%s://%s:%s", protocol, address, port))
			.addArgument("-siteusername", user, true)
			.addArgument("-siteuserpwd", password, true);
		ReturnValue result = shell.execute(command);
		// Success comes from the printed text, not the exit code: only output equal to "true",
		// ignoring case, gives true, and anything else, including empty output, gives false.
		return Boolean.parseBoolean(result.getOutput().trim());
	}

	@Override
	public boolean checkSldComponentRegistration(String address, String port, String user, String password, FeatureKey feature) {
		throw new UnsupportedOperationException();
	}

}
