/*
 * Runs one ShellCommand as a local child process and collects its exit code and output. The
 * constructor fixes the argument list and the environment. start launches the process and drains
 * stdout and stderr on two StreamGobbler threads. It then waits either without limit or up to the
 * command's timeout in milliseconds. Each call to start replaces the process and gobbler fields.
 */
package com.sap.businessone.installer.machine.access.shell.local;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.StreamGobbler;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LocalShellProcess {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(LocalShellProcess.class);

    private final LoggingContext loggingContext;
    private final ProcessBuilder processBuilder;
    private final ShellCommand command;

    private Process process;
    private StreamGobbler outGobbler;
    private StreamGobbler errGobbler;

    public LocalShellProcess(ShellCommand command, Map<String, String> variables, LoggingContext loggingContext) {
        this.command = command;
        this.loggingContext = loggingContext;
        this.processBuilder = new ProcessBuilder(command.getArguments());
        // The environment starts from the JVM's own, then takes the access variables, then the
        // command's variables; a later put overrides an earlier one of the same name.
        this.processBuilder.environment().putAll(variables);
        this.processBuilder.environment().putAll(command.getVariables());
    }

    public final ReturnValue start() throws InterruptedException, IOException {
        this.initiate();
        int exitValue;
        if (this.command.hasTimeout()) {
            LOGGER.finest(this.loggingContext, String.format("Process timeout: %d [ms]", this.command.getTimeout()));
            exitValue = this.waitForTimeout();
        } else {
            exitValue = this.waitForever();
        }
        // On timeout the gobblers are not joined, so the output data may be incomplete.
        return new ReturnValue(exitValue, this.outGobbler.getData(), this.errGobbler.getData());
    }

    private void initiate() throws IOException {
        this.process = this.processBuilder.start();
        this.outGobbler = new StreamGobbler(this.loggingContext, "OUTPUT1", this.process.getInputStream(), this.command.getSanitizer());
        this.errGobbler = new StreamGobbler(this.loggingContext, "OUTPUT2", this.process.getErrorStream(), this.command.getSanitizer());
        // Both streams are read at the same time so the child cannot stall on a full pipe buffer
        // while the other stream is being read.
        this.outGobbler.start();
        this.errGobbler.start();
        // Closing stdin gives the child end-of-file at once, so a command that reads input does
        // not wait for it.
        this.process.getOutputStream().close();
    }

    private int waitForever() throws InterruptedException {
        this.process.waitFor();
        // Joining after exit makes sure all output has been read before start takes the data.
        this.errGobbler.join();
        this.outGobbler.join();
        return this.process.exitValue();
    }

    private int waitForTimeout() throws InterruptedException {
        if (this.process.waitFor(this.command.getTimeout(), TimeUnit.MILLISECONDS)) {
            this.errGobbler.join();
            this.outGobbler.join();
            return this.process.exitValue();
        } else {
            LOGGER.finest(this.loggingContext, "Process timeout exceeded!");
            // The child is destroyed and the reader threads are interrupted without joining. The
            // timeout error code is returned in place of an exit value.
            this.process.destroy();
            this.errGobbler.interrupt();
            this.outGobbler.interrupt();
            return Constants.ERROR_TIMEOUT_EXCEEDED;
        }
    }
}
