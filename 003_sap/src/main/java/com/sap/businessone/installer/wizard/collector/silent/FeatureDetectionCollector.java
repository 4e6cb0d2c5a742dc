/*
 * When the wizard runs for component detection, prints the installed components to standard output
 * and then stops the wizard's navigation. In any other mode activation does nothing, and data
 * collection does nothing in every mode.
 */
package com.sap.businessone.installer.wizard.collector.silent;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.sld.model.ILandscapeExecution;

public final class FeatureDetectionCollector extends AbstractSilentCollector {

    public FeatureDetectionCollector(final InstallWizard wizard) {
        super(wizard);
    }

    @Override
    public void activate() {
        Configuration config = wizard.configuration();

        // Only installed features that are not of the SYSTEM type are printed, sorted by key in
        // natural order, so keys b and a print as a, then b.
        if (config.options().is(InstallWizard.WizardPurpose.COMPONENT_DETECTION)) {
            // print in alphabetical order
            config.features()
                  .stream()
                  .filter(Feature::isInstalled)
                  .filter(feature -> !feature.hasType(Feature.FeatureType.SYSTEM))
                  .sorted((a, b) -> a.getKey()
                                     .compareTo(b.getKey()))
                  .forEach(FeatureDetectionCollector::print);
            wizard.navigate().stop();
        }
    }

    /**
     * Wraps the feature's key, name and installed version text in a landscape component and prints
     * its marshalled form with one println call.
     */
    private static void print(final Feature feature) {
        final ILandscapeExecution.Component component = new ILandscapeExecution.Component(feature.getKey(),
                feature.getName(), feature.getVersionInstalled()
                                          .toString());
        System.out.println(InstallerUtils.marshal(component));
    }

    @Override
    public void collectData() {
        // do nothing
    }
}
