/*
 * Builds the command that opens a remote Windows cmd session from Linux with the Python paexec.py
 * script under the working directory, and cleans that tool's standard output lines. The command is
 * fixed at construction and returned as is by getToolCommand.
 */
package com.sap.businessone.installer.machine.access.shell.remote;

import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.logging.LoggingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImpacketWindowsShellProcess extends RemoteWindowsShellProcess {

    private final ShellCommand toolInitCommand;

    public ImpacketWindowsShellProcess(LoggingContext loggingContext, String workingDir, SystemCredentials sysCredentials) {
        super(loggingContext);
        boolean useSecure = sysCredentials.isSSL();
        // The certificate argument, written as CN:CAfile, is only added when SSL is on and a
        // certificate CN is set.
        boolean useCertificate = useSecure && !sysCredentials.getSSLCertificateCN().isEmpty();
        this.toolInitCommand = new ShellCommand()
                .addArgument("/usr/bin/python")
                .addArgument(workingDir + "/impacket_reduced/paexec.py")
                .addArgument(createImpacketCredentials(sysCredentials))
                .addArgument("cmd")
                .addArgument("-runasadmin")
                .addArgumentIf(useSecure, "-secure")
                .addArgumentIf(useCertificate, sysCredentials.getSSLCertificateCN() + ":" + sysCredentials.getSSLCaFile())
                .setVariable("PYTHONPATH", workingDir + "impacket_reduced");
    }

    @Override
    protected ShellCommand getToolCommand() {
        return this.toolInitCommand;
    }

    private static String createImpacketCredentials(SystemCredentials credentials) {
        // Backslashes in the user become slashes, so DOMAIN\admin is sent as DOMAIN/admin in
        // user:password@address.
        String linuxLikeUser = credentials.getUser().replace('\\', '/');
        return linuxLikeUser + ":" + credentials.getPassword() + "@" + credentials.getAddress();
    }

    @Override
    protected List<String> handleStdOut(List<String> data) {
        List<String> stdOut = new ArrayList<>();
        if (data.isEmpty()) {
            return Collections.emptyList();
        }
        for (String input : data) {
            // Lines containing SUCCESSFULL: followed by digits are dropped. For the rest, any text
            // up to and including a '>' followed by a backspace character is cut off, so "C:\>"
            // plus backspace plus "hello" yields "hello". Every kept line is trimmed.
            if (input.matches(".*SUCCESSFULL:\\d+.*")) {
                continue;
            }
            if (input.contains(">\b")) {
                int index = input.indexOf(">\b");
                stdOut.add(input.substring(index + 2).trim());
            } else {
                stdOut.add(input.trim());
            }
        }
        return stdOut;
    }
}
