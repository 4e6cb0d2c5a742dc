/*
 * Sets up the wizard run that bootstraps a landscape agent on a remote Windows or Linux machine.
 * The constructor first marks which parameters may be edited, then copies the landscape connection
 * details into parameters, then builds the feature tree. That tree has two parallel chains, MSI
 * and RPM, each running from the agent feature through Java down to support. The landscape
 * execution object is passed on to the bootstrap actions and to the steps that need it.
 * registerSteps fixes the page order, from preparation through credentials, share setup, feature
 * selection, restart and review to the progress page.
 */
package com.sap.businessone.installer.configuration.configurations.web;

import static com.sap.businessone.installer.configuration.parameters.Parameter.B1ServiceUser;
import static com.sap.businessone.installer.configuration.parameters.Parameter.B1ServiceUserPassword;
import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachineType;
import static com.sap.businessone.installer.configuration.parameters.Parameter.InstallationFolder;
import static com.sap.businessone.installer.configuration.parameters.Parameter.InstallationPropertiesFile;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerAddress;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerPort;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerProtocol;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LocalNetworkAddress;
import static com.sap.businessone.installer.configuration.parameters.Parameter.RepositoryPassword;
import static com.sap.businessone.installer.configuration.parameters.Parameter.RepositoryPath;
import static com.sap.businessone.installer.configuration.parameters.Parameter.RepositoryUser;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SelectedFeatures;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SiteUserID;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SiteUserPassword;
import static com.sap.businessone.installer.wizard.navigation.NavigableStep.Attribute.INTERACTIVE;

import com.sap.businessone.installer.actions.linux.web.LinuxAgentBootstrapAction;
import com.sap.businessone.installer.actions.windows.web.WindowsAgentBootstrapAction;
import com.sap.businessone.installer.actions.windows.web.WindowsRebootAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Feature.FeatureType;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.MsiProduct;
import com.sap.businessone.installer.configuration.components.component.RpmFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.components.component.attribute.Platform;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.step.bootstrap.AddLogicalMachineStep;
import com.sap.businessone.installer.wizard.step.bootstrap.BootstrapFeatureSelectionStep;
import com.sap.businessone.installer.wizard.step.bootstrap.CredentialsLinuxFingerprintStep;
import com.sap.businessone.installer.wizard.step.bootstrap.CredentialsLinuxStep;
import com.sap.businessone.installer.wizard.step.bootstrap.CredentialsWindowsStep;
import com.sap.businessone.installer.wizard.step.bootstrap.RestartMachineStep;
import com.sap.businessone.installer.wizard.step.bootstrap.SharePreparationLinuxStep;
import com.sap.businessone.installer.wizard.step.bootstrap.SharePreparationWindowsStep;
import com.sap.businessone.installer.wizard.step.generic.InitialPreparationWebStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;
import com.sap.businessone.installer.wizard.step.shared.InstallProgressStep;
import com.sap.businessone.sld.model.ILandscapeExecution;

public class WebAgentBootstrapConfiguration extends Configuration {

	/**
	 * The landscape execution handle, given to every bootstrap action and to the steps that take
	 * it, so all of them work against one execution.
	 */
	private final ILandscapeExecution execution;

	/**
	 * The field must be assigned before setFeatures runs, because the bootstrap actions built
	 * there capture it. Parameter setup also runs before the feature tree is built.
	 */
	public WebAgentBootstrapConfiguration(InstallWizard wizard, ILandscapeExecution execution, LandscapeData data) {
		super(wizard);
		this.execution = execution;
		setParameters(parameters());
		setLandscapeParameters(parameters(), data);
		setFeatures(features().getRoot());
	}

	@Override
	public final String translationId() {
		return "web.bootstrap";
	}

	private void setParameters(ParameterAccess parameters) {
		// Limits BootstrapRemoteMachineType to the two values "Linux" and "Windows".
		parameters.addValidValues(BootstrapRemoteMachineType, "Linux", "Windows");
		// Lists the parameters that stay editable. This covers the connection, site credentials,
		// service user, repository and selected features.
		parameters.enableModification(
				SelectedFeatures, LocalNetworkAddress, InstallationFolder,
				LandscapeServerProtocol, LandscapeServerPort, LandscapeServerAddress,
				SiteUserID, SiteUserPassword,
				SelectedFeatures, B1ServiceUser, B1ServiceUserPassword,
				RepositoryPath, RepositoryUser, RepositoryPassword
		);
	}

	private void setLandscapeParameters(ParameterAccess parameters, LandscapeData data) {
		// Takes one connection from the landscape data, and each of its parts is written into its
		// own parameter below.
		LandscapeData.LandscapeConnection connection = data.getLandscape();

		// The properties file name is a fixed literal here, not a value taken from the landscape
		// data.
		parameters.setValue(InstallationPropertiesFile, ".installer.properties");
		parameters.setValue(LandscapeServerProtocol, connection.protocol());
		parameters.setValue(LandscapeServerAddress, connection.address());
		parameters.setValue(LandscapeServerPort, connection.port());
		parameters.setValue(SiteUserID, connection.user());
		parameters.setValue(SiteUserPassword, connection.password());
	}

