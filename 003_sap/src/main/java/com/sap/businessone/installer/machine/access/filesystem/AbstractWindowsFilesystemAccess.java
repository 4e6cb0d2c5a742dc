/*
 * Gives Windows implementations a backslash separator and a purely textual path normalizer that
 * needs no filesystem or shell. normalize rewrites the string step by step, calling itself again
 * after each rewrite, and only then splits it into segments. normalizeParentNotation then
 * collapses the ".." segments in place.
 */
package com.sap.businessone.installer.machine.access.filesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Windows extension for filesystem SPI
 */
public abstract class AbstractWindowsFilesystemAccess implements FilesystemAccess {

    private static final String PATH_SEPARATOR = "\\";

    @Override
    public final String separator() {
        return PATH_SEPARATOR;
    }

    @Override
    public final String normalize(String path) {
        // Each rewrite restarts normalization, so forward slashes, doubled separators and a
        // trailing separator are all gone before splitting.
        if (path.contains("/")) {
            return normalize(path.replace("/", PATH_SEPARATOR));
        }
        if (path.contains(PATH_SEPARATOR + PATH_SEPARATOR)) {
            return normalize(path.replace(PATH_SEPARATOR + PATH_SEPARATOR, PATH_SEPARATOR));
        }
        if (path.endsWith(PATH_SEPARATOR)) {
            return normalize(path.substring(0, path.length() - 1));
        }
        // The split argument is a regex in which the doubled backslash matches one literal
        // backslash. Example: "C:/a/./b/../c/" becomes "C:\a\.\b\..\c" and splits to [C:, a, ., b,
        // .., c], and the "." is filtered out.
        List<String> segments = Stream.of(path.split(PATH_SEPARATOR + PATH_SEPARATOR))
                .filter(entry -> !".".equals(entry))
                .collect(Collectors.toCollection(ArrayList::new));
        if (segments.isEmpty()) {
            return "";
        }
        // A leading empty segment means the path began with a separator. Replacing it with a
        // separator before joining makes the result start with two separators.
        if (segments.get(0).isEmpty()) {
            segments.set(0, PATH_SEPARATOR);
        }
        normalizeParentNotation(segments);
        return String.join(PATH_SEPARATOR, segments);
    }

    private void normalizeParentNotation(List<String> segments) {
        for (;;) {
            // Looks for the first ".." that follows a non-".." segment. In [C:, a, b, .., c] that
            // is index 3, so "b" and ".." are removed, giving "C:\a\c". Leading ".." runs are left
            // alone.
            int unnecessaryParentIndex = IntStream.range(1, segments.size())
                    .filter(i -> segments.get(i).equals("..") && !segments.get(i - 1).equals(".."))
                    .findFirst()
                    .orElse(-1);
            if (unnecessaryParentIndex < 0) {
                return;
            }
            // When the preceding segment holds a colon, as a drive segment does, only that segment
            // is removed and the ".." stays.
            if (segments.get(unnecessaryParentIndex - 1).contains(":")) {
                segments.remove(unnecessaryParentIndex - 1);
            } else {
                segments.remove(unnecessaryParentIndex);
                segments.remove(unnecessaryParentIndex - 1);
            }
        }
    }

}
