/*
 * Builds the PAExec.exe command line that opens a remote cmd session on a Windows host, and
 * extracts the command output from the tool's standard output.
 */
package com.sap.businessone.installer.machine.access.shell.remote;

import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.logging.LoggingContext;

import java.util.ArrayList;
import java.util.List;

public final class PAExecWindowsShellProcess extends RemoteWindowsShellProcess {

    private final ShellCommand toolInitCommand;

    public PAExecWindowsShellProcess(LoggingContext loggingContext, String workingDir, SystemCredentials sysCredentials) {
        super(loggingContext);
        // -secure is only added when SSL is on, and the trimmed certificate CN only when SSL is on
        // and the CN is not blank.
        String secureCertificate = sysCredentials.getSSLCertificateCN().trim();
        this.toolInitCommand = new ShellCommand()
                .addArgument(workingDir + "\\PAExec.exe")
                .addArgument("\\\\" + sysCredentials.getAddress())
                .addArgumentIf(sysCredentials.isSSL(), "-secure")
                .addArgumentIf(sysCredentials.isSSL() && !secureCertificate.isEmpty(), secureCertificate)
                .addArgument("-s")
                .addArgument("-u", sysCredentials.getUser(), true)
                .addArgument("-p", sysCredentials.getPassword(), true)
                .addArgument("cmd");
    }

    @Override
    protected ShellCommand getToolCommand() {
        return this.toolInitCommand;
    }

    @Override
    protected List<String> handleStdOut(List<String> data) {
        List<String> stdOut = new ArrayList<>();
        boolean foundOutput = false;
        for (String line : data) {
            if (foundOutput) {
                if (!(line.matches("CommandRetVal:\\d+.*") || line.matches("SUCCESSFULL:\\d+.*"))) {
                    stdOut.add(line.trim());
                }
            } else {
                foundOutput = line.contains("echo CommandRetVal:%ERRORLEVEL%");
            }
        }
        return stdOut;
    }
}
