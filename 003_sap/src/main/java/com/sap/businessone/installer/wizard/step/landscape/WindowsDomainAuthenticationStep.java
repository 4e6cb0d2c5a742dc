/*
 * Lets the user choose whether to use Windows domain authentication and, if so, checks the domain
 * name, controller, user and password by running a shell check on the target machine. onInitialize
 * proposes "use" or "skip" based on what is already configured, and the validators read that
 * choice. Domain details are only checked for "use", and a reconfiguration may not switch an
 * existing "use" setup to "skip".
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.WindowsAuthenticationPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;
import lombok.val;

import static com.sap.businessone.installer.configuration.parameters.Parameter.ParameterState.ASSUMED;
import static com.sap.businessone.installer.configuration.parameters.Parameter.WindowsDomainAction;
import static com.sap.businessone.installer.configuration.parameters.Parameter.WindowsDomainController;
import static com.sap.businessone.installer.configuration.parameters.Parameter.WindowsDomainName;
import static com.sap.businessone.installer.configuration.parameters.Parameter.WindowsDomainUserID;
import static com.sap.businessone.installer.configuration.parameters.Parameter.WindowsDomainUserPassword;
import static com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose.RECONFIGURATION;
import static com.sap.businessone.installer.wizard.requirement.ParameterRequirement.allowingValue;
import static com.sap.businessone.installer.wizard.requirement.Requirements.all;
import static com.sap.businessone.installer.wizard.requirement.WizardRequirement.allowing;
import static com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator.expectingAnyValue;

public final class WindowsDomainAuthenticationStep extends DefaultInstallWizardStep {

    /**
     * The four domain parameters whose emptiness decides the proposed action in onInitialize.
     */
    private static final Parameter[] CREDENTIALS = {
            WindowsDomainName,
            WindowsDomainController,
            WindowsDomainUserID,
            WindowsDomainUserPassword};

    public WindowsDomainAuthenticationStep(InstallWizard wizard) {
        super(wizard, "installer-step-windows-domain-authentication");

        // Applies during installation or reconfiguration, with a purpose condition on the SLD
        // feature.
        setRequirement(all(
                allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION),
                new PurposeRequirement(FeatureKey.SLD)
        ));

        setCollector(WizardMode.GRAPHIC, () -> new WindowsAuthenticationPanel(wizard));

        addValidator(expectingAnyValue(WindowsDomainAction, Translation.of("Authentication.windows.check.action.empty")));
        addValidator(new WindowsDomainValidator());
        addValidator(new WindowsDomainReconfigValidator());
    }

    @Override
    protected void onInitialize() {
        val parameters = wizard.configuration().parameters();

        // True only in a reconfiguration whose stored original action was "use".
        val reconfigAuthUse = wizard.configuration().options().is(RECONFIGURATION)
                && parameters.getOriginalValue(WindowsDomainAction).equals("use");

        // With no domain values and no earlier "use" setup, for example a fresh installation,
        // "skip" is proposed with the ASSUMED state. If any of the four parameters has a value, or
        // a reconfiguration started from "use", "use" is proposed even when some credentials are
        // empty.
        if ((parameters.allEmpty(CREDENTIALS)) && !reconfigAuthUse)
            parameters.propose(WindowsDomainAction, "skip", ASSUMED);
        else
            parameters.propose(WindowsDomainAction, "use");
    }

    /**
     * Runs check_windows_domain_login from /WizardChecks_sld.sh only when the action is "use", and
     * requires all four domain parameters to be non-empty.
     */
    final static class WindowsDomainValidator extends ScriptFunctionValidator {

        private static final TString MSG_NAME_EMPTY = Translation.of("Authentication.windows.check.name.empty");
        private static final TString MSG_CONTROLLER_EMPTY = Translation.of("Authentication.windows.check.controller.empty");
        private static final TString MSG_USER_EMPTY = Translation.of("Authentication.windows.check.user.empty");
        private static final TString MSG_PASSWORD_EMPTY = Translation.of("Authentication.windows.check.password.empty");

        WindowsDomainValidator() {
            super("/WizardChecks_sld.sh", "check_windows_domain_login");

            addRequirement(allowingValue(WindowsDomainAction, "use"));

            addValidator(expectingAnyValue(WindowsDomainName, MSG_NAME_EMPTY));
            addValidator(expectingAnyValue(WindowsDomainController, MSG_CONTROLLER_EMPTY));
            addValidator(expectingAnyValue(WindowsDomainUserID, MSG_USER_EMPTY));
            addValidator(expectingAnyValue(WindowsDomainUserPassword, MSG_PASSWORD_EMPTY));
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            // Passes the four values to the script as the variables DOMAIN_NAME,
            // DOMAIN_CONTROLLER, DOMAIN_USER and DOMAIN_PASSWD. The chained calls rely on
            // setVariable returning the function.
            function.setVariable("DOMAIN_NAME", context.parameters(), WindowsDomainName)
                    .setVariable("DOMAIN_CONTROLLER", context.parameters(), WindowsDomainController)
                    .setVariable("DOMAIN_USER", context.parameters(), WindowsDomainUserID)
                    .setVariable("DOMAIN_PASSWD", context.parameters(), WindowsDomainUserPassword);
        }
    }

    /**
     * Acts only during reconfiguration with "skip" selected. If the original action was "use", the
     * change is rejected, so an existing domain setup cannot be turned off here. Keeping "skip",
     * or moving from "skip" to "use", passes.
     */
    final static class WindowsDomainReconfigValidator extends DefaultValidator {

        WindowsDomainReconfigValidator() {
            addRequirement(allowing(WizardPurpose.RECONFIGURATION));
            addRequirement(allowingValue(WindowsDomainAction, "skip"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            if (context.parameters().getOriginalValue(WindowsDomainAction).equals("use"))
                throw new ValidationException(Translation.getString("validation.winauth.use.selected"));
        }
    }
}
