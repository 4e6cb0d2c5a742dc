package com.sap.businessone.installer.actions;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.testing.FailActionTrigger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * This action is considered to be part of an installation workflow and
 * therefore most probably carries out important tasks. Therefore it is
 * parameterized by a phase. An action is skipped if its requirements are
 * not met.
 *
 */
public abstract class AbstractInstallerAction extends AbstractAction {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(AbstractInstallerAction.class);

    private final Set<Feature> features;
    private final Requirements requirements;
    private final boolean runOnlyOnce;
    private boolean hasAlreadyRun;
    private InstallPhase phase;

    /**
     * Creates the action. If it runs only once, it will be skipped on
     * subsequent calls.
     *
     * @param runOnlyOnce Defines if the action can run once or multiple
     *                    times.
     */
    public AbstractInstallerAction(boolean runOnlyOnce) {
        this.runOnlyOnce = runOnlyOnce;
        features = new HashSet<>();
        requirements = Requirements.all();
    }

    /**
     * Default constructor for creating an action that it will run only once.
     */
    public AbstractInstallerAction() {
        this(true);
    }

    /**
     * Adds a requirement that needs to evaluate to true to execute this action.
     *
     * @param requirement Requirement
     */
    public final void addRequirement(Requirement requirement) {
        // Null is rejected when it is added rather than later, when the requirements are
        // evaluated.
        requirements.add(Objects.requireNonNull(requirement));
    }

    /**
     * Executed the action. Needs to be implemented by extension type.
     *
     * @param context Wizard context.
     * @return Status of the execution.
     */
    protected abstract ActionProcessingStatus onExecute(WizardContext context);

    /**
     * Called from parent before execution starts. Takes care of status
     * management.
     *
     * @param context Wizard context.
     */
    @Override
    public final void execute(WizardContext context) {
        // The run-once check comes first, so a finished run-once action is skipped without
        // evaluating its requirements.
        if (hasAlreadyRun && runOnlyOnce) {
            LOGGER.log(context, Level.FINEST, "Action executed before.");
            setStatus(ActionProcessingStatus.SKIPPED);
        } else if (!requirements.evaluate(context)) {
            LOGGER.log(context, Level.FINEST, "Requirements for Action not met.");
            setStatus(ActionProcessingStatus.SKIPPED);
        } else {
            // The action is marked as run before any work starts. A failed, triggered-failure or
            // throwing run still counts, so a run-once action is skipped on the next call.
            hasAlreadyRun = true;
            // The test trigger is matched against toString(), so overriding toString changes which
            // actions it can select.
            if (FailActionTrigger.shouldActionFail(toString())) {
                LOGGER.log(context, Level.INFO, "Triggered failure of Action " + this);
                setStatus(ActionProcessingStatus.FAIL);
            } else {
                // The value returned by onExecute becomes the status as is. A null return leaves
                // the status null.
                setStatus(onExecute(context));
            }
        }
    }

    /**
     * Adds a feature to the list of features for which this action is performed.
     *
     * @param feature Feature to be added
     */
    public final void addFeature(Feature feature) {
        // The HashSet drops a feature equal to one already added.
        features.add(feature);
    }

    /**
     * Returns all features on which the action should be performed.
     *
     * @return Features
     */
    public final Set<Feature> getFeatures() {
        // Returns the live set, so a caller's changes alter which features the action handles.
        return features;
    }

    /**
     * Sets timing of the action.
     *
     * @param phase Timing of the action.
     */
    public final void setPhase(InstallPhase phase) {
        this.phase = phase;
    }

    /**
     * Returns timing of the action.
     *
     * @return Timing of the action.
     */
    public final InstallPhase getPhase() {
        return phase;
    }

    /**
     * Checks if the action has the given timing.
     *
     * @param installPhase Installation phase to check.
     * @return True if it has the phase, false otherwise.
     */
    public final boolean hasPhase(InstallPhase installPhase) {
        return Objects.equals(phase, installPhase);
    }

}
