/*
 * Checks that the Windows target can run the installer's PowerShell work. The constructor
 * registers four validators, for PowerShell presence, execution policy, PowerShell version and
 * .NET Framework version, and each throws a ValidationException with a translated message when its
 * check fails. When the wizard runs for reconfiguration, onProcessData marks every parameter that
 * is both configurable and editable as ASSUMED.
 */
package com.sap.businessone.installer.wizard.step.windows;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

public final class InitialPreparationStep extends DefaultInstallWizardStep {

    public InitialPreparationStep(final InstallWizard wizard) {
        super(wizard, "installer-step-initial-preparation-windows");
        addValidator(new PowershellAvailabilityValidator());
        addValidator(new PowershellExecutionPolicyValidator());
        addValidator(new PowershellVersionValidator());
        addValidator(new NetFrameworkVersionValidator());
    }

    @Override
    protected void onProcessData() {
        // Only reconfiguration changes parameter states. A parameter that fails either filter
        // keeps its current state.
        if (InstallWizard.WizardPurpose.RECONFIGURATION.isSelected(wizard)) {

            ParameterAccess parameters = wizard.configuration().parameters();

            Parameter.stream()
                    .filter(parameters::isConfigurable)
                    .filter(parameters::isEditable)
                    .forEach(parameter -> parameters.setState(parameter, Parameter.ParameterState.ASSUMED));
        }
    }

    static final class PowershellAvailabilityValidator extends DefaultValidator {

        @Override
        protected void onValidate(final WizardContext context) throws ValidationException {

            // Starts PowerShell with a script block that only exits. Any exit code other than 0,
            // not just a missing executable, is reported with the missing-PowerShell message.
            ReturnValue result = context.targetMachine().accessShell().execute("powershell", "-Command", "{Exit}");
            if (!result.hasCode(0)) {
                throw new ValidationException(Translation.of("validation.system.powershell.missing"));
            }
        }
    }

    static final class PowershellExecutionPolicyValidator extends DefaultValidator {

        @Override
        protected void onValidate(final WizardContext context) throws ValidationException {

            ShellAccess shell = context.targetMachine().accessShell();

            // MachinePolicy is read first, and UserPolicy only when the machine scope reports
            // undefined, so a machine-wide setting wins over the user one; no other scope is
            // consulted.
            String policy = getScopeForValidPolicy(shell, "MachinePolicy");
            if (policy.equals("undefined")) {
                policy = getScopeForValidPolicy(shell, "UserPolicy");
            }

            // Values arrive trimmed and lowercased, so output "AllSigned" becomes "allsigned" and
            // fails. Any other value passes, including undefined from both scopes.
            if (policy.equals("restricted") || policy.equals("allsigned")) {
                throw new ValidationException(Translation.of("validation.system.powershell.toorestrictive"));
            }
        }

        String getScopeForValidPolicy(final ShellAccess shell, final String scope) throws ValidationException {

            // A failing get-executionpolicy call is reported as missing PowerShell, the same
            // message the availability check uses.
            ReturnValue result = shell.execute("powershell", "-Command", "get-executionpolicy", "-scope", scope);
            if (!result.hasCode(0)) {
                throw new ValidationException(Translation.of("validation.system.powershell.missing"));
            }

            return result.getOutput().trim().toLowerCase();
        }
    }

    static final class PowershellVersionValidator extends ScriptFunctionValidator {

        PowershellVersionValidator() {
            // Delegates to the Check-PowershellVersion function in the shared system checks
            // script; the .NET check below uses the same script with a different function.
            super("\\WizardChecks_system.ps1", "Check-PowershellVersion");
        }
    }

    static final class NetFrameworkVersionValidator extends ScriptFunctionValidator {

        NetFrameworkVersionValidator() {
            super("\\WizardChecks_system.ps1", "Check-NetFrameworkVersion");
        }
    }
}
