/*
 * Verifies the landscape server connection for SLD-dependent features and records what it learns.
 * Two requirements gate it: the nested SLDValidatorRequirement and the LandscapeInstallationType
 * requirement built with "" and "connect". onValidate first calls updateSLDType, which probes the
 * server and writes the protocol and server type back into the parameters, then accepts only the
 * "od" or "op" type. Validation therefore changes the shared parameter state.
 */
package com.sap.businessone.installer.wizard.validator.system;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.SLDInstallerToolHandler;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

public final class SLDValidator extends DefaultValidator {

    public SLDValidator() {
        addRequirement(new SLDValidatorRequirement());
        addRequirement(ParameterRequirement.allowingValue(
                Parameter.LandscapeInstallationType,
                "", "connect"
        ));
    }

    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
        updateSLDType(context.parameters(), context.targetMachine());

        switch (context.parameters().getValue(Parameter.LandscapeServerType)) {
            case "od":
            case "op":
                return;

            default:
                throw new ValidationException(Translation.getString("validation.sld.logon.connection.fail"));
        }
    }

    /**
     * Reads the address, port, site user and password from the parameters and asks
     * SLDInstallerToolHandler.getType for the server type, trying each URL scheme in turn.
     */
    private void updateSLDType(ParameterAccess parameters, Machine machine) throws ValidationException {
        String address = parameters.getValue(Parameter.LandscapeServerAddress);
        String port = parameters.getValue(Parameter.LandscapeServerPort);
        String user = parameters.getValue(Parameter.SiteUserID);
        String pwd = parameters.getValue(Parameter.SiteUserPassword);

        String urlHttps = String.format("https://%s:%s", address, port);
        String urlHttp = String.format("http://%s:%s", address, port);

        // HTTPS is probed first. Only the answer "error" triggers the HTTP retry, and a second
        // "error" fails with the connection message.
        String result = SLDInstallerToolHandler.getType(machine, urlHttps, user, pwd);

        if (result.equals("error")) {
            result = SLDInstallerToolHandler.getType(machine, urlHttp, user, pwd);

            if (result.equals("error")) {
                throw new ValidationException(Translation.getString("validation.sld.logon.connection.fail"));
            }

            parameters.setValue(Parameter.LandscapeServerProtocol, "http");
        } else {
            parameters.setValue(Parameter.LandscapeServerProtocol, "https");
        }

        // The protocol is already stored when bad credentials are reported, so a failed check
        // still leaves LandscapeServerProtocol changed.
        if (result.equals("invalid-credentials")) {
            throw new ValidationException(Translation.getString("validation.sld.logon.credentials.invalid"));
        }

        // Any answer other than "od", "error" or "invalid-credentials" is recorded as "op".
        if (result.equals("od")) {
            parameters.setValue(Parameter.LandscapeServerType, "od");
        } else {
            parameters.setValue(Parameter.LandscapeServerType, "op");
        }
    }


    /**
     * Returns true when B1A_COMMON is selected for upgrade. Otherwise the answer comes from a
     * PurposeRequirement over the eleven features in SLD_DEPENDANTS, built anew on each call.
     */
    private static class SLDValidatorRequirement implements Requirement {

        private static final FeatureKey[] SLD_DEPENDANTS = {
                FeatureKey.SLD,
                FeatureKey.LICENSE,
                FeatureKey.JOB_SERVICE,
                FeatureKey.XAPP,
                FeatureKey.B1_SERVICE_LAYER_COMPONENT,
                FeatureKey.SERVER_COMMON_DB,
                FeatureKey.SERVER_DEMO_DB,
                FeatureKey.B1A_COMMON,
                FeatureKey.BCK_BackupService,
                FeatureKey.MOBILE_SERVICE,
                FeatureKey.SLD_AGENT,
        };

        @Override
        public boolean evaluate(WizardContext context) {

            if (FeatureKey.B1A_COMMON.isSelectedFor(context.configuration(), Purpose.UPGRADE)) {
                return true;
            }

            return new PurposeRequirement(SLD_DEPENDANTS)
                    .evaluate(context);
        }
    }
}
