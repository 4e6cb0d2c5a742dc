/*
 * Checks that the packages the selected features need are present before installation. For an SLD
 * install or upgrade, onInitialize picks two Python package names based on the OS version the
 * shell reports, and stores a readable entry in DynamicDependeciesMissing for each one that is not
 * installed. DependenciesValidator asks RpmUtils to test the selected features on the target
 * machine. DynamicDependenciesValidator fails when the stored list is non-empty.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.RpmUtils;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.FeatureDependenciesPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Feature dependencies step for the {@link InstallWizard installation wizard} is used to check the dependencies of
 * selected features.
 */
public final class FeatureDependenciesStep extends DefaultInstallWizardStep {

    /**
     * Instantiates the {@link FeatureDependenciesStep}.
     * 
     * @param wizard Wizard instance.
     */
    public FeatureDependenciesStep(final InstallWizard wizard) {
        super(wizard, "installer-step-feature-dependencies");

        // The step is gated on the INSTALLATION purpose alone.
        super.setRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));

        super.setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new FeatureDependenciesPanel(wizard));

        super.addValidator(new DependenciesValidator());
        super.addValidator(new DynamicDependenciesValidator());
    }

    /**
     * Runs read_os_version from /WizardUtils_system.sh and checks the prefix of the trimmed
     * output: "12.5" gives true, "15.1" gives false.
     */
    private boolean isSLES12(ShellAccess shell) {
        ShellFunction function = new ShellFunction("/WizardUtils_system.sh", "read_os_version");
        ReturnValue result = shell.execute(function);
        return result.getOutput().trim().startsWith("12");
    }

    @Override
    protected void onInitialize() {
        // A missing SLD feature counts as Purpose.NOTHING, which falls to the default branch and
        // leaves the parameter untouched.
        Purpose sldPurpose = super.wizard.configuration().features().find(FeatureKey.SLD)
            .map(Feature::getPurpose).orElse(Purpose.NOTHING);

        switch (sldPurpose) {
            case INSTALL:
            case UPGRADE:
                // The two package names depend on the version check; each one is then tested with
                // RpmUtils.isInstalled on the wizard's machine.
                final List<String> packagesToCheck = isSLES12(wizard.getMachine().accessShell()) ?
                    Arrays.asList("python-pycrypto", "python-pyOpenSSL") :
                    Arrays.asList("python-crypto", "python-openssl");
                
                final List<String> missingPackages = packagesToCheck.stream()
                    .filter(feature -> !RpmUtils.isInstalled(super.wizard.getMachine(), feature))
                    .collect(Collectors.toList());

                // When nothing is missing, the method returns without writing
                // DynamicDependeciesMissing.
                if (missingPackages.isEmpty()) {
                    return;
                }

                // Each entry reads as the package name, then "is needed by", then the SLD key;
                // DynamicDependenciesValidator reads this list back.
                super.wizard.configuration().parameters().setValue(Parameter.DynamicDependeciesMissing,
                    missingPackages.stream()
                        .map(feature -> String.format("%s is needed by %s", feature, FeatureKey.SLD.getKey()))
                        .collect(Collectors.toList()));
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public final class DependenciesValidator extends DefaultValidator {

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // All selected features are tested together; any exit code other than 0 fails with the
            // command's error output in the message.
            ReturnValue result = RpmUtils.test(context.targetMachine(),
                context.features().getSelectedFeatures());
            if (!result.hasCode(0)) {
                throw new ValidationException(Translation
                    .of("validation.dependencies")
                    .format(result.getError()));
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public final class DynamicDependenciesValidator extends DefaultValidator {

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // An empty list passes; otherwise the list's toString, such as [a, b], is inserted
            // into the message.
            List<String> missingPackages = context.parameters().asList(Parameter.DynamicDependeciesMissing);
            if (!missingPackages.isEmpty()) {
                throw new ValidationException(Translation
                    .of("validation.dependencies")
                    .format(missingPackages.toString()));
            }
        }
    }
}
