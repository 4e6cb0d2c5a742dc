/*
 * Asks which protocol the landscape server uses, but only for an installation where a purpose
 * requirement on the BOD_SLD feature key holds, and turns the chosen protocol into a certificate
 * action and a default service port. onInitialize seeds "http" as the proposed protocol. The
 * validators require some protocol value and reuse the two certificate validators nested in
 * UniversalCertificateStep. onProcessData then maps the stored protocol onto
 * SldSecurityCertificateAction and ServicePort.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.ProtocolSelectionPanel;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

public final class ProtocolSelectionStep extends DefaultInstallWizardStep {

    public ProtocolSelectionStep(final InstallWizard wizard) {
        super(wizard, "installer-step-web-protocol-selection");

        setRequirement(Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
                new PurposeRequirement(FeatureKey.BOD_SLD)
        ));

        setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new ProtocolSelectionPanel(wizard));

        addValidator(ParameterValidator.expectingAnyValue(
                Parameter.LandscapeServerProtocol, TString.exact("Protocol not provided!")
        ));
        // Reuses the certificate validators nested in UniversalCertificateStep instead of defining
        // separate ones for this step.
        addValidator(new UniversalCertificateStep.UniversalCertificateValidator());
        addValidator(new UniversalCertificateStep.PKCS12CertificateValidator());
    }

    @Override
    protected void onInitialize() {
        wizard.configuration().parameters()
                .propose(Parameter.LandscapeServerProtocol, "http");
    }

    @Override
    protected void onProcessData() {
        final ParameterAccess parameters = wizard.configuration().parameters();

        // "http" forces the action "none" and proposes port 80. "https" forces "p12" and proposes
        // 443. Any other value leaves both parameters as they were. The certificate action is set
        // outright, while the port goes through propose, the same call onInitialize uses for
        // defaults.
        switch (parameters.getValue(Parameter.LandscapeServerProtocol)) {
            case "http":
                parameters.setValue(Parameter.SldSecurityCertificateAction, "none");
                parameters.propose(Parameter.ServicePort, 80L);
                break;
            case "https":
                parameters.setValue(Parameter.SldSecurityCertificateAction, "p12");
                parameters.propose(Parameter.ServicePort, 443L);
                break;
            default:
                break;
        }
    }

}
