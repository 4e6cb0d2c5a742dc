/*
 * Sets up the installer for the Linux web setup. The constructor fills the feature tree with RPM
 * features and links features to each other. It then registers parameter rules: legacy token
 * mappings, allowed values, defaults, fixed values, and which parameters may be modified or
 * configured. The constructor's order matters, because dependencies and parameters both look
 * features up in the tree that setFeatures builds. registerSteps lists the wizard steps, and every
 * leaf feature gets an upgrade action that only reports SKIPPED.
 */
package com.sap.businessone.installer.configuration.configurations.web;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.actions.AbstractAction;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Feature.FeatureType;
import com.sap.businessone.installer.configuration.components.component.FeatureGroup;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.RpmFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.navigation.NavigableStep;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.step.generic.FeatureSelectionWebStep;
import com.sap.businessone.installer.wizard.step.generic.InitialPreparationWebStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;

import java.util.stream.Collectors;

public class WebLinuxConfiguration extends Configuration {

  public WebLinuxConfiguration(final InstallWizard wizard) {
    super(wizard);
    // setFeatures must run first. The find(...).get() calls in setFeatureDependencies and the
    // SelectedFeatures list in setParameters read the tree built here, so running them earlier
    // would find no features.
    setFeatures(features().getRoot());
    setFeatureProperties();
    setFeatureDependencies();
    setFeatureActions();
    setParameters(parameters());
  }

  @Override
  public final String translationId() {
    return "web.linux";
  }

  /**
   * Six SYSTEM RPM features go directly under the root. SERVER_TOOLS groups LANDSCAPE (SLD,
   * extension manager, license) with job service, mobile service and XAPP. SYSTEM features are
   * later filtered out of the SelectedFeatures valid values, so they are not among the selectable
   * keys.
   */
  private void setFeatures(final Feature root) {
    root.add(
        new RpmFeature(this.wizard, FeatureKey.TOMCAT, FeatureType.SYSTEM),
        new RpmFeature(this.wizard, FeatureKey.JAVA64, FeatureType.SYSTEM),
        new RpmFeature(this.wizard, FeatureKey.COMMON, FeatureType.SYSTEM),
        new RpmFeature(this.wizard, FeatureKey.SUPPORT, FeatureType.SYSTEM),
        new RpmFeature(this.wizard, FeatureKey.B1A_COMMON, FeatureType.SYSTEM),
        new RpmFeature(this.wizard, FeatureKey.B1_SERVICE_LAYER_APACHE, FeatureType.SYSTEM),
        new FeatureGroup(this.wizard, FeatureKey.SERVER_TOOLS).add(
            new FeatureGroup(this.wizard, FeatureKey.LANDSCAPE).add(
                new RpmFeature(this.wizard, FeatureKey.SLD),
                new RpmFeature(this.wizard, FeatureKey.EXTENSION_MANAGER),
                new RpmFeature(this.wizard, FeatureKey.LICENSE)
            ),
            new RpmFeature(this.wizard, FeatureKey.JOB_SERVICE),
            new RpmFeature(this.wizard, FeatureKey.MOBILE_SERVICE),
            new RpmFeature(this.wizard, FeatureKey.XAPP)
        )
    );
    // upgrading a leaf feature is skipped
    features().stream()
        .filter(Node::hasNoChildren)
        .forEach(rpm -> rpm.addAction(InstallPhase.UPGRADE, new DummyUpgradeAction()));
  }

  private void setFeatureProperties() {
    // no properties required
  }

  /**
   * Each call pairs a feature key with a second key. SUPPORT is named by JAVA64 and COMMON, and
   * TOMCAT names both of those. LICENSE, SLD, JOB_SERVICE and MOBILE_SERVICE each name SUPPORT
   * directly and again reach it through TOMCAT, while XAPP names JAVA64 and SUPPORT.
   */
  private void setFeatureDependencies() {
    addDependency(FeatureKey.JAVA64, FeatureKey.SUPPORT);
    addDependency(FeatureKey.COMMON, FeatureKey.SUPPORT);

    addDependency(FeatureKey.TOMCAT, FeatureKey.JAVA64);
    addDependency(FeatureKey.TOMCAT, FeatureKey.COMMON);

    addDependency(FeatureKey.LICENSE, FeatureKey.SUPPORT);
    addDependency(FeatureKey.LICENSE, FeatureKey.TOMCAT);

    addDependency(FeatureKey.SLD, FeatureKey.SUPPORT);
    addDependency(FeatureKey.SLD, FeatureKey.TOMCAT);

    addDependency(FeatureKey.JOB_SERVICE, FeatureKey.SUPPORT);
    addDependency(FeatureKey.JOB_SERVICE, FeatureKey.TOMCAT);

    addDependency(FeatureKey.MOBILE_SERVICE, FeatureKey.SUPPORT);
    addDependency(FeatureKey.MOBILE_SERVICE, FeatureKey.TOMCAT);

    addDependency(FeatureKey.XAPP, FeatureKey.JAVA64);
    addDependency(FeatureKey.XAPP, FeatureKey.SUPPORT);

    // SLD also gets LICENSE as a selection dependency, which is kept apart from the addDependency
    // pairs. Both get() calls assume setFeatures already added these keys; an absent key would
    // make get() throw.
    features().find(FeatureKey.SLD).get().addSelectionDependency(
        features().find(FeatureKey.LICENSE).get()
    );
  }

