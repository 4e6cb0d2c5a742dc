/*
 * Defines the graphic-mode step for the SLD site user when a new landscape is being created, with
 * three validators: one for the user ID, one for the password pair and one for an SLD logon.
 * Initialization proposes the user ID and seeds both password fields from SiteUserPassword. After
 * the data is processed, the landscape server address and port are proposed from the local network
 * address and from the ServicePort value collected by ServicePortStep. SldLoginValidator then logs
 * on with those landscape values, the site user ID and SiteUserPassword, depending on the SLD
 * feature's purpose.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.SLDInstallerToolHandler;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.SiteUserPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

public final class SiteUserStep extends DefaultInstallWizardStep {

    public SiteUserStep(InstallWizard wizard) {
        super(
                wizard,
                "installer-step-site-user"
        );

        // All four conditions must hold. The wizard must be installing or reconfiguring, and SLD
        // must be selected. LandscapeInstallationType must equal create. Finally, either the SLD
        // purpose requirement or the empty-parameter check on the site user ID and password must
        // pass.
        setRequirement(
                Requirements.all(
                        WizardRequirement.allowing(
                                InstallWizard.WizardPurpose.INSTALLATION,
                                InstallWizard.WizardPurpose.RECONFIGURATION
                        ),
                        new SelectionRequirement(FeatureKey.SLD),
                        ParameterRequirement.allowingValue(
                                Parameter.LandscapeInstallationType,
                                "create"
                        ),
                        Requirements.any(
                                new PurposeRequirement(FeatureKey.SLD),
                                ParameterRequirement.allowingAnyEmpty(
                                        Parameter.SiteUserID,
                                        Parameter.SiteUserPassword
                                )
                        )
                )
        );

        setCollector(InstallWizard.WizardMode.GRAPHIC, () ->
                new SiteUserPanel(wizard)
        );

        addValidator(new SiteUserIdValidator());
        addValidator(new SiteUserPasswordValidator());
        addValidator(new SldLoginValidator());
    }

    @Override
    protected void onInitialize() {
        ParameterAccess parameters = wizard.configuration().parameters();
        parameters.propose(Parameter.SiteUserID, "B1SiteUser");
        // Both entry fields are proposed from the same stored password, so an existing password
        // appears in each of them and the equality check passes until one is edited.
        parameters.propose(Parameter.SiteUserPassword1, Parameter.SiteUserPassword);
        parameters.propose(Parameter.SiteUserPassword2, Parameter.SiteUserPassword);
    }

    @Override
    protected void onProcessData() {
        ParameterAccess parameters = wizard.configuration().parameters();
        // Points the landscape server at this machine's local network address and at the port from
        // ServicePortStep. SldLoginValidator builds its logon URL from both values.
        parameters.propose(Parameter.LandscapeServerAddress, Parameter.LocalNetworkAddress);
        parameters.propose(Parameter.LandscapeServerPort, Parameter.ServicePort);
    }

    final static class SiteUserIdValidator extends DefaultValidator {

        private final static TString
                MSG_EMPTY = Translation.of("SiteUserPanel.txt.user.check.empty"),
                MSG_INCORRECT = Translation.of("SiteUserPanel.txt.user.check.incorrect");

        SiteUserIdValidator() {
            addValidator(ParameterValidator.expectingAnyValue(Parameter.SiteUserID, MSG_EMPTY));
            // Beyond being non-empty, the ID has to match B1SiteUser, the same value proposed in
            // onInitialize.
            addValidator(ParameterValidator.expectingMatch(Parameter.SiteUserID, "B1SiteUser", MSG_INCORRECT));
        }
    }

    final static class SiteUserPasswordValidator extends DefaultValidator {

        final static private TString
                MSG_EMPTY = Translation.of("SiteUserPanel.pwd.check.empty"),
                MSG_DIFFERENT = Translation.of("SiteUserPanel.pwd.check.equal");

        SiteUserPasswordValidator() {
            addValidator(ParameterValidator.expectingAnyValue(Parameter.SiteUserPassword1, MSG_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.SiteUserPassword2, MSG_EMPTY));
        }

        /**
         * Rejects the input with MSG_DIFFERENT when ParameterAccess.compare reports that the two
         * entries differ.
         */
        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            ParameterAccess parameters = context.parameters();
            if (!parameters.compare(Parameter.SiteUserPassword1, Parameter.SiteUserPassword2)) {
                throw new ValidationException(MSG_DIFFERENT);
            }
        }
    }

    final static class SldLoginValidator extends DefaultValidator {

        private final static TString
                MSG_IMPOSSIBLE = Translation.of("validation.sld.cannotvalidate"),
                MSG_INVALID = Translation.of("validation.sld.logon.credentials.invalid");

        /**
         * The logon check is active only while the SLD purpose requirement holds.
         */
        SldLoginValidator() {
            addRequirement(new PurposeRequirement(FeatureKey.SLD));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            ParameterAccess parameters = context.parameters();
            // The Optional is unwrapped with get, so this relies on the SLD feature being present
            // in the features list.
            Feature feature = context.features().find(FeatureKey.SLD).get();
            // A reconfigured SLD is not logged on to; an INFO-severity exception reports that the
            // credentials cannot be checked. For NOTHING and UPGRADE a real logon is attempted,
            // and any other purpose skips the check.
            switch (feature.getPurpose()) {
                case RECONFIGURE:
                    throw new ValidationException(ValidationException.Severity.INFO, MSG_IMPOSSIBLE);
                case NOTHING:
                case UPGRADE: {
                    String
                            address = parameters.getValue(Parameter.LandscapeServerAddress),
                            protocol = parameters.getValue(Parameter.LandscapeServerProtocol),
                            port = parameters.getValue(Parameter.LandscapeServerPort),
                            user = parameters.getValue(Parameter.SiteUserID),
                            password = parameters.getValue(Parameter.SiteUserPassword);

                    if (!SLDInstallerToolHandler.login(
                            context.targetMachine(),
                            protocol + "://" + address + ":" + port,
                            user,
                            password
                    )) {
                        throw new ValidationException(MSG_INVALID);
                    }
                }
            }
        }
    }
}
