/*
 * Installs the SLD agent on a remote Linux machine by running the server components installer in
 * silent mode. onBootstrap first resolves the software and log repository paths. It then writes
 * the exported configuration parameters to a properties file on the target, runs the installer
 * with that file, and copies the installer's own log into the log repository. The fields are set
 * at the start of onBootstrap and read by runWizard and copyLogs, so those helpers depend on it
 * having run first. The properties file is removed whether the install succeeds, fails or throws.
 */
package com.sap.businessone.installer.actions.linux.web;

import com.sap.businessone.installer.actions.AbstractAction;
import com.sap.businessone.installer.actions.AgentBootstrapAction;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class LinuxAgentBootstrapAction extends AgentBootstrapAction {

    private static final String PATH_PROPERTIES_INSTALL = "/tmp/scsw/install.properties";
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(LinuxAgentBootstrapAction.class);
    /**
     * Matches a whole output line such as "Log File Path: /tmp/x/setup.log". The named group keeps
     * the text after the colon up to the final ".log", and matches() rejects any line with text
     * after that suffix.
     */
    private static final Pattern REGEX_LOG = Pattern.compile("Log File Path:(?<path>.*[.]log)");

    private LoggingContext logContext;
    private String repositorySoftware;
    private String repositoryLogs;

    public LinuxAgentBootstrapAction(ILandscapeExecution landscape) {
        super(landscape);
    }

    @Override
    protected AbstractAction.ActionProcessingStatus onBootstrap(WizardContext wizardContext) {
        logContext = wizardContext;
        LOGGER.info(logContext, "Deploying SLDAgent on remote machine");

        repositorySoftware = wizardContext.getRepositoryManager().getAccessPath(RepositoryManager.ShareType.SOFTWARE);
        repositoryLogs = wizardContext.getRepositoryManager().getAccessPath(RepositoryManager.ShareType.LOGS);
        // The bootstrap log folder parameter becomes a subfolder of the log share, so share
        // "/mnt/logs" and folder "b1" give "/mnt/logs/b1".
        repositoryLogs = repositoryLogs + "/" + wizardContext.parameters().getValue(Parameter.BootstrapLogFolder);

        try {
            final String path = createPropertiesFile(wizardContext.configuration(), wizardContext.targetMachine());
            final ReturnValue result = runWizard(wizardContext.targetMachine().accessShell(), path);
            // Logs are copied before the exit code is judged, so a failed install still leaves its
            // log in the repository.
            copyLogs(wizardContext.targetMachine(), result.getOutputLines());

            return result.hasCode(0) ? AbstractAction.ActionProcessingStatus.SUCCESS
                    : AbstractAction.ActionProcessingStatus.FAIL;
        } catch (IllegalStateException ex) {
            LOGGER.severe(logContext, ex.getMessage());
            return AbstractAction.ActionProcessingStatus.FAIL;
        } finally {
            deletePropertiesFile(wizardContext.targetMachine());
        }
    }

    /**
     * Builds one "name=value" line for each parameter that is exported and has a value in the
     * configuration, joined by newlines with none at the end. If no parameter qualifies, an empty
     * file is written.
     */
    private String createPropertiesFile(Configuration config, Machine machine) {
        String data = Parameter.stream()
                .filter(Parameter::isExported)
                .filter(config.parameters()::hasValue)
                .map(p -> String.format("%s=%s", p, config.parameters().getValue(p)))
                .collect(Collectors.joining("\n"));
        // The directory has to exist before the write, because the properties path lies inside it.
        machine.accessFilesystem().createDirectory("/tmp/scsw");
        machine.accessFilesystem().write(PATH_PROPERTIES_INSTALL, data);
        return PATH_PROPERTIES_INSTALL;
    }

    private void deletePropertiesFile(Machine machine) {
        machine.accessShell().execute("rm", PATH_PROPERTIES_INSTALL);
    }

    private ReturnValue runWizard(ShellAccess shell, String propertiesPath) {
        final String wizardExe = repositorySoftware + "/Packages.Linux/ServerComponents/install";
        return shell.execute(wizardExe, "--install", "silent", "-f", propertiesPath);
    }

    /**
     * Takes the first output line that fully matches REGEX_LOG. If no line matches, it only logs a
     * warning and copies nothing.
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
            LOGGER.info(logContext, "Bootstrap log succesfully copied");
        } else {
            LOGGER.warning(logContext, "Failed to copy boostrap log");
        }
    }

    @Override
    public String toString() {
        return "LinuxAgentBootstrapAction";
    }
}
