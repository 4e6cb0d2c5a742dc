/*
 * Sets up a wizard run that upgrades the agent on each machine listed in the landscape data. The
 * constructor loop builds one RpmFeature per machine, allowing the UPGRADE and REINSTALL purposes.
 * It sets the installed version from the machine's reported agent version and the new version from
 * the software repository version. The upgrade action is chosen by OS and tied to the UPGRADE
 * phase, and each feature is added straight to the root.
 */
package com.sap.businessone.installer.configuration.configurations.web;

import static com.sap.businessone.installer.wizard.navigation.NavigableStep.Attribute.INTERACTIVE;

import com.sap.businessone.installer.actions.linux.web.LinuxAgentUpgradeAction;
import com.sap.businessone.installer.actions.windows.web.WindowsAgentUpgradeAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.RpmFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.step.bootstrap.TemporaryUserCredentialsStep;
import com.sap.businessone.installer.wizard.step.generic.InitialPreparationWebStep;
import com.sap.businessone.installer.wizard.step.shared.InstallProgressStep;
import com.sap.businessone.sld.model.ILandscapeExecution;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

public class WebAgentUpgradeConfiguration extends Configuration {

	private final ILandscapeExecution execution;
	private final LandscapeDesignerInterface designer;

	/**
	 * Fields are assigned before the loop, because each upgrade action built inside it captures
	 * execution.
	 */
	public WebAgentUpgradeConfiguration(InstallWizard wizard, ILandscapeExecution execution, LandscapeDesignerInterface designer, LandscapeData data) {
		super(wizard);
		this.execution = execution;
		this.designer = designer;

		for (LandscapeData.Machine ldm : data.getMachines()) {
			// Gives the same per-machine key as the start and uninstall runs, for example "<agent
			// key>_host1" for the machine "host1".
			String key = FeatureKey.SLD_AGENT.getKey() + "_" + ldm.name();

			Feature feature = new RpmFeature(wizard, key);
			// Allows both UPGRADE and REINSTALL, unlike the single purpose used by the start and
			// uninstall runs.
			feature.allowPurpose(Purpose.UPGRADE, Purpose.REINSTALL);
			feature.setVersionInstalled(new FeatureVersion(new Version(ldm.versionOfAgent())));
			// Every machine gets the same new version, taken from the repository, while its
			// installed version comes from its own record.
			feature.setVersionNew(new FeatureVersion(new Version(data.getVersionOfSoftwareRepository())));
			feature.setProperty("MACHINE", ldm.name());
			feature.setProperty("MACHINE_OS", ldm.os());
			feature.setProperty("MACHINE_ACTION", "UPGRADE");

			// The OS is upper-cased, so a match does not depend on case. The chosen action runs in
			// the UPGRADE phase.
			switch (ldm.os().toUpperCase()) {
				case "WINDOWS" -> feature.addAction(InstallPhase.UPGRADE, new WindowsAgentUpgradeAction(execution));
				case "LINUX" -> feature.addAction(InstallPhase.UPGRADE, new LinuxAgentUpgradeAction(execution));
			}

			features().getRoot().add(feature);
		}
	}

	@Override
	public final String translationId() {
		return "web.agent.upgrade";
	}

	@Override
	public final void registerSteps(WizardNavigator navigator) {
		navigator.add(new InitialPreparationWebStep(wizard));
		navigator.add(new TemporaryUserCredentialsStep(wizard, designer), INTERACTIVE);
		navigator.add(new InstallProgressStep(wizard, execution), INTERACTIVE);
	}
}
