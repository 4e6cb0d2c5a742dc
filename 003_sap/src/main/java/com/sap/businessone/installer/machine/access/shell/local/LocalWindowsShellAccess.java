/*
 * Runs installer shell functions and scripts on the local Windows machine through PowerShell
 * started with execution policy Bypass, then passes the command to LocalShellAccess.execute.
 * Script locations come from INSTALL_SCRIPT_TEMP_DIR as PowerShell sees it in the child
 * environment. getEnv lays the access variables over the JVM's process environment.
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

public final class LocalWindowsShellAccess extends LocalShellAccess {

    public LocalWindowsShellAccess(LoggingContext loggingContext) {
        super(loggingContext);
    }

    // Arguments other than plain words are wrapped in single quotes, with embedded quotes doubled
    private static String quote(String arg) {
        if (arg.matches("[\\w.:\\\\/+-]+")) {
            return arg;
        }
        return String.format("'%s'", arg.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1"));
    }

    @Override
    public ReturnValue execute(ShellFunction function, String... arguments) {
        String args = Stream.of(arguments).map(LocalWindowsShellAccess::quote).collect(Collectors.joining(" "));
        String functionCall = function.name() + " " + args;
        ShellCommand command = new ShellCommand(function.getTimeout()).setDescription(String.format("%s (%s)", functionCall, function.script()))
                .addArgument("powershell")
                .addArgument("-ExecutionPolicy", "Bypass")
                .addArgument("-Command")
                .addArgument(String.format("& { . ('{0}%s' -f ${env:INSTALL_SCRIPT_TEMP_DIR}); %s }", function.script(), functionCall));
        command.setVariables(this.getInternalVariables(), false);
        command.setVariables(function.getVariables(true), true);
        command.setVariables(function.getVariables(false), false);
        return execute(command);
    }

    @Override
    public ReturnValue execute(ShellScript script) {
        ShellCommand command = new ShellCommand().setDescription("Windows Script [" + script.path() + "]")
                .addArgument("powershell")
                .addArgument("-ExecutionPolicy", "Bypass")
                .addArgument("-Command")
                .addArgument(
                        String.format("Try { & ('{0}%s' -f ${env:INSTALL_SCRIPT_TEMP_DIR}); Exit $LastExitCode } Catch { Throw $_ }", script.path()));
        command.setVariables(this.getInternalVariables(), false);
        command.setVariables(script.getVariables(false), false);
        command.setVariables(script.getVariables(true), true);
        return execute(command);
    }

    @Override
    public Map<String, String> getEnv() {
        Map<String, String> result = new HashMap<>();
        result.putAll(System.getenv());
        // Access variables overwrite system variables of the same name.
        result.putAll(getInternalVariables());
        return result;
    }
}
