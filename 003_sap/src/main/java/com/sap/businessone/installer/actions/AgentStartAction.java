/*
 * Starts the agent for a single feature's machine and reports the job to the landscape execution.
 * onExecute reads machine and credential data from the feature and opens a job to get a task id.
 * It then builds a per-task log folder name, looks up the target machine by the credentials and
 * calls the subclass's onStart. An OperationFailedException from onStart makes the result FAIL and
 * fills the error fields before jobDone is sent.
 */
package com.sap.businessone.installer.actions;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.OperationFailedException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.Properties;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

/**
 * A generic action that starts the agent on a given system.
 */
public abstract class AgentStartAction extends AbstractInstallerAction {

    /**
     * OperationFailedException code handled specially in onExecute: the result is still FAIL, but
     * the report carries ErrorCode 0 with AgentInstalled set to false.
     */
    protected static final int ERROR_NOT_FOUND = -1001;

    private final ILandscapeExecution execution;

    private SystemCredentials credentials;

    /**
     * Created once and filled during onExecute, so keys from one run would remain on a later run.
     * The no-argument super() makes the action run-once.
     */
    private final Properties jobProperties;

    /**
     * Creates action and initializes necessary properties.
     *
     * @param execution Execution of the landscape.
     */
    public AgentStartAction(ILandscapeExecution execution) {
        super();
        this.execution = execution;
        jobProperties = new Properties();
    }

    /**
     * Must run before jobStart and the machine lookup, since both the job header and the
     * credentials used to find the machine come from the feature's MACHINE, USER, PASSWORD and
     * MACHINE_OS properties.
     */
    private void initialize(Feature feature) {
        credentials = new SystemCredentials(
                feature.getProperty("MACHINE"), feature.getProperty("USER"),
                feature.getProperty("PASSWORD"));
        jobProperties.set("JobType", "AGENT_START");
        jobProperties.set("Hostname", credentials.getAddress());
        jobProperties.set("Hosttype", feature.getProperty("MACHINE_OS"));
    }

    @Override
    protected final ActionProcessingStatus onExecute(WizardContext context) {
        // Only zero or one feature passes this check. With zero features, iterator().next() below
        // throws NoSuchElementException.
        if (getFeatures().size() > 1) {
            throw new UnsupportedOperationException("Action cannot be executer for multiple features!");
        }
        initialize(getFeatures().iterator().next());
        int taskId = execution.jobStart("AGENT_START", jobProperties);
        // TaskId is added after jobStart, so only the done report carries it.
        jobProperties.set("TaskId", taskId);
        // Example: for address host1, task 42 and separator "/", this gives
        // MACHINE_host1/Task_42_Upgrade. The separator comes from the context's target machine.
        String taskFolderLogs = String.join(context.targetMachine().accessFilesystem().separator(),
                "MACHINE_" + credentials.getAddress(), "Task_" + taskId + "_Upgrade");
        jobProperties.set("LogFolder", taskFolderLogs);
        // The lookup result is unwrapped with get(), which throws if no machine matches the
        // credentials.
        Machine targetMachine = context.machines().get(credentials).get();
        ActionProcessingStatus result = ActionProcessingStatus.SUCCESS;
        try {
            onStart(context, targetMachine);
            jobProperties.set("ErrorCode", 0);
        } catch (OperationFailedException ex) {
            result = ActionProcessingStatus.FAIL;
            switch (ex.getCode()) {
                case ERROR_NOT_FOUND:
                    jobProperties.set("ErrorCode", 0);
                    jobProperties.set("ErrorInfo", ex.getMessage());
                    jobProperties.set("AgentInstalled", false);
                    break;
                default:
                    jobProperties.set("ErrorCode", ex.getCode());
                    jobProperties.set("ErrorInfo", ex.getMessage());
                    break;
            }
        }
        // Reached after success or a caught OperationFailedException. Any other exception from
        // onStart skips this report.
        execution.jobDone("AGENT_START", jobProperties);
        return result;
    }

    /**
     * Start the System Manager Agent on the given machine.
     *
     * @param context Wizard context.
     * @param machine Target machine.
     */
    protected abstract void onStart(WizardContext context, Machine machine);
}
