/*
 * Works on the logback context behind SLF4J to find the active log file, change logger levels and
 * reload the default configuration. The log file is located by scanning the file appenders of all
 * loggers. The size, content and File accessors all derive from that path, so they depend on a
 * file appender with a file being configured.
 */
package com.sap.businessone.sld.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

public class LoggerUtils {

    private static final Logger logger  = (Logger) LoggerFactory.getLogger(LoggerUtils.class);

    /**
     * Returns the absolute path of the file appender found last, or null when there is none or it
     * has no file set.
     */
    public static String getLogFilePath(){
        logger.debug("LoggerUtils::getLogFilePath::::");
        FileAppender<?> fileAppender =null;
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The last file appender found across all loggers wins
        for (Logger logger : context.getLoggerList()) {
            for (Iterator<Appender<ILoggingEvent>> index = logger.iteratorForAppenders(); index.hasNext();) {
                Appender<ILoggingEvent> enumElement  = index.next();
                if (enumElement instanceof FileAppender) {
                    fileAppender = (FileAppender<?>) enumElement;
                }
            }
        }
        if ((fileAppender==null) || (fileAppender.getFile()==null)) {
            logger.warn("LoggerUtils::getLogFilePath::::Problems with retreiving log file path");
            return null;
        }
        File clientLogFile = new File(fileAppender.getFile());
        // A relative file name is resolved against the process working directory.
        return clientLogFile.getAbsolutePath();
    }



    /**
     * Restores the logging defined in the default configuration file, undoing levels changed by
     * setSeverityTo; throws JoranException when that configuration cannot be applied.
     */
    public static void reloadConfiguration() throws JoranException {
        logger.debug("LoggerUtils::reloadConfiguration::::");
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ContextInitializer ci = new ContextInitializer(loggerContext);
        // The URL is looked up before reset because reset removes all appenders and level settings
        // from the context.
        URL url = ci.findURLOfDefaultConfigurationFile(true);
        loggerContext.reset();
        ci.configureByResource(url);
    }

    public static void setSeverityTo(Level level){
        logger.debug("LoggerUtils::setSeverityTo::level:"+(level == null ?  "null" : level.toString())+"::");
        Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        LoggerContext context = rootLogger.getLoggerContext();
        List<Logger> loggers = context.getLoggerList();
        // Sets the level on every logger that exists in the context at this moment, not only on
        // the root logger.
        for (Logger lg : loggers) {
            lg.setLevel(level);
        }
    }

    public static long getLogFileSize(){
        logger.debug("LoggerUtils:getLogFileSize::::");
        String strPath = getLogFilePath();
        // A null path from getLogFilePath makes new File throw NullPointerException; a missing
        // file gives length 0.
        File file = new File(strPath);
        return file.length();
    }

    public static String getLogFileContent(){
        logger.debug("LoggerUtils:getLogFileContent::::");
        String strPath = getLogFilePath();
        byte[] encoded;
        try {
            // Reads the whole file into memory; on IOException the error is logged and an empty
            // string returned.
            encoded = Files.readAllBytes(Paths.get(strPath));
        } catch (IOException e) {
            logger.error("LoggerUtils:getLogFileContent::::{}", e);
            return "";
        }
        // Bytes are decoded with the platform default charset.
        return new String(encoded);
    }

    public static File getLogFile(){
        logger.debug("LoggerUtils:getLogFile::::");
        String strPath = getLogFilePath();
        // Same null-path precondition as getLogFileSize.
        return new File(strPath);
    }

}
