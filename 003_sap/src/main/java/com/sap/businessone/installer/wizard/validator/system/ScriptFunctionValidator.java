/*
 * Runs one function of a shell script on the target machine and turns the reported check results
 * into a validation outcome. onValidate is final: it builds a ShellFunction, lets beforeValidate
 * adjust it, executes it, and parses the return value with CheckResult.create. It then hands the
 * whole list to afterValidate and only after that looks for a result to throw. Subclasses
 * customise it only through the two hooks.
 */
package com.sap.businessone.installer.wizard.validator.system;

import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.CheckResult;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.List;

public class ScriptFunctionValidator extends DefaultValidator {

    private final String script;
    private final String name;

    /**
     * Stores the script location and function name without checks; they are used only when
     * onValidate builds the ShellFunction.
     */
    public ScriptFunctionValidator(String scriptLocation, String functionName) {
        super();
        this.script = scriptLocation;
        this.name = functionName;
    }

    @Override
    protected final void onValidate(WizardContext context) throws ValidationException {
        ShellFunction function = new ShellFunction(script, name);

        this.beforeValidate(context, function);
        ReturnValue result = context.targetMachine().accessShell().execute(function);
        List<CheckResult> checkResults = CheckResult.create(result);
        this.afterValidate(context, checkResults);

        // the first non-silent result with a known status is reported
        for (CheckResult check : checkResults) {
            if (check.isSilent()) {
                continue;
            }

            // ERROR, WARNING and INFO each map to the same ValidationException severity with the
            // result's message. Other statuses are skipped, so an empty list, or one holding only
            // silent or other-status results, passes.
            switch (check.getStatus()) {
                case ERROR:
                    throw new ValidationException(ValidationException.Severity.ERROR, check.getMessage());

                case WARNING:
                    throw new ValidationException(ValidationException.Severity.WARNING, check.getMessage());

                case INFO:
                    throw new ValidationException(ValidationException.Severity.INFO, check.getMessage());

                default:
                    // intentionally do nothing
            }
        }
    }

    protected void beforeValidate(WizardContext context, ShellFunction function) {
        // intentionally left blank
    }

    protected void afterValidate(WizardContext context, List<CheckResult> results) {

    }
}
