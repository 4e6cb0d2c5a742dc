/*
 * Runs installer shell functions and scripts on the local Linux machine through bash, then hands
 * each built ShellCommand to the shared execute(ShellCommand) of LocalShellAccess. Both entry
 * points give the command the access's own variables first and then the function's or script's
 * variables. getEnv lays those access variables over the JVM's process environment.
 */
package com.sap.businessone.installer.machine.access.shell.local;

import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.utils.logging.LoggingContext;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LocalLinuxShellAccess extends LocalShellAccess {

    public LocalLinuxShellAccess(LoggingContext loggingContext) {
        super(loggingContext);
    }

    /**
     * Wraps the argument in single quotes so bash passes it as one word with no expansion. Each
     * embedded quote closes the string, adds an escaped quote and reopens it, so it's becomes
     * 'it'\''s'.
     */
    private static String quote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    @Override
    public ReturnValue execute(ShellFunction function, String... arguments) {
        String args = Stream.of(arguments).map(LocalLinuxShellAccess::quote).collect(Collectors.joining(" "));
        String functionCall = function.name() + " " + args;
        // Bash expands ${INSTALL_SCRIPT_TEMP_DIR} from the child environment and sources the
        // script. Tracing is only switched on after the source succeeds, so the trace starts at
        // the function call and leaves out the loading of the script.
        ShellCommand command = new ShellCommand(function.getTimeout()).setDescription(String.format("%s (%s)", functionCall, function.script()))
                .addArgument("/bin/bash").addArgument("-c")
                .addArgument(String.format("source ${INSTALL_SCRIPT_TEMP_DIR}%s && set -x && %s", function.script(), functionCall));
        command.setVariables(this.getInternalVariables(), false);
        command.setVariables(function.getVariables(false), false);
        command.setVariables(function.getVariables(true), true);
        return execute(command);
    }

    @Override
    public ReturnValue execute(ShellScript script) {
        // Unlike the function path, the directory is resolved in Java through getEnv. That yields
        // an empty string when the variable is unset, so the script path is then used as given.
        ShellCommand command = new ShellCommand()
                .setDescription("Linux Script [" + script.path() + "]")
                .addArgument("/bin/bash").addArgument("-x")
                .addArgument((this.getEnv("INSTALL_SCRIPT_TEMP_DIR")) + script.path());
        command.setVariables(this.getInternalVariables(), false);
        command.setVariables(script.getVariables(false), false);
        command.setVariables(script.getVariables(true), true);
        return execute(command);
    }

    @Override
    public Map<String, String> getEnv() {
        Map<String, String> result = new HashMap<>();
        result.putAll(System.getenv());
        // Added last, so an access variable replaces a system variable of the same name.
        result.putAll(getInternalVariables());
        return result;
    }
}
