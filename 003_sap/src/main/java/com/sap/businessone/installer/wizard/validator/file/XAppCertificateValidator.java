/*
 * Validates the X-App certificate choice when the action parameter meets the requirement built
 * with "p12" or "pse". DefaultValidator runs the two registered ParameterValidators first, so an
 * empty certificate file or password fails before onValidate. onValidate then decides whether the
 * certificate file must already exist on the target machine's filesystem, and rejects it if it
 * does not.
 */
package com.sap.businessone.installer.wizard.validator.file;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.MissingRPMPackageException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

public final class XAppCertificateValidator extends DefaultValidator {

    public XAppCertificateValidator() {
        addRequirement(ParameterRequirement.allowingValue(
                Parameter.XAppSecurityCertificateAction,
                "p12",
                "pse"
        ));

        addValidator(ParameterValidator.expectingAnyValue(
                Parameter.XAppSecurityCertificateFile,
                Translation.of("XAppCertificateSelectionPanel.txt.file.check.empty")
        ));
        addValidator(ParameterValidator.expectingAnyValue(
                Parameter.XAppSecurityCertificatePassword,
                Translation.of("XAppCertificateSelectionPanel.txt.password.check.empty")
        ));
    }

    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
        ParameterAccess parameters = context.parameters();

        // Both |= operands are evaluated, so isInstalled is queried even when the SLD action is
        // already "p12". If that call throws, the catch sets the flag to true regardless.
        boolean check = false;
        try {
            check |= parameters.compare(Parameter.SldSecurityCertificateAction, "p12");
            check |= FeatureKey.SLD.getObject(context.configuration()).isInstalled();
        } catch (MissingRPMPackageException e) {
            // When the SLD package cannot be examined, the certificate file
            // is checked anyway.
            check = true;
        }

        String path = parameters.getValue(Parameter.XAppSecurityCertificateFile);
        // When check is false, for example when the SLD action is not "p12" and SLD is not
        // installed, a missing path is accepted.
        if (check && !context.targetMachine().accessFilesystem().exists(path)) {
            throw new ValidationException(Translation.of("XAppCertificateSelectionPanel.file.check.exists"));
        }
    }

}
