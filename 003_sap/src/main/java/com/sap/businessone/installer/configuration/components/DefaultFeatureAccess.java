/*
 * Keeps the installer's feature tree under a SYSTEM group named "root" and answers key lookups,
 * selection and purpose questions against it. Selected features are flattened from the tree,
 * filtered, and ordered so that each comes after its selected precursors. The order is reversed
 * when the wizard uninstalls. That order drives getActions, which splits the list into runs of
 * equal purpose and emits each run's actions phase by phase. It then appends VERIFY actions for
 * every selected feature when the wizard purpose calls for it. resetRoot swaps in a fresh tree, so
 * later lookups see only features added to the new root.
 */
package com.sap.businessone.installer.configuration.components;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureGroup;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DefaultFeatureAccess implements FeatureAccess {

    /**
     * Replaced only by resetRoot; every lookup, selection query and action list reads from
     * whatever tree this points to at the time of the call.
     */
    private Feature featureTree;
    private final InstallWizard wizard;

    public DefaultFeatureAccess(InstallWizard wizard) {
        this.wizard = wizard;
        this.featureTree = new FeatureGroup(wizard, "root", Feature.FeatureType.SYSTEM);
    }

    @Override
    public Feature resetRoot() {
        // Features that callers took from the previous tree stay attached to it and can no longer
        // be reached through this object.
        this.featureTree = new FeatureGroup(wizard, "root", Feature.FeatureType.SYSTEM);
        return this.featureTree;
    }

    @Override
    public Feature getRoot() {
        return this.featureTree;
    }

    @Override
    @Deprecated
    public Feature get(FeatureKey key) {
        return this.featureTree.getByKey(key.getKey());
    }

    @Override
    public java.util.Optional<Feature> find(String key) {
        // Matches by exact key equality anywhere in the tree; an unknown key yields an empty
        // Optional.
        return this.featureTree.find(feature -> feature.getKey().equals(key));
    }

    @Override
    public java.util.Optional<Feature> find(FeatureKey key) {
        return this.find(key.getKey());
    }

    /**
     * Keys with no match are dropped, so the list can be shorter than the input. Order follows the
     * keys, and a repeated key yields the same feature twice.
     */
    private List<Feature> find(Stream<String> keys) {
        return keys
                .map(this::find)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Override
    public List<Feature> find(String... keys) {
        return this.find(Stream.of(keys));
    }

    @Override
    public List<Feature> find(FeatureKey... keys) {
        return this.find(Stream.of(keys).map(FeatureKey::getKey));
    }

    @Override
    public void remove(FeatureKey key) {
        this.find(key).ifPresent(Feature::removeFeature);
    }

    @Override
    public Stream<Feature> stream() {
        return this.featureTree.toList().stream();
    }

    public List<Feature> sortFeatures(List<Feature> features) {
        /* This function sorts the features according to their precursors in a directed,
        acyclic graph by basically sequentially removing all nodes that have no dependencies
        (those that have no nodes in the adjacency list). */
        List<Feature> featuresSorted = new ArrayList<>();
        // Maps each feature to the set of its precursors that are also in the input. The
        // containsKey filter on the next line ignores precursors outside the list, so they never
        // hold a feature back.
        Map<Feature, Set<Feature>> data = new HashMap<>();
        features.forEach(f -> data.put(f, new HashSet<>()));
        features.forEach(f -> f.precursors().stream().filter(data::containsKey).forEach(data.get(f)::add));
        // Each pass takes the first feature, in input order, whose precursor set is empty, removes
        // it from every other set and appends it. Example: for input [A, B, C] where A's precursor
        // is C, pass one takes B because A still waits on C. Pass two takes C, which empties A's
        // set, and pass three takes A, giving [B, C, A].
        while (!data.isEmpty()) {
            features.stream()
                    .filter(data::containsKey)
                    .filter(f -> data.get(f).isEmpty())
                    .findFirst()
                    .ifPresent(sorted -> {
                        data.keySet().forEach(key -> data.get(key).remove(sorted));
                        data.remove(sorted);
                        featuresSorted.add(sorted);
                    });
        }
        // For uninstallation the order is inverted, so in the example above A is handled before C
        // and B.
        if (InstallWizard.WizardPurpose.UNINSTALLATION.isSelected(wizard)) {
            Collections.reverse(featuresSorted);
        }
        return featuresSorted;
    }

    /**
     * Gets the currently selected features picked by the
     * user during the installer configuration process.
     *
     * @return sorted list of instances of <code>Feature</code>
     */
    @Override
    public List<Feature> getSelectedFeatures() {
        // Keeps only selected features that have some purpose; getAllSelectedFeatures also keeps
        // those without one.
        List<Feature> featuresUnsorted = this.getRoot()
                .toList()
                .stream()
                .filter(Feature::isSelected)
                .filter(Feature::hasAnyPurpose)
                .collect(Collectors.toList());
        return sortFeatures(featuresUnsorted);
    }

    @Override
    public List<Feature> getAllSelectedFeatures() {
        List<Feature> featuresUnsorted = this.getRoot()
                .toList()
                .stream()
                .filter(Feature::isSelected)
                .collect(Collectors.toList());
        return sortFeatures(featuresUnsorted);
    }

    /**
     * Gets the actions derived from the currently selected
     * features along with the purpose given. It's guaranteed
     * that the order of the resulting actions keeps unaltered.
     *
     * @param purposes Purposes to filter the features by
     * @return list of instances of <code>AbstractInstallerAction</code>
     */
    private List<AbstractInstallerAction> getActions(Purpose... purposes) {
        if (purposes == null || purposes.length == 0) throw new IllegalArgumentException();
        List<AbstractInstallerAction> result = new ArrayList<>();
        // Filter by purpose
        List<Feature> relevantFeatures = this.getSelectedFeatures()
                .stream()
                .filter(feature -> feature.hasPurpose(purposes))
                .collect(Collectors.toList());
        // Generate partitions of features with same purpose (in order to properly add actions of installPhases)
        for (Deque<Feature> partition : partitionByPurpose(relevantFeatures)) {
            // Generate Actions for install phases (apart from VERIFY)
            for (InstallPhase phase : InstallPhase.values()) {
                // VERIFY is excluded here because verification actions are collected separately
                // below, from all selected features rather than only the purpose-filtered ones.
                if (phase == InstallPhase.VERIFY) continue;
                // Inside a partition, actions are grouped by phase first. Every feature's actions
                // for the first phase in InstallPhase declaration order come before any feature's
                // actions for the next phase.
                for (Feature entry : partition) {
                    // Skip selection if not relevant in this phase
                    if (!phase.hasPurpose(entry.getPurpose()) || entry.getActions(phase).isEmpty())
                        continue;
                    result.addAll(entry.getActions(phase));
                }
            }
        }
        // Generate Actions for VERIFY phase
        // In the verify phase - verify everything that is still selected
        boolean rollback = Stream.of(purposes).anyMatch(p -> p == Purpose.INSTALL_ROLLBACK || p == Purpose.UPGRADE_ROLLBACK);
        // Verification actions come last, after every partition. They draw on
        // getAllSelectedFeatures, so features without a purpose are verified too; an installation
        // rollback adds none.
        if (InstallWizard.WizardPurpose.VERIFICATION.isSelected(wizard) || (InstallWizard.WizardPurpose.INSTALLATION.isSelected(wizard) && !rollback)) {
            List<Feature> featuresToVerify = this.getAllSelectedFeatures();
            for (Feature entry : featuresToVerify) {
                result.addAll(entry.getActions(InstallPhase.VERIFY));
            }
        }
        return result;
    }

    /**
     * Splits the list into runs of consecutive features with the same purpose, keeping their
     * order. Example: purposes [INSTALL, INSTALL, UPGRADE, INSTALL] give three runs of sizes 2, 1
     * and 1, because the last INSTALL is not next to the first two. An empty list gives no runs.
     */
    private static Deque<Deque<Feature>> partitionByPurpose(List<Feature> source) {
        Deque<Deque<Feature>> result = new LinkedList<>();
        for (Feature entry : source) {
            // A new run gets its first feature right after it is created, so getLast().getLast()
            // always has an element to compare.
            if (result.isEmpty() || result.getLast().getLast().getPurpose() != entry.getPurpose()) {
                result.add(new LinkedList<>());
            }
            result.getLast().add(entry);
        }
        return result;
    }

    /**
     * Gets the actions related to the regular flow of the wizard.
     *
     * @return list of instances of <code>AbstractInstallerAction</code>
     */
    @Override
    public List<AbstractInstallerAction> getRegularActions() {
        // Installation collects install, upgrade and verify purposes in one pass; a wizard purpose
        // not listed here yields no actions.
        switch (this.wizard.configuration().options().wizardPurpose()) {
            case INSTALLATION:
                return this.getActions(Purpose.INSTALL, Purpose.UPGRADE, Purpose.VERIFY);
            case UNINSTALLATION:
                return this.getActions(Purpose.UNINSTALL);
            case RECONFIGURATION:
                return this.getActions(Purpose.RECONFIGURE);
            case VERIFICATION:
                return this.getActions(Purpose.VERIFY);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Gets the rollback actions only related to the
     * features and their actions within their execution.
     *
     * @return list of instances of <code>AbstractInstallerAction</code>
     */
    @Override
    public List<AbstractInstallerAction> getRollbackActions() {
        // Only installation and reconfiguration have rollback actions; every other wizard purpose
        // gets an empty list.
        switch (this.wizard.configuration().options().wizardPurpose()) {
            case INSTALLATION:
                return this.getActions(Purpose.INSTALL_ROLLBACK, Purpose.UPGRADE_ROLLBACK);
            case RECONFIGURATION:
                return this.getActions(Purpose.RECONFIGURE_ROLLBACK);
            default:
                return Collections.emptyList();
        }
    }

    @Override
    public boolean isSelected(String key) {
        // An unknown key counts as not selected.
        return this.find(key)
                .map(Feature::isSelected)
                .orElse(false);
    }

    @Override
    public boolean isSelected(FeatureKey key) {
        return this.isSelected(key.getKey());
    }

    @Override
    public boolean isAnySelected(String... keys) {
        return Stream.of(keys).anyMatch(this::isSelected);
    }

    @Override
    public boolean isAnySelected(FeatureKey... keys) {
        return Stream.of(keys).anyMatch(this::isSelected);
    }

    @Override
    public Purpose getPurpose(String key) {
        // Only leaf features report a purpose; a group node or an unknown key gives NOTHING.
        return this.find(key)
                .filter(Node::hasNoChildren)
                .map(Feature::getPurpose)
                .orElse(Purpose.NOTHING);
    }

    @Override
    public Purpose getPurpose(FeatureKey key) {
        return getPurpose(key.getKey());
    }

    @Override
    public boolean hasPurpose(String key, Purpose... values) {
        // With no purposes given, this asks whether the feature's purpose is NOTHING, which holds
        // for unknown keys and group nodes.
        if (values == null || values.length == 0) {
            return this.hasPurpose(key, Purpose.NOTHING);
        }
        Purpose actual = this.getPurpose(key);
        return Stream.of(values).anyMatch(actual::equals);
    }

    @Override
    public boolean hasPurpose(FeatureKey key, Purpose... values) {
        return this.hasPurpose(key.getKey(), values);
    }
}
