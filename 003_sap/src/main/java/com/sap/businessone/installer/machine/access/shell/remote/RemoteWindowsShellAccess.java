/*
 * Gives installer code shell access to a remote Windows host by sending PowerShell function calls
 * through a remote process tool. The factory chosen for the local operating system fixes which
 * RemoteWindowsShellProcess is used: PAExec from Windows, the Python tool from Linux. The process
 * is only built on the first execute and is then reused until disconnect. Variables set through
 * setEnv live only in this object and are passed to each process start; they are not merged with
 * the local system environment. Running a ShellScript is not supported.
 */
package com.sap.businessone.installer.machine.access.shell.remote;

import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.SecuritySanitizer;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class RemoteWindowsShellAccess implements ShellAccess {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(RemoteWindowsShellAccess.class);

    private final LoggingContext loggingContext;
    private final RepositoryManager repositoryManager;
    private final Map<String, String> remoteEnv = new HashMap<>();
    /**
     * Created lazily from processSupplier and kept for all later commands; it stays null until the
     * first execute.
     */
    private RemoteWindowsShellProcess process;
    private final Supplier<RemoteWindowsShellProcess> processSupplier;

    private RemoteWindowsShellAccess(LoggingContext loggingContext, RepositoryManager repositoryManager, Supplier<RemoteWindowsShellProcess> supplier) {
        this.loggingContext = loggingContext;
        this.repositoryManager = repositoryManager;
        this.processSupplier = supplier;
    }

    public static RemoteWindowsShellAccess fromWindows(LoggingContext loggingContext, RepositoryManager repositoryManager, SystemCredentials sysCredentials) {
        // The working share path is looked up when the supplier runs, at the first execute, not
        // when the access is created.
        return new RemoteWindowsShellAccess(loggingContext, repositoryManager, () -> {
            String workingDir = repositoryManager.getAccessPath(RepositoryManager.ShareType.WORKING_SHARE);
            return new PAExecWindowsShellProcess(loggingContext, workingDir, sysCredentials);
        });
    }

    public static RemoteWindowsShellAccess fromLinux(LoggingContext loggingContext, RepositoryManager repositoryManager, SystemCredentials sysCredentials) {
        return new RemoteWindowsShellAccess(loggingContext, repositoryManager, () -> {
            String workingDir = repositoryManager.getAccessPath(RepositoryManager.ShareType.WORKING_SHARE);
            return new ImpacketWindowsShellProcess(loggingContext, workingDir, sysCredentials);
        });
    }

    @Override
    public ReturnValue execute(ShellCommand command) {
        try {
            LOGGER.log(loggingContext, Level.FINEST, "<--#@#-->");
            LOGGER.log(loggingContext, Level.FINEST, String.format("Running command [%s]", command.getDescription()));
            logEnvVariables(loggingContext, command.getVariables(), command.getSanitizer());
            // Only the first call creates the process, so every command of this access goes
            // through the same process object.
            if (process == null) {
                process = processSupplier.get();
            }
            // A copy of remoteEnv is passed with every command, separate from the command's own
            // variables.
            return process.start(command, getEnv());
        } catch (InterruptedException e) {
            LOGGER.log(loggingContext, Level.FINEST, e.getMessage(), e);
            // An interrupted wait is reported as exit value -1 rather than thrown.
            return new ReturnValue(-1);
        }
    }

    @Override
    public ReturnValue execute(ShellScript script) {
        // Scripts cannot be run on the remote host through this access; callers get an exception.
        throw new UnsupportedOperationException();
    }
    
    private static String quote(String arg) {
        // Plain words made of letters, digits and _ . : \ / + - pass unchanged. Anything else is
        // single-quoted with each straight or typographic single quote doubled, so it's becomes
        // 'it''s'.
        if (arg.matches("[\\w.:\\\\/+-]+")) {
            return arg;
        }
        return String.format("'%s'", arg.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1"));
    }

    @Override
    public ReturnValue execute(ShellFunction function, String... arguments) {
        String args = Stream.of(arguments).map(RemoteWindowsShellAccess::quote).collect(Collectors.joining(" "));
        String functionCall = function.name() + " " + args;
        // The working share's access path serves both to locate the script and as
        // INSTALL_SCRIPT_TEMP_DIR for the function.
        String scriptDir = repositoryManager.getAccessPath(RepositoryManager.ShareType.WORKING_SHARE);
        ShellCommand command = new ShellCommand(function.getTimeout()).setDescription(String.format("%s (%s)", functionCall, function.script()))
                .addArgument("powershell")
                .addArgument("-ExecutionPolicy", "Bypass")
                .addArgument("-Command")
                .addArgument(String.format("& { . ('{0}\\{1}' -f \\\"%s\\\",\\\"%s\\\"); %s }", scriptDir, function.script(), functionCall))
                // Redirect standard input from NUL
                .addArgument("<").addArgument("NUL");
        // Unlike the local accesses, no access variables are copied into the command; they go
        // separately through getEnv in execute.
        command.setVariables(function.getVariables(true), true);
        command.setVariables(function.getVariables(false), false);
        command.setVariable("INSTALL_SCRIPT_TEMP_DIR", scriptDir);
        return execute(command);
    }

    /**
     * Sorts the names and skips LANG. Non-blank values are trimmed, sanitized and logged as
     * key=value lines, and names with blank values are listed on their own.
     */
    private static void logEnvVariables(LoggingContext loggingContext, Map<String, String> variables, SecuritySanitizer sanitizer) {
        List<String> varsWithoutValue = new ArrayList<>();
        List<String> varsWithValue = new ArrayList<>();
        variables.keySet().stream().sorted()
                .filter(key -> !"LANG".equals(key))
                .forEach(key -> {
                    (variables.get(key).trim().isEmpty() ? varsWithoutValue : varsWithValue).add(key);
                });
        if (!varsWithValue.isEmpty()) {
            String strVariables = varsWithValue.stream().map(key -> String.format("%s=%s", key, sanitizer.process(variables.get(key).trim())))
                    .map(txt -> String.format("%n\t\t  {%s}", txt)).collect(Collectors.joining());
            LOGGER.log(loggingContext, Level.FINEST, "Updating enviroment variables: " + strVariables);
        }
        if (!varsWithoutValue.isEmpty()) {
            String strVariables = String.format("%n\t\t  ") + String.join(", ", varsWithoutValue);
            LOGGER.log(loggingContext, Level.FINEST, "Enviroment variables without value: " + strVariables);
        }
    }

    @Override
    public void disconnect() {
        // There is nothing to close if no command was ever run, since the process is created
        // lazily.
        if (process != null) {
            process.disconnect();
        }
    }

    @Override
    public String getEnv(String key) {
        // A missing key gives an empty string.
        return remoteEnv.getOrDefault(key, "");
    }

    @Override
    public Map<String, String> getEnv() {
        return new HashMap<>(remoteEnv);
    }

    @Override
    public void setEnv(String key, String value) {
        remoteEnv.put(key, value);
    }
}
