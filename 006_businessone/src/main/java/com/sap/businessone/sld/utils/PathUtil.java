/*
 * Path string helpers: join resolves a relative path against a base path, and toLinuxPath turns
 * backslashes into slashes, so a\b becomes a/b.
 */
package com.sap.businessone.sld.utils;

import java.io.File;
import java.nio.file.Path;

public class PathUtil {

    public static String join(String basePath, String relativePath) {
        File file = new File(basePath);
        Path path = file.toPath();
        path = path.resolve(relativePath);
        return path.toString();
    }

    public static String  toLinuxPath(String sourcePath) {
        return sourcePath.replace("\\", "/");
    }
}
