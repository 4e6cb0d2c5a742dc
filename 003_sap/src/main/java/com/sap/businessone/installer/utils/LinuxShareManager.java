/*
 * Handles shares on Linux. A local share is found through the Samba configuration instead of being
 * mounted. A remote share is mounted over CIFS under /mnt/ followed by the share's host alias,
 * then later unmounted and its directory removed.
 */
package com.sap.businessone.installer.utils;

import java.io.IOException;

final public class LinuxShareManager extends ShareManager {

    private static final String MOUNT_ROOT = "/mnt/";

    /**
     * Set once at construction; umountRemoteShare uses it, while mountRemoteShare works out the
     * same path again.
     */
    private final String mountPath;

    public LinuxShareManager(SharedFolder folder) {
        super(folder);
        this.mountPath = MOUNT_ROOT + folder.getHostAlias();
    }

    protected LinuxShareManager(ShareManager other) {
        super(other);
        this.mountPath = MOUNT_ROOT + other.getShare().getHostAlias();
    }

    @Override
    public ShareManager copy() {
        return new LinuxShareManager(this);
    }

    @Override
    protected String mountLocalShare() throws IOException {
        return LinuxSystemUtils.findLocalShare(getShare().getShareName());
    }

    @Override
    protected String mountRemoteShare() throws IOException {
        String localPath = MOUNT_ROOT + getShare().getHostAlias();
        // An existing mount is reused, so repeated calls never mount the share twice.
        if (LinuxSystemUtils.isMounted(localPath)) {
            return localPath;
        }

        if (!LinuxSystemUtils.createDirectory(localPath)) {
            throw new IOException("Can not create mount directory " + localPath);
        }

        if (!LinuxSystemUtils.mount(localPath, getShare())) {
            throw new IOException("Couldn't mount share " + localPath);
        }

        return localPath;
    }

    /**
     * Has nothing to undo, because mountLocalShare only looks up a path.
     */
    @Override
    protected void umountLocalShare() throws IOException {
    }

    @Override
    protected void umountRemoteShare() throws IOException {
        if (!LinuxSystemUtils.isMounted(mountPath)) {
            return;
        }

        if (!LinuxSystemUtils.umount(mountPath)) {
            throw new IOException("Couldn't umount share");
        }

        // The directory is removed only after a successful unmount, and the result of delete is
        // ignored.
        LinuxSystemUtils.delete(mountPath);
    }

}
