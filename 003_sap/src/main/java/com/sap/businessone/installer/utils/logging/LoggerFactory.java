/*
 * Builds java.util.logging loggers that write through the installer's formatter. A shared
 * appending file handler is created when the class loads, and getContextLogger attaches it, plus
 * the console handler once one exists, to a named logger for the default context. Any other
 * context path gets its own file handler, cached in FILE_HANDLERS, and a logger named path#name.
 * WizardLogger instances from getLogger fetch their logger on every call, so handlers set up later
 * still get attached. initConsoleHandler reaches only loggers already registered under the
 * installer package prefix.
 */
package com.sap.businessone.installer.utils.logging;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Stream;

public final class LoggerFactory {

    /**
     * Keyed by a context's log path; entries are added by getContextLogger and closed and dropped
     * by closeHandler, after which the next call for that path creates a fresh handler.
     */
    private static final Map<String, Handler> FILE_HANDLERS = new HashMap<>();

    /**
     * Printed with no separating space, so startup output reads like "Log File
     * Path:/tmp/B1Installer.log".
     */
    private static final String LOG_PATH_IDENTIFIER = "Log File Path:";
    private static Handler fileHandler;
    private static Handler consoleHandler;

    static {
        initFileHandler();
    }

    private LoggerFactory() {

        // Hidden constructor for static class.
    }

    /**
     * The true flag opens in append mode, so earlier content is kept; on failure this returns
     * null, which addHandler skips, so logging carries on without file output.
     */
    private static FileHandler createFileHandler(String fileName, int limit, int count) {
        try {
            FileHandler fh = new FileHandler(fileName, limit, count, true);
            fh.setFormatter(new WizardLogFormatter());
            fh.setLevel(Level.FINEST);
            return fh;
        } catch (SecurityException | IOException ex) {
            System.out.println("Unable to create log file. Exitting.");
            ex.printStackTrace();
            return null;
        }
    }

    private static void initFileHandler() {
        // The DEFAULT_LOG_FILE environment variable overrides the temp-directory default.
        String path = System.getenv().getOrDefault("DEFAULT_LOG_FILE", LoggingContext.DEFAULT.getLogPath());
        // Limit 0 with count 1 means a single file with no size limit and no rotation.
        fileHandler = createFileHandler(path, 0, 1);
        System.out.println(LOG_PATH_IDENTIFIER + path);
    }

    public static void initTestFileHandler() {
        Path logPath = Paths.get("test_results", "testRun.log");
        // 1024 * 1024 * 1024 = 1,073,741,824 bytes per file with 10 rotating files; loggers that
        // already hold the earlier handler keep it, since addHandler only adds.
        fileHandler = createFileHandler(logPath.toString(), 1024 * 1024 * 1024, 10);
    }

    public static void initConsoleHandler() {
        consoleHandler = new ConsoleOutHandler();

        Enumeration<String> names = LogManager.getLogManager().getLoggerNames();
        // getLogger can return null for a name whose logger has been collected, hence the null
        // filter.
        Collections.list(names).stream().filter(name -> name.startsWith("com.sap.businessone.installer")).map(LogManager.getLogManager()::getLogger).filter(Objects::nonNull).forEach(logger -> logger.addHandler(consoleHandler));
    }

    public static void closeHandlers() {
        fileHandler.close();
        // reset removes and closes the handlers of every registered logger.
        LogManager.getLogManager().reset();
    }

    public static void closeHandler(LoggingContext context) {
        String path = context.getLogPath();
        if (FILE_HANDLERS.containsKey(path)) {
            FILE_HANDLERS.get(path).close();
            FILE_HANDLERS.remove(path);
        }
    }

    public static WizardLogger getLogger(Class<?> classType) {
        return getLogger(classType.getName());
    }

    public static WizardLogger getLogger(String classType) {
        return new WizardLogger(classType);
    }

    private static void addHandler(Logger logger, Handler handler, Level level) {
        if (handler == null) {
            return;
        }

        // getContextLogger runs on every log call, so this equality check keeps a handler from
        // being attached twice and duplicating output.
        if (Stream.of(logger.getHandlers()).anyMatch(handler::equals)) {
            return;
        }

        logger.addHandler(handler);
        // The level is set only when a handler is newly added; the last add wins.
        logger.setLevel(level);
    }

    static Logger getContextLogger(LoggingContext context, String name) {
        // Paths are compared as plain strings, so a context whose path equals the default one
        // shares the default loggers.
        if (LoggingContext.DEFAULT.getLogPath().equals(context.getLogPath())) {
            return getContextLogger(name);
        }

        String path = context.getLogPath();
        // Joining path and name with '#' gives the same name a separate logger in each context.
        Logger logger = Logger.getLogger(path + '#' + name);

        // computeIfAbsent stores nothing when creation returns null, so a failed handler is
        // retried on the next call.
        Handler handler = FILE_HANDLERS.computeIfAbsent(path, id -> createFileHandler(path, 0, 1));
        addHandler(logger, handler, Level.FINEST);
        // Turning off parent handlers keeps records from also reaching the root logger's handlers.
        logger.setUseParentHandlers(false);
        return logger;
    }

    static Logger getContextLogger(String name) {
        Logger logger = Logger.getLogger(name);

        addHandler(logger, fileHandler, Level.FINEST);
        // consoleHandler stays null until initConsoleHandler runs, and addHandler skips null; once
        // attached, this call raises the logger level from FINEST to ALL.
        addHandler(logger, consoleHandler, Level.ALL);

        logger.setUseParentHandlers(false);
        return logger;
    }

    /**
     * This class re-implements the {@link java.util.logging.ConsoleHandler} with a more concise format of the logs.
     * It uses the same format of the log formatter utilized in the log files.
     */
    static final class ConsoleOutHandler extends StreamHandler {

        ConsoleOutHandler() {
            super(System.out, new WizardLogFormatter());
            setLevel(Level.ALL);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            super.publish(record);
            // Flushing after each record makes console lines appear immediately.
            flush();
        }

        @Override
        public synchronized void close() throws SecurityException {
            // Only flushes, so System.out is never closed.
            flush();
        }
    }
}
