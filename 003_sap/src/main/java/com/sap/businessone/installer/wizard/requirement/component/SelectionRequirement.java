/*
 * Passes when a feature's selection is in the allowed set, which defaults to FULL and PARTIAL.
 * Only the feature itself is checked, with no recursion into children. A missing feature counts as
 * NONE, so by default a missing feature fails.
 */
package com.sap.businessone.installer.wizard.requirement.component;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;

import java.util.Arrays;
import java.util.EnumSet;

public final class SelectionRequirement extends FeatureRequirement {
    private final EnumSet<Selection> allowedSelection;

    public SelectionRequirement(FeatureKey... features) {
        super(features);
        allowedSelection = EnumSet.noneOf(Selection.class);
        allowedSelection.addAll(Arrays.asList(Selection.FULL, Selection.PARTIAL));
    }

    /**
     * Replaces the defaults. For example, allowing(Selection.NONE) passes only features whose
     * selection is NONE, and missing features too.
     */
    public SelectionRequirement allowing(Selection... options) {
        allowedSelection.clear();
        allowedSelection.addAll(Arrays.asList(options));

        return this;
    }

    @Override
    protected boolean evaluate(Feature feature) {
        Selection selection = feature == null ? Selection.NONE : feature.getSelection();
        return allowedSelection.contains(selection);
    }
}
