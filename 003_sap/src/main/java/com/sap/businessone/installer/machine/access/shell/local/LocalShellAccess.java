/*
 * Holds what the local shell accesses share: a per-instance map of variables set through setEnv,
 * and the execute(ShellCommand) that subclasses call after building their commands. execute logs
 * the command and its variables, then starts a LocalShellProcess that receives the same map. It
 * turns start-up or wait failures into a ReturnValue of -1. getEnv(name) reads from the getEnv()
 * view each subclass provides.
 */
package com.sap.businessone.installer.machine.access.shell.local;

import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.SecuritySanitizer;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;

public abstract class LocalShellAccess implements ShellAccess {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(LocalShellAccess.class);

    private final LoggingContext loggingContext;
    /**
     * Variables added through setEnv. They go into the environment of every process this access
     * starts, and the subclasses also copy them into each command.
     */
    private final Map<String, String> accessEnv = new HashMap<>();

    public LocalShellAccess(LoggingContext loggingContext) {
        this.loggingContext = loggingContext;
    }

    @Override
    public ReturnValue execute(ShellCommand command) {
        // accessEnv is handed over directly, and LocalShellProcess copies it into the child
        // environment before the command's own variables, so command variables win on a clash.
        LocalShellProcess process = new LocalShellProcess(command, accessEnv, loggingContext);
        try {
            LOGGER.log(loggingContext, Level.FINEST, "<--#@#-->");
            LOGGER.log(loggingContext, Level.FINEST, String.format("Running command [%s]", command.getDescription()));
            logEnvVariables(loggingContext, command.getVariables(), command.getSanitizer());
            return process.start();
        } catch (IOException | InterruptedException e) {
            LOGGER.log(loggingContext, Level.FINEST, e.getMessage(), e);
            // Callers see exit value -1 instead of an exception when the process cannot be started
            // or the wait is interrupted.
            return new ReturnValue(-1);
        }
    }

    protected final Map<String, String> getInternalVariables() {
        // Returns a copy, so the map a subclass passes on does not change with later setEnv calls.
        return new HashMap<>(accessEnv);
    }

    @Override
    public final String getEnv(String name) {
        // A missing name, or one mapped to null, gives an empty string rather than null.
        return Optional.ofNullable(getEnv().get(name)).orElse("");
    }

    @Override
    public final void setEnv(String variable, String value) {
        accessEnv.put(variable, value);
    }

    @Override
    public final void disconnect() {
        // this is local so there's no need to disconnect
    }

    /**
     * Goes through the variable names in sorted order and skips LANG. Keys with non-blank values
     * are logged as key=value, with the trimmed value passed through the sanitizer; blank ones are
     * logged as one comma-separated list of names. For {B="x", A=" ", LANG="C"} the first message
     * shows {B=x} after sanitizing and the second lists A.
     */
    protected static void logEnvVariables(LoggingContext loggingContext, Map<String, String> variables, SecuritySanitizer sanitizer) {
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
}
