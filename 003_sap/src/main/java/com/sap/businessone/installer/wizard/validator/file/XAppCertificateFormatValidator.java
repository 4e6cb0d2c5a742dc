/*
 * Checks that the chosen certificate file and password pass XAppUtilHandler.checkP12Transformation
 * on the target machine. This runs only when the certificate action parameter meets the
 * requirement built with "p12". The requirement is registered in the constructor, so
 * DefaultValidator skips onValidate and returns false for any other action.
 */
package com.sap.businessone.installer.wizard.validator.file;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.XAppUtilHandler;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

public final class XAppCertificateFormatValidator extends DefaultValidator {

    public XAppCertificateFormatValidator() {
        addRequirement(ParameterRequirement.allowingValue(
                Parameter.XAppSecurityCertificateAction,
                "p12"
        ));
    }

    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
        String certFile = context.parameters().getValue(Parameter.XAppSecurityCertificateFile);
        String certPwd = context.parameters().getValue(Parameter.XAppSecurityCertificatePassword);

        // The file and password values are passed on as read, with no emptiness check here; a
        // false answer becomes a format error.
        if (!XAppUtilHandler.checkP12Transformation(context.targetMachine(), certFile, certPwd)) {
            throw new ValidationException(Translation.of("XAppCertificateSelectionPanel.file.check.format"));
        }
    }

}
