/*
 * Deploys an agent on the target Windows machine: it writes the exported parameters to a
 * properties file, runs the components wizard from the software share in silent install mode,
 * copies the wizard's log to the logs share and deletes the properties file. onBootstrap fills the
 * shell, filesystem and repository path fields that runWizard and copyLogs read, so those helpers
 * work only after it has set them. The wizard exit code alone decides SUCCESS or FAIL; a failed
 * log copy is only logged.
 */
package com.sap.businessone.installer.actions.windows.web;

import com.sap.businessone.installer.actions.AbstractAction;
import com.sap.businessone.installer.actions.AgentBootstrapAction;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class WindowsAgentBootstrapAction extends AgentBootstrapAction {

	private final static WizardLogger LOGGER = LoggerFactory.getLogger(WindowsAgentBootstrapAction.class);

	/**
	 * Applied with matches() to whole output lines, so a line must start with Log File Path: and
	 * end in .log; for Log File Path: C:\logs\wizard.log the path group is " C:\logs\wizard.log",
	 * which copyLogs trims.
	 */
	private final static Pattern REGEX_LOG = Pattern.compile("Log File Path:(?<path>.*[.]log)");
	private final static String PROPERTIES_FOLDER = "%TEMP%\\scsw";
	private final static String PROPERTIES_FILE = PROPERTIES_FOLDER + "\\install.properties";
	
	private String repositorySoftware;
	private String repositoryLogs;
	private ShellAccess targetShell;
	private FilesystemAccess targetFilesystem;

	public WindowsAgentBootstrapAction(ILandscapeExecution execution) {
		super(execution);
	}

	@Override
	protected AbstractAction.ActionProcessingStatus onBootstrap(WizardContext context) {

		LOGGER.info(context, "Deploying SLDAgent on remote machine");

		targetShell = context.targetMachine().accessShell();
		targetFilesystem = context.targetMachine().accessFilesystem();
		repositorySoftware = targetFilesystem.normalize(context.getRepositoryManager().getAccessPath(RepositoryManager.ShareType.SOFTWARE));

		repositoryLogs = targetFilesystem.normalize(context.getRepositoryManager().getAccessPath(RepositoryManager.ShareType.LOGS), 
													context.parameters().getValue(Parameter.BootstrapLogFolder));

		//Create installation properties file
		targetFilesystem.createDirectory(PROPERTIES_FOLDER);
		// Written before the wizard starts because the wizard receives this file through -f.
		targetFilesystem.write(PROPERTIES_FILE, getInstallationProperties(context.parameters()));
				
		ReturnValue result = runWizard(PROPERTIES_FILE);
		
		// Copy logs
		copyLogs(context.targetMachine(), result.getOutputLines());
		
		// Delete properties file
		deletePropertiesFile(context.targetMachine(), PROPERTIES_FILE);
		
		// Logs are copied and the file is deleted before this check, so both happen whether or not
		// the wizard succeeded.
		return result.hasCode(0) ? AbstractAction.ActionProcessingStatus.SUCCESS : AbstractAction.ActionProcessingStatus.FAIL;
	}

	/**
	 * Keeps only exported parameters that have a value and writes one name=value line for each,
	 * using the parameter's string form, joined by newlines with no trailing one; two parameters
	 * give A=1\nB=2, and none gives an empty string.
	 */
	private String getInstallationProperties(ParameterAccess parameters) {

		return Parameter.stream().filter(Parameter::isExported).filter(parameters::hasValue)
								 .map(p -> String.format("%s=%s", p, parameters.getValue(p)))
								 .collect(Collectors.joining("\n"));
	}

	private void deletePropertiesFile(Machine machine, String filepath) {

		if (filepath == null) {return;}

		machine.accessFilesystem().delete(filepath);
	}

	private ReturnValue runWizard(String propFilePath) {
		
		// Built from repositorySoftware, so onBootstrap must set that field before calling this.
		String wizardExe = repositorySoftware + "\\Packages\\ComponentsWizard\\install-console.exe";

		return targetShell.execute(wizardExe, "--install", "silent", "-f", propFilePath);
	}

	private void copyLogs(Machine machine, List<String> output) {

	    String wizardLogPath = output.stream().map(REGEX_LOG::matcher)
	    										.filter(Matcher::matches)
	    										.map(matcher -> matcher.group("path").trim())
	    										.findFirst()
	    										.orElse("");
		
		// No matching line means no log path is known, so the copy is skipped with a warning.
		if (wizardLogPath.isEmpty()) {
			LOGGER.warning(machine, "Boostrapp log files has not been generated");
			return;
		}

		// echo D answers xcopy's file-or-directory prompt for the destination; /s /e copy
		// subfolders including empty ones, /i treats the destination as a folder, /c continues
		// past errors and /y overwrites without asking.
		ReturnValue result = machine.accessShell()
									.execute("cmd", "/C", "echo D | xcopy \"" + wizardLogPath + "\" \"" + repositoryLogs + "\" /s /e /i /c /y");

		if (result.hasCode(0)) {
			LOGGER.info(machine, "Boostrapp logs succesfully copied");	
		} else {
			LOGGER.warning(machine, "Boostrapp fail to copy logs");
		}
	}

	@Override
	public String toString() {
		return "WindowsAgentBootstrapAction";
	}
}
