/*
 * Runs subcommands of the script XApp_util.sh through a machine's shell, taking the script's
 * directory from that machine's INSTALL_SCRIPT_TEMP_DIR environment variable. Each check builds a
 * "/bin/sh" command with its own subcommand and arguments and returns true only when the script
 * exits with code 0.
 */
package com.sap.businessone.installer.utils;

import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;

public final class XAppUtilHandler {
	private XAppUtilHandler() {
		throw new UnsupportedOperationException();
	}

	private static ShellCommand getUtilScriptCommand(Machine machine) {
		String instTmpDir = machine.accessShell().getEnv("INSTALL_SCRIPT_TEMP_DIR");
		return new ShellCommand().addArgument("/bin/sh", instTmpDir + "/XApp_util.sh");
	}

	public static boolean checkSSL(Machine machine, String sysId, String instNum) {
		// Passes "testssl" followed by the system id and instance number.
		ShellCommand command = getUtilScriptCommand(machine).addArgument("testssl")
				.addArgument(sysId, instNum);
		ReturnValue result = machine.accessShell().execute(command);
		return result.hasCode(0);
	}

	public static boolean checkP12Transformation(Machine machine, String pathToFile, String password) {
		// Passes "testp12" with the file path and password.
		ShellCommand command = getUtilScriptCommand(machine).addArgument("testp12")
				.addArgument(pathToFile, password, true);
		ReturnValue result = machine.accessShell().execute(command);
		return result.hasCode(0);
	}

	public static boolean checkCredentials(Machine machine, String server, String user, String password) {
		// Arguments follow the order "testhdbuid", server, user, password.
		ShellCommand command = getUtilScriptCommand(machine).addArgument("testhdbuid", server)
				.addArgument(user, true)
				.addArgument(password, true);
		ReturnValue result = machine.accessShell().execute(command);
		return result.hasCode(0);
	}
}
