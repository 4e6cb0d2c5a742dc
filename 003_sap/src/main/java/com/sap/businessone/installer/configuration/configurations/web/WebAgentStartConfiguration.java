/*
 * Sets up a wizard run that starts the agent on each machine listed in the landscape data. Each
 * machine becomes one RpmFeature under the root, allowed only the RECONFIGURE purpose. Its action,
 * chosen by the machine's OS, is attached to the RECONFIGURE phase. The run has three steps:
 * preparation, temporary user credentials and progress.
 */
package com.sap.businessone.installer.configuration.configurations.web;

import static com.sap.businessone.installer.wizard.navigation.NavigableStep.Attribute.INTERACTIVE;

import com.sap.businessone.installer.actions.linux.web.LinuxAgentStartAction;
import com.sap.businessone.installer.actions.windows.web.WindowsAgentStartAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.RpmFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.step.bootstrap.TemporaryUserCredentialsStep;
import com.sap.businessone.installer.wizard.step.generic.InitialPreparationWebStep;
import com.sap.businessone.installer.wizard.step.shared.InstallProgressStep;
import com.sap.businessone.sld.model.ILandscapeExecution;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

public class WebAgentStartConfiguration extends Configuration {

	private final ILandscapeExecution execution;
	private final LandscapeDesignerInterface designer;

	/**
	 * Both fields are set before the machine loop, because createFeature reads execution when it
	 * builds each action.
	 */
	public WebAgentStartConfiguration(InstallWizard wizard, ILandscapeExecution execution, LandscapeDesignerInterface designer, LandscapeData data) {
		super(wizard);
		this.execution = execution;
		this.designer = designer;

		data.getMachines().stream()
				.map(ldm -> createFeature(ldm.name(), ldm.os()))
				.forEach(features().getRoot()::add);
	}

	private Feature createFeature(String address, String os) {
		// The key joins the agent key and the machine name with an underscore, for example "<agent
		// key>_host1" for the machine "host1". Each machine therefore gets its own feature key.
		String key = FeatureKey.SLD_AGENT.getKey() + "_" + address;

		Feature feature = new RpmFeature(wizard, key);
		feature.allowPurpose(Purpose.RECONFIGURE);
		// Every feature gets the same fixed installed version, and no new version is set here.
		feature.setVersionInstalled(new FeatureVersion(1, 0, 0, 0, 0));
		// The MACHINE, MACHINE_OS and MACHINE_ACTION properties carry the target machine, its OS
		// and the fixed action "START".
		feature.setProperty("MACHINE", address);
		feature.setProperty("MACHINE_OS", os);
		feature.setProperty("MACHINE_ACTION", "START");

		// The OS is upper-cased before the match, so "Windows", "windows" and "WINDOWS" all select
		// the Windows start action.
		switch (os.toUpperCase()) {
			case "WINDOWS" -> feature.addAction(InstallPhase.RECONFIGURE, new WindowsAgentStartAction(execution));
			case "LINUX" -> feature.addAction(InstallPhase.RECONFIGURE, new LinuxAgentStartAction(execution));
		}

		return feature;
	}

	@Override
	public final String translationId() {
		return "web.agent.start";
	}

	@Override
	public final void registerSteps(WizardNavigator navigator) {
		navigator.add(new InitialPreparationWebStep(wizard));
		navigator.add(new TemporaryUserCredentialsStep(wizard, designer), INTERACTIVE);
		navigator.add(new InstallProgressStep(wizard, execution), INTERACTIVE);
	}
}
