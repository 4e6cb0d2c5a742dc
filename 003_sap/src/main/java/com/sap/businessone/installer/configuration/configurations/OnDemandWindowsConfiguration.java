/*
 * Configures the Windows on-demand installation from two MSI products: one for setup files, shared
 * by three SYSTEM features, and one for the access portal, used by a single DEFAULT feature.
 * Dependencies chain the features from support through Java and Tomcat to the portal. Each feature
 * gets pre, main and post actions for upgrade, install and uninstall, plus verify, rollback and,
 * for the portal, reconfigure actions. The constructor's order matters: products must exist before
 * features, features before actions, since lookups assume presence, and features before
 * parameters, whose selectable-feature list is read from the tree. registerSteps fixes the order
 * of the wizard pages.
 */
package com.sap.businessone.installer.configuration.configurations;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.actions.windows.msi.MsiInstallAction;
import com.sap.businessone.installer.actions.windows.msi.MsiInstallRollbackAction;
import com.sap.businessone.installer.actions.windows.msi.MsiUninstallAction;
import com.sap.businessone.installer.actions.windows.msi.MsiUpgradeAction;
import com.sap.businessone.installer.actions.windows.msi.MsiUpgradeRollbackAction;
import com.sap.businessone.installer.actions.windows.script.WindowsScriptConfigureAction;
import com.sap.businessone.installer.actions.windows.script.WindowsScriptInstallAction;
import com.sap.businessone.installer.actions.windows.script.WindowsScriptUninstallAction;
import com.sap.businessone.installer.actions.windows.script.WindowsScriptUpgradeAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Feature.FeatureType;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.MsiProduct;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.components.component.attribute.Platform;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.FinishPanel;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.WelcomePanel;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.MandatoryCertificateSelectionPanel;
import com.sap.businessone.installer.wizard.navigation.NavigableStep.Attribute;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.step.StepBuilder;
import com.sap.businessone.installer.wizard.step.install.ResultStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;
import com.sap.businessone.installer.wizard.step.install.UserAccessPortalSettingsStep;
import com.sap.businessone.installer.wizard.step.landscape.ServicePortStep;
import com.sap.businessone.installer.wizard.step.landscape.SldServiceStep;
import com.sap.businessone.installer.wizard.step.landscape.UniversalCertificateStep;
import com.sap.businessone.installer.wizard.step.shared.FeatureSelectionStep;
import com.sap.businessone.installer.wizard.step.shared.InstallFolderStep;
import com.sap.businessone.installer.wizard.step.shared.InstallProgressStep;
import com.sap.businessone.installer.wizard.step.shared.RollbackProgressStep;
import com.sap.businessone.installer.wizard.step.windows.InitialPreparationStep;

import java.util.stream.Collectors;

public final class OnDemandWindowsConfiguration extends Configuration {

    /**
     * Shared by the Java, support and Tomcat features and by their MSI actions, so it must be
     * assigned before setFeatures runs.
     */
    private final MsiProduct PRODUCT_SETUP;
    /**
     * Used only by the BOD_UAP feature and its MSI actions.
     */
    private final MsiProduct PRODUCT_UAP;

    public OnDemandWindowsConfiguration(final InstallWizard wizard) {
        super(wizard);
        PRODUCT_SETUP = new MsiProduct(wizard, "B1ODSetupFiles", Platform.X64,
                "{705f25ea-0bb3-4f9a-8109-79df6b4cc164}");
        PRODUCT_UAP = new MsiProduct(wizard, "B1ODUAP", Platform.X64,
                "{8403084b-af14-46c1-8ad5-77a601a37347}");
        // Must follow the product assignments above, because the features take the products as
        // arguments.
        setFeatures(features().getRoot());
        // Must come after setFeatures, since every addAction lookup calls get() on the feature.
        setActions();
        // Runs last because SelectedFeatures' valid values are computed from the features already
        // in the tree.
        setParameters(parameters());
    }

    @Override
    public String translationId() {
        return "windows.od";
    }

