/*
 * Configures the installer for a Linux setup built from five RPM-packaged features, bringing
 * together the feature tree, the actions for each install phase, the parameter rules and the order
 * of the wizard pages. The constructor runs three private set-up methods in a fixed order:
 * features are added and linked first, then each feature gets its RPM action and shell scripts per
 * phase, then parameters get fixed values, valid values, defaults and a list of modifiable
 * entries. Every shell-script action is built through one shared variable set-up that copies
 * parameter values, the feature key and the feature's new version into script variables.
 * registerSteps is called separately with a navigator and lists the wizard steps in the order they
 * are added.
 */
package com.sap.businessone.installer.configuration.configurations;

import com.sap.businessone.installer.actions.ScriptAction;
import com.sap.businessone.installer.actions.ScriptActionBuilder;
import com.sap.businessone.installer.actions.linux.rpm.RpmInstallAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmInstallRollbackAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmUninstallAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmUpgradeAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmUpgradeRollbackAction;
import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.RpmFeature;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.FinishPanel;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.WelcomePanel;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.information.CloudCompatibilityConfirmationPanel;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.step.StepBuilder;
import com.sap.businessone.installer.wizard.step.install.FeatureDependenciesStep;
import com.sap.businessone.installer.wizard.step.install.ResultStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;
import com.sap.businessone.installer.wizard.step.landscape.ProtocolSelectionStep;
import com.sap.businessone.installer.wizard.step.landscape.ServicePortStep;
import com.sap.businessone.installer.wizard.step.landscape.SldDatabaseStep;
import com.sap.businessone.installer.wizard.step.landscape.SldHostnameStep;
import com.sap.businessone.installer.wizard.step.landscape.SldServiceStep;
import com.sap.businessone.installer.wizard.step.landscape.controlcenter.ControlCenterConfigurationStep;
import com.sap.businessone.installer.wizard.step.landscape.controlcenter.ControlCenterOperatorStep;
import com.sap.businessone.installer.wizard.step.linux.InitialPreparationStep;
import com.sap.businessone.installer.wizard.step.shared.FeatureSelectionStep;
import com.sap.businessone.installer.wizard.step.shared.HanaClientDetectionStep;
import com.sap.businessone.installer.wizard.step.shared.HanaDatabaseStep;
import com.sap.businessone.installer.wizard.step.shared.InstallFolderStep;
import com.sap.businessone.installer.wizard.step.shared.InstallProgressStep;
import com.sap.businessone.installer.wizard.step.shared.NetworkAddressStep;
import com.sap.businessone.installer.wizard.step.shared.RollbackProgressStep;
import com.sap.businessone.installer.wizard.step.shared.WarningStep;
import com.sap.businessone.installer.wizard.step.uninstall.DatabaseAvailabilityStep;
import com.sap.businessone.installer.wizard.step.uninstall.DatabaseRemovalStep;

import java.util.function.Function;

import static com.sap.businessone.installer.Constants.LANDSCAPE_SERVER_PROTOCOLS;
import static com.sap.businessone.installer.Constants.LANDSCAPE_SERVER_TYPES;
import static com.sap.businessone.installer.configuration.components.component.Feature.FeatureType.SYSTEM;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.*;
import static com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase.*;
import static com.sap.businessone.installer.configuration.parameters.Parameter.*;
import static com.sap.businessone.installer.wizard.InstallWizard.WizardMode.GRAPHIC;
import static com.sap.businessone.installer.wizard.navigation.NavigableStep.Attribute.INTERACTIVE;
import static com.sap.businessone.installer.wizard.navigation.NavigableStep.Attribute.OPTIONAL;
import static com.sap.businessone.installer.wizard.requirement.WizardRequirement.allowing;
import static java.util.stream.Collectors.toList;

/**
 * Final configuration for the "linux.od" setup; all features, actions and parameter rules come
 * from the constructor, and the wizard page sequence comes from registerSteps.
 */
public final class OnDemandLinuxConfiguration extends Configuration {

