/*
 * Runs Linux shell commands through bash -c to create directories, mount and unmount CIFS shares
 * and look up Samba shares. Success is exit code 0 in the returned ProcessResult, and every path
 * or name put into a command line goes through quote first.
 */
package com.sap.businessone.installer.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

public final class LinuxSystemUtils {

    private LinuxSystemUtils() {
    }

    public static ProcessResult execute(String command) {
        return SystemUtils.execute("/bin/bash", "-c", command);
    }

    // Wraps a value in single quotes so the shell takes it literally
    private static String quote(String value) {
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens the run, so
        // it's becomes 'it'\''s'; null becomes the text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static boolean createDirectory(String path) {
        // Exits with code 0 both when the directory already exists and when mkdir succeeds, so
        // sudo runs only when it is needed.
        ProcessResult result = execute("[ -d " + quote(path) + " ] || sudo mkdir -p " + quote(path));
        return result.hasCode(0);
    }

    public static boolean isMounted(String path) {
        ProcessResult result = execute("mount | grep " + quote(path));
        return result.hasCode(0);
    }

    public static String findLocalShare(String shareName) throws IOException {
        // The first awk prints from the line matching the share name up to the next line
        // containing path. The second awk prints the third field of the path lines, so path =
        // /srv/data gives /srv/data, and only the first output line is returned.
        ProcessResult result =  execute("awk -v name=" + quote(shareName) + " '$0 ~ name,/path/' /etc/samba/smb.conf | awk '/path/ { print $3 }'");
        if (result.getCode() != 0 || result.getOutput().isEmpty()) {
            throw new IOException("Can not find the local path for samba share " + shareName);
        }

        return result.getOutput().get(0);
    }

    public static boolean mount(String path, SharedFolder folder) {
        String sharePath = folder.getPath().replace('\\', '/');
        // A domain of exactly local becomes localhost, and backslashes become slashes, so
        // \\host\share turns into //host/share.
        String userDomain = folder.getUserDomain().replaceAll("^local$", "localhost");

        Properties options = new Properties()
                .set("username", folder.getUserName())
                .set("domain", userDomain)
                .set("password", folder.getPassword());

        // Without a user name the mount falls back to guest with an empty password.
        if (options.isNullOrEmpty("username")) {
            options.set("username", "guest")
                    .set("password", "");
        }

        String strOptions = options.joinToString((k, v) -> String.format("%s=%s", k, v), "\n");
        Path credentials;
        try {
            // The credentials go into a temporary file readable only by its owner and are passed
            // as an option, so the password never appears on the command line. The finally block
            // deletes the file whether or not the mount succeeds.
            credentials = Files.createTempFile("cifs", ".cred",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (IOException e) {
            return false;
        }
        try {
            Files.write(credentials, strOptions.getBytes(StandardCharsets.UTF_8));
            String command = String.format("sudo mount --types cifs --options %s %s %s", quote("credentials=" + credentials), quote(sharePath), quote(path));

            ProcessResult result = execute(command);
            return result.hasCode(0);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                Files.deleteIfExists(credentials);
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean umount(String path) {
        // The -l option detaches lazily, so the mount point goes away even while files on it are
        // still in use.
        String command = "sudo umount -l " + quote(path);
        ProcessResult result = execute(command);
        return result.hasCode(0);
    }

    public static boolean delete(String path) {
        ProcessResult result = execute("rm -r " + quote(path));
        return result.hasCode(0);
    }

}
