/*
 * Starts the agent's Windows service on the target machine after mounting the working share,
 * exporting it to the target shell as INSTALL_SCRIPT_TEMP_DIR and checking that the support
 * feature has an installation folder. A failed mount, a missing installation or a non-zero exit
 * from net start each ends in an OperationFailedException.
 */
package com.sap.businessone.installer.actions.windows.web;

import com.sap.businessone.installer.actions.AgentStartAction;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.exceptions.OperationFailedException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.SharedFolder;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

public final class WindowsAgentStartAction extends AgentStartAction {

	private String repositoryUtils;

	public WindowsAgentStartAction(ILandscapeExecution execution) {
		super(execution);
	}

	@Override
	protected void onStart(WizardContext context, Machine targetMachine) {

		RepositoryManager manager = context.getRepositoryManager();
		repositoryUtils = mountShare(targetMachine, manager.getSharedFolder(RepositoryManager.ShareType.WORKING_SHARE));

		// Environment
		targetMachine.accessShell().setEnv("INSTALL_SCRIPT_TEMP_DIR", repositoryUtils);

		// Verify software is installed
		String installDir = targetMachine.accessSoftware().findInstallationFolder(FeatureKey.SUPPORT.getKey());
		// A missing installation throws with code ERROR_NOT_FOUND before any start attempt.
		if (installDir.isEmpty()) {
			throw new OperationFailedException(ERROR_NOT_FOUND, "Software is not installed");	
		}

		// net start SLDAgentOP starts the Windows service of that name; on failure its exit code
		// becomes the exception code.
		ReturnValue result = targetMachine.accessShell()
										  .execute("net", "start", "SLDAgentOP");
		
		result.hasCodeOrElseThrow(0, () -> new OperationFailedException(result.getCode(), "Failed to start SLD Agent"));
	}

	private String mountShare(Machine machine, SharedFolder folder) {
		
		String mountPoint = "\\\\" + folder.getHostAlias() + "\\" + folder.getShareName();

		// A false mount result throws with code -1 before any path is returned.
		if (!machine.accessSystem().mount(folder, mountPoint)) {
			throw new OperationFailedException(-1, "Unable to mount share " + folder.getType());
		}
		
		return machine.accessFilesystem().normalize(mountPoint + "\\" + folder.getSubfolders());
	} 
}
