/*
 * Web wizard step that records which features the user gave a purpose. The constructor registers
 * three validators. The first requires a value in SelectedFeatures. The other two refuse the
 * UPGRADE and REINSTALL purposes when the landscape has no Windows workstation. onProcessData
 * writes into SelectedFeatures the keys of features whose purpose is not NOTHING and that are not
 * SYSTEM features.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.DatabaseSelectionWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.List;
import java.util.stream.Collectors;

public final class DatabaseSelectionWebStep extends DefaultInstallWizardStep {

    public DatabaseSelectionWebStep(final InstallWizard wizard) {
        super(wizard, "installer-step-database-web-selection");
        setCollector(InstallWizard.WizardMode.WEB, () -> new DatabaseSelectionWebPanel(wizard));

        addValidator(ParameterValidator.expectingAnyValue(Parameter.SelectedFeatures, Translation.of("FeatureSelection.check.selection.empty")));
        addValidator(new PurposePossibleValidator(Purpose.UPGRADE, Translation.of("validation.workstation.windows.unavailable.upgrade")));
        addValidator(new PurposePossibleValidator(Purpose.REINSTALL, Translation.of("validation.workstation.windows.unavailable.reinstall")));
    }

    @Override
    protected void onProcessData() {
        // A feature counts here when its purpose is anything but NOTHING. SYSTEM features are left
        // out even when they carry a purpose, and the list keeps the feature stream order.
        final List<String> keysOfFeaturesCurrentlySelected = wizard
                .configuration()
                .features()
                .stream()
                .filter(f -> !f.hasPurpose(Purpose.NOTHING))
                .filter(f -> !f.hasType(Feature.FeatureType.SYSTEM))
                .map(Feature::getKey)
                .collect(Collectors.toList());
        wizard.configuration().parameters().setValue(Parameter.SelectedFeatures, keysOfFeaturesCurrentlySelected);
    }

    /**
     * Rejects only when the landscape reports no Windows workstation and some selected feature
     * carries the configured purpose. One instance per purpose lets each case report its own
     * message.
     */
    static final class PurposePossibleValidator extends DefaultValidator {

        private final Purpose purpose;

        private final TString message;

        PurposePossibleValidator(final Purpose purpose, final TString message) {
            this.purpose = purpose;
            this.message = message;
        }

        @Override
        protected void onValidate(final WizardContext context) throws ValidationException {
            // The landscape check comes first, so when a workstation is available the features are
            // never scanned.
            final LandscapeData data = context.parameters().unmarshal(Parameter.Landscape, LandscapeData.class);
            if (data.isAnyWindowsWorkstationAvailable()) {
                return;
            }
            // Selection is judged by Feature::isSelected here, not by the NOTHING-purpose filter
            // that onProcessData uses.
            final boolean purposeFound = context.features()
                    .stream()
                    .filter(Feature::isSelected)
                    .map(Feature::getPurpose)
                    .anyMatch(this.purpose::equals);
            if (purposeFound) {
                throw new ValidationException(this.message);
            }
        }
    }
}
