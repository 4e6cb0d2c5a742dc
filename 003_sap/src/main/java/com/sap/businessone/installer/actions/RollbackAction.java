package com.sap.businessone.installer.actions;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Action that has the tasks that have to be executed in case of an error
 * happening during the installation.
 */
public abstract class RollbackAction extends AbstractInstallerAction {

    private final Purpose featureActionPurpose;

    /**
     * Constructor, creates action.
     *
     * @param purpose the list of {@link Feature}s installed with this
     *                {@link Purpose} will be the ones selected for rollback.
     */
    public RollbackAction(Purpose purpose) {
        this.featureActionPurpose = purpose;
        // Added in the constructor so every rollback action is skipped when no selected feature
        // has this purpose.
        addRequirement(new RollbackExecutionRequirement());
    }

    /**
     * Recomputed from the current selection on each call, so the result follows selection changes
     * made after construction.
     */
    final protected List<Feature> getFeaturesToRollback(Configuration configuration) {
        return configuration.features().getSelectedFeatures().stream()
                .filter(feature -> feature.hasPurpose(featureActionPurpose))
                .collect(Collectors.toList());
    }

    /**
     * Not static, so it can reach this action's purpose through getFeaturesToRollback.
     */
    class RollbackExecutionRequirement implements Requirement {

        @Override
        public boolean evaluate(WizardContext context) {
            return !getFeaturesToRollback(context.configuration()).isEmpty();
        }

    }

    @Override
    public final String toString() {
        // The simple class name lets the failure trigger and logs tell each rollback subclass
        // apart.
        return getClass().getSimpleName();
    }

}
