/*
 * Sets up the Windows installer: the constructor fills the feature tree, links features to each
 * other, attaches per-phase actions, and then stores parameter values, allowed values, defaults
 * and the list of editable parameters. registerSteps adds the wizard steps in order, from welcome
 * through detection, input pages, review, progress, rollback and result, to finish. The inherited
 * wizard field is passed to every product, feature, step and collector built here. Features that
 * belong to the same MSI product share one install, upgrade and uninstall action object, and most
 * of them add their own pre, post and verify scripts around it.
 */
package com.sap.businessone.installer.configuration.configurations;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.actions.windows.msi.MsiInstallAction;
import com.sap.businessone.installer.actions.windows.msi.MsiInstallRollbackAction;
import com.sap.businessone.installer.actions.windows.msi.MsiUninstallAction;
import com.sap.businessone.installer.actions.windows.msi.MsiUpgradeAction;
import com.sap.businessone.installer.actions.windows.msi.MsiUpgradeRollbackAction;
import com.sap.businessone.installer.actions.windows.script.WindowsScriptInstallAction;
import com.sap.businessone.installer.actions.windows.script.WindowsScriptUninstallAction;
import com.sap.businessone.installer.actions.windows.script.WindowsScriptUpgradeAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureGroup;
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
import com.sap.businessone.installer.wizard.collector.silent.FeatureDetectionCollector;
import com.sap.businessone.installer.wizard.navigation.NavigableStep;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.StepBuilder;
import com.sap.businessone.installer.wizard.step.database.mssql.MssqlDatabaseStep;
import com.sap.businessone.installer.wizard.step.install.ResultStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;
import com.sap.businessone.installer.wizard.step.install.SLDInstallationTypeStep;
import com.sap.businessone.installer.wizard.step.landscape.SLDServerStep;
import com.sap.businessone.installer.wizard.step.landscape.ServicePortStep;
import com.sap.businessone.installer.wizard.step.landscape.SiteUserStep;
import com.sap.businessone.installer.wizard.step.landscape.UniversalCertificateStep;
import com.sap.businessone.installer.wizard.step.landscape.WindowsDomainAuthenticationStep;
import com.sap.businessone.installer.wizard.step.shared.FeatureDetectionStep;
import com.sap.businessone.installer.wizard.step.shared.FeatureHardwareStep;
import com.sap.businessone.installer.wizard.step.shared.FeatureSelectionStep;
import com.sap.businessone.installer.wizard.step.shared.InstallFolderStep;
import com.sap.businessone.installer.wizard.step.shared.InstallProgressStep;
import com.sap.businessone.installer.wizard.step.shared.LicenseServerModeStep;
import com.sap.businessone.installer.wizard.step.shared.NetworkAddressStep;
import com.sap.businessone.installer.wizard.step.shared.RollbackProgressStep;
import com.sap.businessone.installer.wizard.step.windows.InitialPreparationStep;
import com.sap.businessone.installer.wizard.step.windows.LegacyFeatureDetectionStep;
import com.sap.businessone.installer.wizard.step.windows.LegacySettingsDetectionStep;

/**
 * Final subclass that does all its setup in the constructor. super(wizard) must run first, because
 * every object created in setFeatures and registerSteps takes the inherited wizard field.
 */
public final class DefaultWindowsConfiguration extends Configuration {
	public DefaultWindowsConfiguration(InstallWizard wizard) {
		super(wizard);
		// Features are added to the root returned by features() at the start of setFeatures. Only
		// after that does the same method attach dependencies and actions by key.
		setFeatures(features().getRoot());
		// Writes fixed values, allowed values, defaults and the editable-parameter list into the
		// store returned by parameters().
		setParameters(parameters());
	}

	@Override
	public String translationId() {
		return "windows.default";
	}

