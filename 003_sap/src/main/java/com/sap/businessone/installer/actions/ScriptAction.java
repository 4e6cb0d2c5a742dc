package com.sap.businessone.installer.actions;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.machine.access.shell.CheckResult;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.logging.Level;

/**
 * Runs a certain shell script on a target machine.
 * <p/>
 * The action fails if the script returns a non-zero code for a feature. The
 * script can be parameterized with variable values.
 */
public abstract class ScriptAction extends AbstractInstallerAction {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(ScriptAction.class);

    private final String scriptPath;
    private BiConsumer<ShellScript, Feature> variableSetup;

    /**
     * Creates the action.
     *
     * @param scriptPath       Path to the script.
     * @param runOnlyOnceParam True to allow running the action only once.
     */
    public ScriptAction(String scriptPath, boolean runOnlyOnceParam) {
        super(runOnlyOnceParam);
        this.scriptPath = scriptPath;
        // A no-op default lets onExecute call variableSetup without a null check.
        this.variableSetup = (shellScript, feature) -> {
        };
    }

    /**
     * Allow adding variables for substitution in the script.
     *
     * @param variables Variables for substitution.
     */
    public final void setVariables(BiConsumer<ShellScript, Feature> variables) {
        // Null is rejected to keep variableSetup callable.
        this.variableSetup = Objects.requireNonNull(variables);
    }

    @Override
    protected ActionProcessingStatus onExecute(WizardContext context) {
        LOGGER.log(context, Level.INFO, "Running script [" + scriptPath + "]");
        ActionProcessingStatus result = ActionProcessingStatus.SUCCESS;
        // Features run in HashSet order, which is unspecified. The first non-zero exit code stops
        // the loop, so the remaining features never run.
        for (Feature feature : getFeatures()) {
            ShellScript shellscript = new ShellScript(scriptPath);
            // Steps run in this order: shell environment first, then the subclass preparation,
            // then the configured variables.
            shellscript.setVariables(context.targetMachine().accessShell().getEnv());
            beforeExecute(context, shellscript, feature);
            variableSetup.accept(shellscript, feature);
            ReturnValue scriptResult = context.targetMachine().accessShell().execute(shellscript);
            List<CheckResult> checkResults = CheckResult.create(scriptResult);
            // A WARNING or ERROR check sets WARNING. A later clean feature does not reset it, but
            // FAIL overrides it.
            if (checkResults.stream()
                    .anyMatch(check -> check.hasStatus(CheckResult.Status.WARNING, CheckResult.Status.ERROR))) {
                result = ActionProcessingStatus.WARNING;
            }
            // Check results are stored before the exit code is examined, so a failing feature's
            // checks are kept.
            context.getInstallationScenario().addCheckResults(feature.getKey(), checkResults);
            if (!scriptResult.hasCode(0)) {
                result = ActionProcessingStatus.FAIL;
                break;
            }
        }
        LOGGER.log(context, Level.FINE, "Action result status: " + result + " (" + this.toString() + ")");
        return result;
    }

    /**
     * Method for adding actions that have to be executed before the script is
     * run, like preparing it for execution.
     *
     * @param context     WizardContext
     * @param shellScript ShellScript to execute.
     * @param feature     Context of the execution
     */
    protected abstract void beforeExecute(WizardContext context, ShellScript shellScript, Feature feature);

    @Override
    public final String toString() {
        // Each word is removed once, anywhere in the string, including the script path. For
        // example, "SimpleScriptAction<run.sh>" becomes "ScriptAction<run.sh>".
        return String.format("%s<%s>", getClass().getSimpleName(), scriptPath)
                .replaceFirst("Linux", "")
                .replaceFirst("Windows", "")
                .replaceFirst("Simple", "");
    }

}
