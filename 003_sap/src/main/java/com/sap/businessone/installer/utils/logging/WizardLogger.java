/*
 * A named logging facade whose calls each build a LogRecord, take the source class and method from
 * the current stack, and pass it to the LoggerFactory logger for the given context. The target
 * file is thus chosen per call, not per instance, and the level shortcuts all delegate to the
 * three-argument log.
 */
package com.sap.businessone.installer.utils.logging;

import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class WizardLogger {

    /**
     * Frames from Thread (getStackTrace itself) and from this class are skipped when searching for
     * the caller.
     */
    private final static Set<String> IGNORED_STACK_CLASSES = Stream.of(Thread.class, WizardLogger.class).map(Class::getCanonicalName).collect(Collectors.toSet());

    private final String name;

    public WizardLogger(String name) {
        this.name = name;
    }

    private static Optional<StackTraceElement> findLoggingStack() {
        // For Foo.run calling info, the frames are Thread.getStackTrace, findLoggingStack, log,
        // info, then Foo.run, which is the first one kept.
        return Stream.of(Thread.currentThread().getStackTrace()).filter(trace -> !IGNORED_STACK_CLASSES.contains(trace.getClassName())).findFirst();
    }

    public void log(LoggingContext context, Level level, String message) {
        LogRecord record = new LogRecord(level, message);

        findLoggingStack().ifPresent(trace -> {
            record.setSourceClassName(trace.getClassName());
            record.setSourceMethodName(trace.getMethodName());
        });

        // The logger is looked up on every call, so handler wiring done by LoggerFactory in
        // between takes effect.
        LoggerFactory.getContextLogger(context, name).log(record);
    }

    public void log(LoggingContext context, Level level, String message, Throwable thrown) {
        LogRecord record = new LogRecord(level, message);
        // The formatter prints the throwable and each of its stack frames under the message.
        record.setThrown(thrown);

        findLoggingStack().ifPresent(trace -> {
            record.setSourceClassName(trace.getClassName());
            record.setSourceMethodName(trace.getMethodName());
        });

        LoggerFactory.getContextLogger(context, name).log(record);
    }

    public void severe(LoggingContext context, String message) {
        log(context, Level.SEVERE, message);
    }

    public void warning(LoggingContext context, String message) {
        log(context, Level.WARNING, message);
    }

    public void info(LoggingContext context, String message) {
        log(context, Level.INFO, message);
    }

    public void fine(LoggingContext context, String message) {
        log(context, Level.FINE, message);
    }

    public void finer(LoggingContext context, String message) {
        log(context, Level.FINER, message);
    }

    public void finest(LoggingContext context, String message) {
        log(context, Level.FINEST, message);
    }
}
