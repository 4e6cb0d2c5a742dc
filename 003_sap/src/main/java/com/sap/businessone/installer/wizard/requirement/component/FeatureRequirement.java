/*
 * A requirement that passes when at least one listed feature key passes a test that each subclass
 * defines for the feature found in the wizard context. Keys are held in an EnumSet, so duplicates
 * collapse and the keys are checked in enum declaration order. The first key whose feature passes
 * ends the loop. A feature that is not found reaches the subclass test as null. With no keys the
 * requirement always fails.
 */
package com.sap.businessone.installer.wizard.requirement.component;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.logging.Level;

abstract class FeatureRequirement implements Requirement {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(FeatureRequirement.class);
    private final EnumSet<FeatureKey> featuresToCheck;

    FeatureRequirement(FeatureKey... features) {
        // Starting from noneOf lets an empty argument list work, because EnumSet.copyOf would
        // throw on an empty plain list.
        this.featuresToCheck = EnumSet.noneOf(FeatureKey.class);
        featuresToCheck.addAll(Arrays.asList(features));
    }

    @Override
    public boolean evaluate(WizardContext context) {
        for (FeatureKey key : featuresToCheck) {
            Optional<Feature> feature = context.features().find(key);
            // An absent feature becomes null here, so every subclass test must accept null.
            if (evaluate(feature.orElse(null))) {
                LOGGER.log(context, Level.FINEST, String.format("Requirement met for feature [%s].", key.getKey()));
                return true;
            }
        }

        // Also reached when the requirement was built with no keys.
        LOGGER.log(context, Level.FINEST, "Requirement not met for any of provided features.");
        return false;
    }

    protected abstract boolean evaluate(Feature feature);
}