    private void setFeatures(final Feature root) {
        root.add(new Feature[] {
                new MsiFeature(wizard, FeatureKey.BOD_JAVA64, Feature.FeatureType.SYSTEM, PRODUCT_SETUP),
                new MsiFeature(wizard, FeatureKey.BOD_SUPPORT, Feature.FeatureType.SYSTEM, PRODUCT_SETUP),
                new MsiFeature(wizard, FeatureKey.BOD_TOMCAT, Feature.FeatureType.SYSTEM, PRODUCT_SETUP),
                new MsiFeature(wizard, FeatureKey.BOD_UAP, Feature.FeatureType.DEFAULT, PRODUCT_UAP) });
        // Java and Tomcat both depend on support, Tomcat also depends on Java, and the portal
        // depends on Tomcat, giving the chain support, Java, Tomcat, portal.
        addDependency(FeatureKey.BOD_JAVA64, FeatureKey.BOD_SUPPORT);
        addDependency(FeatureKey.BOD_TOMCAT, FeatureKey.BOD_SUPPORT);
        addDependency(FeatureKey.BOD_TOMCAT, FeatureKey.BOD_JAVA64);
        addDependency(FeatureKey.BOD_UAP, FeatureKey.BOD_TOMCAT);
    }

    private void setActions() {
        // Attached through the string key "root", so through addAction's recursion each rollback
        // action instance is shared by that feature's whole subtree.
        addAction("root", InstallPhase.UPGRADE_ROLLBACK, new MsiUpgradeRollbackAction());
        addAction("root", InstallPhase.INSTALL_ROLLBACK, new MsiInstallRollbackAction());

        // One upgrade, install and uninstall MSI action is created for the setup-files product.
        // Each instance is attached to all three setup-file features rather than one per feature.
        final AbstractInstallerAction setupFileUpgradeAction = new MsiUpgradeAction(PRODUCT_SETUP);
        final AbstractInstallerAction setupFilesInstallAction = new MsiInstallAction(PRODUCT_SETUP);
        final AbstractInstallerAction setupFilesUninstallAction = new MsiUninstallAction(PRODUCT_SETUP);

        // For each phase, a pre-script, the shared MSI action and a post-script are registered on
        // the same feature, each under its own InstallPhase.
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.UPGRADE_PRE,
                new WindowsScriptUpgradeAction("\\SetupFilesSupport_preupgrade.ps1"));
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.UPGRADE, setupFileUpgradeAction);
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.UPGRADE_POST,
                new WindowsScriptUpgradeAction("\\SetupFilesSupport_postupgrade.ps1"));
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.INSTALL_PRE,
                new WindowsScriptInstallAction("\\SetupFilesSupport_preinstall.ps1"));
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.INSTALL, setupFilesInstallAction);
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.INSTALL_POST,
                new WindowsScriptInstallAction("\\SetupFilesSupport_postinstall.ps1"));
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.UNINSTALL_PRE,
                new WindowsScriptUninstallAction("\\SetupFilesSupport_preuninstall.ps1"));
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.UNINSTALL, setupFilesUninstallAction);
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.UNINSTALL_POST,
                new WindowsScriptInstallAction("\\SetupFilesSupport_postuninstall.ps1"));
        // Among the setup-file features, only BOD_SUPPORT gets an INSTALL_ROLLBACK_POST script.
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.INSTALL_ROLLBACK_POST,
                new WindowsScriptInstallAction("\\SetupFilesSupport_postinstallrollback.ps1"));
        addAction(FeatureKey.BOD_SUPPORT, InstallPhase.VERIFY,
                new WindowsScriptUpgradeAction("\\SetupFilesSupport_verify.ps1"));

        // Java repeats support's pattern with its own scripts, without the rollback script.
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.UPGRADE_PRE,
                new WindowsScriptUpgradeAction("\\SetupFilesJava_preupgrade.ps1"));
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.UPGRADE, setupFileUpgradeAction);
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.UPGRADE_POST,
                new WindowsScriptUpgradeAction("\\SetupFilesJava_postupgrade.ps1"));
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.INSTALL_PRE,
                new WindowsScriptInstallAction("\\SetupFilesJava_preinstall.ps1"));
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.INSTALL, setupFilesInstallAction);
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.INSTALL_POST,
                new WindowsScriptInstallAction("\\SetupFilesJava_postinstall.ps1"));
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.UNINSTALL_PRE,
                new WindowsScriptUninstallAction("\\SetupFilesJava_preuninstall.ps1"));
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.UNINSTALL, setupFilesUninstallAction);
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.UNINSTALL_POST,
                new WindowsScriptInstallAction("\\SetupFilesJava_postuninstall.ps1"));
        addAction(FeatureKey.BOD_JAVA64, InstallPhase.VERIFY,
                new WindowsScriptUpgradeAction("\\SetupFilesJava_verify.ps1"));

        // Tomcat repeats the same pattern with its own scripts, again without the rollback script.
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.UPGRADE_PRE,
                new WindowsScriptUpgradeAction("\\SetupFilesTomcat_preupgrade.ps1"));
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.UPGRADE, setupFileUpgradeAction);
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.UPGRADE_POST,
                new WindowsScriptUpgradeAction("\\SetupFilesTomcat_postupgrade.ps1"));
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.INSTALL_PRE,
                new WindowsScriptInstallAction("\\SetupFilesTomcat_preinstall.ps1"));
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.INSTALL, setupFilesInstallAction);
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.INSTALL_POST,
                new WindowsScriptInstallAction("\\SetupFilesTomcat_postinstall.ps1"));
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.UNINSTALL_PRE,
                new WindowsScriptUninstallAction("\\SetupFilesTomcat_preuninstall.ps1"));
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.UNINSTALL, setupFilesUninstallAction);
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.UNINSTALL_POST,
                new WindowsScriptInstallAction("\\SetupFilesTomcat_postuninstall.ps1"));
        addAction(FeatureKey.BOD_TOMCAT, InstallPhase.VERIFY,
                new WindowsScriptUpgradeAction("\\SetupFilesTomcat_verify.ps1"));

        // A separate MSI action set is bound to the portal product, so the portal's install steps
        // act on PRODUCT_UAP rather than the setup files.
        final MsiUpgradeAction b1odUpgradeAction = new MsiUpgradeAction(PRODUCT_UAP);
        final MsiInstallAction b1odInstallAction = new MsiInstallAction(PRODUCT_UAP);
        final MsiUninstallAction b1odUninstallAction = new MsiUninstallAction(PRODUCT_UAP);

        addAction(FeatureKey.BOD_UAP, InstallPhase.UPGRADE_PRE, new WindowsScriptUpgradeAction("\\UAP_preupgrade.ps1"));
        addAction(FeatureKey.BOD_UAP, InstallPhase.UPGRADE, b1odUpgradeAction);
        addAction(FeatureKey.BOD_UAP, InstallPhase.UPGRADE_POST,
                new WindowsScriptUpgradeAction("\\UAP_postupgrade.ps1"));
        addAction(FeatureKey.BOD_UAP, InstallPhase.INSTALL_PRE,
                new WindowsScriptInstallAction("\\UAP_preinstall.ps1"));
        addAction(FeatureKey.BOD_UAP, InstallPhase.INSTALL, b1odInstallAction);
        addAction(FeatureKey.BOD_UAP, InstallPhase.INSTALL_POST,
                new WindowsScriptInstallAction("\\UAP_postinstall.ps1"));
        // The portal gets a script before install rollback instead of after it, unlike
        // BOD_SUPPORT.
        addAction(FeatureKey.BOD_UAP, InstallPhase.INSTALL_ROLLBACK_PRE,
                new WindowsScriptInstallAction("\\UAP_preinstallrollback.ps1"));
        addAction(FeatureKey.BOD_UAP, InstallPhase.UNINSTALL_PRE,
                new WindowsScriptUninstallAction("\\UAP_preuninstall.ps1"));
        addAction(FeatureKey.BOD_UAP, InstallPhase.UNINSTALL, b1odUninstallAction);
        addAction(FeatureKey.BOD_UAP, InstallPhase.UNINSTALL_POST,
                new WindowsScriptInstallAction("\\UAP_postuninstall.ps1"));

        // A single requirement on the certificate file and password is shared by all three
        // reconfigure actions below. The same two parameters are the only ones setParameters
        // enables for configuration.
        final Requirement reqChangedDataUAP = ParameterRequirement.allowingAnyChange(
                Parameter.SldSecurityCertificateFile,
                Parameter.SldSecurityCertificatePassword);
        // Uses the requirement-taking overload, which attaches each new action first and then adds
        // the shared requirement to it.
        addAction(FeatureKey.BOD_UAP, InstallPhase.RECONFIGURE_PRE,
                new WindowsScriptConfigureAction("\\UAP_prereconfig.ps1"),
                reqChangedDataUAP);
        addAction(FeatureKey.BOD_UAP, InstallPhase.RECONFIGURE, new WindowsScriptConfigureAction("\\UAP_reconfig.ps1"),
                reqChangedDataUAP);
        // The same script serves RECONFIGURE_VERIFY here and VERIFY below, but through two
        // separate action instances of different classes.
        addAction(FeatureKey.BOD_UAP, InstallPhase.RECONFIGURE_VERIFY,
                new WindowsScriptConfigureAction("\\UAP_verify.ps1"),
                reqChangedDataUAP);
        addAction(FeatureKey.BOD_UAP, InstallPhase.VERIFY, new WindowsScriptUpgradeAction("\\UAP_verify.ps1"));
    }

    private void setParameters(final ParameterAccess parameters) {
        // A relative path, with no drive or leading separator, for the installer's properties
        // file.
        parameters.setValue(Parameter.InstallationPropertiesFile,
                "SAP Business One Cloud SetupFiles\\.installer.properties");

        parameters.addValidValues(Parameter.LandscapeServerProtocol, Constants.LANDSCAPE_SERVER_PROTOCOLS);
        parameters.addValidValues(Parameter.LandscapeServerType, Constants.LANDSCAPE_SERVER_TYPES);
        // "p12" is the only valid certificate action, and the default below uses the same value.
        parameters.addValidValues(Parameter.SldSecurityCertificateAction, "p12");
        // SYSTEM features are filtered out, so of the four features added here only BOD_UAP is
        // offered for selection.
        parameters.addValidValues(Parameter.SelectedFeatures, features().stream()
                .filter(feature -> !feature.hasType(FeatureType.SYSTEM))
                .map(Feature::getKey)
                .collect(Collectors.toList()));

        parameters.addDefaultValue(Parameter.InstallationFolder, "C:\\Program Files\\SAP");
        parameters.addDefaultValue(Parameter.ServicePort, "443");
        parameters.addDefaultValue(Parameter.SldSecurityCertificateAction, "p12");

        // Unlocks only the parameters the wizard steps edit. Every other non-internal parameter
        // stays locked by the base constructor.
        parameters.enableModification(
                Parameter.InstallationFolder,
                Parameter.SelectedFeatures,
                Parameter.ServicePort,
                Parameter.LandscapeServerProtocol,
                Parameter.LandscapeServerType,
                Parameter.LandscapeServiceUrl,
                Parameter.SiteUserID,
                Parameter.SiteUserPassword,
                Parameter.CloudUapPublicUrl,
                Parameter.SldSecurityCertificateAction,
                Parameter.SldSecurityCertificateFile,
                Parameter.SldSecurityCertificatePassword);

        // Marks the two certificate parameters for configuration, matching the parameters the
        // reconfigure actions' requirement watches.
        parameters.enableConfiguration(
                Parameter.SldSecurityCertificateFile,
                Parameter.SldSecurityCertificatePassword);
    }

    @Override
    public void registerSteps(final WizardNavigator navigator) {
        // The welcome step has a panel collector only in GRAPHIC mode.
        navigator.add(new StepBuilder(wizard, "installer-step-welcome")
                .withCollector(InstallWizard.WizardMode.GRAPHIC, () -> new WelcomePanel(wizard))
                .create(), Attribute.INTERACTIVE);
        // Added without INTERACTIVE, unlike every other step in this list.
        navigator.add(new InitialPreparationStep(wizard));

        navigator.add(new InstallFolderStep(wizard), Attribute.INTERACTIVE, Attribute.OPTIONAL);
        navigator.add(new FeatureSelectionStep(wizard), Attribute.INTERACTIVE);

        navigator.add(new ServicePortStep(wizard), Attribute.INTERACTIVE, Attribute.OPTIONAL);
        navigator.add(new SldServiceStep(wizard), Attribute.INTERACTIVE);
        navigator.add(new UserAccessPortalSettingsStep(wizard), Attribute.INTERACTIVE);
        // The certificate step is created through a supplier and uses the mandatory certificate
        // panel in GRAPHIC mode, although the step itself is flagged OPTIONAL.
        navigator.add(new StepBuilder(() -> new UniversalCertificateStep(wizard))
                .withCollector(InstallWizard.WizardMode.GRAPHIC, () -> new MandatoryCertificateSelectionPanel(wizard))
                .create(), Attribute.INTERACTIVE, Attribute.OPTIONAL);
        navigator.add(new ReviewStep(wizard), Attribute.INTERACTIVE);

        // Progress, rollback progress and result follow the review step in that order, and the
        // finish page closes the sequence.
        navigator.add(new InstallProgressStep(wizard), Attribute.INTERACTIVE);
        navigator.add(new RollbackProgressStep(wizard), Attribute.INTERACTIVE);
        navigator.add(new ResultStep(wizard), Attribute.INTERACTIVE);
        navigator.add(new StepBuilder(wizard, "installer-step-finish")
                .withCollector(InstallWizard.WizardMode.GRAPHIC, () -> new FinishPanel.WindowsOnDemand(wizard))
                .create(), Attribute.INTERACTIVE);
    }

}
