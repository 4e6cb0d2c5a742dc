/*
 * Runs one ShellCommand over an SSH exec channel and collects its exit code and output. The
 * constructor turns the command's variables and arguments into a single command string on the
 * channel. start then attaches two StreamGobbler threads to the channel's output and error streams
 * before it connects. It polls until the channel closes or the timeout passes, and returns a
 * ReturnValue built from the exit code and the captured text.
 */
package com.sap.businessone.installer.machine.access.shell.remote;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.StreamGobbler;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class SecureLinuxShellProcess {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(SecureLinuxShellProcess.class);

    private final LoggingContext loggingContext;
    private final ShellCommand command;

    /**
     * Stays 0, meaning no deadline, unless the command sets a positive timeout in milliseconds.
     */
    private long timeout;
    private int exitValue;
    private StreamGobbler outGobbler;
    private StreamGobbler errGobbler;
    private final ChannelExec channel;

    public SecureLinuxShellProcess(ShellCommand command, ChannelExec channel, LoggingContext context) {
        this.command = command;
        this.channel = channel;
        this.loggingContext = context;


        // True for commands such as [/bin/bash, -c, "ls -l /opt"]: the shell and -c are dropped,
        // and the remaining arguments are joined unquoted so the script text reaches the remote
        // side as written.
        final boolean cmdInCmd = command.getArguments().size() > 2 &&
                command.getArgument(0).matches("\\/bin\\/(sh|bash)") &&
                command.getArgument(1).equals("-c");

        // Each variable becomes an export prefix, e.g. {JAVA_HOME=/opt/jdk} gives export
        // JAVA_HOME="/opt/jdk"; and an argument with a space is double-quoted, e.g. [ls, my dir]
        // gives ls "my dir".
        Function<Map.Entry<String, String>, String> prepareVariable = e -> String.format("export %s=\"%s\"; ", e.getKey(), e.getValue());
        Function<String, String> prepareArgument = a -> a.contains(" ") && !cmdInCmd ? "\"" + a + "\"" : a;

        String sshVariables = command.getVariables().entrySet().stream()
                .map(prepareVariable).collect(Collectors.joining());
        String sshCommand = command.getArguments().stream().skip(cmdInCmd ? 2 : 0)
                .map(prepareArgument).collect(Collectors.joining(" "));
        channel.setCommand(sshVariables + sshCommand);
    }



    /**
     * Blocks until the command ends or times out. After a timeout the gobblers are interrupted
     * rather than joined, so the returned output may be incomplete.
     */
    public final ReturnValue start() throws IOException, InterruptedException {
        initiateProcess();
        updateFinishTime();
        waitForProcesToFinish();
        return new ReturnValue(exitValue, outGobbler.getData(), errGobbler.getData());
    }

    private void initiateProcess() throws IOException {

        outGobbler = new StreamGobbler(loggingContext, "OUTPUT1", channel.getInputStream(), command.getSanitizer());
        errGobbler = new StreamGobbler(loggingContext, "OUTPUT2", channel.getErrStream(), command.getSanitizer());

        outGobbler.start();
        errGobbler.start();
    }

    private void updateFinishTime() {
        if (command.getTimeout() > 0) {
            LOGGER.log(loggingContext, Level.FINEST, String.format("Process timeout: %d [ms]", command.getTimeout()));
            timeout = command.getTimeout();
        }
    }

    private void waitForProcesToFinish() throws InterruptedException {
        try {
            // The deadline is taken before connect, so connection time counts toward the timeout.
            long deadline = System.currentTimeMillis() + timeout;
            channel.connect((int)timeout);

            while(!channel.isConnected()){
                Thread.sleep(10);
            }

            while (!channel.isClosed()) {
                if (timeout > 0 && System.currentTimeMillis() > deadline) {
                    throw new JSchException("Process timeout exceeded");
                }
                Thread.sleep(10);
            }
            // Read only after the channel has closed; the gobblers are joined afterwards so start
            // returns the full output.
            exitValue = channel.getExitStatus();

            errGobbler.join();
            outGobbler.join();

        } catch (JSchException ex) {
            LOGGER.log(loggingContext, Level.FINEST, "Process timeout exceeded!", ex);
            exitValue = Constants.ERROR_TIMEOUT_EXCEEDED;
            channel.disconnect();
            outGobbler.interrupt();
            errGobbler.interrupt();
        }
    }
}
