package com.sap.businessone.installer.wizard.validator.configuration;

import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.ParameterAssumptionException;
import com.sap.businessone.installer.exceptions.ParameterValidationException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * ParameterValidator is designed to validate an expectation for a certain
 * parameter value and validate it against actual value. It can throw a validation
 * exception if the actual value does not satisfy a desired expectation.
 */
public final class ParameterValidator extends DefaultValidator {

    /**
     * Returns true when the value is acceptable. False makes onValidate throw with the stored
     * severity and message.
     */
    private final BiPredicate<Configuration, Parameter> predicate;
    private final Parameter parameterToCheck;
    private final ValidationException.Severity exceptionSeverity;
    private final TString exceptionMessage;

    /**
     * Only the parameter is null-checked. The predicate, severity and message are stored as given.
     */
    private ParameterValidator(BiPredicate<Configuration, Parameter> predicate, Parameter parameter, ValidationException.Severity severity, TString message) {
        this.predicate = predicate;
        this.parameterToCheck = Objects.requireNonNull(parameter);
        this.exceptionSeverity = severity;
        this.exceptionMessage = message;
    }

    /**
     * The value is trimmed, and String.matches must match the whole string. For example, " 8080 "
     * passes "\d+", but "8080x" does not.
     */
    public static ParameterValidator expectingMatch(Parameter parameter, String regex, ValidationException.Severity severity, TString message) {
        return new ParameterValidator(
                (c, p) -> c.parameters().getValue(p).trim().matches(regex),
                parameter,
                severity,
                message
        );
    }

    /**
     * When the actual value does not match an expectation ({@code regex}),
     * user will be alerted with a {@code message} of the {@code WARNING} severity level.
     * @param parameter target parameter to check
     * @param regex regexp to test with
     * @param message validation exception message
     * @return parameter validator object
     */
    public static ParameterValidator expectingMatch(Parameter parameter, String regex, TString message) {
        return expectingMatch(parameter, regex, ValidationException.Severity.WARNING, message);
    }

    /**
     * Inverse of expectingMatch. The trimmed value fails when the whole of it matches the regex.
     */
    public static ParameterValidator expectingMismatch(Parameter parameter, String regex, ValidationException.Severity severity, TString message) {
        return new ParameterValidator(
                (c, p) -> !c.parameters().getValue(p).trim().matches(regex),
                parameter,
                severity,
                message
        );
    }

    /**
     * When the actual value does match an expectation ({@code regex}),
     * user will be alerted with a {@code message} of the {@code WARNING} severity level.
     * @param parameter target parameter to check
     * @param regex regexp to test with
     * @param message validation exception message
     * @return parameter validator object
     */
    public static ParameterValidator expectingMismatch(Parameter parameter, String regex, TString message) {
        return expectingMismatch(parameter, regex, ValidationException.Severity.WARNING, message);
    }

    /**
     * This only checks that a value is present, not its content. The severity is always WARNING.
     */
    public static ParameterValidator expectingAnyValue(Parameter parameter, TString message) {
        return new ParameterValidator(
                (c, p) -> c.parameters().hasValue(p),
                parameter,
                ValidationException.Severity.WARNING,
                message
        );
    }

    /**
     * Method is just a shortcut for the {@link #expectingMatch} expectation
     * of the {@code \d+} pattern.
     *
     * @param parameter target parameter to check
     * @param message validation exception message
     * @return parameter validator object
     */
    public static ParameterValidator expectingNumber(Parameter parameter, TString message) {
        // "\d+" needs at least one digit, so an empty or blank value fails, as does "-1".
        return expectingMatch(parameter, "\\d+", message);
    }

    @Override
    protected void onValidate(WizardContext context) throws ValidationException {

        // The assumed-value check comes first, so an assumed value raises
        // ParameterAssumptionException even when the predicate would pass.
        if (isParameterValueAssumed(context.configuration())) {
            throw new ParameterAssumptionException();
        }

        if (!this.predicate.test(context.configuration(), this.parameterToCheck)) {
            throw new ParameterValidationException(this.parameterToCheck, this.exceptionSeverity, this.exceptionMessage);
        }
    }

    private boolean isParameterValueAssumed(Configuration configuration) {
        // ignore this check in silent mode, the user inserted value will be used
        // instead.
        if (!configuration.options().wizardMode().allowsInteraction()) {
            // Without interaction, a value is never treated as assumed, so only the predicate
            // decides.
            return false;
        }

        return configuration.parameters().getState(
                this.parameterToCheck
        ) == Parameter.ParameterState.ASSUMED;
    }
}
