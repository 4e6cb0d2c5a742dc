/*
 * Executes commands, sourced functions or scripts on a machine and manages its environment
 * variables, returning each run's result as a ReturnValue.
 */
package com.sap.businessone.installer.machine.access.shell;

import com.sap.businessone.installer.machine.Machine;

import java.util.Map;

public interface ShellAccess extends Machine.MachineAccess {

	ReturnValue execute(ShellCommand command);

	/**
	 * Goes through ShellCommand.create, so the command gets LANG=C, no timeout and no sensitive
	 * values.
	 */
	default ReturnValue execute(String... args) {
		ShellCommand command = ShellCommand.create(args);
		return execute(command);
	}

	ReturnValue execute(ShellFunction function, String... args);

	ReturnValue execute(ShellScript script);

	Map<String, String> getEnv();

	String getEnv(String name);

	void setEnv(String name, String value);

	void disconnect();

}