  /**
   * Order matters: setParameters streams the feature tree to build the valid values for
   * SelectedFeatures, so setFeatures must run before it, or that list would come out empty.
   */
  public OnDemandLinuxConfiguration(InstallWizard wizard) {
    super(wizard);
    setFeatures(features().getRoot());
    setFeatureActions();
    setParameters(parameters());
  }

  @Override
  public String translationId() {
    // Key passed back to the caller through translationId; the value itself is not interpreted in
    // this class.
    return "linux.od";
  }

  /**
   * Adds all five features under the root. BOD_JAVA64, BOD_SUPPORT and BOD_TOMCAT are created with
   * the SYSTEM type, while BOD_SLD and BOD_SLD_AGENT use the constructor without a type argument.
   */
  private void setFeatures(Feature root) {
    root.add(
        new RpmFeature(wizard, FeatureKey.BOD_JAVA64, SYSTEM),
        new RpmFeature(wizard, FeatureKey.BOD_SUPPORT, SYSTEM),
        new RpmFeature(wizard, FeatureKey.BOD_TOMCAT, SYSTEM),
        new RpmFeature(wizard, FeatureKey.BOD_SLD),
        new RpmFeature(wizard, FeatureKey.BOD_SLD_AGENT));

    // The Optional from find is unwrapped with get, which throws NoSuchElementException if the key
    // is absent, so this line must stay after the root.add call that registers BOD_SLD. Among the
    // features added here, BOD_SLD is the only one given a Database.
    features().find(FeatureKey.BOD_SLD).get()
        .setDatabase(Database.createLocalized("database.b1servertools.sld"));

    // Reading each call from its first key to its second, the pairs form one chain and one branch:
    // BOD_SLD to BOD_TOMCAT to BOD_JAVA64 and BOD_SUPPORT, BOD_JAVA64 to BOD_SUPPORT, and
    // BOD_SLD_AGENT to BOD_SUPPORT and BOD_JAVA64. No pair leads back to an earlier key, so the
    // set has no cycle.
    addDependency(FeatureKey.BOD_JAVA64, FeatureKey.BOD_SUPPORT);
    addDependency(FeatureKey.BOD_TOMCAT, FeatureKey.BOD_SUPPORT);
    addDependency(FeatureKey.BOD_TOMCAT, FeatureKey.BOD_JAVA64);
    addDependency(FeatureKey.BOD_SLD, FeatureKey.BOD_TOMCAT);
    addDependency(FeatureKey.BOD_SLD_AGENT, FeatureKey.BOD_SUPPORT);
    addDependency(FeatureKey.BOD_SLD_AGENT, FeatureKey.BOD_JAVA64);
  }