	/**
	 * Builds two chains of features side by side, MSI features tied to their MsiProduct and RPM
	 * features with no product. Both chains are added under the same root.
	 */
	private void setFeatures(Feature root) {
		// Each MsiProduct is given an x86 platform and a fixed product code. The two support
		// features share the setup-files product, while the agent has its own.
		MsiProduct b1Setup = new MsiProduct(wizard, "B1SetupFiles", Platform.X86, "{1aafcf9a-0742-4318-8527-f5d8a927ec92}");
		MsiProduct b1SldAgent = new MsiProduct(wizard, "B1SLDAgent", Platform.X86, "{923fa7b8-98aa-4bd1-9b77-85ee181dadcb}");

		Feature msiJava = createFeature(FeatureKey.JAVA, FeatureType.SYSTEM, b1Setup);
		Feature msiSupport = createFeature(FeatureKey.SUPPORT, FeatureType.SYSTEM, b1Setup);
		Feature msiSldAgent = createFeature(FeatureKey.SLD_AGENT, FeatureType.DEFAULT, b1SldAgent);

		root.add(msiJava, msiSupport, msiSldAgent);

		// The chain runs agent, then Java, then support, so the agent depends on Java and Java
		// depends on support.
		msiJava.addDependency(msiSupport);
		msiSldAgent.addDependency(msiJava);

		// Two INSTALL actions are added to the agent, the bootstrap and then the reboot, in that
		// order.
		msiSldAgent.addAction(InstallPhase.INSTALL, new WindowsAgentBootstrapAction(execution));
		msiSldAgent.addAction(InstallPhase.INSTALL, new WindowsRebootAction());


		// Passing null as the product makes createFeature build an RpmFeature with an "RPM-"
		// prefix. This side uses the JAVA64 key where the MSI side uses JAVA.
		Feature rpmJava = createFeature(FeatureKey.JAVA64, FeatureType.SYSTEM, null);
		Feature rpmSupport = createFeature(FeatureKey.SUPPORT, FeatureType.SYSTEM, null);
		Feature rpmSldAgent = createFeature(FeatureKey.SLD_AGENT, FeatureType.DEFAULT, null);

		root.add(rpmJava, rpmSupport, rpmSldAgent);

		rpmJava.addDependency(rpmSupport);
		rpmSldAgent.addDependency(rpmJava);

		// The RPM agent gets only the Linux bootstrap action, with no reboot action.
		rpmSldAgent.addAction(InstallPhase.INSTALL, new LinuxAgentBootstrapAction(execution));


		// Gives every feature in the stream, across both chains, the same fixed new version.
		features().stream().forEach(feature -> feature.setVersionNew(new FeatureVersion(9, 30, 0, 0, 0)));
	}

	/**
	 * Chooses the package type from whether a product is given, so null means RPM and non-null
	 * means MSI. For example, a key whose getKey() is "X" becomes "MSI-X" with a product and
	 * "RPM-X" without one. This keeps the identifiers apart when both chains use the same key.
	 */
	private Feature createFeature(FeatureKey key, FeatureType type, MsiProduct product) {
		String swPackage = product == null ? "RPM" : "MSI";
		String identifier = String.format("%s-%s", swPackage, key.getKey());
		Feature feature = product == null
				? new RpmFeature(wizard, identifier, type)
				: new MsiFeature(wizard, identifier, type, product);

		// Stores the bare key and the package type as properties, beside the identifier that
		// combines them.
		feature.setProperty("ID", key.getKey());
		feature.setProperty("PACKAGE-TYPE", swPackage);

		return feature;
	}

	@Override
	public final void registerSteps(WizardNavigator navigator) {
		navigator.add(new InitialPreparationWebStep(wizard));
		navigator.add(new AddLogicalMachineStep(wizard, execution), INTERACTIVE);
		navigator.add(new CredentialsWindowsStep(wizard), INTERACTIVE);
		navigator.add(new CredentialsLinuxFingerprintStep(wizard), INTERACTIVE);
		navigator.add(new CredentialsLinuxStep(wizard), INTERACTIVE);
		navigator.add(new SharePreparationWindowsStep(wizard));
		navigator.add(new SharePreparationLinuxStep(wizard));
		navigator.add(new BootstrapFeatureSelectionStep(wizard));
		navigator.add(new RestartMachineStep(wizard), INTERACTIVE);
		navigator.add(new ReviewStep(wizard), INTERACTIVE);
		navigator.add(new InstallProgressStep(wizard, execution), INTERACTIVE);
	}
}
