/*
 * Runs one list of installer actions, regular or rollback, on its own thread and reports their
 * progress. run records the actions on the wizard and sets the reporter's maximum to the action
 * count. For installation or reconfiguration outside web mode, with an installation folder set, it
 * first saves the parameter file. runActions then executes or skips each action in order and
 * copies the action's outcome onto its features' processing status; on failure it marks features
 * for rollback. A regular run with any failed action sets the scenario's rollbackNeeded flag
 * before reporting; both paths end with onFinish.
 */
package com.sap.businessone.installer;

import com.sap.businessone.installer.actions.AbstractAction;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.ProcessingStatus;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterFile;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.ReturnCode;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.IProgressReporter;
import com.sap.businessone.installer.wizard.context.DefaultWizardContext;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

class InstallerThread extends Thread {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(InstallerThread.class);

    private final IProgressReporter reporter;
    private final AtomicInteger progressCurrent;
    private final boolean isRollback;
    private final Collection<AbstractInstallerAction> allActions;
    private final InstallWizard wizard;
    private final WizardContext context;
    
    InstallerThread(InstallWizard wizard, Collection<AbstractInstallerAction> actions, IProgressReporter reporter,
            boolean isRollback) {
        this.wizard = wizard;
        // One context is built per thread and shared by every action it runs.
        this.context = new DefaultWizardContext(wizard);
        this.allActions = actions;
        this.reporter = reporter;
        this.isRollback = isRollback;
        this.progressCurrent = new AtomicInteger(0);
    }

    @Override
    public void run() {
        if (isRollback) {
            wizard.rollbackActionsForTest.addAll(allActions);
        } else {
            wizard.actionsForTest.addAll(allActions);
        }
        // The maximum equals the action count because each action advances the progress value by
        // one, whether it ran or not.
        reporter.setMaximum(allActions.size());
        reporter.setValue(0);
        reporter.onStart();
        if (!InstallWizard.WizardMode.WEB.isActive(wizard) && (InstallWizard.WizardPurpose.INSTALLATION.isSelected(wizard) || InstallWizard.WizardPurpose.RECONFIGURATION.isSelected(wizard))
                && wizard.configuration().parameters().hasValue(Parameter.InstallationFolder)) {
            reporter.report(Translation.getString("InstallerThread.parameters.save"));
            ParameterFile.create(wizard, true).save();
        }

        boolean shouldTriggerRollback = runActions(isRollback);
        // Only a regular run sets rollbackNeeded; failures during a rollback run change nothing
        // here.
        if (!isRollback && shouldTriggerRollback) {
            wizard.getInstallationScenario().setRollbackNeeded(true);

            reporter.report(Translation.getString("error.upgrade.failed"));
            if (wizard.configuration().options().is(OptionsAccess.RollbackOption.ENABLED)) {
                reporter.report(Translation.getString("error.upgrade.failed.proceed.to.rollback"));
            }
            reporter.onFinish();
            return;
        }
        reporter.onFinish();
    }

