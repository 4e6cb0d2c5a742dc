/*
 * Fixes the path separator to a forward slash for every Linux implementation and leaves all other
 * filesystem operations to the subclasses.
 */
package com.sap.businessone.installer.machine.access.filesystem;

/**
 * Linux extension for filesystem SPI
 */
public abstract class AbstractLinuxFilesystemAccess implements FilesystemAccess {

    @Override
    public final String separator() {
        return "/";
    }

}
