/*
 * Adds an installation wizard step that collects and checks the address the control center binds
 * to. The step applies only when the wizard purpose is installation and the BOD_SLD purpose
 * requirement holds. On initialization it proposes "all" as the binding. The nested validator
 * skips that value. For any other value it requires a non-empty address, resolves it through the
 * target machine, and then rejects a loopback result with INFO severity and a remote address with
 * an error naming it.
 */
package com.sap.businessone.installer.wizard.step.landscape.controlcenter;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.controlcenter.ControlCenterConfigurationPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

public final class ControlCenterConfigurationStep extends DefaultInstallWizardStep {

    public ControlCenterConfigurationStep(InstallWizard wizard) {
        super(wizard, "installer-step-control-center-configuration");

        // Requirements.all makes both conditions necessary, so a repair or reconfiguration run, or
        // an installation without BOD_SLD, never shows this step.
        setRequirement(
            Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
                new PurposeRequirement(FeatureKey.BOD_SLD)
            )
        );
        // The panel is built by a supplier only when a graphic collector is needed, so other modes
        // never construct Swing components.
        setCollector(
            InstallWizard.WizardMode.GRAPHIC,
            () -> new ControlCenterConfigurationPanel(wizard)
        );
        addValidator(new BindingValidator());
    }

    @Override
    protected void onInitialize() {
        // "all" is the value BindingValidator's requirement excludes, so this default passes
        // validation without any address checks.
        wizard.configuration().parameters().propose(Parameter.ControlCenterBinding, "all");
    }

    static final class BindingValidator extends DefaultValidator {
        private static final TString MSG_ADDRESS_EMPTY = Translation.of("NetworkAddress.check.address.empty");
        private static final TString MSG_ADDRESS_INVALID = Translation.of("NetworkAddress.check.address.invalid");
        private static final TString MSG_ADDRESS_LOOPBACK = Translation.of("NetworkAddress.check.address.loopback");
        private static final TString MSG_ADDRESS_REMOTE = Translation.of("NetworkAddress.check.address.remote");

        BindingValidator() {
            // With "all" disallowed, the address checks below run only for a specific binding such
            // as a host name or IP address.
            addRequirement(
                ParameterRequirement.disallowingValue(Parameter.ControlCenterBinding, "all")
            );
            // A nested validator reports an empty binding with its own message, instead of passing
            // an empty value on to ping.
            addValidator(
                ParameterValidator.expectingAnyValue(
                    Parameter.ControlCenterBinding,
                    MSG_ADDRESS_EMPTY
                )
            );
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            SystemAccess system = context.targetMachine().accessSystem();
            String address = context.parameters().getValue(Parameter.ControlCenterBinding);
            // The typed value is replaced by the address ping resolves, so the loopback and remote
            // checks test the resolved form; an empty Optional becomes the invalid-address error.
            address = system.ping(address).orElseThrow(
                () -> new ValidationException(MSG_ADDRESS_INVALID)
            );
            // This compares the exact string, so it catches a host name whose resolved address is
            // 127.0.0.1.
            if ("127.0.0.1".equals(address)) {
                throw new ValidationException(ValidationException.Severity.INFO, MSG_ADDRESS_LOOPBACK);
            }
            if (system.isAddressRemote(address)) {
                // The message is formatted with the resolved address, not with the text the user
                // entered.
                throw new ValidationException(MSG_ADDRESS_REMOTE.format(address));
            }
        }
    }
}
