/*
 * Lets the user choose how the XApp security certificate is provided, and prepares an option to
 * reuse the SLD certificate. The constructor limits the step to installation or reconfiguration
 * runs where XApp is selected and SSL is not yet set up. It also attaches the graphical panel and
 * three validators. onInitialize fills in a default action and then works out reusable file and
 * password values. onProcessData later turns a chosen reuse action into p12 backed by those
 * values, so initialization must have run first for reuse to carry a certificate.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.ParseXML;
import com.sap.businessone.installer.utils.XAppUtilHandler;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.XAppCertificateSelectionPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.file.XAppCertificateFormatValidator;
import com.sap.businessone.installer.wizard.validator.file.XAppCertificateValidator;

import java.io.File;

public final class XAppCertificateStep extends DefaultInstallWizardStep {

  private static final WizardLogger LOGGER = LoggerFactory.getLogger(XAppCertificateStep.class);

  public XAppCertificateStep(InstallWizard wizard) {
    super(wizard, "installer-step-certificate-xapp");

    // All four must hold. SSLRequirement also writes the certificate action parameter as a side
    // effect when it evaluates.
    this.setRequirement(
        Requirements.all(
            WizardRequirement.allowing(
                InstallWizard.WizardPurpose.INSTALLATION, InstallWizard.WizardPurpose.RECONFIGURATION),
            new SelectionRequirement(FeatureKey.XAPP),
            new PurposeRequirement(FeatureKey.XAPP),
            new SSLRequirement()));

    this.setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new XAppCertificateSelectionPanel(wizard));

    // The action parameter must carry some value; the message for an empty value comes from the
    // panel's radio-button translation key.
    this.addValidator(
        ParameterValidator.expectingAnyValue(
            Parameter.XAppSecurityCertificateAction,
            Translation.of("XAppCertificateSelectionPanel.rdbtn.check.empty")));
    this.addValidator(new XAppCertificateValidator());
    this.addValidator(new XAppCertificateFormatValidator());
  }

  @Override
  protected void onInitialize() {
    ParameterAccess parameters = wizard.configuration().parameters();
    // A missing action defaults to self and is marked ASSUMED rather than user-set, so it stays
    // distinguishable from an explicit choice.
    if (parameters.isEmpty(Parameter.XAppSecurityCertificateAction)) {
      parameters.setValue(Parameter.XAppSecurityCertificateAction, "self");
      parameters.setState(Parameter.XAppSecurityCertificateAction, Parameter.ParameterState.ASSUMED);
    }
    // An explicit undefined action keeps its value but is also flagged ASSUMED.
    if (parameters.compare(Parameter.XAppSecurityCertificateAction, "undefined")) {
      parameters.setState(Parameter.XAppSecurityCertificateAction, Parameter.ParameterState.ASSUMED);
    }
    // Runs on every initialization, so the reused values follow the current SLD selection and
    // parameters.
    initiateReusableCertificate();
  }

  @Override
  protected void onProcessData() {
    ParameterAccess parameters = wizard.configuration().parameters();
    // reuse is turned into a p12 certificate taken from the reused values
    if (parameters.compare(Parameter.XAppSecurityCertificateAction, "reuse")) {
      // After this the action reads p12, so later steps never see reuse; file and password are fed
      // from the reused parameters that initiateReusableCertificate filled.
      parameters.setValue(Parameter.XAppSecurityCertificateAction, "p12");
      // p12 certificate file
      parameters.setValue(
          Parameter.XAppSecurityCertificateFile, Parameter.XAppSecurityCertificateFileReused);
      // p12 certificate file password
      parameters.setValue(
          Parameter.XAppSecurityCertificatePassword, Parameter.XAppSecurityCertificatePasswordReused);
    }
  }

  /**
   * Tries three sources in order: the stored SLD file and password, an SLD certificate still to be
   * generated (action self), and the keystore entries of the Tomcat server.xml under the
   * installation folder. The first two need SLD selected. The Tomcat file is consulted only when
   * neither applies and the file exists.
   */
  private void initiateReusableCertificate() {
    ParameterAccess parameters = wizard.configuration().parameters();
    String tomcatConfigPath =
        parameters.getValue(Parameter.InstallationFolder) + "/Common/tomcat/conf/server.xml";
    File tomcatConfigFile = getMachine().accessFilesystem().getFile(tomcatConfigPath);
    boolean canReuseCertificate = false;
    String sldCrtFile = parameters.getValue(Parameter.SldSecurityCertificateFile);
    String sldCrtPwd = parameters.getValue(Parameter.SldSecurityCertificatePassword);

    if (FeatureKey.SLD.isSelected(wizard.configuration())
        && checkValues(sldCrtFile, sldCrtPwd)) {
      // stored values are valid
      LOGGER.finer(wizard, "Stored SLD certificate file & password are valid and can be reused");
      canReuseCertificate = true;
    } else if (FeatureKey.SLD.isSelected(wizard.configuration())
        && parameters.compare(Parameter.SldSecurityCertificateAction, "self")) {
      // values to be generated
      LOGGER.finer(
          wizard,
          "SLD certificate file & password will be generated during installation and can be reused");
      canReuseCertificate = true;
    } else if (getMachine().accessFilesystem().exists(tomcatConfigFile)) {
      // values taken from the Tomcat config file
      LOGGER.finer(
          wizard,
          "Stored SLD certificate file & password are invalid, but Tomcat config file contains alternative data");
      // Path and password come from the Connector element's keystore attributes. The password is
      // decrypted before checkValues runs on the pair.
      sldCrtFile =
          ParseXML.parseXmlFile(wizard, tomcatConfigFile.toString(), "Connector", "keystoreFile");
      sldCrtPwd =
          ParseXML.parseXmlFile(wizard, tomcatConfigFile.toString(), "Connector", "keystorePass");
      sldCrtPwd = getMachine().accessTools().decrypt(sldCrtPwd);
      canReuseCertificate = checkValues(sldCrtFile, sldCrtPwd);

      LOGGER.finer(
          wizard,
          "SLD certificate file & password from Tomcat config file are "
              + (canReuseCertificate ? "valid" : "invalid"));
    } else {
      // reuse not possible
      LOGGER.finer(
          wizard,
          "Stored SLD certificate file & password are invalid and Tomcat config file doesn't exist");
    }
    // On success the reused parameters hold the file and the decrypted password; otherwise both
    // are cleared so a value from an earlier run cannot be offered.
    if (canReuseCertificate) {
      parameters.setValue(Parameter.XAppSecurityCertificateFileReused, sldCrtFile);
      parameters.setValue(Parameter.XAppSecurityCertificatePasswordReused, sldCrtPwd);
    } else {
      parameters.clear(
          Parameter.XAppSecurityCertificateFileReused, Parameter.XAppSecurityCertificatePasswordReused);
    }
  }

  /**
   * True only when both strings are non-empty and the file exists on the target machine; for
   * example, an empty password fails without touching the filesystem.
   */
  private boolean checkValues(String filePath, String password) {
    if (filePath.isEmpty() || password.isEmpty()) {
      return false;
    }
    return getMachine().accessFilesystem().exists(filePath);
  }

  /**
   * Passes only while SSL is not yet configured for the database system ID and instance number.
   * When SSL is configured, it sets the certificate action to none before returning false, so the
   * step is skipped and later code sees that no certificate is needed.
   */
  private static class SSLRequirement implements Requirement {

    @Override
    public boolean evaluate(WizardContext context) {
      ParameterAccess parameters = context.parameters();
      String sysId = parameters.getValue(Parameter.HanaSystemID);
      String instNum = parameters.getValue(Parameter.HanaDatabaseInstanceNumber);
      boolean configuredAlready = XAppUtilHandler.checkSSL(context.targetMachine(), sysId, instNum);
      if (configuredAlready) {
        parameters.setValue(Parameter.XAppSecurityCertificateAction, "none");
      }
      return !configuredAlready;
    }
  }
}
