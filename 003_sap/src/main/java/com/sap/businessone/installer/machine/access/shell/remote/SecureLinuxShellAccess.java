/*
 * Runs Linux commands on a remote machine over SSH with JSch, logging in with a user name and
 * password on port 22. Each execute(ShellCommand) connects, opens an exec channel, logs the
 * sanitized arguments and variables, and hands the run to SecureLinuxShellProcess. When the
 * process returns, it closes both the channel and the session, so the next call connects again.
 * Function calls are wrapped into a /bin/bash -c command, while scripts and setEnv throw
 * UnsupportedOperationException. Of the named environment lookups, only HostFingerPrint returns a
 * value, which is taken from the error message of a separate test connection.
 */
package com.sap.businessone.installer.machine.access.shell.remote;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.SecuritySanitizer;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SecureLinuxShellAccess implements ShellAccess {

    private static final WizardLogger LOGGER =
            LoggerFactory.getLogger(SecureLinuxShellAccess.class);

    /**
     * Captures the upper-case key type and the hex-and-colon fingerprint from a JSch error
     * message, so text ending in "RSA key fingerprint is ab:cd:ef" gives type RSA and value
     * ab:cd:ef.
     */
    private static final Pattern PATTERN_FINGERPRINT =
            Pattern.compile(".+ (?<type>[A-Z]+) key fingerprint is (?<value>[0-9a-fA-F:]+)");

    private JSch jsch;
    /**
     * Null until the first connect and again after disconnect, and shared by every execute call on
     * this object.
     */
    private Session session;
    private SystemCredentials credentials;
    private final Machine machine;
    
    /**
     * Credentials must not be null, and the machine is used as the logging context for every log
     * entry.
     */
    public SecureLinuxShellAccess(Machine machine, SystemCredentials credentials) {
        this.machine = machine;
        this.credentials = Objects.requireNonNull(credentials);
        this.jsch = new JSch();
    }

    /**
     * Each of address, user and password is checked for null before the credentials are built.
     */
    public SecureLinuxShellAccess(Machine machine, String address, String user, String password) {
        this(machine, new SystemCredentials(Objects.requireNonNull(address), 
                                            Objects.requireNonNull(user),
                                            Objects.requireNonNull(password)));
    }

    /**
     * Creates the session on first use and reconnects it if it is closed; with
     * StrictHostKeyChecking set to "no", the connect goes ahead for a host whose key is not known.
     */
    private void connect() throws JSchException {
        if (session == null) {
            session = jsch.getSession(credentials.getUser(), credentials.getAddress(), 22);
            session.setPassword(credentials.getPassword());
            session.setConfig("StrictHostKeyChecking", "no");
        }

        if (!session.isConnected()) {
            session.connect();
        }
    }

    @Override
    public void disconnect() {
        // Setting session back to null makes the next connect build a new session; a session that
        // exists but is not connected is left unchanged.
        if (session != null && session.isConnected()) {
            session.disconnect();
            session = null;
        }
    }
    
    private static void logArguments(LoggingContext context, 
                                     List<String> arguments,
                                     SecuritySanitizer sanitizer) {
        // The argument list is rendered in List form, such as "[/bin/bash, -c, ...]", and passed
        // through the command's sanitizer before it is logged.
        String command = sanitizer.process(arguments.toString());
        LOGGER.log(context, Level.FINEST, String.format("Running command '%s'", command));
    }
    
    private static void logEnvVariables(LoggingContext context,
                                        Map<String, String> variables,
                                        SecuritySanitizer sanitizer) {
        // Keys with blank values are collected on one comma-separated line, and all other pairs go
        // one per line with sanitized values, with LANG always skipped; for example, A=1 and B=" "
        // log A=1 as updated and B as without value.
        StringBuilder logEmpty = new StringBuilder();
        StringBuilder logNotEmpty = new StringBuilder();
        
        for (String key : variables.keySet()) {
            if ("LANG".equals(key)) {
                continue;
            }
            
            String value = variables.get(key).trim();
            if (value.isEmpty()) {
                String format = logEmpty.length() == 0 ? "%n\t\t  %s" : ", %s";
                logEmpty.append(String.format(format, key));
                continue;
            }
            
            logNotEmpty.append(String.format("%n\t\t  {%s=%s}", key, sanitizer.process(value)));
        }
        
        if (logNotEmpty.length() > 0) {
            LOGGER.log(context, Level.FINEST, "Updating enviroment variables: " + logNotEmpty);
        }

        if (logEmpty.length() > 0) {
            LOGGER.log(context, Level.FINEST, "Enviroment variables without value: " + logEmpty);
        }
    }

    @Override
    public ReturnValue execute(ShellCommand command) {
        ReturnValue result = new ReturnValue(-1);

        try {
            LOGGER.log(machine, Level.FINEST, "<--#@#-->");
            connect();

            // A new exec channel is opened for each command on the session that connect just
            // ensured.
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            SecureLinuxShellProcess process = new SecureLinuxShellProcess(command, channel, machine);

            logArguments(machine, command.getArguments(), command.getSanitizer());
            logEnvVariables(machine, command.getVariables(), command.getSanitizer());
            
            result = process.start();

            // Both steps run only after start returns, so the next execute call begins with a new
            // session.
            channel.disconnect();

            disconnect();
        }

        catch (JSchException ex) {
            LOGGER.log(machine, Level.SEVERE,
                        String.format("Remote execution of command %s failed", command));

            // Connection and channel failures map to ERROR_CONNECTION_FAILED with the JSch message
            // as error text, while I/O and interrupt failures give code -1.
            result = new ReturnValue(Constants.ERROR_CONNECTION_FAILED, "", ex.getMessage());
        }
        catch (IOException | InterruptedException ex) {
            LOGGER.log(machine, Level.SEVERE, 
                    String.format("Remote execution of command %s failed", command), ex);

            result = new ReturnValue(-1, "", ex.getMessage());
        }

        return result;
    }
    
    @Override
    public ReturnValue execute(ShellFunction function, String... arguments) {
        // Arguments are joined with single spaces and not quoted, so an argument containing a
        // space is split into several words by bash.
        String functionCall = function.name() + " " + String.join(" ", arguments);
        // Here a slash is placed between the temp directory and the script name, and only the
        // function's own variables are added, since this class keeps no variables of its own.
        ShellCommand command = new ShellCommand(function.getTimeout())
            .setDescription(String.format("%s (%s)", functionCall, function.script()))
            .addArgument("/bin/bash")
            .addArgument("-c")
            .addArgument(String.format("source ${INSTALL_SCRIPT_TEMP_DIR}/%s && set -x && %s",  function.script(), functionCall));
                
        command.setVariables(function.getVariables(false), false);
        command.setVariables(function.getVariables(true), true);
            
        return execute(command);
    }
    
    @Override
    public ReturnValue execute(ShellScript script) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getEnv(String name) {
        // Only HostFingerPrint is recognized; every other name, including ordinary environment
        // variables, yields an empty string.
        switch (name) {
        case "HostFingerPrint":
            return getHostkeyFingerPrint();
        default:
            return "";
        }
    }
    
    @Override
    public Map<String, String> getEnv() {
        return Collections.emptyMap();
    }

    @Override
    public void setEnv(String name, String value) {
        throw new UnsupportedOperationException();
    }

    // the fingerprint is read from the host key rejection message of a test connection
    private String getHostkeyFingerPrint() {
        try {
            // This uses a local session, not the shared field, with no password and without the
            // host key setting used by connect. When connect throws, its message is searched for
            // the fingerprint, and a connect that succeeds returns an empty string.
            Session session = jsch.getSession(credentials.getUser(), credentials.getAddress(), 22);
            session.connect();
            session.disconnect();
            return "";
        }
        catch (JSchException e) {
            Matcher matcher = PATTERN_FINGERPRINT.matcher(e.getMessage());
            if (matcher.find()) {
                // The result has the form "(type) value", for example "(RSA) ab:cd:ef"; a message
                // that does not match gives an empty string.
                return String.format("(%s) %s", matcher.group("type"), matcher.group("value"));
            }

            return "";
        }
    }

}
