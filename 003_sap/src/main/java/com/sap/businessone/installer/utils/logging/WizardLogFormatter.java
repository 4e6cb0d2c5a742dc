/*
 * Turns records into grouped blocks: a header of timestamp and [class.method], then a tab-indented
 * level and message, then any exception with its stack trace. A header is printed only when it
 * changes, so consecutive records from one source share it. SUBSTITUTES rewrites headers before
 * comparison and IGNORABLE suppresses them. A record whose message starts with LOG_DELIMITER
 * prints nothing and sets the class prefix used to suppress headers. Grouping state lives in each
 * instance, so every handler holding its own formatter groups independently.
 */
package com.sap.businessone.installer.utils.logging;

import com.sap.businessone.installer.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class WizardLogFormatter extends Formatter {

    /**
     * Messages starting with this are control records, not output.
     */
    public static final String LOG_DELIMITER = "<--#@#-->";

    /**
     * Inserted first so header comparison ignores the time; it is replaced only when a header is
     * actually printed.
     */
    private static final String DATE_PLACEHOLDER = "<--#DATE#-->";


    private static final Set<String> IGNORABLE = new HashSet<>();
    private static final Map<String, String> SUBSTITUTES = new HashMap<>();

    static {
        // A header containing this is treated as a repeat and omitted.
        IGNORABLE.add(".DefaultParameterAccess.setValue");

        // Keys match substrings of the "[class.method]" header and only the first occurrence is
        // replaced; "[x.local.LocalShellAccess.execute]" becomes "[x]". The InstallWizardStep
        // entries drop the method, so all step phases share one header.
        SUBSTITUTES.put(".StreamGobbler.readLines", "");
        SUBSTITUTES.put(".local.LocalShellAccess.execute", "");
        SUBSTITUTES.put(".local.LocalShellAccess.logArguments", "");
        SUBSTITUTES.put(".local.LocalShellAccess.logEnvVariables", "");
        SUBSTITUTES.put(".local.LocalShellProcess.start", "");
        SUBSTITUTES.put(".local.LocalShellProcess.updateFinishTime", "");
        SUBSTITUTES.put(".remote.RemoteWindowsShellAccess.execute", "");
        SUBSTITUTES.put(".remote.SecureShellAccess.logArguments", "");
        SUBSTITUTES.put(".remote.SecureShellProcess.updateFinishTime", "");

        SUBSTITUTES.put(".remote.SecureLinuxShellAccess.logArguments", "");

        SUBSTITUTES.put(".wizard.step.InstallWizardStep.preInitialize", ".wizard.step.InstallWizardStep");
        SUBSTITUTES.put(".wizard.step.InstallWizardStep.evaluateRequirements", ".wizard.step.InstallWizardStep");
        SUBSTITUTES.put(".wizard.step.InstallWizardStep.initialize", ".wizard.step.InstallWizardStep");
        SUBSTITUTES.put(".wizard.step.InstallWizardStep.activateCollector", ".wizard.step.InstallWizardStep");
        SUBSTITUTES.put(".wizard.step.InstallWizardStep.collectData", ".wizard.step.InstallWizardStep");
        SUBSTITUTES.put(".wizard.step.InstallWizardStep.processData", ".wizard.step.InstallWizardStep");
        SUBSTITUTES.put(".wizard.step.InstallWizardStep.validateData", ".wizard.step.InstallWizardStep");
    }

    /**
     * Holds the last printed header, still containing the placeholder.
     */
    private String lastHeader = "";
    /**
     * Set by delimiter records; empty until the first one arrives.
     */
    private String lastClass = "";

    private final DateFormat logTimeFormat = new SimpleDateFormat("[yyyy-MM-dd][HH:mm:ss]");

    @Override
    public String format(LogRecord record) {
        if (record.getMessage().startsWith(LOG_DELIMITER)) {
            lastClass = record.getSourceClassName();
            lastHeader = "";
            // An empty string makes the handler write nothing for this record.
            return "";
        }

        StringBuilder builder = new StringBuilder();

        String sourceClass = record.getSourceClassName();
        String sourceMethod = record.getSourceMethodName();
        String currentLevel = record.getLevel().getLocalizedName();
        String currentMessage = record.getMessage();

        builder.append(DATE_PLACEHOLDER).append(String.format("[%s.%s]", sourceClass, sourceMethod)).append(Constants.LINE_SEPARATOR);
        // Applied in HashMap iteration order, each key at most once.
        SUBSTITUTES.entrySet().forEach(entry -> replace(builder, entry.getKey(), entry.getValue()));

        boolean identicalHeader = builder.toString().equalsIgnoreCase(lastHeader) || IGNORABLE.stream().anyMatch(builder.toString()::contains);
        // After a delimiter record and one printed header, records from any class whose name
        // starts with lastClass, nested classes included, get no header.
        boolean identicalClass = !lastClass.isEmpty() && !lastHeader.isEmpty() && sourceClass.startsWith(lastClass);
        // Lambda frames such as lambda$load$0 never print a header and leave lastHeader unchanged.
        boolean lambdaCall = sourceMethod.matches("^lambda[$].+[$].+$");

        if (identicalHeader || lambdaCall || identicalClass) {
            // Only the header is dropped; the message line is still appended below.
            builder.setLength(0);
        } else {
            // Stored before the date is filled in, so later comparisons see the placeholder rather
            // than a changing time.
            lastHeader = builder.toString();

            String recordTime = logTimeFormat.format(new Date(record.getMillis()));
            replace(builder, DATE_PLACEHOLDER, recordTime);
        }

        builder.append('\t').append(String.format("[%s]  %s", currentLevel, currentMessage)).append(Constants.LINE_SEPARATOR);
        Optional.ofNullable(record.getThrown()).ifPresent(thrown -> {
            builder.append("\t\t").append(thrown.toString()).append(Constants.LINE_SEPARATOR);
            Arrays.stream(thrown.getStackTrace()).map(StackTraceElement::toString).forEach(element -> builder.append("\t\t" + element + Constants.LINE_SEPARATOR));
        });
        return builder.toString();
    }

    private static void replace(StringBuilder builder, String oldStr, String newStr) {
        int indexStart = builder.indexOf(oldStr);
        // When the string is absent, indexStart is -1 and nothing is replaced.
        int indexEnd = indexStart + oldStr.length();

        if (indexStart >= 0) {
            builder.replace(indexStart, indexEnd, newStr);
        }
    }
}
