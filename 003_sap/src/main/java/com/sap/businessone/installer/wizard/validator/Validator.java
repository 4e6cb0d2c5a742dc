package com.sap.businessone.installer.wizard.validator;

import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.wizard.context.WizardContext;

/**
 * Validator represents an interface which should be used to
 * implement sort of chain-of-responsibility pattern with relation to
 * validation process of user-defined parameters.
 * It includes two primary concepts:
 * <p>
 *     <ol>
 *         <li>Does the check even has a sense in current context.
 *         For example, does the "validatePort" should be run when we desire
 *         user to skip the program components installation, and, as a result,
 *         this port even will not be used by the product. Such considerations
 *         denoted by the {@link #isRequired(WizardContext)} method,
 *         which should be used to perform necessary checks against current
 *         application state basing on given {@link WizardContext}.
 *         <li>Actual validation method {@link #validate(WizardContext context)}.
 *         Method throws {@link ValidationException}, which signifies about
 *         problems with user-inserted values.
 *     </ol>
 * </p>
 */
public interface Validator {
    /**
     * Method examines if underlying validation routine
     * described by this instance has sense in regards to current
     * application state represented by the {@code context}.
     *
     * @param context the context of this method
     * @return true if current parent validation should proceed.
     */
    boolean isRequired(WizardContext context);

    /**
     * Method performs an actual validation
     * routine against the {@code context}.
     *
     * @param context the context of this method
     * @return false if the validation was not required, true otherwise.
     * @throws ValidationException thrown in case of the validation errors.
     */
    boolean validate(final WizardContext context) throws ValidationException;
}
