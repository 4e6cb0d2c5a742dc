/*
 * Carries out Windows filesystem operations on the local machine, mostly by running PowerShell
 * through the injected ShellAccess. Path handling comes from the Windows base class.
 * permissionsCheck is the exception: it inspects the local disk directly with java.nio instead of
 * a shell.
 */
package com.sap.businessone.installer.machine.access.filesystem;

import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Local Windows filesystem access implementation
 */
public final class LocalWindowsFilesystemAccess extends AbstractWindowsFilesystemAccess {

    private final ShellAccess shell;

    public LocalWindowsFilesystemAccess(final ShellAccess shell) {
        this.shell = shell;
    }

    @Override
    public List<String> listFiles(String folder) {
        // single quotes are doubled to stay inside the PowerShell literal
        final String escapedFolder = String.valueOf(folder).replace("'", "''");
        final ShellCommand command = new ShellCommand()
                .addArgument("powershell")
                .addArgument("-Command")
                .addArgument(String.format("Get-ChildItem -path '%s' -depth 0 -name", escapedFolder));
        final ReturnValue result = shell.execute(command);
        // Output lines are kept only if PowerShell exited with 0, then sorted.
        return result.getOutputLines().stream()
                .filter(line -> result.hasCode(0))
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public boolean permissionsCheck(final String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        return permissionsCheck(Paths.get(path));
    }

    /**
     * Walks up from the path until it finds an existing entry that is not a regular file, or
     * reaches a root. Example: for "C:\new\sub" with neither directory present, it checks C:\new
     * and then C:\, whose name count is 0, and returns true.
     */
    private boolean permissionsCheck(final Path path) {
        if (path == null || path.toString().isEmpty()) {
            return false;
        }
        if (path.getNameCount() == 0) {
            return true;
        }
        if (Files.exists(path) && !Files.isRegularFile(path)) {
            return true;
        }
        // A relative path runs out of parents, getParent returns null, and the next call returns
        // false.
        return permissionsCheck(path.getParent());
    }

    @Override
    public void createDirectory(final String path) {
        final ShellCommand command = new ShellCommand()
                .setDescription("CreateDirectory(%s)", path)
                .addArgument("New-Item")
                .addArgument("-ItemType", "Directory")
                .addArgument("-Path", path)
                .addArgument("-Force");
        shell.execute(command);
    }

    @Override
    public void open(String path) {
        final ShellCommand command = new ShellCommand()
                .setDescription("Open [%s]", path)
                .addArgument("powershell")
                .addArgument("-Command")
                .addArgument(String.format("start \"\"\"%s\"\"\"", path));
        shell.execute(command);
    }

    @Override
    public boolean delete(String path) {
        throw new UnsupportedOperationException();
    }

}
