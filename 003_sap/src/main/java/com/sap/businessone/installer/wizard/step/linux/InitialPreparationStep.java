/*
 * Defines the first Linux wizard step, which checks the machine before anything else proceeds. Two
 * checks run shell functions from /WizardChecks_support.sh: one for the OS version and one for a
 * pending restart. A Java check requires the current group to be root, and an installation-only
 * check reports obsolete parameters that still carry values. When the data is processed during a
 * reconfiguration, every parameter that is both configurable and editable is marked ASSUMED.
 */
package com.sap.businessone.installer.wizard.step.linux;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.system.AbstractSystemValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

import java.util.List;
import java.util.stream.Collectors;

public final class InitialPreparationStep extends DefaultInstallWizardStep {

    public InitialPreparationStep(InstallWizard wizard) {
        super(wizard, "installer-step-initial-preparation-linux");

        // These four validators are registered in this order; only ParameterRelevanceValidator
        // carries its own requirement.
        addValidator(new OsVersionValidator());
        addValidator(new MachineRestartValidator());
        addValidator(new RootGroupValidator());
        addValidator(new ParameterRelevanceValidator());
    }

    @Override
    protected void onProcessData() {
        // This runs only for reconfiguration; installation and other purposes leave parameter
        // states untouched.
        if (InstallWizard.WizardPurpose.RECONFIGURATION.isSelected(wizard)) {
            ParameterAccess parameters = wizard.configuration().parameters();

            // Both filters must pass, so parameters that are configurable but not editable keep
            // their current state.
            Parameter.stream()
                .filter(parameters::isConfigurable)
                .filter(parameters::isEditable)
                .forEach(
                    p -> parameters.setState(p, Parameter.ParameterState.ASSUMED)
                );
        }
    }

    static final class OsVersionValidator extends ScriptFunctionValidator {

        OsVersionValidator() {
            // Neither script validator overrides beforeValidate, so the script functions run
            // without extra variables.
            super("/WizardChecks_support.sh", "check_os_version");
        }
    }

    static final class MachineRestartValidator extends ScriptFunctionValidator {

        MachineRestartValidator() {
            super("/WizardChecks_support.sh", "check_restart_needed");
        }
    }

    static final class RootGroupValidator extends AbstractSystemValidator {

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // The group name comes from the AbstractSystemValidator base for the target machine.
            String group = getGroupName(context.targetMachine());

            // The literal comes first, so a null group also fails the check instead of throwing.
            if (!"root".equals(group)) {
                throw new ValidationException(
                    Translation.of("validation.user.group.root")
                );
            }
        }
    }

    static final class ParameterRelevanceValidator extends DefaultValidator {

        /**
         * The obsolete-parameter report applies to installations only.
         */
        ParameterRelevanceValidator() {
            addRequirement(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION)
            );
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // Only obsolete parameters that actually hold a value are listed; unset obsolete ones
            // are ignored.
            List<String> obsoleteParameters = Parameter.stream()
                .filter(Parameter::isObsolete)
                .filter(context.parameters()::hasValue)
                .map(Parameter::toString)
                .collect(Collectors.toList());

            if (!obsoleteParameters.isEmpty()) {
                // For example, two obsolete parameters A and B give the text "A, B" for the
                // translated message.
                String parameters = String.join(", ", obsoleteParameters);
                String message = Translation.of("validation.propertyfile.parameter.obsolete")
                    .format(parameters);

                // The problem is raised with INFO severity, naming every offending parameter at
                // once.
                throw new ValidationException(ValidationException.Severity.INFO, message);
            }
        }
    }
}
