/*
 * Adds an installation wizard step that collects the Windows domain login used for the control
 * center operator. It is enabled under the same installation and BOD_SLD conditions as the
 * configuration step. Its one validator first requires non-empty domain name, controller, user and
 * password parameters. It then runs the check_windows_domain_login function from the
 * /WizardChecks_sld.sh script. Before that function runs, beforeValidate copies the four parameter
 * values into named variables of the shell function, so the script check sees exactly what the
 * user entered.
 */
package com.sap.businessone.installer.wizard.step.landscape.controlcenter;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.controlcenter.ControlCenterOperatorPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

public class ControlCenterOperatorStep extends DefaultInstallWizardStep {

    public ControlCenterOperatorStep(InstallWizard wizard) {
        super(wizard, "installer-step-control-center-operator");

        // Without both requirements the step is skipped, so the domain parameters are collected
        // only for installations involving BOD_SLD.
        setRequirement(
            Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
                new PurposeRequirement(FeatureKey.BOD_SLD)
            )
        );
        setCollector(
            InstallWizard.WizardMode.GRAPHIC,
            () -> new ControlCenterOperatorPanel(wizard)
        );
        addValidator(new WindowsDomainValidator());
    }

    /**
     * Combines parameter checks with a shell script check; the ScriptFunctionValidator base runs
     * the named function, and beforeValidate is its hook for preparing that function.
     */
    static final class WindowsDomainValidator extends ScriptFunctionValidator {
        private static final TString MSG_NAME_EMPTY = Translation.of("Authentication.windows.check.name.empty");
        private static final TString MSG_CONTROLLER_EMPTY = Translation.of("Authentication.windows.check.controller.empty");
        private static final TString MSG_USER_EMPTY = Translation.of("Authentication.windows.check.user.empty");
        private static final TString MSG_PASSWORD_EMPTY = Translation.of("Authentication.windows.check.password.empty");

        WindowsDomainValidator() {
            super("/WizardChecks_sld.sh", "check_windows_domain_login");

            // There is one empty check per parameter, each with its own message, so the user
            // learns which of the four fields is missing.
            addValidator(ParameterValidator.expectingAnyValue(Parameter.WindowsDomainName, MSG_NAME_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.WindowsDomainController, MSG_CONTROLLER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.WindowsDomainUserID, MSG_USER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.WindowsDomainUserPassword, MSG_PASSWORD_EMPTY));
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            // setVariable returns the function, so the calls chain; each binds one parameter from
            // the context to a variable name, and the password travels to the script the same way
            // as the other three values.
            function
                .setVariable("DOMAIN_NAME", context.parameters(), Parameter.WindowsDomainName)
                .setVariable("DOMAIN_CONTROLLER", context.parameters(), Parameter.WindowsDomainController)
                .setVariable("DOMAIN_USER", context.parameters(), Parameter.WindowsDomainUserID)
                .setVariable("DOMAIN_PASSWD", context.parameters(), Parameter.WindowsDomainUserPassword);
        }

    }
}