  private void setFeatureActions() {
    // The two rollback actions are registered under the "root" key instead of a feature key;
    // per-feature rollback scripts appear further down only for BOD_TOMCAT, BOD_SLD and
    // BOD_SLD_AGENT.
    addAction("root", UPGRADE_ROLLBACK, new RpmUpgradeRollbackAction());
    addAction("root", INSTALL_ROLLBACK, new RpmInstallRollbackAction());

    // Factory used by the addAction overload that takes a path: it turns a script path into a
    // ScriptAction whose variables are filled by setupActionVariables with the script and its
    // feature.
    Function<String, ScriptAction> createGenericAction = path -> new ScriptActionBuilder(path)
        .withVariables(this::setupActionVariables)
        .create();

    // Same as the generic factory, but a second withVariables step also runs
    // setupUninstallActionVariables, which may add FEATURE_DATABASE_TO_REMOVE.
    Function<String, ScriptAction> createUninstallAction = path -> new ScriptActionBuilder(path)
        .withVariables(this::setupActionVariables)
        .withVariables(this::setupUninstallActionVariables)
        .create();

    // Support
    addAction(BOD_SUPPORT, UPGRADE_PRE, createGenericAction, "/Support_preupgrade.sh");
    // BOD_SUPPORT gets two UPGRADE actions, the RPM upgrade and then /upgrade.sh, added in that
    // order under the same phase.
    addAction(BOD_SUPPORT, UPGRADE, new RpmUpgradeAction(BOD_SUPPORT));
    addAction(BOD_SUPPORT, UPGRADE, createGenericAction, "/upgrade.sh");
    addAction(BOD_SUPPORT, UPGRADE_POST, createGenericAction, "/Support_postupgrade.sh");
    addAction(BOD_SUPPORT, INSTALL_PRE, createGenericAction, "/Support_preinstall.sh");
    addAction(BOD_SUPPORT, INSTALL, new RpmInstallAction(BOD_SUPPORT));
    addAction(BOD_SUPPORT, INSTALL_POST, createGenericAction, "/Support_postinstall.sh");
    addAction(BOD_SUPPORT, UNINSTALL_PRE, createGenericAction, "/Support_preuninstall.sh");
    addAction(BOD_SUPPORT, UNINSTALL, new RpmUninstallAction(BOD_SUPPORT));
    // VERIFY is registered only for BOD_SUPPORT; no other feature in this configuration has a
    // verify script.
    addAction(BOD_SUPPORT, VERIFY, createGenericAction, "/Support_verify.sh");

    // Java 64
    addAction(BOD_JAVA64, UPGRADE_PRE, createGenericAction, "/Java_preupgrade.sh");
    // BOD_JAVA64 and BOD_SUPPORT register no rollback-phase scripts and no UNINSTALL_POST script.
    addAction(BOD_JAVA64, UPGRADE, new RpmUpgradeAction(BOD_JAVA64));
    addAction(BOD_JAVA64, UPGRADE_POST, createGenericAction, "/Java_postugrade.sh");
    addAction(BOD_JAVA64, INSTALL_PRE, createGenericAction, "/Java_preinstall.sh");
    addAction(BOD_JAVA64, INSTALL, new RpmInstallAction(BOD_JAVA64));
    addAction(BOD_JAVA64, INSTALL_POST, createGenericAction, "/Java_postinstall.sh");
    addAction(BOD_JAVA64, UNINSTALL_PRE, createGenericAction, "/Java_preuninstall.sh");
    addAction(BOD_JAVA64, UNINSTALL, new RpmUninstallAction(BOD_JAVA64));

    // Tomcat
    addAction(BOD_TOMCAT, UPGRADE_PRE, createGenericAction, "/Tomcat_preupgrade.sh");
    addAction(BOD_TOMCAT, UPGRADE, new RpmUpgradeAction(BOD_TOMCAT));
    addAction(BOD_TOMCAT, UPGRADE_POST, createGenericAction, "/Tomcat_postupgrade.sh");
    // BOD_TOMCAT has rollback scripts only for the PRE phases of upgrade and install rollback,
    // with no POST counterparts.
    addAction(BOD_TOMCAT, UPGRADE_ROLLBACK_PRE, createGenericAction, "/Tomcat_upgraderollback.sh");
    addAction(BOD_TOMCAT, INSTALL_PRE, createGenericAction, "/Tomcat_preinstall.sh");
    addAction(BOD_TOMCAT, INSTALL, new RpmInstallAction(BOD_TOMCAT));
    addAction(BOD_TOMCAT, INSTALL_POST, createGenericAction, "/Tomcat_postinstall.sh");
    addAction(BOD_TOMCAT, INSTALL_ROLLBACK_PRE, createGenericAction, "/Tomcat_installrollback.sh");
    addAction(BOD_TOMCAT, UNINSTALL_PRE, createGenericAction, "/Tomcat_preuninstall.sh");
    addAction(BOD_TOMCAT, UNINSTALL, new RpmUninstallAction(BOD_TOMCAT));

    // SLD
    addAction(BOD_SLD, UPGRADE_PRE, createGenericAction, "/SLD_preupgrade.sh");
    addAction(BOD_SLD, UPGRADE, new RpmUpgradeAction(BOD_SLD));
    addAction(BOD_SLD, UPGRADE_POST, createGenericAction, "/SLD_postupgrade.sh");
    addAction(BOD_SLD, UPGRADE_ROLLBACK_PRE, createGenericAction, "/SLD_upgraderollback.sh");
    // BOD_SLD and BOD_SLD_AGENT are the two features with both PRE and POST scripts for upgrade
    // rollback and install rollback.
    addAction(BOD_SLD, UPGRADE_ROLLBACK_POST, createGenericAction, "/SLD_postupgraderollback.sh");
    addAction(BOD_SLD, INSTALL_PRE, createGenericAction, "/SLD_preinstall.sh");
    addAction(BOD_SLD, INSTALL, new RpmInstallAction(BOD_SLD));
    addAction(BOD_SLD, INSTALL_POST, createGenericAction, "/SLD_postinstall.sh");
    addAction(BOD_SLD, INSTALL_ROLLBACK_PRE, createGenericAction, "/SLD_installrollback.sh");
    addAction(BOD_SLD, INSTALL_ROLLBACK_POST, createGenericAction, "/SLD_postinstallrollback.sh");
    // Only these two BOD_SLD uninstall scripts use the uninstall factory, matching BOD_SLD being
    // the one feature given a Database in setFeatures.
    addAction(BOD_SLD, UNINSTALL_PRE, createUninstallAction, "/SLD_preuninstall.sh");
    addAction(BOD_SLD, UNINSTALL, new RpmUninstallAction(BOD_SLD));
    addAction(BOD_SLD, UNINSTALL_POST, createUninstallAction, "/SLD_postuninstall.sh");


    // SLD Agent
    addAction(BOD_SLD_AGENT, UPGRADE_PRE, createGenericAction, "/SLDAgent_preupgrade.sh");
    addAction(BOD_SLD_AGENT, UPGRADE, new RpmUpgradeAction(BOD_SLD_AGENT));
    addAction(BOD_SLD_AGENT, UPGRADE_POST, createGenericAction, "/SLDAgent_postupgrade.sh");
    addAction(BOD_SLD_AGENT, UPGRADE_ROLLBACK_PRE, createGenericAction, "/SLDAgent_upgraderollback.sh");
    addAction(BOD_SLD_AGENT, UPGRADE_ROLLBACK_POST, createGenericAction, "/SLDAgent_postupgraderollback.sh");
    addAction(BOD_SLD_AGENT, INSTALL_PRE, createGenericAction, "/SLDAgent_preinstall.sh");
    addAction(BOD_SLD_AGENT, INSTALL, new RpmInstallAction(BOD_SLD_AGENT));
    addAction(BOD_SLD_AGENT, INSTALL_POST, createGenericAction, "/SLDAgent_postinstall.sh");
    addAction(BOD_SLD_AGENT, INSTALL_ROLLBACK_PRE, createGenericAction, "/SLDAgent_installrollback.sh");
    addAction(BOD_SLD_AGENT, INSTALL_ROLLBACK_POST, createGenericAction, "/SLDAgent_postinstallrollback.sh");
    // BOD_SLD_AGENT uninstall scripts use the generic factory, so they never receive
    // FEATURE_DATABASE_TO_REMOVE.
    addAction(BOD_SLD_AGENT, UNINSTALL_PRE, createGenericAction, "/SLDAgent_preuninstall.sh");
    addAction(BOD_SLD_AGENT, UNINSTALL, new RpmUninstallAction(BOD_SLD_AGENT));
    addAction(BOD_SLD_AGENT, UNINSTALL_POST, createGenericAction, "/SLDAgent_postuninstall.sh");
  }

