/*
 * Defines the web-mode step that reloads stored landscape connection data and verifies the SLD
 * logon. Initialization unmarshals the Landscape parameter into LandscapeData and copies its type,
 * protocol, address, port, user and password into the individual landscape and site user
 * parameters. LoginValidator then reads those parameters to check the logon through the target
 * machine's tools.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.landscape.SiteUserWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

public final class SiteUserWebStep extends DefaultInstallWizardStep {

    public SiteUserWebStep(InstallWizard wizard) {
        super(
                wizard,
                "web-step-site-user"
        );

        setCollector(InstallWizard.WizardMode.WEB, () ->
                new SiteUserWebPanel(wizard)
        );

        addValidator(new LoginValidator());
    }

    @Override
    protected void onInitialize() {
        ParameterAccess parameters = wizard.configuration().parameters();
        // unmarshalOrNew yields a fresh LandscapeData when nothing usable is stored. The six
        // setValue calls below read through getLandscape and overwrite each parameter rather than
        // proposing it.
        LandscapeData data = parameters.unmarshalOrNew(Parameter.Landscape, LandscapeData.class);
        parameters.setValue(Parameter.LandscapeServerType, data.getLandscape().type());
        parameters.setValue(Parameter.LandscapeServerProtocol, data.getLandscape().protocol());
        parameters.setValue(Parameter.LandscapeServerAddress, data.getLandscape().address());
        parameters.setValue(Parameter.LandscapeServerPort, data.getLandscape().port());
        parameters.setValue(Parameter.SiteUserID, data.getLandscape().user());
        parameters.setValue(Parameter.SiteUserPassword, data.getLandscape().password());
    }

    /**
     * Checks that the user and password are present, then asks checkSldLogin to log on with the
     * address, port and protocol copied in onInitialize or edited afterwards.
     */
    final static class LoginValidator extends DefaultValidator {

        private final static TString
                MSG_USER_EMPTY = Translation.of("validation.sld.credentials.user.empty"),
                MSG_PASSWORD_EMPTY = Translation.of("validation.sld.credentials.password.empty"),
                MSG_LOGIN_FAIL = Translation.of("validation.sld.logon.connection.fail");

        LoginValidator() {
            addValidator(ParameterValidator.expectingAnyValue(Parameter.SiteUserID, MSG_USER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.SiteUserPassword, MSG_PASSWORD_EMPTY));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            ParameterAccess parameters = context.parameters();
            // The protocol is passed last, after the credentials, and a false result is turned
            // into MSG_LOGIN_FAIL.
            boolean login = context.targetMachine().accessTools().checkSldLogin(
                    parameters.getValue(Parameter.LandscapeServerAddress),
                    parameters.getValue(Parameter.LandscapeServerPort),
                    parameters.getValue(Parameter.SiteUserID),
                    parameters.getValue(Parameter.SiteUserPassword),
                    parameters.getValue(Parameter.LandscapeServerProtocol)
            );

            if (!login) {
                throw new ValidationException(MSG_LOGIN_FAIL);
            }
        }
    }
}
