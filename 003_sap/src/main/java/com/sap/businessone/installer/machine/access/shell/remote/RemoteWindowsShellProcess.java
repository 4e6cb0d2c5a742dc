/*
 * Keeps one long-lived Windows shell process open, launched from the command a subclass supplies
 * through getToolCommand, and runs each command by writing a line to that shell's standard input.
 * connect starts the tool and attaches two StreamGobbler readers to its output and error streams.
 * It then waits until an echoed SUCCESSFULL marker shows the shell is ready. start clears the
 * captured lines and writes a command that ends by echoing either SUCCESSFULL or CommandRetVal
 * with the error level, then polls the captured output for those markers to get the exit code. A
 * Timer calls disconnect after 60 seconds without a new command or poll.
 */
package com.sap.businessone.installer.machine.access.shell.remote;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.StreamGobbler;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public abstract class RemoteWindowsShellProcess {

    private static final WizardLogger LOGGER =
            LoggerFactory.getLogger(RemoteWindowsShellProcess.class);

    /**
     * Marker echoed when the shell is ready or a command succeeded; only the presence of a match
     * is used, not the digits in group 1.
     */
    private static final Pattern PATTERN_SUCCESS = Pattern.compile(".*SUCCESSFULL:([0-9]+).*");
    /**
     * Marker echoed when a command failed; group 1 is parsed as the exit code that start reports.
     */
    private static final Pattern PATTERN_RETVAL = Pattern.compile(".*CommandRetVal:([0-9]+).*");

    private final LoggingContext loggingContext;

    private int exitValue;
    /**
     * Replaced on every reset because a cancelled Timer can never schedule a task again.
     */
    private Timer timer;
    private Process systemProcess;
    private StreamGobbler outGobbler;
    private StreamGobbler errGobbler;
    private PrintWriter writer;

    /**
     * True only between a successful connect and the next disconnect. It lets connect return at
     * once on repeat calls and keeps disconnect from writing to a shell that never became ready.
     */
    private boolean isConnected;

    public RemoteWindowsShellProcess(LoggingContext loggingContext) {
        this.loggingContext = loggingContext;
        // The timer is created and cancelled at once so the field is never null for the cancel
        // calls in disconnect and resetTimerForDisconnect, and no timer thread keeps running.
        timer = new Timer();
        timer.cancel();
    }

    /**
     * Receives the raw captured output lines of a finished command and returns the lines that
     * start reports as its standard output.
     */
    protected abstract List<String> handleStdOut(List<String> lines);

    protected abstract ShellCommand getToolCommand();

    /**
     * The tool's variables are added on top of the environment inherited from this JVM. A start
     * failure becomes an IllegalStateException, which connect turns into a -1 result.
     */
    private void startConnectionTool() {
        ShellCommand cmd = getToolCommand();
        ProcessBuilder pb = new ProcessBuilder(cmd.getArguments());
        pb.environment().putAll(cmd.getVariables());
        try {
            systemProcess = pb.start();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start process", e);
        }

        // check the process has started successfully
        if (!systemProcess.isAlive()) {
            systemProcess.destroy();
            throw new IllegalStateException("Unable to start process");
        }
    }


    /**
     * Must run after startConnectionTool, since it reads the streams of systemProcess.
     */
    private void startOutputCapturing() {
        // establish additional processes for capturing the output and the error output
        outGobbler = new StreamGobbler(loggingContext, "OUTPUT1", systemProcess.getInputStream());
        errGobbler = new StreamGobbler(loggingContext, "OUTPUT2", systemProcess.getErrorStream());

        outGobbler.start();
        errGobbler.start();

        // send a marker command to detect when the remote shell is ready
        writer = new PrintWriter(systemProcess.getOutputStream());
        // %ERRORLEVEL% is expanded by the shell itself, so the output holds SUCCESSFULL followed
        // by digits, which waitForConnection looks for.
        writer.println("echo SUCCESSFULL:%ERRORLEVEL%");
        writer.flush();
    }

    private void stopOutputCapturing() {
        // nothing to stop if capturing never started
        if (outGobbler == null || errGobbler == null) {
            return;
        }

        // stop helper
        try {
            // join blocks until each gobbler thread ends; both callers reach this after the shell
            // was asked to exit or was destroyed.
            outGobbler.join();
            errGobbler.join();
        } catch (InterruptedException e) {
            LOGGER.info(loggingContext, e.getMessage());
        }
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about 10 seconds plus scan time. It stops early
     * when the marker appears or the process dies, and leaves isConnected false otherwise.
     */
    private void waitForConnection() throws InterruptedException {
        for (int i = 0; i < 1000 && systemProcess.isAlive(); i++) {
            if (outGobbler.getData()
                .stream()
                .anyMatch(PATTERN_SUCCESS.asPredicate())) {
                isConnected = true;
                break;
            }
            
            Thread.sleep(10);
        }
    }
    
    /**
     * Returns code 0 when the shell is ready. Otherwise it returns the tool's exit code with both
     * captured streams, or -1 with a message when the tool could not start or the thread was
     * interrupted.
     */
    final ReturnValue connect() {
        if (isConnected) {
            return new ReturnValue(0);
        }

        try {
            startConnectionTool();
            startOutputCapturing();
            waitForConnection();

            // done connecting :)
            if (isConnected) {
                return new ReturnValue(0);
            }

            // A tool still running after the wait is destroyed and awaited, because exitValue
            // below throws for a live process.
            if (systemProcess.isAlive()) {
                systemProcess.destroy();
                systemProcess.waitFor();
            }

            return new ReturnValue(
                    systemProcess.exitValue(), outGobbler.getData(), errGobbler.getData());
        } catch (IllegalStateException ex) {
            return new ReturnValue(-1, "", ex.getMessage());
        } catch (InterruptedException ex) {
            return new ReturnValue(-1, "Thread interrrupted", "Thread interrrupted");
        } finally {
            // stop helper
            if (!isConnected) {
                stopOutputCapturing();
            }
        }
    }

    /**
     * Writes exit, gives the shell one second, destroys it if still alive, then joins the readers
     * and cancels the timer. It returns at once when not connected, so a second call, or the timer
     * firing after a manual disconnect, does nothing.
     */
    public final void disconnect() {
        if (!isConnected) {
            return;
        }

        writer.println("exit");
        writer.flush();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            LOGGER.info(loggingContext, ex.getMessage());
        }

        if (systemProcess.isAlive()) {
            systemProcess.destroy();
        }

        stopOutputCapturing();
        timer.cancel();
        isConnected = false;
    }
    
    /**
     * Disconnects when the object is garbage collected, so a shell left open is still closed.
     */
    @Override
    protected final void finalize() throws Throwable {
        try {
            disconnect();
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Schedules disconnect 60000 ms, that is 60 seconds, from now on a fresh timer; each call
     * pushes the deadline back.
     */
    private void resetTimerForDisconnect() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                disconnect();
            }
        };

        timer.cancel();
        timer = new Timer();
        timer.schedule(task, 60000);
    }

    /**
     * A failed connect is returned after disconnect, which does nothing then because isConnected
     * is still false. The exit code comes from the markers found while waiting, with or without
     * the command's timeout.
     */
    public final ReturnValue start(ShellCommand command,
                                   Map<String, String> env) throws InterruptedException {
        ReturnValue resultConnect = connect();
        if (!resultConnect.hasCode(0)) {
            disconnect();
            return resultConnect;
        }

        // The idle deadline is reset before the command is sent; the wait loops then reset it on
        // every poll so a long-running command is not cut off.
        resetTimerForDisconnect();
        initiateProcess(command, env);

        if (command.hasTimeout()) {
            LOGGER.finest(loggingContext, String.format("Process timeout: %d [ms]", command.getTimeout()));
            exitValue = waitForTimeout(command.getTimeout());
        } else {
            exitValue = waitForever();            
        }

        // Only standard output passes through handleStdOut; error lines are returned as captured.
        List<String> stdOut = handleStdOut(outGobbler.getData());
        List<String> stdErr = errGobbler.getData();
        return new ReturnValue(exitValue, stdOut, stdErr);
    }

    /**
     * Clearing first keeps the markers of the previous command or of connect from ending this wait
     * early. The sanitizers are set before the line is written.
     */
    private void initiateProcess(ShellCommand command, Map<String, String> env) {
        outGobbler.clearData();
        errGobbler.clearData();

        outGobbler.setSanitizer(command.getSanitizer());
        errGobbler.setSanitizer(command.getSanitizer());

        writer.println(getCommandAsString(command, env));
        writer.flush();
    }

    /**
     * Joins arguments with spaces and wraps any argument containing a space in double quotes. For
     * example, [copy, a b.txt, c] becomes copy "a b.txt" c. No other characters are escaped.
     */
    private static String formatArguments(List<String> args) {
        Function<String, String> format = str -> 
            str.contains(" ") ? ("\"" + str + "\"") : str;

        return args
            .stream()
            .map(format)
            .collect(Collectors.joining(" "));
    }

    /**
     * Turns each entry into a cmd set statement ending in &, so {A=1, B=x y} gives set "A=1"&set
     * "B=x y"&, and the command that follows runs after them on the same line.
     */
    private static String formatVariables(Map<String, String> vars) {
        Function<Map.Entry<String, String>, String> format =
            e -> String.format("set \"%s=%s\"&", e.getKey(), e.getValue());

        return vars
            .entrySet()
            .stream()
            .map(format)
            .collect(Collectors.joining());
    }

    /**
     * Environment variables come before the command's own variables, so a command variable with
     * the same name is set last. Example: env {A=1} with arguments [dir] gives set "A=1"&dir &&
     * echo SUCCESSFULL:%ERRORLEVEL% || echo CommandRetVal:%ERRORLEVEL%.
     */
    private String getCommandAsString(ShellCommand command, Map<String, String> env) {
        StringBuilder builder = new StringBuilder()
            .append(formatVariables(env))
            .append(formatVariables(command.getVariables()))
            .append(formatArguments(command.getArguments()))
            .append(" && echo SUCCESSFULL:%ERRORLEVEL%")
            .append(" || echo CommandRetVal:%ERRORLEVEL%");

        return builder.toString();
    }

    private int waitForever() throws InterruptedException {
        while (systemProcess.isAlive()) {
            // The copy gives both scans below the same list while the gobbler may keep adding
            // lines.
            List<String> data = new ArrayList<>(outGobbler.getData());

            if (data.stream()
                    .anyMatch(PATTERN_SUCCESS.asPredicate())) {
                return 0;
            }

            Optional<Integer> code =
                    data.stream()
                        .map(PATTERN_RETVAL::matcher)
                        .filter(Matcher::find)
                        .map(matcher -> matcher.group(1))
                        .map(Integer::parseInt)
                        .findFirst();
            if(code.isPresent()) {
                int iCode = code.get();
                // A failure marker is never reported as 0. CommandRetVal:5 returns 5, while
                // CommandRetVal:0 returns -1.
                return iCode == 0 ? -1 : iCode;
            }

            Thread.sleep(10);
            resetTimerForDisconnect();
        }

        return systemProcess.exitValue();
    }

    /**
     * Same polling as waitForever, but bounded: a timeout of 5000 started at time 1000 gives
     * endTime 6000.
     */
    private int waitForTimeout(long timeout) throws InterruptedException {
        long endTime = System.currentTimeMillis() + timeout;

        while (systemProcess.isAlive() && System.currentTimeMillis() < endTime) {
            if (outGobbler.getData()
                    .stream()
                    .anyMatch(PATTERN_SUCCESS.asPredicate())) {
                return 0;
            }

            Optional<Integer> code =
                    outGobbler.getData()
                            .stream()
                            .map(PATTERN_RETVAL::matcher)
                            .filter(Matcher::find)
                            .map(matcher -> matcher.group(1))
                            .map(Integer::parseInt)
                            .findFirst();
            if(code.isPresent()) {
                int iCode = code.get();
                return iCode == 0 ? -1 : iCode;
            }
            
            Thread.sleep(10);
            resetTimerForDisconnect();
        }

        if (systemProcess.isAlive()) {
            LOGGER.finest(loggingContext, "Process timeout exceeded!");
            // Disconnecting drops the whole shell, so the next start has to connect again.
            disconnect();
            return Constants.ERROR_TIMEOUT_EXCEEDED;
        }

        return systemProcess.exitValue();
    }

}
