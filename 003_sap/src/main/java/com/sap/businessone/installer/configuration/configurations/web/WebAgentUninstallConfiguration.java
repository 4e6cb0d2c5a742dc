/*
 * Sets up a wizard run that uninstalls the agent from each machine listed in the landscape data.
 * Each machine becomes one RpmFeature under the root, allowed only the UNINSTALL purpose. Its
 * installed version comes from the agent version the machine reports, and a fixed version is used
 * when that comes out empty. The run registers the same three steps as the start run: preparation,
 * temporary user credentials and progress.
 */
package com.sap.businessone.installer.configuration.configurations.web;

import static com.sap.businessone.installer.wizard.navigation.NavigableStep.Attribute.INTERACTIVE;

import com.sap.businessone.installer.actions.linux.web.LinuxAgentUninstallAction;
import com.sap.businessone.installer.actions.windows.web.WindowsAgentUninstallAction;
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

import java.util.List;

public class WebAgentUninstallConfiguration extends Configuration {

	private final ILandscapeExecution execution;
	private final LandscapeDesignerInterface designer;

	/**
	 * Fields are set before the stream runs, because createFeature passes execution to each
	 * uninstall action.
	 */
	public WebAgentUninstallConfiguration(InstallWizard wizard, ILandscapeExecution execution, LandscapeDesignerInterface designer, LandscapeData data) {
		super(wizard);
		this.execution = execution;
		this.designer = designer;

		// Produces one feature per machine, taking the name, OS and reported agent version from
		// each record.
		data.getMachines().stream()
				.map(ldm -> createFeature(ldm.name(), ldm.os(), ldm.versionOfAgent()))
				.forEach(features().getRoot()::add);
	}

	private Feature createFeature(String address, String os, List<Integer> agentVersion) {
		// For a machine named "host1" the key is the agent key followed by "_host1".
		String key = FeatureKey.SLD_AGENT.getKey() + "_" + address;

		Feature feature = new RpmFeature(wizard, key);
		feature.allowPurpose(Purpose.UNINSTALL);
		// The reported list of numbers is wrapped into a Version and then a FeatureVersion. If the
		// result reports itself empty, the fixed version on the next line is installed in its
		// place. Otherwise the reported version is kept.
		FeatureVersion version = new FeatureVersion(new Version(agentVersion));
		feature.setVersionInstalled(version.isEmpty() ? new FeatureVersion(1, 0, 0, 0, 0) : version);
		feature.setProperty("MACHINE", address);
		feature.setProperty("MACHINE_OS", os);
		// The MACHINE_ACTION value "UNINSTALL" tells this feature apart from the start and upgrade
		// runs, which use the same key pattern.
		feature.setProperty("MACHINE_ACTION", "UNINSTALL");

		// The OS is upper-cased before the match, and the action is tied to the UNINSTALL phase.
		switch (os.toUpperCase()) {
			case "WINDOWS" -> feature.addAction(InstallPhase.UNINSTALL, new WindowsAgentUninstallAction(execution));
			case "LINUX" -> feature.addAction(InstallPhase.UNINSTALL, new LinuxAgentUninstallAction(execution));
		}

		return feature;
	}

	@Override
	public final String translationId() {
		return "web.agent.uninstall";
	}

	@Override
	public final void registerSteps(WizardNavigator navigator) {
		navigator.add(new InitialPreparationWebStep(wizard));
		navigator.add(new TemporaryUserCredentialsStep(wizard, designer), INTERACTIVE);
		navigator.add(new InstallProgressStep(wizard, execution), INTERACTIVE);
	}
}
