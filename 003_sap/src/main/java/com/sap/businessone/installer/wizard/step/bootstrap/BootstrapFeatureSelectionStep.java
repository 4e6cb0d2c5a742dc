/*
 * Selects the bootstrap agent package that matches the remote machine's OS. The package type is
 * "MSI" when BootstrapRemoteMachineType compares equal to "Windows" and "RPM" otherwise.
 * onInitialize reads the installed version of every feature with that package type from the
 * wizard's machine, then marks those features selected. The validator requires every selected SLD
 * agent feature to have the INSTALL purpose, and afterValidate stores the SLD agent key as the
 * selected-features parameter.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.RpmFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class BootstrapFeatureSelectionStep extends DefaultInstallWizardStep {

    public BootstrapFeatureSelectionStep(InstallWizard wizard) {
        super(wizard, "bootstrap-sldagent-selection-step");
        setRequirement(Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
                WizardRequirement.allowing(InstallWizard.WizardMode.WEB)));
        // Fails if any selected feature whose ID matches the SLD agent key has a purpose other
        // than INSTALL.
        addValidator(new FeaturePurposeValidator(Purpose.INSTALL, FeatureKey.SLD_AGENT));
    }

    @Override
    protected void onInitialize() {
        ParameterAccess parameters = wizard.configuration().parameters();
        FeatureAccess features = wizard.configuration().features();
        // Linux and an undetected (empty) type both fall into "RPM".
        String swPackage = parameters.compare(Parameter.BootstrapRemoteMachineType, "Windows") ? "MSI" : "RPM";
        // The first pass reads installed versions. The second pass, with the same filter, selects
        // every feature of the chosen package type, not only the SLD agent.
        features.stream()
                .filter((feature) -> feature.hasProperty("PACKAGE-TYPE", swPackage))
                .forEach(this::updateVersion);
        features.stream()
            .filter((feature) -> feature.hasProperty("PACKAGE-TYPE", swPackage))
            .forEach((feature) -> feature.setSelection(true));
    }

    private void updateVersion(Feature feature) {
        Machine machine = wizard.getMachine();
        String id = feature.getProperty("ID");
        // MSI features are looked up through their product's upgrade GUID and ID, while all others
        // are looked up as RPMs by ID. The cast relies on every feature with PACKAGE-TYPE "MSI"
        // being an MsiFeature.
        FeatureVersion version = feature.hasProperty("PACKAGE-TYPE", "MSI")
                ? MsiFeature.readVersionInstalled(machine, ((MsiFeature) feature).getProduct().getUpgradeGuid(), id)
                : RpmFeature.readVersionInstalled(machine, id);
        feature.setVersionInstalled(version);
    }
    
    @Override
    protected void afterValidate() {
        // Overwrites SelectedFeatures with the SLD agent key alone, whatever else is selected.
        wizard.configuration().parameters().setValue(Parameter.SelectedFeatures, FeatureKey.SLD_AGENT.getKey());
    }

    static class FeaturePurposeValidator extends DefaultValidator {

        private static final TString MSG_AGENT_INSTALLED = Translation.of("validation.bootstrap.agent.installed");

        private final Purpose purpose;
        private final List<FeatureKey> keys;

        FeaturePurposeValidator(Purpose expectedPurpose, FeatureKey... keys) {
            this.purpose = expectedPurpose;
            // The varargs array becomes a fixed-size list, and the keys are turned into a string
            // set at each validation.
            this.keys = Arrays.asList(keys);
        }
    
        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            Set<String> strKeys =
                keys.stream()
                .map(FeatureKey::getKey)
                .collect(Collectors.toSet());
            // allMatch on an empty stream is true, so the check passes when no matching feature is
            // selected. If a selected SLD agent has a purpose other than INSTALL, it fails with
            // the "agent installed" message.
            boolean match = context.features().stream()
                .filter((feature) -> feature.isSelected())
                .filter((feature) -> strKeys.contains(feature.getProperty("ID")))
                .map(Feature::getPurpose)
                .allMatch(purpose::equals);
            if (!match) {
                throw new ValidationException(MSG_AGENT_INSTALLED);
            }
        }
    }
}
