/*
 * Lets the user pick which feature databases to drop during uninstallation. The step runs only in
 * uninstallation, with server and port set, and when at least one selected feature has a database.
 * Initialize preselects the databases of selected features whose key is in the saved removal list.
 * Process data writes the current choices back as a comma-joined list of feature keys plus four
 * per-category lists of HANA schema names, which the next initialize reads.
 */
package com.sap.businessone.installer.wizard.step.uninstall;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.database.SqlGrammar;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.FeatureDatabaseSelectionPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class DatabaseRemovalStep extends DefaultInstallWizardStep {

    public DatabaseRemovalStep(InstallWizard wizard) {
        super(wizard, "installer-step-database-removal");
        setRequirement(Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.UNINSTALLATION),
                ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseServer),
                ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseServerPort),
                new DatabaseRemovableRequirement()));
        setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new FeatureDatabaseSelectionPanel(wizard));
    }

    @Override
    protected void onInitialize() {
        final ParameterAccess parameters = wizard.configuration().parameters();
        // The set comes from the parameter that onProcessData writes as comma-joined feature keys.
        final Set<String> schemasToSelectForRemoval = parameters.asSet(Parameter.SelectedFeaturesWithDatabasesToRemove);

        wizard.configuration().features().stream()
                .filter(Feature::isSelected)
                .filter(features -> schemasToSelectForRemoval.contains(features.getKey()))
                .filter(Feature::hasDatabase)
                .map(Feature::getDatabase)
                .map(Optional::get)
                .forEach(database -> database.setSelection(true));
    }

    @Override
    protected void onProcessData() {

        final ParameterAccess parameters = wizard.configuration().parameters();
        final FeatureAccess features = wizard.configuration().features();

        // If features A and B have selected databases this stores "A,B"; with none it stores an
        // empty string.
        parameters.setValue(Parameter.SelectedFeaturesWithDatabasesToRemove,
                features.stream()
                        .filter(Feature::hasDatabase)
                        .filter(feature -> feature.getDatabase().get().isSelected())
                        .map(Feature::getKey)
                        .collect(Collectors.joining(",")));

        // The four category lists are cleared and then rebuilt from the current database
        // selection.
        parameters.clear(Parameter.SelectedDatabasesOfServerTools, Parameter.SelectedDatabasesOfB1SSystem,
                Parameter.SelectedDatabasesOfB1SDemo, Parameter.SelectedDatabasesOfAnalytics);

        parameters.setValue(Parameter.SelectedDatabasesOfServerTools, getSchemas(features, FeatureKey.SERVER_TOOLS));
        parameters.setValue(Parameter.SelectedDatabasesOfB1SDemo, getSchemas(features, FeatureKey.SERVER_DEMO_DB));
        parameters.setValue(Parameter.SelectedDatabasesOfB1SSystem, getSchemas(features, FeatureKey.SERVER_COMMON_DB));
        parameters.setValue(Parameter.SelectedDatabasesOfAnalytics, getSchemas(features, FeatureKey.B1A));
    }

    /**
     * Matching is by substring, so one category takes in every feature whose key contains the
     * category key. The result holds HANA schema names of selected databases only, and is empty
     * when none match.
     */
    private List<String> getSchemas(FeatureAccess features, FeatureKey key) {
        return features.stream()
                .filter(Feature::hasDatabase)
                .filter(f -> f.getKey().contains(key.getKey()))
                .map(Feature::getDatabase)
                .map(Optional::get)
                .filter(Database::isSelected)
                .map(dtb -> dtb.getSchema(SqlGrammar.HANA))
                .collect(Collectors.toList());
    }

    /**
     * Checks the selected features of the given context rather than the wizard's configuration,
     * and passes when any one of them has a database.
     */
    private final class DatabaseRemovableRequirement implements Requirement {

        @Override
        public boolean evaluate(WizardContext context) {
            return context.features()
                    .getSelectedFeatures()
                    .stream()
                    .anyMatch(Feature::hasDatabase);
        }
    }
}
