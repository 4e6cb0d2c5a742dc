/*
 * Upgrades the agent on the target Windows machine by mounting the logs and software shares,
 * writing a properties file that selects B1SLDAgent, and running install-console.exe from the
 * software share in silent install mode. onUpgrade assigns the filesystem and system fields before
 * mountShares and mountShare use them. It copies the wizard log before checking the exit code, so
 * the log is kept even when the upgrade fails, and a non-zero exit then throws with the wizard's
 * code.
 */
package com.sap.businessone.installer.actions.windows.web;

import com.sap.businessone.installer.actions.AgentUpgradeAction;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.OperationFailedException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.SharedFolder;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.List;
import java.util.regex.Matcher;

public final class WindowsAgentUpgradeAction extends AgentUpgradeAction {

	private String repositoryLogs;
	private String repositorySoftware;
	private FilesystemAccess targetFilesystem;
	private SystemAccess targetSystem;

	public WindowsAgentUpgradeAction(ILandscapeExecution execution) {
		super(execution);
	}

	@Override
	protected int onUpgrade(WizardContext context, Machine targetMachine) {

		targetFilesystem = targetMachine.accessFilesystem();
		targetSystem = targetMachine.accessSystem();

	    // Both mounts happen here; a failed mount throws with code -1 before any file is written.
	    mountShares(context.getRepositoryManager(), context.configuration());

		//Create installation properties file
		final String PROPERTIES_FOLDER = "%TEMP%\\scsw";
		final String PROPERTIES_FILE = PROPERTIES_FOLDER + "\\upgrade.properties";

		targetFilesystem.createDirectory(PROPERTIES_FOLDER);
		// Same content as the uninstall action writes, but stored in upgrade.properties.
		targetFilesystem.write(PROPERTIES_FILE, "SELECTED_FEATURES=B1SLDAgent");
				
		// Needs repositorySoftware, which mountShares set just above.
		String wizardExe = repositorySoftware + "\\Packages\\ComponentsWizard\\install-console.exe";
		ReturnValue result = runWizard(targetMachine.accessShell(), wizardExe, PROPERTIES_FILE);
		
		// Copy logs
		copyLogs(targetMachine, result.getOutputLines());

		result.hasCodeOrElseThrow(0, () -> new OperationFailedException(result.getCode(), "Unable to upgrade"));

		return 0;
	}

	private void mountShares(RepositoryManager manager, Configuration config) {

		repositoryLogs = targetFilesystem.normalize(mountShare(manager.getSharedFolder(RepositoryManager.ShareType.LOGS)),
													config.parameters().getValue(Parameter.BootstrapLogFolder));

		repositorySoftware = targetFilesystem.normalize(mountShare(manager.getSharedFolder(RepositoryManager.ShareType.SOFTWARE)));
	}	

	private String mountShare(SharedFolder folder) {
		
		String mountPoint = "\\\\" + folder.getHostAlias() + "\\" + folder.getShareName();

		if (!targetSystem.mount(folder, mountPoint)) {
			throw new OperationFailedException(-1, "Unable to mount share " + folder.getType());
		}
		
		// Returns the raw UNC path with its subfolders; mountShares normalizes it.
		return mountPoint + "\\" + folder.getSubfolders();
	}

	private ReturnValue runWizard(ShellAccess shell, String wizardExePath, String propertiesPath) {

		// The full executable path is passed, so no cd runs first, unlike the uninstall action.
		ShellCommand command = new ShellCommand().addArgument(wizardExePath)
												 .addArgument("--install", "silent")
												 .addArgument("-f", propertiesPath);

		return shell.execute(command);
	}

	private void copyLogs(Machine machine, List<String> output) {

	    // Same log search as the other agent actions: the first whole-line REGEX_LOG match, or
	    // empty, which skips the copy with a warning.
	    String wizardLogPath = output.stream().map(REGEX_LOG::matcher)
	    										.filter(Matcher::matches)
	    										.map(matcher -> matcher.group("path").trim())
	    										.findFirst()
	    										.orElse("");
		
		if (wizardLogPath.isEmpty()) {
			LOGGER.warning(machine, "Boostrap log file has not been generated");
			return;
		}

		// Create destination directory
		machine.accessFilesystem().createDirectory(repositoryLogs);
		
		ReturnValue result = machine.accessShell()
									.execute("cmd", "/C", "echo D | xcopy \"" + wizardLogPath + "\" \"" + repositoryLogs + "\" /s /e /i /c /y");

		if (result.hasCode(0)) {
			LOGGER.info(machine, "Uninstall log succesfully copied");	
		} else {
			LOGGER.warning(machine, "Failed to copy uninstall log");
		}
	}
}