  /**
   * Fills every script built by either factory with the same environment: a fixed C locale, the
   * feature key and its new version in RPM form, and values read from this configuration's
   * parameters, grouped by database, server, domain, control-center, service-user and certificate
   * settings. It runs per feature, so FEATURE and B1_VERSION differ between scripts while the
   * parameter-backed values are shared.
   */
  private void setupActionVariables(ShellScript script, Feature feature) {
    // General
    script.setVariable("LANG", "C")
        .setVariable("LC_ALL", "C");
    // Parameter-backed variables pass this configuration and a parameter key. Many calls add a
    // fourth argument, mostly the string " ", while SLD_DATABASE_VERSION passes "-1", and
    // SITE_USER and SITE_PASSWD pass a second parameter, WindowsDomainUserID or
    // WindowsDomainUserPassword, in that position. HANA_LINUX_USER and HANA_INSTANCE_SIDADM both
    // read HanaLinuxUser.
    script.setVariable("USER_INSTALL_DIR", this, InstallationFolder)
        .setVariable("LOCAL_ADDRESS", this, LocalNetworkAddress)
        .setVariable("FEATURE", feature.getKey())
        .setVariable("B1_VERSION", feature.getVersionNew().toRPMString());

    // HANA Client
    script.setVariable("HDB_CLIENT_PATH", this, HanaClient64Path)
        .setVariable("HDB_CLIENT_SQL", this, HanaClient64SQL)
        .setVariable("HDB_CLIENT_VERSION", this, HanaClient64Version);

    // HANA Server
    script.setVariable("HANA_SERVER_ADDRESS", this, HanaDatabaseServer, " ")
        .setVariable("HANA_SERVER_PORT", this, HanaDatabaseServerPort, " ")
        .setVariable("HANA_SERVER_USER", this, HanaDatabaseUserID, " ")
        .setVariable("HANA_SERVER_PASSWD", this, HanaDatabasePassword, " ")
        .setVariable("HANA_SYS_ID", this, HanaSystemID, " ")
        .setVariable("HANA_DATABASE_VERSION", this, HanaDatabaseVersion, " ")
        .setVariable("HANA_INSTANCE_NUMBER", this, HanaDatabaseInstanceNumber, " ");

    // HANA Instance
    script.setVariable("HANA_LINUX_USER", this, HanaLinuxUser, " ")
        .setVariable("HANA_INSTANCE_SIDADM", this, HanaLinuxUser, " ")
        .setVariable("HANA_LINUX_GROUP", this, HanaLinuxGroup, " ");


    // OD Server
    script.setVariable("LANDSCAPE_SERVER_TYPE", this, LandscapeServerType)
        .setVariable("LANDSCAPE_SERVER_PROTOCOL", this, LandscapeServerProtocol)
        .setVariable("LANDSCAPE_SERVER_ADDRESS", this, LandscapeServerAddress, " ")
        .setVariable("LANDSCAPE_SERVER_PORT", this, LandscapeServerPort, " ")
        .setVariable("LANDSCAPE_SERVICE_URL", this, LandscapeServiceUrl, " ")
        .setVariable("SITE_USER", this, SiteUserID, WindowsDomainUserID)
        .setVariable("SITE_PASSWD", this, SiteUserPassword, WindowsDomainUserPassword)
        .setVariable("SLD_DATABASE_ACTION", this, SldDatabaseAction, " ")
        .setVariable("SLD_DATABASE", this, SldDatabaseName, " ")
        .setVariable("SLD_DATABASE_VERSION", this, SldDatabaseVersion, "-1")
        .setVariable("TOMCAT_PORT", this, ServicePort, " ");

    // AD
    script.setVariable("DOMAIN_NAME", this, WindowsDomainName, " ")
        .setVariable("DOMAIN_CONTROLLER", this, WindowsDomainController, " ")
        .setVariable("DOMAIN_USER", this, WindowsDomainUserID, " ")
        .setVariable("DOMAIN_PASSWD", this, WindowsDomainUserPassword, " ");

    // Control Center
    script.setVariable("WEB_APPLICATION_ROOT", this, ControlCenterWebRoot)
        .setVariable("TOMCAT_BINDING", this, ControlCenterBinding);

    // B1 user
    script.setVariable("B1_SERVICE_USER", this, B1ServiceUser)
        .setVariable("B1_SERVICE_GROUP", this, B1ServiceGroup);

    // SLD
    script.setVariable("SECURITY_CERTIFICATE_ACTION", this, SldSecurityCertificateAction, " ")
        .setVariable("SECURITY_CERTIFICATE_FILE", this, SldSecurityCertificateFile, " ")
        .setVariable("SECURITY_CERTIFICATE_PASSWD", this, SldSecurityCertificatePassword, " ");

    // Integer division by 1,048,576 truncates toward zero: 1,610,612,736 gives 1536 and 1,048,575
    // gives 0. The divisor is computed in int without overflow, and the division itself is done in
    // long.
    long memoryRequirementMB = parameters().asLong(MemoryRequiredByTomcat) / (1024 * 1024);
    // Set directly as a string rather than through a parameter key, because the script needs the
    // converted figure, not the stored one.
    script.setVariable("MEMORY_REQUIREMENT_TOMCAT", String.valueOf(memoryRequirementMB));
  }