  private void setFeatureActions() {
    // no actions required
  }

  /**
   * Four kinds of rules are set here: legacy tokens paired with current values, valid value lists,
   * default values, fixed values, plus the modification and configuration lists. Each legacy pair
   * maps a token to a value of the same parameter, for example "SERVERTOOLS" to the SERVER_TOOLS
   * key.
   */
  private void setParameters(final ParameterAccess parameters) {
    parameters.addLegacyValue(Parameter.SelectedFeatures, "SLD", FeatureKey.SLD.getKey());

    parameters.addLegacyValue(Parameter.SelectedFeatures, "SERVERTOOLS", FeatureKey.SERVER_TOOLS.getKey());
    parameters.addLegacyValue(Parameter.SelectedFeatures, "XAPP", FeatureKey.XAPP.getKey());
    parameters.addLegacyValue(Parameter.SelectedFeatures, "LANDSCAPE", FeatureKey.LANDSCAPE.getKey());

    // sub-features
    parameters.addLegacyValue(Parameter.SelectedFeatures, "LICENSE", FeatureKey.LICENSE.getKey());
    // "MAILER" and "B1SERVERTOOLSMAILER" both resolve to the JOB_SERVICE key, so two tokens can
    // share one target.
    parameters.addLegacyValue(Parameter.SelectedFeatures, "MAILER", FeatureKey.JOB_SERVICE.getKey());
    parameters.addLegacyValue(Parameter.SelectedFeatures, "B1SERVERTOOLSMAILER", FeatureKey.JOB_SERVICE.getKey());

    // The SELFSIGNED and SPECIFIED tokens map to "self" and "p12", exactly the two valid values
    // registered for this parameter below.
    parameters.addLegacyValue(Parameter.SldSecurityCertificateAction, "SELFSIGNED", "self");
    parameters.addLegacyValue(Parameter.SldSecurityCertificateAction, "SPECIFIED", "p12");

    // Both XApp legacy targets, "none" and "reuse", are among the six valid values registered for
    // this parameter below.
    parameters.addLegacyValue(Parameter.XAppSecurityCertificateAction, "SKIP", "none");
    // REUSE_SLD gives reuse, so the SLD certificate is taken over.
    parameters.addLegacyValue(Parameter.XAppSecurityCertificateAction, "REUSE_SLD", "reuse");

    parameters.addValidValues(Parameter.InstallationFolderCorrectPermissions, "true", "false");
    parameters.addValidValues(Parameter.LandscapeServerProtocol, Constants.LANDSCAPE_SERVER_PROTOCOLS);
    parameters.addValidValues(Parameter.LandscapeServerType, Constants.LANDSCAPE_SERVER_TYPES);
    parameters.addValidValues(Parameter.SldSecurityCertificateAction, "self", "p12");
    parameters.addValidValues(Parameter.XAppSecurityCertificateAction, "undefined", "none", "p12", "pse", "self", "reuse");
    parameters.addValidValues(Parameter.HanaShouldRestart, "true", "false");
    parameters.addValidValues(Parameter.HanaSupportsAFL, "true", "false");
    parameters.addValidValues(Parameter.HanaSupportsScriptServer, "true", "false");

    parameters.addValidValues(Parameter.WindowsDomainAction, "skip", "use");

    parameters.addValidValues(Parameter.B1ServerSharedFolderOverwrite, "true", "false");
    parameters.addValidValues(Parameter.B1SetAutostartForSamba, "true", "false", "none");

    parameters.addValidValues(Parameter.BackupServiceBackupCompression, "true", "false");

    parameters.addValidValues(Parameter.B1ServiceUsersGroupsCleanUp, "true", "false");

    parameters.addValidValues(Parameter.ServiceLayerMemberOnly, "true", "false");

    // The allowed SelectedFeatures values are taken from the tree rather than listed by hand.
    // Every streamed feature whose type is not SYSTEM contributes its key, so the groups
    // SERVER_TOOLS and LANDSCAPE count as well as the leaves. TOMCAT, JAVA64 and the other SYSTEM
    // entries are left out, and a feature added in setFeatures becomes selectable without editing
    // this call.
    parameters.addValidValues(Parameter.SelectedFeatures,
        features().stream()
            .filter(feature -> !feature.hasType(FeatureType.SYSTEM))
            .map(Feature::getKey)
            .collect(Collectors.toList())
    );

    // These only register defaults, while the two setValue calls below assign their values
    // directly.
    parameters.addDefaultValue(Parameter.InstallationFolder, "/usr/sap/SAPBusinessOne");
    parameters.addDefaultValue(Parameter.ServicePort, "40000");
    parameters.addDefaultValue(Parameter.SldSecurityCertificateAction, "self");

    parameters.setValue(Parameter.InstallationPropertiesFile, ".installer.properties");
    parameters.setValue(Parameter.PathToAdminGuide, "/B1_for_SAP_HANA_Admin_Guide.pdf");

    // Only parameters in this list may be modified. The enableConfiguration list below is a subset
    // of it: each parameter it names also appears here.
    parameters.enableModification(
        Parameter.InstallationFolder,
        Parameter.InstallationFolderCorrectPermissions,
        Parameter.ServicePort,
        Parameter.LocalNetworkAddress,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.LandscapeServerProtocol,
        Parameter.LandscapeServerType,
        Parameter.SiteUserID,
        Parameter.SiteUserPassword,
        Parameter.SldDatabaseName,
        Parameter.SldSecurityCertificateAction,
        Parameter.SldSecurityCertificateFile,
        Parameter.SldSecurityCertificatePassword,
        Parameter.XAppSecurityCertificateAction,
        Parameter.XAppSecurityCertificateFile,
        Parameter.XAppSecurityCertificatePassword,
        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaSldDatabaseName,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword,
        Parameter.HanaShouldRestart,
        Parameter.WindowsDomainAction,
        Parameter.WindowsDomainName,
        Parameter.WindowsDomainController,
        Parameter.WindowsDomainUserID,
        Parameter.WindowsDomainUserPassword,
        Parameter.B1ServerSharedFolderOverwrite,
        Parameter.B1SetAutostartForSamba,
        Parameter.B1TechUserPassword,

        Parameter.SelectedFeatures,
        Parameter.SelectedFeaturesWithDatabasesToRemove,

        Parameter.BackupServicePathWorking,
        Parameter.BackupServicePathTarget,
        Parameter.BackupServicePathLog,
        Parameter.BackupServiceBackupSizeLimit,
        Parameter.BackupServiceBackupCompression,
        Parameter.BackupHanaServers,

        Parameter.ServiceLayerPortNumber,
        Parameter.ServiceLayerServers,
        Parameter.ServiceLayerMemberOnly,
        Parameter.ServiceLayerThreadPerServer,
        Parameter.ServiceLayerLicenseServer,
        Parameter.ServiceLayerLicenseServerPort
    );
    // A narrower group, covering ports, addresses, the site user password, HANA connection, backup
    // service and service layer settings, is enabled for configuration.
    parameters.enableConfiguration(
        Parameter.ServicePort,
        Parameter.LocalNetworkAddress,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.SiteUserPassword,
        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword,

        Parameter.BackupServicePathWorking,
        Parameter.BackupServicePathTarget,
        Parameter.BackupServicePathLog,
        Parameter.BackupServiceBackupSizeLimit,
        Parameter.BackupServiceBackupCompression,
        Parameter.BackupHanaServers,

        Parameter.ServiceLayerPortNumber,
        Parameter.ServiceLayerServers,
        Parameter.ServiceLayerMemberOnly,
        Parameter.ServiceLayerThreadPerServer
    );
  }

  /**
   * Steps are added in order. Initial preparation carries no attribute, while feature selection
   * and review are marked INTERACTIVE.
   */
  @Override
  public final void registerSteps(final WizardNavigator navigator) {
    navigator.add(new InitialPreparationWebStep(this.wizard));
    navigator.add(new FeatureSelectionWebStep(this.wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new ReviewStep(this.wizard), NavigableStep.Attribute.INTERACTIVE);
  }

  /**
   * Does nothing and returns SKIPPED. setFeatures attaches one instance to each leaf feature for
   * the UPGRADE phase.
   */
  static final class DummyUpgradeAction extends AbstractInstallerAction {
    @Override
    protected AbstractAction.ActionProcessingStatus onExecute(final WizardContext context) {
      return AbstractAction.ActionProcessingStatus.SKIPPED;
    }
  }

}