	/**
	 * Declares four MsiProduct objects, adds nineteen features under the root, with three of them
	 * nested inside the SERVER_TOOLS group, and then registers dependencies and phase actions.
	 * JAVA, SUPPORT and TOMCAT are the only SYSTEM features; the rest are DEFAULT.
	 */
	private void setFeatures(Feature root) {
		// Each product pairs a name with an identifier string and Platform.X86. Actions built from
		// the same product object below act on that product for every feature that shares them.
		MsiProduct b1Setup = new MsiProduct(wizard, "B1SetupFiles", Platform.X86, "{1aafcf9a-0742-4318-8527-f5d8a927ec92}");
		MsiProduct b1ServerTools = new MsiProduct(wizard, "B1ServerTools", Platform.X86, "{f320226e-3a9a-4e27-a5e8-b54193f55e49}");
		MsiProduct b1SldAgent = new MsiProduct(wizard, "B1SLDAgent", Platform.X86, "{923fa7b8-98aa-4bd1-9b77-85ee181dadcb}");
		// This one product object is shared by the six 32- and 64-bit client, DI API and workbench
		// features. None of those six features receives an addAction call in this method.
		MsiProduct dummyProduct = new MsiProduct(wizard, "dummy-name", Platform.X86, "dummy-guid");

		//@formatter:off
		root.add(
			new MsiFeature(wizard, FeatureKey.JAVA, Feature.FeatureType.SYSTEM, b1Setup),
			new MsiFeature(wizard, FeatureKey.SUPPORT, Feature.FeatureType.SYSTEM, b1Setup),
			new MsiFeature(wizard, FeatureKey.TOMCAT, Feature.FeatureType.SYSTEM, b1Setup),
			new MsiFeature(wizard, FeatureKey.SERVICE_MANAGER, Feature.FeatureType.DEFAULT, b1ServerTools),
			new MsiFeature(wizard, FeatureKey.DI_SERVER, Feature.FeatureType.DEFAULT, b1ServerTools),
			new FeatureGroup(wizard, FeatureKey.SERVER_TOOLS).add(
					new MsiFeature(wizard, FeatureKey.LICENSE, Feature.FeatureType.DEFAULT, b1ServerTools),
					new MsiFeature(wizard, FeatureKey.SLD, Feature.FeatureType.DEFAULT, b1ServerTools),
					new MsiFeature(wizard, FeatureKey.EXTENSION_MANAGER, Feature.FeatureType.DEFAULT, b1ServerTools)),
			new MsiFeature(wizard, FeatureKey.JOB_SERVICE, Feature.FeatureType.DEFAULT, b1ServerTools),
			new MsiFeature(wizard, FeatureKey.WORKFLOW, Feature.FeatureType.DEFAULT, b1ServerTools),
			new MsiFeature(wizard, FeatureKey.SLD_AGENT, Feature.FeatureType.DEFAULT, b1SldAgent),
			new MsiFeature(wizard, FeatureKey.B1_CLIENT_32, Feature.FeatureType.DEFAULT, dummyProduct),
			new MsiFeature(wizard, FeatureKey.B1_CLIENT_64, Feature.FeatureType.DEFAULT, dummyProduct),
			new MsiFeature(wizard, FeatureKey.B1_DIAPI_32, Feature.FeatureType.DEFAULT, dummyProduct),
			new MsiFeature(wizard, FeatureKey.B1_DIAPI_64, Feature.FeatureType.DEFAULT, dummyProduct),
			new MsiFeature(wizard, FeatureKey.B1_WORKBENCH_32, Feature.FeatureType.DEFAULT, dummyProduct),
			new MsiFeature(wizard, FeatureKey.B1_WORKBENCH_64, Feature.FeatureType.DEFAULT, dummyProduct)
		);
		//@formatter:on

		addDependency(FeatureKey.JAVA, FeatureKey.SUPPORT);
		// The links form a chain: JAVA and SLD to SUPPORT, TOMCAT to JAVA, five server features to
		// TOMCAT, and SLD_AGENT to JAVA. SLD is the only feature linked to both SUPPORT and
		// TOMCAT. SERVICE_MANAGER and DI_SERVER get no link here.
		addDependency(FeatureKey.SLD, FeatureKey.SUPPORT);

		// After TOMCAT is linked to JAVA, LICENSE, SLD, EXTENSION_MANAGER, JOB_SERVICE and
		// WORKFLOW all link to TOMCAT. This puts TOMCAT, and through it JAVA and SUPPORT, beneath
		// each of them.
		addDependency(FeatureKey.TOMCAT, FeatureKey.JAVA);
		addDependency(FeatureKey.LICENSE, FeatureKey.TOMCAT);
		addDependency(FeatureKey.SLD, FeatureKey.TOMCAT);
		addDependency(FeatureKey.EXTENSION_MANAGER, FeatureKey.TOMCAT);
		addDependency(FeatureKey.JOB_SERVICE, FeatureKey.TOMCAT);
		addDependency(FeatureKey.WORKFLOW, FeatureKey.TOMCAT);

		// SLD_AGENT links only to JAVA and not to TOMCAT, so Tomcat is not among its direct
		// requirements.
		addDependency(FeatureKey.SLD_AGENT, FeatureKey.JAVA);

		// The two rollback phases get actions only under the key "root", through the String
		// overload of addAction. No FeatureKey is given an UPGRADE_ROLLBACK or INSTALL_ROLLBACK
		// action in this method.
		addAction("root", InstallPhase.UPGRADE_ROLLBACK, new MsiUpgradeRollbackAction());
		addAction("root", InstallPhase.INSTALL_ROLLBACK, new MsiInstallRollbackAction());

		// One action object per operation on the setup-files product. SUPPORT, JAVA and TOMCAT all
		// reuse the same three instances for UPGRADE, INSTALL and UNINSTALL.
		AbstractInstallerAction setupFileUpgradeAction = new MsiUpgradeAction(b1Setup);
		AbstractInstallerAction setupFilesInstallAction = new MsiInstallAction(b1Setup);
		AbstractInstallerAction setupFilesUninstallAction = new MsiUninstallAction(b1Setup);

		// SUPPORT receives ten entries: pre, main and post for upgrade, install and uninstall,
		// plus VERIFY. The script actions wrap the shared MSI action, with one script per phase
		// named after the feature. JAVA, TOMCAT, SLD, JOB_SERVICE and SLD_AGENT follow the same
		// ten-phase layout.
		addAction(FeatureKey.SUPPORT, InstallPhase.UPGRADE_PRE, new WindowsScriptUpgradeAction("\\SetupFilesSupport_preupgrade.ps1"));
		addAction(FeatureKey.SUPPORT, InstallPhase.UPGRADE, setupFileUpgradeAction);
		addAction(FeatureKey.SUPPORT, InstallPhase.UPGRADE_POST, new WindowsScriptUpgradeAction("\\SetupFilesSupport_postupgrade.ps1"));
		addAction(FeatureKey.SUPPORT, InstallPhase.INSTALL_PRE, new WindowsScriptInstallAction("\\SetupFilesSupport_preinstall.ps1"));
		addAction(FeatureKey.SUPPORT, InstallPhase.INSTALL, setupFilesInstallAction);
		addAction(FeatureKey.SUPPORT, InstallPhase.INSTALL_POST, new WindowsScriptInstallAction("\\SetupFilesSupport_postinstall.ps1"));
		addAction(FeatureKey.SUPPORT, InstallPhase.UNINSTALL_PRE, new WindowsScriptUninstallAction("\\SetupFilesSupport_preuninstall.ps1"));
		addAction(FeatureKey.SUPPORT, InstallPhase.UNINSTALL, setupFilesUninstallAction);
		addAction(FeatureKey.SUPPORT, InstallPhase.UNINSTALL_POST, new WindowsScriptInstallAction("\\SetupFilesSupport_postuninstall.ps1"));
		addAction(FeatureKey.SUPPORT, InstallPhase.VERIFY, new WindowsScriptUpgradeAction("\\SetupFilesSupport_verify.ps1"));

		// JAVA uses the same setup-files action objects as SUPPORT for its three main phases. Only
		// the script names differ.
		addAction(FeatureKey.JAVA, InstallPhase.UPGRADE_PRE, new WindowsScriptUpgradeAction("\\SetupFilesJava_preupgrade.ps1"));
		addAction(FeatureKey.JAVA, InstallPhase.UPGRADE, setupFileUpgradeAction);
		addAction(FeatureKey.JAVA, InstallPhase.UPGRADE_POST, new WindowsScriptUpgradeAction("\\SetupFilesJava_postupgrade.ps1"));
		addAction(FeatureKey.JAVA, InstallPhase.INSTALL_PRE, new WindowsScriptInstallAction("\\SetupFilesJava_preinstall.ps1"));
		addAction(FeatureKey.JAVA, InstallPhase.INSTALL, setupFilesInstallAction);
		addAction(FeatureKey.JAVA, InstallPhase.INSTALL_POST, new WindowsScriptInstallAction("\\SetupFilesJava_postinstall.ps1"));
		addAction(FeatureKey.JAVA, InstallPhase.UNINSTALL_PRE, new WindowsScriptUninstallAction("\\SetupFilesJava_preuninstall.ps1"));
		addAction(FeatureKey.JAVA, InstallPhase.UNINSTALL, setupFilesUninstallAction);
		addAction(FeatureKey.JAVA, InstallPhase.UNINSTALL_POST, new WindowsScriptInstallAction("\\SetupFilesJava_postuninstall.ps1"));
		addAction(FeatureKey.JAVA, InstallPhase.VERIFY, new WindowsScriptUpgradeAction("\\SetupFilesJava_verify.ps1"));

		// TOMCAT also reuses the setup-files actions. It is the third and last feature tied to
		// b1Setup.
		addAction(FeatureKey.TOMCAT, InstallPhase.UPGRADE_PRE, new WindowsScriptUpgradeAction("\\SetupFilesTomcat_preupgrade.ps1"));
		addAction(FeatureKey.TOMCAT, InstallPhase.UPGRADE, setupFileUpgradeAction);
		addAction(FeatureKey.TOMCAT, InstallPhase.UPGRADE_POST, new WindowsScriptUpgradeAction("\\SetupFilesTomcat_postupgrade.ps1"));
		addAction(FeatureKey.TOMCAT, InstallPhase.INSTALL_PRE, new WindowsScriptInstallAction("\\SetupFilesTomcat_preinstall.ps1"));
		addAction(FeatureKey.TOMCAT, InstallPhase.INSTALL, setupFilesInstallAction);
		addAction(FeatureKey.TOMCAT, InstallPhase.INSTALL_POST, new WindowsScriptInstallAction("\\SetupFilesTomcat_postinstall.ps1"));
		addAction(FeatureKey.TOMCAT, InstallPhase.UNINSTALL_PRE, new WindowsScriptUninstallAction("\\SetupFilesTomcat_preuninstall.ps1"));
		addAction(FeatureKey.TOMCAT, InstallPhase.UNINSTALL, setupFilesUninstallAction);
		addAction(FeatureKey.TOMCAT, InstallPhase.UNINSTALL_POST, new WindowsScriptInstallAction("\\SetupFilesTomcat_postuninstall.ps1"));
		addAction(FeatureKey.TOMCAT, InstallPhase.VERIFY, new WindowsScriptUpgradeAction("\\SetupFilesTomcat_verify.ps1"));

		// One action trio for the server-tools product. Six features reuse it: SERVICE_MANAGER,
		// DI_SERVER, LICENSE, SLD, EXTENSION_MANAGER and JOB_SERVICE. WORKFLOW is tied to
		// b1ServerTools but is given no action in this method.
		MsiUpgradeAction serverToolsUpgradeAction = new MsiUpgradeAction(b1ServerTools);
		MsiInstallAction serverToolsInstallAction = new MsiInstallAction(b1ServerTools);
		MsiUninstallAction serverToolsUninstallAction = new MsiUninstallAction(b1ServerTools);

		// SERVICE_MANAGER, DI_SERVER, LICENSE and EXTENSION_MANAGER get only the three MSI phases,
		// with no pre, post or VERIFY scripts.
		addAction(FeatureKey.SERVICE_MANAGER, InstallPhase.INSTALL, serverToolsInstallAction);
		addAction(FeatureKey.SERVICE_MANAGER, InstallPhase.UNINSTALL, serverToolsUninstallAction);
		addAction(FeatureKey.SERVICE_MANAGER, InstallPhase.UPGRADE, serverToolsUpgradeAction);

		addAction(FeatureKey.DI_SERVER, InstallPhase.INSTALL, serverToolsInstallAction);
		addAction(FeatureKey.DI_SERVER, InstallPhase.UNINSTALL, serverToolsUninstallAction);
		addAction(FeatureKey.DI_SERVER, InstallPhase.UPGRADE, serverToolsUpgradeAction);

		addAction(FeatureKey.LICENSE, InstallPhase.INSTALL, serverToolsInstallAction);
		addAction(FeatureKey.LICENSE, InstallPhase.UNINSTALL, serverToolsUninstallAction);
		addAction(FeatureKey.LICENSE, InstallPhase.UPGRADE, serverToolsUpgradeAction);

		// SLD wraps the shared server-tools actions with its own scripts for each pre and post
		// phase, and adds a VERIFY script.
		addAction(FeatureKey.SLD, InstallPhase.UPGRADE_PRE, new WindowsScriptUpgradeAction("\\SLD_preupgrade.ps1"));
		addAction(FeatureKey.SLD, InstallPhase.UPGRADE, serverToolsUpgradeAction);
		addAction(FeatureKey.SLD, InstallPhase.UPGRADE_POST, new WindowsScriptUpgradeAction("\\SLD_postupgrade.ps1"));
		addAction(FeatureKey.SLD, InstallPhase.INSTALL_PRE, new WindowsScriptInstallAction("\\SLD_preinstall.ps1"));
		addAction(FeatureKey.SLD, InstallPhase.INSTALL, serverToolsInstallAction);
		addAction(FeatureKey.SLD, InstallPhase.INSTALL_POST, new WindowsScriptInstallAction("\\SLD_postinstall.ps1"));
		addAction(FeatureKey.SLD, InstallPhase.UNINSTALL_PRE, new WindowsScriptUninstallAction("\\SLD_preuninstall.ps1"));
		addAction(FeatureKey.SLD, InstallPhase.UNINSTALL, serverToolsUninstallAction);
		addAction(FeatureKey.SLD, InstallPhase.UNINSTALL_POST, new WindowsScriptInstallAction("\\SLD_postuninstall.ps1"));
		addAction(FeatureKey.SLD, InstallPhase.VERIFY, new WindowsScriptUpgradeAction("\\SLD_verify.ps1"));

		// Like SERVICE_MANAGER and LICENSE, EXTENSION_MANAGER has only the three shared MSI
		// actions.
		addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.INSTALL, serverToolsInstallAction);
		addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UNINSTALL, serverToolsUninstallAction);
		addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UPGRADE, serverToolsUpgradeAction);

		// JOB_SERVICE uses the same ten-phase layout as SLD, around the same shared server-tools
		// actions.
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.UPGRADE_PRE, new WindowsScriptUpgradeAction("\\JobService_preupgrade.ps1"));
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.UPGRADE, serverToolsUpgradeAction);
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.UPGRADE_POST, new WindowsScriptUpgradeAction("\\JobService_postupgrade.ps1"));
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.INSTALL_PRE, new WindowsScriptInstallAction("\\JobService_preinstall.ps1"));
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.INSTALL, serverToolsInstallAction);
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.INSTALL_POST, new WindowsScriptInstallAction("\\JobService_postinstall.ps1"));
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.UNINSTALL_PRE, new WindowsScriptUninstallAction("\\JobService_preuninstall.ps1"));
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.UNINSTALL, serverToolsUninstallAction);
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.UNINSTALL_POST, new WindowsScriptInstallAction("\\JobService_postuninstall.ps1"));
		addAction(FeatureKey.JOB_SERVICE, InstallPhase.VERIFY, new WindowsScriptUpgradeAction("\\JobService_verify.ps1"));

		// The SLD agent product gets its own action trio, which only SLD_AGENT uses.
		MsiUpgradeAction sldAgentUpgradeAction = new MsiUpgradeAction(b1SldAgent);
		MsiInstallAction sldAgentInstallAction = new MsiInstallAction(b1SldAgent);
		MsiUninstallAction sldAgentUninstallAction = new MsiUninstallAction(b1SldAgent);

		// SLD_AGENT's scripts surround the agent-specific MSI actions in each phase, ending with a
		// VERIFY script.
		addAction(FeatureKey.SLD_AGENT, InstallPhase.UPGRADE_PRE, new WindowsScriptUpgradeAction("\\SLDAgent_preupgrade.ps1"));
		addAction(FeatureKey.SLD_AGENT, InstallPhase.UPGRADE, sldAgentUpgradeAction);
		addAction(FeatureKey.SLD_AGENT, InstallPhase.UPGRADE_POST, new WindowsScriptUpgradeAction("\\SLDAgent_postupgrade.ps1"));
		addAction(FeatureKey.SLD_AGENT, InstallPhase.INSTALL_PRE, new WindowsScriptInstallAction("\\SLDAgent_preinstall.ps1"));
		addAction(FeatureKey.SLD_AGENT, InstallPhase.INSTALL, sldAgentInstallAction);
		addAction(FeatureKey.SLD_AGENT, InstallPhase.INSTALL_POST, new WindowsScriptInstallAction("\\SLDAgent_postinstall.ps1"));
		addAction(FeatureKey.SLD_AGENT, InstallPhase.UNINSTALL_PRE, new WindowsScriptUninstallAction("\\SLDAgent_preuninstall.ps1"));
		addAction(FeatureKey.SLD_AGENT, InstallPhase.UNINSTALL, sldAgentUninstallAction);
		addAction(FeatureKey.SLD_AGENT, InstallPhase.UNINSTALL_POST, new WindowsScriptInstallAction("\\SLDAgent_postuninstall.ps1"));
		addAction(FeatureKey.SLD_AGENT, InstallPhase.VERIFY, new WindowsScriptUpgradeAction("\\SLDAgent_verify.ps1"));
	}

	/**
	 * Called from the constructor after setFeatures, with the store returned by parameters().
	 * Values are set directly, allowed values and defaults are added, and then a list of
	 * parameters is marked as modifiable.
	 */
	private void setParameters(ParameterAccess parameters) {
		// The path is relative and uses a Windows separator, written as an escaped backslash in
		// the Java literal.
		parameters.setValue(Parameter.InstallationPropertiesFile, "SAP Business One SetupFiles\\.installer.properties");
		// The leading backslash and the two ".." segments make this path climb two directories
		// above whatever base it is joined to.
		parameters.setValue(Parameter.PathToAdminGuide, "\\..\\..\\Documentation\\SystemSetup\\AdministratorGuide_SQL.pdf");
		// The allowed protocols and server types both come from shared constants rather than being
		// listed here.
		parameters.addValidValues(Parameter.LandscapeServerProtocol, Constants.LANDSCAPE_SERVER_PROTOCOLS);
		parameters.addValidValues(Parameter.LandscapeServerType, Constants.LANDSCAPE_SERVER_TYPES);
		// The only allowed value this method adds for SelectedFeatures is the key string of
		// SLD_AGENT.
		parameters.addValidValues(Parameter.SelectedFeatures, FeatureKey.SLD_AGENT.getKey());
		// The default folder is the 32-bit Program Files location, which matches the X86 platform
		// given to every product above.
		parameters.addDefaultValue(Parameter.InstallationFolder, "c:\\Program Files (x86)\\SAP");
		// The default certificate action is the literal "self" unless another value is supplied.
		parameters.addDefaultValue(Parameter.SldSecurityCertificateAction, "self");
		// InstallationPropertiesFile, PathToAdminGuide and SldSecurityCertificateAction are not in
		// this list, so they stay out of the set opened for modification.
		parameters.enableModification(
				Parameter.InstallationFolder, Parameter.SelectedFeatures,
				Parameter.LocalNetworkAddress, Parameter.SiteUserID, Parameter.SiteUserPassword, Parameter.ServicePort,
				Parameter.LandscapeInstallationType, Parameter.LandscapeServerProtocol, Parameter.LandscapeServerType,
				Parameter.LandscapeServerAddress, Parameter.LandscapeServerPort, Parameter.SiteUserID, Parameter.SiteUserPassword);
	}

	/**
	 * Registers every wizard step with the navigator in the order of these add calls. Steps that
	 * collect or show input are flagged INTERACTIVE, and four of them are also flagged OPTIONAL.
	 */
	@Override
	public void registerSteps(WizardNavigator navigator) {
		// The welcome step is built inline with StepBuilder and has a collector only for GRAPHIC
		// mode, which creates a WelcomePanel on demand through the supplier.
		navigator.add(
				new StepBuilder(wizard, "installer-step-welcome")
						.withCollector(InstallWizard.WizardMode.GRAPHIC, () -> new WelcomePanel(wizard))
						.create(),
				NavigableStep.Attribute.INTERACTIVE
		);
		// The preparation step and the two legacy detection steps are added with no attributes,
		// unlike most later steps.
		navigator.add(new InitialPreparationStep(wizard));
		navigator.add(new LegacyFeatureDetectionStep(wizard));
		navigator.add(new LegacySettingsDetectionStep(wizard));
		// The detection-output step applies only under the COMPONENT_DETECTION purpose and has a
		// collector only for SILENT mode, yet it is still flagged INTERACTIVE.
		navigator.add(new StepBuilder(wizard, "installer-step-detection-of-features-output")
				.withRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.COMPONENT_DETECTION))
				.withCollector(InstallWizard.WizardMode.SILENT, () -> new FeatureDetectionCollector(wizard))
				.create(), NavigableStep.Attribute.INTERACTIVE);

		// FeatureDetectionStep and FeatureHardwareStep below are added with no attributes.
		navigator.add(new FeatureDetectionStep(wizard));
		// The OPTIONAL flag appears on this step and on ServicePortStep, UniversalCertificateStep
		// and WindowsDomainAuthenticationStep.
		navigator.add(new InstallFolderStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
		navigator.add(new FeatureSelectionStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new FeatureHardwareStep(wizard));
		navigator.add(new NetworkAddressStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new ServicePortStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
		// The landscape, certificate, database, licence-server and domain steps follow feature
		// selection and the network address step.
		navigator.add(new SLDInstallationTypeStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new SiteUserStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new UniversalCertificateStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
		navigator.add(new MssqlDatabaseStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new LicenseServerModeStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new WindowsDomainAuthenticationStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
		navigator.add(new SLDServerStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		// Review comes before the install and rollback progress steps, and the result step follows
		// both.
		navigator.add(new ReviewStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new InstallProgressStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new RollbackProgressStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		navigator.add(new ResultStep(wizard), NavigableStep.Attribute.INTERACTIVE);
		// The finish step mirrors the welcome step: it is built inline and has only a GRAPHIC-mode
		// collector, which creates a FinishPanel.
		navigator.add(
				new StepBuilder(wizard, "installer-step-finish")
						.withCollector(InstallWizard.WizardMode.GRAPHIC, () -> new FinishPanel(wizard))
						.create(),
				NavigableStep.Attribute.INTERACTIVE
		);
	}
}
