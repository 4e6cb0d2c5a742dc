/*
 * Runs Windows commands on a named host by passing each command's variables, arguments and timeout
 * to the designer under the platform tag "Windows" and wrapping the result in a ReturnValue.
 * Function and script calls become powershell command lines with the execution policy bypassed.
 * These command lines build the script path on the target from the INSTALL_SCRIPT_TEMP_DIR
 * environment variable. Variables stored through setEnv are kept in accessEnv and added to
 * function and script commands, and getEnv lays them over the local process environment.
 */
package com.sap.businessone.installer.machine.access.shell.remote;

import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.utils.ProcessResult;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/*
 * This class allows executing Windows commands via SLD Agent.
 */
public final class SLDAgentWindowsShellAccess implements ShellAccess {

    private final Map<String, String> accessEnv = new HashMap<>();
    private final LandscapeDesignerInterface designer;
    private final String hostname;

    public SLDAgentWindowsShellAccess(LandscapeDesignerInterface designer, String hostname) {
        this.designer = designer;
        this.hostname = hostname;
    }

    /**
     * Puts single quotes around a value that is empty or contains a space so PowerShell reads it
     * as one argument, for example "a b" becomes 'a b' and "" becomes ''; any other value is
     * returned unchanged.
     */
    private static String quote(String value) {
        return value.isEmpty() || value.contains(" ") ? String.format("'%s'", value) : value;
    }
    
    @Override
    public ReturnValue execute(ShellCommand command) {
        ProcessResult result =
                designer.execute(hostname, "Windows",
                                 command.getVariables(),
                                 command.getArguments(),
                                 command.getTimeout());
        return new ReturnValue(result.getCode(), result.getOutput(), result.getError());
    }
    
    /*
     * A Windows shell function can be executed by running `powershell` process, dot-sourcing the script
     * that declares it and then calling it.
     */
    @Override
    public ReturnValue execute(ShellFunction function, String... arguments) {
        // Each argument is quoted where needed and the results are joined with spaces, so
        // arguments a and "x y" give a 'x y'.
        String args = Stream.of(arguments)
                .map(SLDAgentWindowsShellAccess::quote)
                .collect(Collectors.joining(" "));
        
        String functionCall = function.name() + " " + args;
        // Inside the script block, the -f operator puts the target's INSTALL_SCRIPT_TEMP_DIR value
        // in place of {0} to form the full script path. Dot-sourcing that script keeps its
        // declarations in the current scope, so the function call that follows can find the
        // function.
        ShellCommand command = new ShellCommand(function.getTimeout())
            .setDescription(String.format("%s (%s)", functionCall, function.script()))
            .addArgument("powershell")
            .addArgument("-ExecutionPolicy", "Bypass")
            .addArgument("-Command")
            .addArgument(String.format("& { . ('{0}%s' -f ${env:INSTALL_SCRIPT_TEMP_DIR}); %s }", 
                                       function.script(), functionCall));
            
        // In this method the true-flag variables are added before the false-flag ones, the reverse
        // of the order used for scripts below.
        command.setVariables(accessEnv, false);
        command.setVariables(function.getVariables(true), true);
        command.setVariables(function.getVariables(false), false);

        return execute(command);
    }
    
    /*
     * A Windows script is executed by running `powershell` process with the full script path provided as argument.
     */
    @Override
    public ReturnValue execute(ShellScript script) {
        // The script is run with the call operator, and Exit $LastExitCode makes its exit code the
        // exit code of the powershell process; an error thrown inside Try is thrown again by
        // Catch.
        ShellCommand command = new ShellCommand()
                .setDescription("Windows Script [" + script.path() + "]")
                .addArgument("powershell")
                .addArgument("-ExecutionPolicy", "Bypass")
                .addArgument("-Command")
                .addArgument(String.format("Try { & ('{0}%s' -f ${env:INSTALL_SCRIPT_TEMP_DIR}); Exit $LastExitCode } Catch { Throw $_ }",
                                           script.path()));

        command.setVariables(accessEnv, false);
        command.setVariables(script.getVariables(false), false);
        command.setVariables(script.getVariables(true), true);

        return execute(command);
    }

    /*
     * Intentionally empty: no session is kept open.
     */
    @Override
    public void disconnect() {

    }
    
    @Override
    public Map<String, String> getEnv() {
        // Builds a new map on each call: the local JVM environment first, then accessEnv, so a
        // value set through setEnv replaces a local variable of the same name.
        Map<String, String> result = new HashMap<>();
        result.putAll(System.getenv());
        result.putAll(accessEnv);

        return result;
    }

    @Override
    public String getEnv(String name) {
        // A name found in neither source gives an empty string rather than null.
        return Optional
            .ofNullable(getEnv().get(name))
            .orElse("");
    }

    @Override
    public void setEnv(String variable, String value) {
        // Stored only in memory, and picked up by the next function or script execution but not by
        // a ShellCommand passed straight to execute.
        accessEnv.put(variable, value);
    }

}
