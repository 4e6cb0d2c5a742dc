/*
 * Supplies the path that decides which log file a record goes to; DEFAULT resolves to
 * B1Installer.log in the JVM temp directory on each call.
 */
package com.sap.businessone.installer.utils.logging;

import java.nio.file.Paths;

public interface LoggingContext {

    String getLogPath();

    LoggingContext DEFAULT = new LoggingContext() {
        @Override
        public String getLogPath() {
            String folder = System.getProperty("java.io.tmpdir");
            String file = "B1Installer.log";

            return Paths.get(folder, file).normalize().toString();
        }
    };
}
