/*
 * Carries out Linux filesystem operations on the local machine by running commands through the
 * injected ShellAccess. Each method builds a command, runs it once and reads only the exit code
 * and output lines of the ReturnValue. createDirectory and write pass the path and content as
 * environment variables to bash instead of splicing them into the script. normalize asks readlink
 * to resolve the path instead of editing the string.
 */
package com.sap.businessone.installer.machine.access.filesystem;

import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Local Linux filesystem access implementation
 */
public final class LocalLinuxFilesystemAccess extends AbstractLinuxFilesystemAccess {

    private final ShellAccess shell;

    public LocalLinuxFilesystemAccess(final ShellAccess shell) {
        this.shell = shell;
    }

    @Override
    public List<String> listFiles(String folder) {
        if (folder == null || folder.trim().isEmpty()) {
            return Collections.emptyList();
        }
        final ReturnValue result = shell.execute("ls", folder);
        // The filter tests the exit code, not the line, so a failed ls yields an empty list rather
        // than its error output. Names are sorted because ls ordering is not relied upon.
        return result.getOutputLines().stream()
                .filter(line -> result.hasCode(0))
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public boolean permissionsCheck(final String path) {
        // The actual check lives in a shell function inside the bundled script. Exit code 0 counts
        // as permitted.
        final ShellFunction function = new ShellFunction("/WizardUtils_filesystem.sh", "check_folder_permissions");
        final ReturnValue result = shell.execute(function, path);
        return result.hasCode(0);
    }

    @Override
    public void createDirectory(final String path) {
        // the path is passed as a variable so it is never parsed as shell syntax
        final ShellCommand command = new ShellCommand()
                .setDescription("CreateDirectory(%s)", path)
                .addArgument("/bin/bash")
                .addArgument("-c")
                .addArgument("mkdir --parents \"${DIRECTORY_PATH}\" 2> /dev/null")
                .setVariable("DIRECTORY_PATH", path);
        // --parents creates missing ancestors and does not fail if the directory already exists.
        // Errors are discarded and the result is ignored, so a failure goes unreported.
        shell.execute(command);
    }

    @Override
    public void open(String path) {
        shell.execute(new ShellFunction("/WizardUtils_filesystem.sh", "open"), path);
    }

    @Override
    public boolean delete(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String normalize(final String path) {
        // readlink -f follows symlinks and makes the path absolute. Any nonzero exit turns into an
        // empty string, not an exception.
        final ShellCommand command = ShellCommand.create("readlink", "-f", path);
        final ReturnValue result = shell.execute(command);
        return result.hasCode(0) ? result.getOutput() : "";
    }

    @Override
    public void write(final String path, final String content) {
        // The content is Base64-encoded so that quotes, newlines and other shell-special
        // characters reach the file unchanged. getBytes uses the platform default charset.
        final String encoded = Base64.getEncoder().encodeToString(content.getBytes());
        final ShellCommand command = new ShellCommand()
                .addArgument("/bin/bash", "-c")
                .addArgument("echo \"${FILE_CONTENT}\" | base64 --decode > \"${FILE_PATH}\"")
                .setVariable("FILE_PATH", path)
                .setVariable("FILE_CONTENT", encoded, true);
        shell.execute(command);
    }

}
