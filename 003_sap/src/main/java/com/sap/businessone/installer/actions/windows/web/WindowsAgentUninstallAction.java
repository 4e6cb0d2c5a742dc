/*
 * Uninstalls the agent from the target Windows machine: it mounts the logs and working shares,
 * checks that the support feature's setup files folder exists, writes a properties file selecting
 * B1SLDAgent, and runs setup-console.exe from that folder in silent uninstall mode. onUninstall
 * assigns the filesystem, shell and system fields that mountShares, mountShare and runWizard use
 * before calling them. The wizard log is copied before the exit code is checked, so it is kept
 * even when the uninstall fails.
 */
package com.sap.businessone.installer.actions.windows.web;

import com.sap.businessone.installer.actions.AgentUninstallAction;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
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

public final class WindowsAgentUninstallAction extends AgentUninstallAction {

	private String repositoryLogs;
	private String repositoryUtils;
	private FilesystemAccess targetFilesystem;
	private ShellAccess targetShell;
	private SystemAccess targetSystem;

	public WindowsAgentUninstallAction(ILandscapeExecution execution) {
		super(execution);
	}

	@Override
	protected int onUninstall(WizardContext context, Machine targetMachine) {

		targetFilesystem = targetMachine.accessFilesystem();
		targetShell = targetMachine.accessShell();
		targetSystem = targetMachine.accessSystem();

	    // Mounting comes before the install check, so a share failure throws with code -1 even on
	    // a machine without the software.
	    mountShares(context.getRepositoryManager(), context.configuration());

		// Verify software installed
		String installFolder = findInstallationFolder(targetMachine);
		// An empty result from findInstallationFolder means the support feature was not found; the
		// exception carries code 0.
		if (installFolder.isEmpty()) {
			throw new OperationFailedException(0, "Software is not installed");	
		}

		//Create installation properties file
		final String PROPERTIES_FOLDER = "%TEMP%\\scsw";
		final String PROPERTIES_FILE = PROPERTIES_FOLDER + "\\uninstall.properties";

		targetFilesystem.createDirectory(PROPERTIES_FOLDER);
		targetFilesystem.write(PROPERTIES_FILE, "SELECTED_FEATURES=B1SLDAgent");

		ReturnValue result = runWizard(installFolder, PROPERTIES_FILE);
		
		// Copy logs
		copyLogs(targetMachine, result.getOutputLines());

		// Checked after copyLogs, so the log is saved before a non-zero exit throws with the
		// wizard's code.
		result.hasCodeOrElseThrow(0, () -> new OperationFailedException(result.getCode(), "Unable to uninstall"));

		return 0;
	}

	private String findInstallationFolder(Machine machine) {

		String installDir = machine.accessSoftware().findInstallationFolder(FeatureKey.SUPPORT.getKey());

		// Returns empty instead of normalizing so the caller can test isEmpty; otherwise the
		// folder name SAP Business One SetupFiles is passed to normalize with the install
		// directory.
		if (installDir.isEmpty()) {
			return "";
		}

		return machine.accessFilesystem().normalize(installDir, "SAP Business One SetupFiles");
	}

	private void mountShares(RepositoryManager manager, Configuration config) {

		// The logs path is normalized with the BootstrapLogFolder value; the working share path is
		// then stored and exported to the target shell as INSTALL_SCRIPT_TEMP_DIR.
		repositoryLogs = targetFilesystem.normalize(mountShare(manager.getSharedFolder(RepositoryManager.ShareType.LOGS)),
													config.parameters().getValue(Parameter.BootstrapLogFolder));

		repositoryUtils = targetFilesystem.normalize(mountShare(manager.getSharedFolder(RepositoryManager.ShareType.WORKING_SHARE)));

		// Setting up environment
		targetShell.setEnv("INSTALL_SCRIPT_TEMP_DIR", repositoryUtils);
	}	

	private String mountShare(SharedFolder folder) {
		
		String mountPoint = "\\\\" + folder.getHostAlias() + "\\" + folder.getShareName();

		if (!targetSystem.mount(folder, mountPoint)) {
			throw new OperationFailedException(-1, "Unable to mount share " + folder.getType());
		}
		
		// Unlike the start action's version, this returns the path unnormalized, and mountShares
		// normalizes it.
		return mountPoint + "\\" + folder.getSubfolders();
	}

	private ReturnValue runWizard(String installPath, String propertiesPath) {

		// The executable below is named without a folder and runs after this cd to the install
		// folder; a non-zero cd exit throws before the wizard starts.
		ReturnValue resultCd = targetShell.execute("cd", installPath);

		resultCd.hasCodeOrElseThrow(0, () -> new OperationFailedException(resultCd.getCode(), "Unable to change directory"));
		
		ShellCommand command = new ShellCommand().addArgument("setup-console.exe")
												 .addArgument("--uninstall", "silent")
												 .addArgument("-f", propertiesPath);

		return targetShell.execute(command);
	}

	private void copyLogs(Machine machine, List<String> output) {

	    // REGEX_LOG and LOGGER are inherited; the first output line that matches in full gives the
	    // log path.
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
		
		// The logs folder is created first and copied with the same xcopy flags as the bootstrap
		// action; a failed copy only logs a warning.
		ReturnValue result = machine.accessShell()
									.execute("cmd", "/C", "echo D | xcopy \"" + wizardLogPath + "\" \"" + repositoryLogs + "\" /s /e /i /c /y");
		if (result.hasCode(0)) {
			LOGGER.info(machine, "Uninstall log succesfully copied");	
		} else {
			LOGGER.warning(machine, "Failed to copy uninstall log");
		}
	}
}