  /**
   * Adds FEATURE_DATABASE_TO_REMOVE only when the feature has a Database and that database is
   * selected. In every other case the variable is left unset instead of being set to an empty
   * value.
   */
  private void setupUninstallActionVariables(ShellScript script, Feature feature) {
    // The schema name is upper-cased before being passed on, so a schema "sld" reaches the script
    // as "SLD".
    feature.getDatabase()
        .filter(Database::isSelected)
        .ifPresent(database -> script.setVariable("FEATURE_DATABASE_TO_REMOVE", database.getSchema().toUpperCase()));
  }

  /**
   * Sets up the parameter rules for this configuration: fixed values, lists of valid values,
   * defaults, and the set of parameters passed to enableModification.
   */
  private void setParameters(ParameterAccess parameters) {
    // Service user and group are both set to the same literal.
    parameters.setValue(B1ServiceUser, "b1odservice0");
    parameters.setValue(B1ServiceGroup, "b1odservice0");
    parameters.setValue(InstallationPropertiesFile, ".installer.properties");
    // PathToAdminGuide receives two candidate paths, one beside the installer root and one a
    // directory above it.
    parameters.setValue(PathToAdminGuide, "/B1OD_AdministratorGuide.pdf", "/../B1OD_AdministratorGuide.pdf");
    // Protocol and server type take their allowed values from shared constants. Certificate and
    // SLD database actions are limited to the two literals listed in each call.
    parameters.addValidValues(LandscapeServerProtocol, LANDSCAPE_SERVER_PROTOCOLS);
    parameters.addValidValues(LandscapeServerType, LANDSCAPE_SERVER_TYPES);
    parameters.addValidValues(SldSecurityCertificateAction, "none", "p12");
    parameters.addValidValues(SldDatabaseAction, "create", "connect");
    // Allowed selections are the non-SYSTEM features in the tree. With the features added in
    // setFeatures, the three SYSTEM features are left out, so the user picks from the remaining
    // ones while the SYSTEM features are reached through the dependencies.
    parameters.addValidValues(SelectedFeatures, features().stream()
        .filter(feature -> !feature.hasType(SYSTEM))
        .map(Feature::getKey)
        .collect(toList()));
    // Defaults, unlike setValue above, are given only for the service port and the installation
    // folder.
    parameters.addDefaultValue(ServicePort, "80");
    parameters.addDefaultValue(InstallationFolder, "/usr/sap/SAPBusinessOneCloud");
    // B1ServiceUser, B1ServiceGroup, InstallationPropertiesFile and PathToAdminGuide, which
    // receive fixed values above, are not included in this list.
    parameters.enableModification(
        InstallationFolder,
        InstallationFolderCorrectPermissions,
        SelectedFeatures,
        SelectedFeaturesWithDatabasesToRemove,
        LocalNetworkAddress,
        ServicePort,
        LandscapeServerProtocol,
        LandscapeServerType,
        LandscapeServerAddress,
        LandscapeServerPort,
        LandscapeServiceUrl,
        SiteUserID,
        SiteUserPassword,
        SldDatabaseAction,
        SldDatabaseName,
        SldSecurityCertificateAction,
        SldSecurityCertificateFile,
        SldSecurityCertificatePassword,
        HanaDatabaseServer,
        HanaDatabaseServerPort,
        HanaDatabaseUserID,
        HanaDatabasePassword,
        WindowsDomainName,
        WindowsDomainController,
        WindowsDomainUserID,
        WindowsDomainUserPassword,
        ControlCenterWebRoot,
        ControlCenterBinding
    );
  }

