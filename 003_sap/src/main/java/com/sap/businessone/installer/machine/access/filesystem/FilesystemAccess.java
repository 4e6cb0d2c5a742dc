/*
 * Declares the filesystem operations the installer needs and supplies defaults that work on the
 * local JVM filesystem through java.io and java.nio. Operations with no generic behaviour either
 * stay abstract or throw UnsupportedOperationException until an implementation overrides them. The
 * varargs overloads join their elements with separator() and delegate to the single-string method,
 * so a subclass's separator and normalize rules apply to them as well. The string-based exists and
 * isDirectory go through getPath, so an override of getPath changes which filesystem they test.
 */
package com.sap.businessone.installer.machine.access.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * SPI for filesystem operations
 */
public interface FilesystemAccess {

    default File getFile(final String pathName) {
        return new File(pathName);
    }

    default Path getPath(final String first, final String... more) {
        return FileSystems.getDefault().getPath(first, more);
    }

    default boolean exists(final File file) {
        return file.exists();
    }

    default boolean exists(final Path path) {
        return Files.exists(path);
    }

    default boolean exists(final String path) {
        return exists(getPath(path));
    }

    default boolean isDirectory(final String path) {
        return Files.isDirectory(getPath(path));
    }

    /**
     * The default lists nothing. Implementations that can enumerate a folder override it.
     */
    default List<String> listFiles(final String folder) {
        return Collections.emptyList();
    }

    /**
     * Reads the whole file into memory and always decodes it as UTF-8, whatever the platform
     * charset.
     */
    default List<String> getFileLines(final Path path) throws IOException {
        return Files.readAllLines(path, Charset.forName("utf-8"));
    }

    default List<String> getFileLines(final String path) throws IOException {
        return getFileLines(Paths.get(path));
    }

    boolean permissionsCheck(String path);

    default void write(final String path, final String content) {
        throw new UnsupportedOperationException();
    }

    void open(String path);

    default void createDirectory(final String path) {
        throw new UnsupportedOperationException();
    }

    default void createDirectory(final String... pathElements) {
        // Example: on Windows, ("C:", "a") becomes "C:\a" before the single-path overload runs.
        createDirectory(String.join(separator(), pathElements));
    }

    boolean delete(final String path);

    String normalize(String path);

    default String normalize(final String... paths) {
        return normalize(String.join(separator(), paths));
    }

    String separator();

}