    /**
     * Processes every action even after a failure and returns true if any action ended with status
     * FAIL.
     */
    private boolean runActions(boolean rollback) {
        boolean wasError = false;

        for (AbstractInstallerAction action : allActions) {
            // Copying into a HashSet drops duplicates and lets the FAIL case add selected features
            // without changing the action's own collection.
            Set<Feature> features = new HashSet<>(action.getFeatures());

            LOGGER.log(context, Level.FINEST, "<--#@#-->");
            LOGGER.log(context, Level.INFO, action.toString());
            features.stream().filter(f -> f.getProcessingStatus() != ProcessingStatus.UNKNOWN)
                    .map(f -> String.format("%s status={%s}", f, f.getProcessingStatus()))
                    .forEach(msg -> LOGGER.log(context, Level.FINE, msg));

            // If the action is not run, its status is forced to SKIPPED, and the SKIPPED case
            // below then marks its features SUCCESS.
            if (canExecute(features, rollback)) {
                action.execute(context);
            } else {
                action.setStatus(AbstractAction.ActionProcessingStatus.SKIPPED);
                LOGGER.fine(context, "Action result status: " + AbstractAction.ActionProcessingStatus.SKIPPED + " (" + action + ")");
            }

            // In the verify phases a FAIL is downgraded to SKIPPED, so a failed check never sets
            // wasError or triggers rollback purposes.
            switch (action.getPhase()) {
            case VERIFY:
            case INSTALL_VERIFY_PRE:
            case RECONFIGURE_VERIFY:
            case UNINSTALL_VERIFY_PRE:
            case UPGRADE_VERIFY_PRE:
                if (action.hasStatus(AbstractAction.ActionProcessingStatus.FAIL)) {
                    action.setStatus(AbstractAction.ActionProcessingStatus.SKIPPED);
                    LOGGER.fine(context, "Action result status: " + action.getStatus() + " (" + action + ")");
                }
                break;
            default:
                break;
            }

            switch (action.getStatus()) {
            case SUCCESS:
                reporter.report(action.toString() + "...");
                reporter.report(Translation.getString("InstallerThread.action.status.success"));
                features.forEach(f -> f.setProcessingStatus(ProcessingStatus.SUCCESS));
                break;
            case WARNING:
                reporter.report(action.toString() + "...");
                // A WARNING reports the same success text as SUCCESS; only the feature status
                // differs.
                reporter.report(Translation.getString("InstallerThread.action.status.success"));
                features.forEach(f -> f.setProcessingStatus(ProcessingStatus.WARNING));
                break;
            case FAIL:
                reporter.report(action.toString() + "...");
                reporter.report(Translation.getString("InstallerThread.action.status.fail"));
                wizard.setStatus("InstallerThread:runActions", ReturnCode.ERROR_ACTION_FAIL);
                // Status FAIL is set before selected features are added, so in reconfiguration
                // only the action's own features get FAIL, while all of them get a rollback
                // purpose.
                features.forEach(f -> f.setProcessingStatus(ProcessingStatus.FAIL));
                if (InstallWizard.WizardPurpose.RECONFIGURATION.isSelected(wizard)) {
                    features.addAll(context.features().getSelectedFeatures());
                }
                setRollbackPurpose(features);
                wasError = true;
                break;
            case SKIPPED:
                // Skipped actions mark their features SUCCESS, not SKIPPED, so canExecute does not
                // block later actions for those features.
                features.stream().forEach(f -> f.setProcessingStatus(ProcessingStatus.SUCCESS));
                break;
            case UNKNOWN:
                reporter.report(action.toString() + "...");
                reporter.report(Translation.getString("InstallerThread.action.status.unknown"));
                features.stream().forEach(f -> f.setProcessingStatus(ProcessingStatus.UNKNOWN));
                break;
            default:
                break;
            }

            progressCurrent.addAndGet(1);
            reporter.setValue(progressCurrent.get());
        }

        return wasError;
    }

    /**
     * In a rollback run, an action runs if at least one feature has a rollback purpose; an action
     * with no features is skipped. In a regular run, it runs only if no feature has a rollback
     * purpose and none has status SKIPPED; an action with no features runs.
     */
    private boolean canExecute(Collection<Feature> features, boolean rollback) {
        if (rollback) {
            return features.stream().map(Feature::getPurpose).anyMatch(Purpose::isRollback);
        }
        return features.stream().map(Feature::getPurpose).noneMatch(Purpose::isRollback)
                && features.stream().map(Feature::getProcessingStatus).noneMatch(status -> status == ProcessingStatus.SKIPPED);
    }

    /**
     * Besides the given features, system features are rolled back too when every selected feature
     * still lacking a rollback purpose is of type SYSTEM.
     */
    private void setRollbackPurpose(Collection<Feature> features) {
        features.stream().forEach(feature -> feature.setRollbackPurpose());
        List<Feature> selectedFeatures = wizard.configuration().features().getSelectedFeatures();

        Purpose[] rollbackPurpose = { 
            Purpose.INSTALL_ROLLBACK,  
            Purpose.UPGRADE_ROLLBACK,  
            Purpose.RECONFIGURE_ROLLBACK 
        };
        // noneMatch of non-system means "all are system" and is true when no feature remains; e.g.
        // selected {app A just marked, system S} leaves only S, so S gets a rollback purpose.
        boolean rollbackSystemFeatures = selectedFeatures.stream().filter(f -> !f.hasPurpose(rollbackPurpose))
                .noneMatch(f -> !f.hasType(Feature.FeatureType.SYSTEM));
        if (rollbackSystemFeatures) {
            selectedFeatures.stream().filter(f -> f.hasType(Feature.FeatureType.SYSTEM)).forEach(f -> f.setRollbackPurpose());
        }
    }
}
