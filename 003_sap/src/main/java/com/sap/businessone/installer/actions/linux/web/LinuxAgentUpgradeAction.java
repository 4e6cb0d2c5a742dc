/*
 * Upgrades the SLD agent on a Linux target by running the installer from the software share in
 * silent install mode. onUpgrade remounts both the log and software shares on the target and
 * writes a properties file selecting the agent feature. It then runs the installer, copies its
 * log, and checks the exit code last. Both path fields are set in onUpgrade before runWizard and
 * copyLogs read them.
 */
package com.sap.businessone.installer.actions.linux.web;

import com.sap.businessone.installer.actions.AgentUpgradeAction;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.OperationFailedException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.SharedFolder;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.List;
import java.util.regex.Matcher;

public final class LinuxAgentUpgradeAction extends AgentUpgradeAction {

    private String repositoryLogs;
    private String repositorySoftware;

    public LinuxAgentUpgradeAction(ILandscapeExecution landscape) {
        super(landscape);
    }

    @Override
    protected int onUpgrade(WizardContext wizardContext, Machine targetMachine) {
        final RepositoryManager manager = wizardContext.getRepositoryManager();
        repositoryLogs = remount(targetMachine, manager.getSharedFolder(RepositoryManager.ShareType.LOGS));
        repositoryLogs = repositoryLogs + "/" + wizardContext.parameters().getValue(Parameter.BootstrapLogFolder);
        // The installer path is built from this mount point, so the software share must be mounted
        // before runWizard is called.
        repositorySoftware = remount(targetMachine, manager.getSharedFolder(RepositoryManager.ShareType.SOFTWARE));

        final String path = "/tmp/scsw/upgrade.properties";

        targetMachine.accessFilesystem().createDirectory("/tmp/scsw");
        // Selects only the B1SLDAgent feature for the silent installer.
        targetMachine.accessFilesystem().write(path, "SELECTED_FEATURES=B1SLDAgent");

        final String wizard = repositorySoftware + "/Packages.Linux/ServerComponents/install";
        final ReturnValue result = runWizard(targetMachine.accessShell(), wizard, path);
        // The log copy comes before the exit-code check so a failed upgrade still keeps its log.
        copyLogs(targetMachine, result.getOutputLines());

        result.hasCodeOrElseThrow(0, () ->
                new OperationFailedException(result.getCode(), "Unable to upgrade"));
        return result.getCode();
    }

    /**
     * Unmounts first so that any earlier mount at the same point is replaced, ignoring the umount
     * exit code. For example, alias "software" and subfolders "b1\pkg" give
     * "/mnt/software/b1/pkg".
     */
    private String remount(Machine machine, SharedFolder folder) {
        final String mountPoint = "/mnt/" + folder.getType().getAlias();
        machine.accessShell().execute("umount", mountPoint);
        machine.accessSystem().mount(folder, mountPoint);
        return (mountPoint + "/" + folder.getSubfolders()).replace("\\", "/");
    }

    /**
     * The paired arguments produce the command line "<install> --install silent -f <properties>".
     */
    private ReturnValue runWizard(ShellAccess shell, String wizardExePath, String propertiesPath) {
        ShellCommand command = new ShellCommand()
                .addArgument(wizardExePath)
                .addArgument("--install", "silent")
                .addArgument("-f", propertiesPath);
        return shell.execute(command);
    }

    /**
     * Takes the first output line that fully matches REGEX_LOG and copies that file into
     * repositoryLogs. With no match it only warns, using the machine as the logging context.
     */
    private void copyLogs(Machine machine, List<String> output) {
        final String wizardLogPath = output.stream()
                .map(REGEX_LOG::matcher)
                .filter(Matcher::matches)
                .map(matcher -> matcher.group("path").trim())
                .findFirst()
                .orElse("");
        if (wizardLogPath.isEmpty()) {
            LOGGER.warning(machine, "Boostrap log file has not been generated");
            return;
        }

        machine.accessFilesystem().createDirectory(repositoryLogs);

        final ReturnValue result = machine.accessShell().execute("cp", wizardLogPath, repositoryLogs);
        if (result.hasCode(0)) {
            LOGGER.info(machine, "Uninstall log succesfully copied");
        } else {
            LOGGER.warning(machine, "Failed to copy uninstall log");
        }
    }
}
