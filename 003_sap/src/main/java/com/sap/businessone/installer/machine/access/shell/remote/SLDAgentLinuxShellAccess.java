/*
 * Runs Linux commands on a named host by passing each command's variables, arguments and timeout
 * to the designer under the platform tag "Linux" and wrapping the returned process result in a
 * ReturnValue. Function and script calls are turned into /bin/bash command lines that go through
 * the same execute(ShellCommand) path. Variables stored through setEnv live in accessEnv and are
 * added to every function and script command ahead of their own variables, while getEnv lays them
 * over the local process environment.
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

/*
 * This class allows executing Linux commands via SLD Agent.
 */
public final class SLDAgentLinuxShellAccess implements ShellAccess {

    /**
     * Holds the variables stored by setEnv for the lifetime of this object and applies them to
     * every later function or script command.
     */
    private final Map<String, String> accessEnv = new HashMap<>();
    private final LandscapeDesignerInterface designer;
    private final String hostname;

    public SLDAgentLinuxShellAccess(LandscapeDesignerInterface designer, String hostname) {
        this.designer = designer;
        this.hostname = hostname;
    }

    @Override
    public ReturnValue execute(ShellCommand command) {
        ProcessResult result =
                designer.execute(hostname, "Linux",
                                 command.getVariables(),
                                 command.getArguments(),
                                 command.getTimeout());
        
        return new ReturnValue(result.getCode(), result.getOutput(), result.getError());
    }
    
    /*
     * A Linux shell function can be executed by running `/bin/bash` process and sourcing scripts that contain its declarations.
     */
    @Override
    public ReturnValue execute(ShellFunction function, String... arguments) {
        // Arguments are joined with single spaces and not quoted, so function f with arguments a
        // and "b c" becomes "f a b c" and bash sees three words.
        String functionCall = function.name() + " " + String.join(" ", arguments);
        // The script name follows the INSTALL_SCRIPT_TEMP_DIR value with no separator, and bash
        // expands that variable on the target host; set -x traces only the function call, not the
        // sourcing.
        ShellCommand command = new ShellCommand(function.getTimeout())
            .setDescription("%s (%s)", functionCall, function.script())
            .addArgument("/bin/bash")
            .addArgument("-c")
            .addArgument(String.format("source ${INSTALL_SCRIPT_TEMP_DIR}%s && set -x && %s", function.script(), functionCall));
            
        // Variables are added in a fixed order: accessEnv first, then the function's variables for
        // the false flag, then those for the true flag, each passed with its matching flag.
        command.setVariables(accessEnv, false);
        command.setVariables(function.getVariables(false), false);
        command.setVariables(function.getVariables(true), true);

        return execute(command);
    }
    
    /*
     * A Linux script is executed by running `/bin/bash` process with the full script path provided as argument.
     */
    @Override
    public ReturnValue execute(ShellScript script) {
        // Here the temp directory is resolved locally through getEnv, so an unset
        // INSTALL_SCRIPT_TEMP_DIR leaves the bare script path, and no timeout is passed to the
        // ShellCommand.
        ShellCommand command = new ShellCommand()
            .setDescription("Linux Script [%s]", script.path())
            .addArgument("/bin/bash")
            .addArgument("-x")
            .addArgument(getEnv("INSTALL_SCRIPT_TEMP_DIR") + script.path());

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
        // Builds a fresh map on each call, putting the local JVM environment first and then
        // accessEnv, so a value set through setEnv hides a local variable of the same name.
        Map<String, String> result = new HashMap<>();
        result.putAll(System.getenv());
        result.putAll(accessEnv);

        return result;
    }

    @Override
    public String getEnv(String name) {
        // A name found in neither source gives an empty string instead of null.
        return Optional
            .ofNullable(getEnv().get(name))
            .orElse("");
    }

    @Override
    public void setEnv(String variable, String value) {
        // Takes effect on the next function or script execution; a ShellCommand passed straight to
        // execute does not receive these variables.
        accessEnv.put(variable, value);
    }
}
