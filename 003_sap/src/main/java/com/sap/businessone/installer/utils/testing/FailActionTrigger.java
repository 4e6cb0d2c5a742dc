package com.sap.businessone.installer.utils.testing;

import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * This class represents the trigger for fail scenarios.
 * Each line of the trigger file holds an action and its expected result (PASS, FAIL or NONE), separated by a pipe.
 * Lines starting with '#' are ignored. Only actions marked FAIL are expected to fail.
 * <pre>
 * {@code
 * # Comment.
 * Action.name | FAIL
 * }
 * </pre>
 */
public final class FailActionTrigger {

    /**
     * The Logger.
     */
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(FailActionTrigger.class);

    /**
     * The default trigger file name.
     */
    private static final String TRIGGER_FAIL_ACTION_FILE_NAME = "trigger_fail_matrix.txt";

    /**
     * The expected state map.
     */
    private static Map<String, ExpectedResult> expectedStateMap = new HashMap<>();

    private FailActionTrigger() {

        // Hidden constructor for static class.
        throw new UnsupportedOperationException();
    }

    /**
     * Looks up the trigger file path.
     *
     * @param config  The specified {@linkplain Configuration}.
     * @param machine The specified {@linkplain Machine}.
     *
     * @return The trigger file path.
     */
    private static Optional<Path> findTriggerPath(Configuration config, Machine machine) {
        // The default name is written back into the options, so it stays set for later calls.
        if (config.options().debug() && config.options().getTriggerFail().isEmpty()) {
            config.options().setTriggerFail(TRIGGER_FAIL_ACTION_FILE_NAME);
        }

        if (config.options().getTriggerFail().isEmpty()) {
            return Optional.empty();
        }

        // The name is tried first as given, then under the shell's ORIG_PATH. The first path that
        // exists wins.
        String folder = machine.accessShell().getEnv("ORIG_PATH");
        String file = config.options().getTriggerFail();
        return Stream.of(Paths.get(file), Paths.get(folder, file)).filter(machine.accessFilesystem()::exists).findFirst();
    }

    /**
     * Loads the data from the trigger file into the static expected map.
     *
     * @param config  The specified {@linkplain Configuration}.
     * @param machine The specified {@linkplain Machine}.
     */
    public static void load(Configuration config, Machine machine) {
        // Cleared first, so a load without a trigger file leaves no expectations from an earlier
        // load.
        clear();
        findTriggerPath(config, machine).ifPresent(path -> {
            LOGGER.info(machine, String.format("File [%s] found; loading data...", path));
            load(machine, path);
        });
    }

    /**
     * Loads the data from the trigger file into the static expected map.
     *
     * @param machine  The specified {@linkplain Machine}.
     * @param filePath The file path to load action trigger data from.
     */
    private static void load(Machine machine, Path filePath) {
        try {
            List<String> fileLines = machine.accessFilesystem().getFileLines(filePath);
            // Key and value are the text on either side of the first pipe, and neither may contain
            // one. "Action.name | FAIL" gives "Action.name" and "FAIL". In "a|b|c" the "|c" is
            // ignored, and lines without a pipe are skipped.
            Pattern pattern = Pattern.compile("(?<key>[^|]+)\\|(?<value>[^|]+)");
            // Trimming comes before the '#' check so that indented comment lines are skipped too.
            fileLines.stream().map(String::trim).filter(str -> !str.startsWith("#")).map(pattern::matcher).filter(Matcher::find).forEach(matcher -> {
                String key = matcher.group("key").trim();
                String value = matcher.group("value").trim();
                // A repeated action keeps the value from its last line.
                expectedStateMap.put(key, ExpectedResult.identify(value));
                LOGGER.info(machine, String.format("\t>> Action {%s} should %s.", key, expectedStateMap.get(key)));
            });
        } catch (IOException ex) {
            LOGGER.log(machine, Level.INFO, "Problemm occured while loading data.", ex);
        } catch (IllegalArgumentException ex) {
            LOGGER.log(machine, Level.INFO, "Problemm occured while processing data.", ex);
        }
    }

    /**
     * Checks whether the specified action is expected to fail or not.
     *
     * @param actionString The action identifying string.
     *
     * @return True if the action is expected to fail.
     */
    public static boolean shouldActionFail(String actionString) {
        // Unlisted actions, and those marked PASS or NONE, never fail.
        if (expectedStateMap.containsKey(actionString)) {
            return expectedStateMap.get(actionString).equals(ExpectedResult.FAIL);
        }
        return false;
    }

    /**
     * Clears the action/expected results map.
     */
    public static void clear() {
        expectedStateMap.clear();
    }

    /**
     * This enum contains all the expected results.
     */
    enum ExpectedResult {

        NONE, PASS, FAIL;

        /**
         * Identifies the expected result from its name.
         *
         * @param value The name of an expected result.
         *
         * @return An expected result enum item.
         */
        public static ExpectedResult identify(String value) {
            // Matching ignores case, so "fail" gives FAIL. Any other text throws
            // IllegalArgumentException.
            return Stream.of(values()).filter(entry -> entry.name().equalsIgnoreCase(value)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unsupported trigger value: " + value));
        }
    }
}
