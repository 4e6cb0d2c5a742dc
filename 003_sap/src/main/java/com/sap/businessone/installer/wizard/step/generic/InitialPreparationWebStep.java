/*
 * Mounts the installer repositories when the step initializes. On Linux and Windows it then
 * exports the working share path and a Java binary path as shell environment variables.
 * INSTALL_SCRIPT_TEMP_DIR is the shared state of the step: the validator and the panel both read
 * it to judge whether mounting worked. An empty value makes validation fail and hides the Next
 * button.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.io.IOException;

public final class InitialPreparationWebStep extends DefaultInstallWizardStep {

	public InitialPreparationWebStep(InstallWizard wizard) {
		super(wizard, "web-step-initial-preparation-linux");
		setCollector(InstallWizard.WizardMode.WEB, () -> new RepositoryPanel(wizard));
		addValidator(new RepositoryValidator());
	}

	@Override
	protected void onInitialize() {
		mountRepositories(wizard.getRepositoryManager());
	}

	/**
	 * On an operating system other than Linux or Windows neither variable is set, just as after a
	 * failed mount.
	 */
	private void mountRepositories(RepositoryManager manager) {
		try {
			manager.mountAll();
			String utilsPath = manager.getAccessPath(RepositoryManager.ShareType.WORKING_SHARE);
			switch (getMachine().accessSystem().getOperatingSystem()) {
			case Linux:
				getMachine().accessShell().setEnv("INSTALL_SCRIPT_TEMP_DIR", utilsPath);
				// JAVA_BIN is assembled from JRE_HOME on Linux and from JAVA_HOME plus
				// jre\bin\java.exe on Windows. If the source variable is unset, System.getenv
				// returns null and the text begins with "null".
				getMachine().accessShell().setEnv("JAVA_BIN",System.getenv("JRE_HOME")+"/bin/java");
				break;
			case Windows:
				getMachine().accessShell().setEnv("INSTALL_SCRIPT_TEMP_DIR", utilsPath);
				getMachine().accessShell().setEnv("JAVA_BIN",System.getenv("JAVA_HOME")+"\\jre\\bin\\java.exe");
				break;
			default:
				break;
			}
		} catch (IOException ignored) {
			// a failed mount leaves INSTALL_SCRIPT_TEMP_DIR empty, which the validator reports
		}
	}

	/**
	 * Reads the variable back from the target machine's shell, so success is judged by the shell
	 * state rather than by the mount call itself.
	 */
	final static class RepositoryValidator extends DefaultValidator {

		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			ShellAccess shell = context.targetMachine().accessShell();

			boolean mountFailed = shell.getEnv("INSTALL_SCRIPT_TEMP_DIR").trim().isEmpty();

			if (mountFailed) {
				throw new ValidationException(Translation.of("validation.repository.mount.fail"));
			}

		}
	}

	/**
	 * Explains the repository mount to the user and controls navigation according to the mount
	 * result.
	 */
	final static class RepositoryPanel extends AbstractWebPanel {

		RepositoryPanel(InstallWizard wizard) {
			super(wizard);

			setTitle(Translation.getString("Bootstrap.Praparation.repository.title"));

			addLayout(new WebTableLayout(1))
					.addEmptyRow()
					.addRow(row -> row.add(new WebLabel(Translation.of("Bootstrap.Praparation.repository.info"))))
					.addEmptyRow()
					.addRow(row -> row.add(new WebLabel(Translation.of("Bootstrap.Praparation.repository.correction"))));

		}

		@Override
		protected void onDisplay() {
			setupButtons();
		}

		/**
		 * Previous is always hidden. Next appears only when INSTALL_SCRIPT_TEMP_DIR is non-empty,
		 * so the user cannot move past a failed mount from this panel.
		 */
		private void setupButtons() {

			ShellAccess shell = wizard.getMachine().accessShell();
			boolean mountFailed = shell.getEnv("INSTALL_SCRIPT_TEMP_DIR").trim().isEmpty();

			setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> button.setVisible(false));
			setupButton(ButtonAccess.ButtonKey.NEXT, button -> button.setVisible(!mountFailed));

		}

	}

}
