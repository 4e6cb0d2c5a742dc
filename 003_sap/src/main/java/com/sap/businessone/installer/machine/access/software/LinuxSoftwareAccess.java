/*
 * Answers package questions on Linux by running rpm queries through ShellAccess and parsing their
 * output. When rpm exits non-zero, every method falls back to an empty value: "" for the folder,
 * an empty list for versions, and 0 for the size.
 */
package com.sap.businessone.installer.machine.access.software;

import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LinuxSoftwareAccess implements SoftwareAccess {
    /**
     * Matches RPM version strings such as 10.0019001-1, which split into the groups 10, 00, 190,
     * 01 and 1.
     */
    private static final Pattern REGEX_RPM_VERSION = Pattern.compile("(\\d+)\\.(\\d\\d)(\\d\\d\\d)(\\d\\d)\\-(\\d+)");
    private final ShellAccess shell;

    public LinuxSoftwareAccess(ShellAccess shell) {
        this.shell = shell;
    }

    @Override
    public String findInstallationFolder(String id) {
        ShellCommand command = new ShellCommand()
                .addArgument("rpm")
                .addArgument("--query")
                .addArgument("--queryformat", "'%{INSTPREFIXES}'")
                .addArgument(id);

        ReturnValue result = shell.execute(command);

        return result.hasCode(0) ? result.getOutput().trim() : "";
    }

    @Override
    public List<Version> readVersions(String id) {
        ShellCommand command = new ShellCommand()
                .addArgument("rpm")
                .addArgument("--query")
                .addArgument("--queryformat", "%{VERSION}-%{RELEASE}")
                .addArgument(id);

        ReturnValue result = shell.execute(command);

        // Produces one Version per output line. The hasCode filter empties the stream when rpm
        // failed, and lines that neither parser accepts are dropped.
        return result.getOutputLines().stream()
                .filter(line -> result.hasCode(0))
                .map(LinuxSoftwareAccess::parseVersion)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static Version parseVersion(String data) {
        // Tries the RPM-specific pattern first and the generic parser second, and returns the
        // first match or null.
        return Stream.of(
                Version.parse(data, REGEX_RPM_VERSION),
                Version.parse(data)
        ).filter(Optional::isPresent).map(Optional::get).findFirst().orElse(null);
    }

    @Override
    public long readSize(String productId, String featureId) {
        if (productId == null || productId.isEmpty())
            throw new IllegalArgumentException("No valid package path or id was provided.");

        // A single segment is taken as the name of an installed package. Anything with a slash,
        // e.g. /mnt/pkgs/app.rpm (four segments, the first empty), is queried as a package file
        // with --package, and its last segment names it in the description.
        List<String> path = Arrays.asList(productId.split("/"));
        boolean installed = path.size() == 1;

        ShellCommand command = new ShellCommand()
                .setDescription("RPM (Size of %s)", path.get(path.size() - 1))
                .addArgument("/bin/rpm", "--query")
                .addArgument("--queryformat", "%{SIZE}")
                .addArgumentIf(installed, productId)
                .addArgumentIf(!installed, "--package", productId);

        ReturnValue result = shell.execute(command);


        // The first output line is the size. No output or a non-zero exit gives 0, and a
        // non-numeric line makes Long.parseLong throw NumberFormatException.
        String value = result.getOutputLines().stream()
                .filter(line -> result.hasCode(0))
                .map(String::trim)
                .findFirst()
                .orElse("0");

        return Long.parseLong(value);
    }
}
