/*
 * Removes the SLD agent from a Linux target by running the setup program from its installation
 * folder in silent uninstall mode. onUninstall remounts the log share on the target and checks
 * that the support feature is installed. It then writes a properties file selecting the agent
 * feature, runs the uninstaller, copies its log to the share, and only then checks the exit code.
 * The fields are filled at the start of onUninstall and read later by copyLogs.
 */
package com.sap.businessone.installer.actions.linux.web;

import com.sap.businessone.installer.actions.AgentUninstallAction;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.OperationFailedException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.SharedFolder;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.List;
import java.util.regex.Matcher;

public final class LinuxAgentUninstallAction extends AgentUninstallAction {

    private LoggingContext logContext;
    private String repositoryLogs;

    public LinuxAgentUninstallAction(ILandscapeExecution landscape) {
        super(landscape);
    }

    @Override
    protected int onUninstall(WizardContext wizardContext, Machine targetMachine) {
        logContext = wizardContext;
        // The log share is mounted on the target itself, so the later cp in copyLogs runs on that
        // machine and writes straight into the mounted path.
        repositoryLogs = remount(targetMachine, wizardContext.getRepositoryManager().getSharedFolder(RepositoryManager.ShareType.LOGS));
        repositoryLogs = repositoryLogs + "/" + wizardContext.parameters().getValue(Parameter.BootstrapLogFolder);

        final String installDir = targetMachine.accessSoftware().findInstallationFolder(FeatureKey.SUPPORT.getKey());
        // A missing installation folder aborts before the properties file is written or the
        // uninstaller runs.
        if (installDir.isEmpty()) {
            throw new OperationFailedException(0, "Software is not installed");
        }

        final String path = "/tmp/scsw/uninstall.properties";

        targetMachine.accessFilesystem().createDirectory("/tmp/scsw");
        // Names the single feature the silent uninstaller is given to remove.
        targetMachine.accessFilesystem().write(path, "SELECTED_FEATURES=B1SLDAgent");

        final String wizard = installDir + "/setup";
        final ReturnValue result = runWizard(targetMachine.accessShell(), wizard, path);
        // Copying comes before the exit-code check so the log is kept even when the uninstall
        // fails.
        copyLogs(targetMachine, result.getOutputLines());

        result.hasCodeOrElseThrow(0, () ->
                new OperationFailedException(result.getCode(), "Unable to uninstall"));
        return 0;
    }

    /**
     * Unmounts first so that any earlier mount at the same point is replaced. The umount exit code
     * is not checked, so a point with nothing mounted does not stop the mount. For example, alias
     * "logs" and subfolders "b1\share" give "/mnt/logs/b1/share", with backslashes turned into
     * slashes.
     */
    private String remount(Machine machine, SharedFolder folder) {
        final String mountPoint = "/mnt/" + folder.getType().getAlias();
        machine.accessShell().execute("umount", mountPoint);
        machine.accessSystem().mount(folder, mountPoint);
        return (mountPoint + "/" + folder.getSubfolders()).replace("\\", "/");
    }

    /**
     * The paired arguments produce the command line "<setup> --uninstall silent -f <properties>".
     */
    private ReturnValue runWizard(ShellAccess shell, String wizardExePath, String propertiesPath) {
        ShellCommand command = new ShellCommand()
                .addArgument(wizardExePath)
                .addArgument("--uninstall", "silent")
                .addArgument("-f", propertiesPath);
        return shell.execute(command);
    }

    /**
     * Uses the first output line that fully matches REGEX_LOG. With no match it only warns and
     * copies nothing.
     */
    private void copyLogs(Machine machine, List<String> output) {
        final String wizardLogPath = output.stream()
                .map(REGEX_LOG::matcher)
                .filter(Matcher::matches)
                .map(matcher -> matcher.group("path").trim())
                .findFirst()
                .orElse("");
        if (wizardLogPath.isEmpty()) {
            LOGGER.warning(logContext, "Boostrap log file has not been generated");
            return;
        }

        machine.accessFilesystem().createDirectory(repositoryLogs);

        final ReturnValue result = machine.accessShell().execute("cp", wizardLogPath, repositoryLogs);
        if (result.hasCode(0)) {
            LOGGER.info(logContext, "Uninstall log succesfully copied");
        } else {
            LOGGER.warning(logContext, "Failed to copy uninstall log");
        }
    }
}
