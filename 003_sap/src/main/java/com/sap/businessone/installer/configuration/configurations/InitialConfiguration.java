/*
 * Turns raw command-line tokens into a map from parsed Argument to value and unlocks every
 * parameter that the base constructor locked. It then registers a checking step followed by a
 * processing step. Both steps receive the same map.
 */
package com.sap.businessone.installer.configuration.configurations;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.data.argument.Argument;
import com.sap.businessone.installer.exceptions.InstallerException;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.ReturnCode;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.step.generic.ArgumentCheckingStep;
import com.sap.businessone.installer.wizard.step.generic.ArgumentProcessingStep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class InitialConfiguration extends Configuration {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(InitialConfiguration.class);

    private final Map<Argument, String> arguments;

    public InitialConfiguration(final InstallWizard wizard, final String... args) {
        super(wizard);
        // Logs the raw tokens exactly as given, before any parsing.
        LOGGER.info(wizard, "Command line arguments: " + Arrays.toString(args));
        arguments = analyze(args);
        // Reverses the base constructor's lock for every Parameter value, so argument processing
        // can set any of them.
        parameters().enableModification(Parameter.values());
    }

    @Override
    public String translationId() {
        return "initial";
    }

    private static Map<Argument, String> analyze(final String... args) throws InstallerException {
        final Map<Argument, String> result = new HashMap<>();
        // Appends an empty sentinel so that index + 1 is valid even when a flag is the last token.
        final List<String> cmdArgs = Stream.concat(Stream.of(args), Stream.of("")).collect(Collectors.toList());
        // Each token starting with "-" is a key, and the token after it is its value unless that
        // token also starts with "-". For example, ["-a","x","-b"] becomes ["-a","x","-b",""],
        // giving -a→"x" and -b→"". A token that does not follow a flag is ignored.
        IntStream.range(0, cmdArgs.size())
                .filter(index -> cmdArgs.get(index).startsWith("-"))
                .boxed()
                .forEach(index -> {
                    final Argument key = Argument.parse(cmdArgs.get(index));
                    final String value = cmdArgs.get(index + 1).trim();
                    // Two tokens that parse to the same Argument abort processing with
                    // ERROR_ARGUMENT_PROCESSING, even when they are spelled differently.
                    if (result.containsKey(key)) {
                        throw new InstallerException(ReturnCode.ERROR_ARGUMENT_PROCESSING,
                                "Duplicate argument: " + cmdArgs.get(index));
                    }
                    // The value is trimmed before the check, so " -x" after a flag also counts as
                    // a missing value.
                    result.put(key, value.startsWith("-") ? "" : value);
                });
        return result;
    }

    @Override
    public void registerSteps(final WizardNavigator navigator) {
        // Checking is queued before processing, and both steps read the same map.
        navigator.add(new ArgumentCheckingStep(wizard, arguments));
        navigator.add(new ArgumentProcessingStep(wizard, arguments));
    }

}