  @Override
  public void registerSteps(WizardNavigator navigator) {
    // Steps are added in page order. The welcome, cloud-compatibility and finish steps are built
    // inline with StepBuilder and have only a GRAPHIC collector.
    navigator.add(
        new StepBuilder(wizard, "installer-step-welcome")
            .withCollector(GRAPHIC, () -> new WelcomePanel(wizard))
            .create(),
        INTERACTIVE
    );
    // InitialPreparationStep, HanaClientDetectionStep and DatabaseAvailabilityStep are added
    // without INTERACTIVE, unlike every other step here.
    navigator.add(new InitialPreparationStep(wizard));
    navigator.add(new HanaClientDetectionStep(wizard));
    // InstallFolderStep and FeatureDependenciesStep are the only steps marked OPTIONAL as well as
    // INTERACTIVE.
    navigator.add(new InstallFolderStep(wizard), INTERACTIVE, OPTIONAL);
    navigator.add(new FeatureSelectionStep(wizard), INTERACTIVE);
    navigator.add(new FeatureDependenciesStep(wizard), INTERACTIVE, OPTIONAL);
    // Its requirement allows only the INSTALLATION wizard purpose, so this confirmation page is
    // tied to installs and not to other purposes.
    navigator.add(
        new StepBuilder(wizard, "installer-step-cloud-compatibility-confirmation")
            .withRequirement(allowing(WizardPurpose.INSTALLATION))
            .withCollector(GRAPHIC, () -> new CloudCompatibilityConfirmationPanel(wizard))
            .create(),
        INTERACTIVE
    );
    navigator.add(new NetworkAddressStep(wizard), INTERACTIVE);
    navigator.add(new ProtocolSelectionStep(wizard), INTERACTIVE);
    navigator.add(new ServicePortStep(wizard), INTERACTIVE);
    navigator.add(new ControlCenterConfigurationStep(wizard), INTERACTIVE);
    navigator.add(new SldHostnameStep(wizard), INTERACTIVE);
    navigator.add(new ControlCenterOperatorStep(wizard), INTERACTIVE);
    navigator.add(new HanaDatabaseStep(wizard), INTERACTIVE);
    // DatabaseAvailabilityStep comes right before DatabaseRemovalStep, and both follow
    // HanaDatabaseStep, which collects the connection parameters.
    navigator.add(new DatabaseAvailabilityStep(wizard));
    navigator.add(new DatabaseRemovalStep(wizard), INTERACTIVE);
    navigator.add(new SldDatabaseStep(wizard), INTERACTIVE);
    navigator.add(new SldServiceStep(wizard), INTERACTIVE);
    navigator.add(new ReviewStep(wizard), INTERACTIVE);
    // Progress, rollback progress, result and warning steps follow ReviewStep, so review is the
    // last page before progress begins.
    navigator.add(new InstallProgressStep(wizard), INTERACTIVE);
    navigator.add(new RollbackProgressStep(wizard), INTERACTIVE);
    navigator.add(new ResultStep(wizard), INTERACTIVE);
    navigator.add(new WarningStep(wizard), INTERACTIVE);
    // The finish page is the last step added.
    navigator.add(
        new StepBuilder(wizard, "installer-step-finish")
            .withCollector(GRAPHIC, () -> new FinishPanel(wizard))
            .create(),
        INTERACTIVE
    );
  }
}
