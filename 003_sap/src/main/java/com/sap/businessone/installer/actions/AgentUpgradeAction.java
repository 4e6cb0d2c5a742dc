/*
 * Upgrades the agent on a single feature's machine and reports the job to the landscape execution.
 * onExecute reads the machine, credentials and a generated-user flag from the feature, then opens
 * a job to obtain a task id. It builds a per-task log folder, stores it in the job properties and
 * the BootstrapLogFolder context parameter, and calls the subclass's onUpgrade on the machine
 * found by the credentials. The returned or thrown code maps to SUCCESS for 0 and FAIL otherwise,
 * and a generated user is removed whatever the outcome.
 */
package com.sap.businessone.installer.actions;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.OperationFailedException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.Properties;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.regex.Pattern;

/**
 * A generic action that upgrades the agent on a target machine.
 */
public abstract class AgentUpgradeAction extends AbstractInstallerAction {

    protected static final WizardLogger LOGGER = LoggerFactory.getLogger(AgentUpgradeAction.class);
    /**
     * The named group "path" holds the text after "Log File Path:" through a ".log" ending.
     */
    protected static final Pattern REGEX_LOG = Pattern.compile("Log File Path:(?<path>.*[.]log)");

    private final ILandscapeExecution execution;

    private SystemCredentials credentials;
    private boolean credentialsGenerated;

    private final Properties jobProperties;

    /**
     * Creates action and initializes necessary properties.
     *
     * @param execution Execution of the landscape.
     */
    public AgentUpgradeAction(ILandscapeExecution execution) {
        super();
        this.execution = execution;
        jobProperties = new Properties();
    }

    private void initialize(Feature feature) {
        String machineOs = feature.getProperty("MACHINE_OS");
        credentials = new SystemCredentials(
                feature.getProperty("MACHINE"), feature.getProperty("USER"),
                feature.getProperty("PASSWORD"));
        // Set from a hasProperty check against true. When set, cleanup deletes the credentials'
        // user after the upgrade.
        credentialsGenerated = feature.hasProperty("USER_GENERATED", true);

        jobProperties.set("JobType", "AGENT_UPGRADE");
        jobProperties.set("Hostname", credentials.getAddress());
        jobProperties.set("Hosttype", machineOs);
    }

    @Override
    protected final ActionProcessingStatus onExecute(WizardContext context) {
        // Only zero or one feature passes. With zero, iterator().next() below throws
        // NoSuchElementException.
        if (getFeatures().size() > 1) {
            throw new UnsupportedOperationException("Action cannot be executer for multiple features!");
        }
        initialize(getFeatures().iterator().next());

        // initialize has already filled JobType, Hostname and Hosttype, so the start report
        // carries them. TaskId and the later keys reach only the done report.
        int taskId = execution.jobStart("AGENT_UPGRADE", jobProperties);
        jobProperties.set("TaskId", taskId);
        // Example: address host1, task 9 and separator "\" give MACHINE_host1\Task_9_Upgrade. The
        // separator comes from the context's target machine.
        String taskFolderLogs = String.join(context.targetMachine().accessFilesystem().separator(),
                "MACHINE_" + credentials.getAddress(), "Task_" + taskId + "_Upgrade");
        // AgentBootstrapAction reads this parameter as the LogFolder of its finish report.
        context.parameters().setValue(Parameter.BootstrapLogFolder, taskFolderLogs);
        jobProperties.set("LogFolder", taskFolderLogs);
        // get() throws if no machine matches the credentials, before any task work or cleanup.
        Machine targetMachine = context.machines().get(credentials).get();
        int errorCode = 0;
        try {
            // onUpgrade reports failure by returning a nonzero code or by throwing. Either way the
            // code lands in ErrorCode.
            errorCode = onUpgrade(context, targetMachine);
            jobProperties.set("ErrorCode", errorCode);

        } catch (OperationFailedException ex) {
            errorCode = ex.getCode();
            jobProperties.set("ErrorCode", ex.getCode());
            jobProperties.set("ErrorInfo", ex.getMessage());
            // A thrown code of 0 is logged at info level and the action still returns SUCCESS. Any
            // other code is logged as severe.
            switch (errorCode) {
                case 0:
                    LOGGER.info(context, ex.getMessage());
                    break;
                default:
                    LOGGER.severe(context, ex.getMessage());
                    break;
            }
        } finally {
            // Runs after success, after a caught failure and before any other exception
            // propagates. Such other exceptions skip jobDone and the return below.
            cleanup(targetMachine);
        }
        execution.jobDone("AGENT_UPGRADE", jobProperties);
        // Example: onUpgrade returns 3, so ErrorCode is 3 and the status is FAIL. An exception
        // with code 0 gives SUCCESS.
        return errorCode == 0 ? ActionProcessingStatus.SUCCESS : ActionProcessingStatus.FAIL;
    }

    /**
     * Upgrade the System Manager Agent on the given machine.
     * 
     * @param context Wizard context.
     * @param machine Target machine.
     */
    protected abstract int onUpgrade(WizardContext context, Machine machine);

    /**
     * Skipped unless the feature flagged the user as generated. An IllegalStateException from
     * deleteUser is only logged, leaving the result unchanged.
     */
    private void cleanup(Machine machine) {
        if (credentialsGenerated) {
            try {
                machine.accessSystem().deleteUser(credentials.getUser());
            } catch (IllegalStateException ex) {
                LOGGER.info(machine, "Unable to delete user");
            }
        }
    }

    /**
     * This fixed name is what FailActionTrigger is checked against in
     * AbstractInstallerAction.execute.
     */
    @Override
    public final String toString() {
        return "AgentUpgradeAction";
    }

}
