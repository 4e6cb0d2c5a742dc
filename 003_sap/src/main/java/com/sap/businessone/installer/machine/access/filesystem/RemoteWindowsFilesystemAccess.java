/*
 * Performs Windows filesystem operations on a remote machine by running cmd commands through the
 * injected remote ShellAccess. createDirectory and delete act only on paths that match a
 * drive-letter or environment-variable root and quietly skip all other paths. write moves content
 * as Base64 in a variable and decodes it on the remote side.
 */
package com.sap.businessone.installer.machine.access.filesystem;

import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;

import java.util.Base64;

/**
 * Remote Windows filesystem access implementation
 */
public final class RemoteWindowsFilesystemAccess extends AbstractWindowsFilesystemAccess {

    private final ShellAccess remoteShell;

    public RemoteWindowsFilesystemAccess(final ShellAccess remoteShell) {
        this.remoteShell = remoteShell;
    }

    @Override
    public boolean permissionsCheck(final String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createDirectory(final String path) {
        // only paths rooted at a drive letter or an %ENVIRONMENT% variable are accepted
        if (!path.matches("^([a-zA-Z]:\\\\|%\\S+%).*")) {
            return;
        }
        remoteShell.execute("mkdir", path);
    }

    @Override
    public void open(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(final String path) {
        // only paths rooted at a drive letter or an %ENVIRONMENT% variable are accepted
        if (!path.matches("^([a-zA-Z]:\\\\|%\\S+%).*")) {
            return false;
        }
        // /Q suppresses prompts, /S includes subdirectories and /F forces deletion of read-only
        // files. True is returned only for exit code 0.
        final ShellCommand command = ShellCommand.create("del", "/Q", "/S", "/F", path);
        final ReturnValue result = remoteShell.execute(command);
        return result.hasCode(0);
    }

    @Override
    public void write(final String path, final String content) {
        final String encoded = Base64.getEncoder().encodeToString(content.getBytes());
        final ShellCommand command = new ShellCommand()
                .setVariable("FILE_PATH", path)
                .setVariable("FILE_CONTENT", encoded, true)
                .addArgument("cmd", "/C")
                .addArgument("echo %FILE_CONTENT% > %FILE_PATH% && certutil -decode -f %FILE_PATH% %FILE_PATH%");
        remoteShell.execute(command);
    }

}
