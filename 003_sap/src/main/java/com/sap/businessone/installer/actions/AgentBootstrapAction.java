/*
 * Wraps the subclass's bootstrap step between two job reports to the landscape execution. A start
 * report goes out before onBootstrap runs, and a finish report follows it with the log folder and
 * an error code derived from the returned status. Subclasses only supply onBootstrap, and its
 * status becomes the action's status.
 */
package com.sap.businessone.installer.actions;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.Properties;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

/**
 * Bootstrap a system manager agent on a target machine.
 */
public abstract class AgentBootstrapAction extends AbstractInstallerAction {

    private final ILandscapeExecution execution;

    /**
     * Creates action and initializes necessary properties.
     *
     * @param execution Execution of the landscape.
     */
    public AgentBootstrapAction(ILandscapeExecution execution) {
        this.execution = execution;
    }

    @Override
    protected final ActionProcessingStatus onExecute(WizardContext context) {
        // The start report is sent before any bootstrap work. If onBootstrap throws, no finish
        // report follows, because there is no try block.
        execution.jobDone("AGENT_BOOTSTRAP", Properties.of("JobType", "AGENT_BOOTSTRAP",
                "Start", "1"));
        ActionProcessingStatus result = onBootstrap(context);
        // ErrorCode is "1" only for FAIL, so WARNING, SKIPPED, SUCCESS and UNKNOWN all report "0".
        // LogFolder is read from the BootstrapLogFolder parameter, which the uninstall and upgrade
        // actions write into the context.
        execution.jobDone("AGENT_BOOTSTRAP", Properties.of(
                "JobType", "AGENT_BOOTSTRAP",
                "LogFolder", context.parameters().getValue(Parameter.BootstrapLogFolder),
                "LogFile", "\\tmp\\B1Logger.txt",
                "ErrorCode", result == ActionProcessingStatus.FAIL ? "1" : "0",
                "Finish", "1"
        ));
        return result;
    }

    protected abstract ActionProcessingStatus onBootstrap(WizardContext context);

}
