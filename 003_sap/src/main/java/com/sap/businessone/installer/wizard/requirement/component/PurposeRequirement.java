/*
 * Checks a feature's purpose against an allowed set: by default every Purpose except NOTHING, or
 * whatever a call to allowing sets instead. A feature with children passes if any child passes,
 * checked recursively, so only the purposes of leaf features are compared. A missing feature
 * counts as NOTHING.
 */
package com.sap.businessone.installer.wizard.requirement.component;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;

import java.util.Arrays;
import java.util.EnumSet;

public final class PurposeRequirement extends FeatureRequirement {
    private final EnumSet<Purpose> allowedPurpose;

    public PurposeRequirement(FeatureKey... features) {
        super(features);
        allowedPurpose = EnumSet.allOf(Purpose.class);
        allowedPurpose.remove(Purpose.NOTHING);
    }

    /**
     * Replaces the whole set instead of adding to it. Calling it with no options makes every check
     * fail, and the method returns this so calls can be chained.
     */
    public PurposeRequirement allowing(Purpose... options) {
        allowedPurpose.clear();
        allowedPurpose.addAll(Arrays.asList(options));

        return this;
    }

    @Override
    protected boolean evaluate(Feature feature) {
        if (feature == null) {
            // A missing feature passes only if NOTHING was put in the set through allowing.
            return allowedPurpose.contains(Purpose.NOTHING);
        }

        // The parent's own purpose is never read. Under the default set, a parent whose children
        // all have purpose NOTHING fails.
        return feature.hasChildren() ?
            feature.children().stream()
                .anyMatch(ch -> evaluate(ch)) :
            allowedPurpose.contains(feature.getPurpose());
    }
}
