/*
 * Answers package questions on Windows by calling setup-console.exe through ShellAccess, from the
 * directory named by INSTALL_SCRIPT_TEMP_DIR. Reading versions is not supported and throws
 * UnsupportedOperationException.
 */
package com.sap.businessone.installer.machine.access.software;

import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;

import java.util.Arrays;
import java.util.List;

public final class WindowsSoftwareAccess implements SoftwareAccess {
    private final ShellAccess shell;

    public WindowsSoftwareAccess(ShellAccess shell) {
        this.shell = shell;
    }

    @Override
    public String findInstallationFolder(String id) {
        // cmd expands %INSTALL_SCRIPT_TEMP_DIR% itself, and a non-zero exit gives an empty string.
        ShellCommand command = new ShellCommand()
                .addArgument("cmd", "/C")
                .addArgument("%INSTALL_SCRIPT_TEMP_DIR%\\setup-console.exe -getinstallfolder");

        ReturnValue result = shell.execute(command);

        return result.hasCode(0) ? result.getOutput().trim() : "";
    }

    @Override
    public List<Version> readVersions(String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long readSize(String productId, String featureId) {
        if (productId == null || productId.isEmpty())
            throw new IllegalArgumentException("No valid package path or id was provided.");

        if (featureId == null || featureId.isEmpty())
            throw new IllegalArgumentException("No valid feature id was provided.");

        // Only a value containing '/' is treated as a package file. A backslash path such as
        // C:\pkg\app.msi has one segment and is sent as the -upgradeId of an installed product.
        List<String> path = Arrays.asList(productId.split("/"));
        boolean installed = path.size() == 1;

        // For an installed product the call is -getfeaturesizeinstalled -upgradeId <id> -feature
        // <f>; otherwise it is -getfeaturesize -file <path> -feature <f>. Here the executable path
        // is built from the shell's environment value, not by cmd.
        ShellCommand command = new ShellCommand()
                .setDescription("MSI (Size of %s-%s)", path.get(path.size() - 1), featureId)
                .addArgument(shell.getEnv("INSTALL_SCRIPT_TEMP_DIR") + "\\setup-console.exe")
                .addArgumentIf(installed, "-getfeaturesizeinstalled")
                .addArgumentIf(installed, "-upgradeId", productId)
                .addArgumentIf(!installed, "-getfeaturesize")
                .addArgumentIf(!installed, "-file", productId)
                .addArgument("-feature", featureId);

        ReturnValue result = shell.execute(command);

        // As on Linux, the first line is trimmed, and 0 is returned when there is no output or the
        // exit is non-zero.
        String value = result.getOutputLines().stream()
                .filter(line -> result.hasCode(0))
                .map(String::trim)
                .findFirst()
                .orElse("0");

        return Long.parseLong(value);
    }
}
