/*
 * Sets up the https certificate for the features named in the purpose requirement, using either a
 * self-made store under the installation folder or a PKCS12 file the user supplies. onInitialize
 * proposes a default action, and onProcessData fills the certificate file, password and checksum
 * parameters according to the chosen action. Both certificate validators act only when the action
 * is "p12": one checks that the file is given and exists, the other opens it with the password and
 * counts its entries.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.UniversalCertificateSelectionPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import lombok.val;

import java.util.logging.Level;
import java.util.regex.Pattern;

import static com.sap.businessone.installer.configuration.parameters.Parameter.InstallationFolder;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SldSecurityCertificateAction;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SldSecurityCertificateChecksum;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SldSecurityCertificateFile;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SldSecurityCertificatePassword;
import static com.sap.businessone.installer.utils.translation.TString.exact;
import static com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose.INSTALLATION;
import static com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose.RECONFIGURATION;
import static com.sap.businessone.installer.wizard.requirement.ParameterRequirement.allowingAnyChange;
import static com.sap.businessone.installer.wizard.requirement.ParameterRequirement.allowingConfigurability;
import static com.sap.businessone.installer.wizard.requirement.ParameterRequirement.allowingValue;
import static com.sap.businessone.installer.wizard.requirement.Requirements.all;
import static com.sap.businessone.installer.wizard.requirement.Requirements.any;
import static com.sap.businessone.installer.wizard.requirement.WizardRequirement.allowing;
import static com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator.expectingAnyValue;

public final class UniversalCertificateStep extends DefaultInstallWizardStep {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(UniversalCertificateStep.class);

    /**
     * Relative path appended to InstallationFolder for the self-made store. With an installation
     * folder of "/opt/inst", the file becomes "/opt/inst/Common/tomcat/cert/https.p12".
     */
    public static final String CERTIFICATE_STORE = "/Common/tomcat/cert/https.p12";

    public UniversalCertificateStep(InstallWizard wizard) {
        super(wizard, "installer-step-certificate-universal");
        // Applies during installation or reconfiguration, only while the certificate file and
        // password are configurable, and with a purpose condition on the three listed features.
        setRequirement(all(
                allowing(INSTALLATION, RECONFIGURATION),
                allowingConfigurability(SldSecurityCertificateFile, SldSecurityCertificatePassword),
                new PurposeRequirement(FeatureKey.TOMCAT, FeatureKey.BOD_TOMCAT, FeatureKey.B1_SERVICE_LAYER_COMPONENT)
        ));

        setCollector(WizardMode.GRAPHIC, () -> new UniversalCertificateSelectionPanel(wizard));

        // An empty action is reported with this fixed, untranslated text rather than a translation
        // key.
        addValidator(expectingAnyValue(SldSecurityCertificateAction, exact("No certificate action was selected!")));
        addValidator(new UniversalCertificateValidator());
        addValidator(new PKCS12CertificateValidator());
    }

    @Override
    protected void onInitialize() {
        wizard.configuration().parameters()
                .proposeDefaultValue(SldSecurityCertificateAction);
    }

    @Override
    protected void onProcessData() {
        val parameters = wizard.configuration().parameters();

        // Any value other than "self" falls to the default branch, which treats the certificate
        // file parameter as a file the user supplied.
        switch (parameters.getValue(SldSecurityCertificateAction)) {
            case "self": {
                String file = parameters.getValue(InstallationFolder) + CERTIFICATE_STORE;
                String password;
                // A new password is generated during installation or when the action was modified.
                // Otherwise, in a reconfiguration that keeps "self", the stored password is reused
                // unchanged.
                if (INSTALLATION.isSelected(wizard) || parameters.wasModified(SldSecurityCertificateAction)) {
                    password = InstallerUtils.generatePassword(10);
                } else {
                    password = parameters.getValue(SldSecurityCertificatePassword);
                }

                parameters.setValue(SldSecurityCertificateFile, file);
                parameters.setValue(SldSecurityCertificatePassword, password);
                // Checksums are only computed in the default branch, so any earlier checksum is
                // cleared for the self-made store.
                parameters.clear(SldSecurityCertificateChecksum);
                break;
            }
            default: {
                ToolAccess tools = wizard.getMachine().accessTools();
                // MD5 of the file as read on the target machine. An empty result is only logged at
                // INFO and leaves any earlier checksum in place, so processing does not fail.
                String checkSum = tools.calculateMD5(parameters.getValue(SldSecurityCertificateFile));
                if (!checkSum.isEmpty()) {
                    parameters.setValue(SldSecurityCertificateChecksum, checkSum);
                } else {
                    LOGGER.log(getMachine(), Level.INFO, "Check sum of " + parameters.getValue(SldSecurityCertificateFile) + " file failed.");
                }
                break;
            }
        }
    }

    /**
     * Active only for "p12", and then only during installation or when the file, password or
     * checksum changed. A reconfiguration that leaves all three untouched skips these checks.
     */
    final static class UniversalCertificateValidator extends DefaultValidator {

        private static final TString MSG_FILE_EMPTY = Translation.of("validation.certificate.file.empty");
        private static final TString MSG_PWD_EMPTY = Translation.of("validation.certificate.password.empty");
        private static final TString MSG_FILE_MISSING = Translation.of("validation.certificate.file.incorrect");

        UniversalCertificateValidator() {
            addRequirement(allowingValue(SldSecurityCertificateAction, "p12"));
            addRequirement(any(
                    allowing(INSTALLATION),
                    allowingAnyChange(SldSecurityCertificateFile, SldSecurityCertificatePassword, SldSecurityCertificateChecksum)
            ));
            addValidator(expectingAnyValue(SldSecurityCertificateFile, MSG_FILE_EMPTY));
            addValidator(expectingAnyValue(SldSecurityCertificatePassword, MSG_PWD_EMPTY));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            val parameters = context.parameters();
            String certFile = parameters.getValue(SldSecurityCertificateFile);

            // Existence is checked through the target machine's filesystem access.
            if (!context.targetMachine().accessFilesystem().exists(certFile)) {
                throw new ValidationException(MSG_FILE_MISSING);
            }
        }
    }

    /**
     * Unlike UniversalCertificateValidator, this validator has no installation or change
     * condition, so it opens the certificate on every validation while the action is "p12".
     */
    final static class PKCS12CertificateValidator extends DefaultValidator {

        private static final TString MSG_PWD_INCORRECT = Translation.of("validation.certificate.password.incorrect");
        private static final TString MSG_ENTRIES_NONE = Translation.of("validation.certificate.entries.none");
        private static final Pattern ENTRIES_PATTERN = Pattern.compile("Your keystore contains (\\d+) (entry|entries)");

        PKCS12CertificateValidator() {
            addRequirement(allowingValue(SldSecurityCertificateAction, "p12"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            val parameters = context.parameters();
            String certFile = parameters.getValue(SldSecurityCertificateFile);
            String certPwd = parameters.getValue(SldSecurityCertificatePassword);

            ReturnValue result = context.targetMachine().accessTools().checkCertificate(certFile, certPwd);

            // Any non-zero exit code from the certificate check is reported as a wrong password,
            // whatever its cause.
            if (!result.hasCode(0)) {
                throw new ValidationException(MSG_PWD_INCORRECT);
            }

            // Reads the entry count from the tool output. For example, "Your keystore contains 1
            // entry" gives 1 and passes, while "contains 0 entries" fails; output without this
            // sentence is accepted.
            val entryMatcher = ENTRIES_PATTERN.matcher(result.getOutput());
            if (entryMatcher.find()) {
                int entries = Integer.parseInt(entryMatcher.group(1));
                if (entries == 0) {
                    throw new ValidationException(MSG_ENTRIES_NONE);
                }
            }
        }
    }
}
