package com.sap.businessone.installer.wizard.validator;

import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * DefaultValidator can be used as a basic implementation of the {@link Validator}
 * interface. It handles all required collaborators with help of its given
 * method set.
 */
public class DefaultValidator implements Validator {
    /**
     * Every requirement must evaluate to true for the validator to run. An empty list makes it
     * required in every context, because allMatch on an empty stream is true.
     */
    private final List<Requirement> requirements = new ArrayList<>();
    private final List<Validator> validators = new ArrayList<>();

    /**
     * Method adds a {@link Requirement} to the underlying
     * set, which will in result affect the {@link #isRequired} method.  If all of
     * the added requirements evaluate to {@code true}, the validator
     * gets invoked, otherwise it will be disregarded.
     *
     * @param requirement a {@link Requirement} instance to add.
     */
    protected final void addRequirement(Requirement requirement) {
        // A null requirement is rejected here with NullPointerException, so evaluation never meets
        // a null element.
        requirements.add(Objects.requireNonNull(requirement));
    }

    /**
     * Method adds a {@link Validator} to the underlying
     * set, which will in result affect validation process in {@link #validate(WizardContext)}.
     * We only invoke underlying method of the validators and do not examine their
     * return value, so this is just an alias for a chaining the validation process.
     *
     * @param validator a {@link Validator} instance to add.
     */
    protected final void addValidator(Validator validator) {
        // A null validator is rejected here, so the loop in validate never meets a null element.
        validators.add(Objects.requireNonNull(validator));
    }

    @Override
    public final boolean isRequired(WizardContext context) {
        // Evaluation stops at the first requirement that returns false, so later requirements may
        // not be called.
        return requirements.stream()
                .allMatch(
                        req -> req.evaluate(context)
                );
    }


    @Override
    public final boolean validate(WizardContext context) throws ValidationException {
        // When not required, neither the nested validators nor onValidate run, and false is
        // returned.
        if (!isRequired(context)) {
            return false;
        }

        // Nested validators run in the order they were added and their boolean result is ignored.
        // The first one that throws ends the chain, so onValidate is never reached.
        for (Validator validator : validators) {
            validator.validate(context);
        }

        // an actual validation takes place in this method
        onValidate(context);

        // True means the checks ran and none of them threw.
        return true;
    }

    /**
     * Method intended to be overridden by concrete child classes, in case when check
     * logic can not be described with validators already specified by {@link #addValidator(Validator)}.
     * As an alternative to conforming this method exception can be thrown directly from child's {@link #addValidator(Validator)}
     * method calls. However this is not recommended due to internal DefaultValidator code organization.
     *
     * @param context the context of this method
     * @throws ValidationException thrown in case of the validation errors.
     */
    protected void onValidate(final WizardContext context) throws ValidationException {
        // intentionally left blank
    }
}
