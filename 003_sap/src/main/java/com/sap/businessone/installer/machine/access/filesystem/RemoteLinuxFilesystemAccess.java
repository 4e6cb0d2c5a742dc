/*
 * Performs Linux filesystem operations on a remote host over SFTP using JSch and the supplied
 * credentials. Every public operation that is supported runs through useSecureChannel. That method
 * opens a new SSH session and SFTP channel, runs the given SftpConsumer and then closes both, so
 * no connection survives between calls. Paths are split on '/' by helper methods, and directories
 * are created recursively from the deepest existing ancestor downward.
 */
package com.sap.businessone.installer.machine.access.filesystem;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Objects;

/**
 * Remote Linux filesystem access implementation
 */
public final class RemoteLinuxFilesystemAccess extends AbstractLinuxFilesystemAccess {

    private final JSch jsch;

    private final SystemCredentials credentials;

    public RemoteLinuxFilesystemAccess(final SystemCredentials credentials) {
        this.credentials = Objects.requireNonNull(credentials);
        this.jsch = new JSch();
    }

    /**
     * Host keys are checked against known_hosts in the user's home directory, and the password
     * logs in on port 22. JSch and SFTP failures are rethrown as IllegalStateException, so the
     * method never returns false. The finally block disconnects the channel before the session on
     * both the success and the failure path.
     */
    private boolean useSecureChannel(final SftpConsumer context) {
        Session session = null;
        ChannelSftp channel = null;
        try {
            jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
            session = jsch.getSession(credentials.getUser(), credentials.getAddress(), 22);
            session.setPassword(credentials.getPassword());
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            context.accept(channel);
            return true;
        } catch (JSchException | SftpException ex) {
            throw new IllegalStateException("Remote filesystem operation failed on " + credentials.getAddress(), ex);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    @Override
    public boolean permissionsCheck(final String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void open(String path) {
        throw new UnsupportedOperationException();
    }

    /**
     * Requires a '/' in the path. Without one, lastIndexOf returns -1 and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private static String getParentName(final String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * With no '/', the whole string is returned.
     */
    private static String getName(final String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public boolean delete(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String normalize(final String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createDirectory(final String path) {
        useSecureChannel(channel -> createDirectory(channel, path));
    }

    /**
     * lstat throws SftpException when the entry is missing, which triggers creation. Example: with
     * only /opt present, "/opt/a/b" recurses to "/opt/a", finds /opt, creates /opt/a, and then
     * creates /opt/a/b.
     */
    private static void createDirectory(final ChannelSftp channel, final String path) throws SftpException {
        final String parentPath = getParentName(path);
        try {
            channel.lstat(parentPath).isDir();
        } catch (SftpException e) {
            createDirectory(channel, parentPath);
        }
        try {
            channel.lstat(path).isDir();
        } catch (SftpException e) {
            channel.mkdir(path);
        }
    }

    @Override
    public void write(final String path, final String content) {
        // The stream is built before connecting. It can be read only once, so each call uses its
        // own stream.
        final InputStream input = new ByteArrayInputStream(content.getBytes());
        useSecureChannel(channel -> {
            channel.cd(getParentName(path));
            // Mode 0 is JSch's overwrite mode, so an existing file is replaced.
            channel.put(input, getName(path), 0);
        });
    }

    @FunctionalInterface
    interface SftpConsumer {
        void accept(ChannelSftp channel) throws SftpException;
    }

}
