/*
 * Restarts the HANA database after the XAPP feature has been processed, unless that feature's
 * processing status is unknown or failed. The instance number comes from the wizard parameters,
 * and the system id is resolved from it through the target machine's shell. Both values build the
 * stop and start commands, which run as the system's adm user. The action reports SUCCESS only
 * when both commands exit with 0 and WARNING otherwise, so a failed restart never makes it fail.
 */
package com.sap.businessone.installer.actions.linux;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.ProcessingStatus;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;

import java.util.logging.Level;

public class AppFrameworkHanaRestartAction extends AbstractInstallerAction {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(AppFrameworkHanaRestartAction.class);

    public AppFrameworkHanaRestartAction() {
        // Registers two requirements: the HanaShouldRestart parameter must allow the value "true",
        // and the XAPP feature must have a purpose.
        addRequirement(ParameterRequirement.allowingValue(Parameter.HanaShouldRestart, "true"));
        addRequirement(new PurposeRequirement(FeatureKey.XAPP));
    }

    @Override
    protected final ActionProcessingStatus onExecute(WizardContext context) {
        LOGGER.info(context, "Running XApp HANA restart action");

        // A missing XAPP feature maps to UNKNOWN, so it is skipped just like a failed one.
        ProcessingStatus status =
                context.features().find(FeatureKey.XAPP).map(Feature::getProcessingStatus).orElse(ProcessingStatus.UNKNOWN);

        switch (status) {
        case UNKNOWN:
        case FAIL:
            LOGGER.log(context, Level.FINE, "Action result status: SKIPPED (" + this + ")");
            return ActionProcessingStatus.SKIPPED;

        default:
            ParameterAccess parameters = context.parameters();
            ShellAccess shell = context.targetMachine().accessShell();
            String instNum = parameters.getValue(Parameter.HanaDatabaseInstanceNumber);
            String sysId = InstallerUtils.getHanaId(shell, instNum);

            // Start runs even when stop has failed; both results are kept and checked together
            // below.
            boolean isStopOK = stopHana(context.targetMachine(), sysId, instNum);
            boolean isStartOK = startHana(context.targetMachine(), sysId, instNum);

            if (isStopOK && isStartOK) {
                LOGGER.log(context, Level.FINE, "Action result status: SUCCESS (" + this + ")");
                return ActionProcessingStatus.SUCCESS;
            }
            // Reached when either command failed; the helper has already logged the error output
            // at SEVERE.
            LOGGER.log(context, Level.FINE, "Action result status: WARNING (" + this + ")");
            return ActionProcessingStatus.WARNING;
        }
    }

    /**
     * Runs the HDB stop script through su with a login shell as user "<sysId lowercased>adm",
     * limited to 60 minutes by timeout. For sysId "NDB" and instance "00" the user is ndbadm and
     * the script is /usr/sap/NDB/HDB00/HDB stop. Only exit code 0 counts as success.
     */
    private static boolean stopHana(Machine machine, String sysId, String instance) {
        String[] command = { "/bin/su", "-", sysId.toLowerCase() + "adm", "-c",
                "timeout 60m /usr/sap/" + sysId + "/HDB" + instance + "/HDB stop" };

        ReturnValue result = machine.accessShell().execute(command);

        if (result.hasCode(0)) {
            LOGGER.log(machine, Level.INFO, "HANA was stopped");
            return true;
        }
        LOGGER.log(machine, Level.SEVERE, "Stop HANA command failed!\n" + result.getError());
        return false;
    }

    /**
     * Same command shape as stopHana but with the start argument; any non-zero code, including one
     * caused by timeout, returns false after the error output is logged.
     */
    private static boolean startHana(Machine machine, String sysId, String instance) {
        String[] command = { "/bin/su", "-", sysId.toLowerCase() + "adm", "-c",
                "timeout 60m /usr/sap/" + sysId + "/HDB" + instance + "/HDB start" };

        ReturnValue result = machine.accessShell().execute(command);

        if (result.hasCode(0)) {
            LOGGER.log(machine, Level.INFO, "HANA was started");
            return true;
        }
        LOGGER.log(machine, Level.SEVERE, "Start HANA command failed\n" + result.getError());
        return false;
    }

    /**
     * This name appears in every action-result log line of the class.
     */
    @Override
    public final String toString() {
        return "XAppHanaRestartAction";
    }
}
