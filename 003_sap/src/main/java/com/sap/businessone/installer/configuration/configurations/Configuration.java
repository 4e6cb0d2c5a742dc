/*
 * Sets up the shared base for an installer configuration. The constructor builds parameter,
 * feature and option accessors over one wizard, then locks every non-internal Parameter against
 * modification, so each subclass must unlock what its steps edit. Subclasses fill the feature
 * tree, attach actions per install phase and register wizard steps in registerSteps. translate
 * ties keys to the subclass's translationId. The key-based helpers call get() on the feature
 * lookup without checking it, so a feature must be added to the tree before any action,
 * dependency, size or data file refers to it.
 */
package com.sap.businessone.installer.configuration.configurations;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.DefaultFeatureAccess;
import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.configuration.parameters.DefaultParameterAccess;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.requirement.Requirement;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class Configuration {

    protected final InstallWizard wizard;
    private final ParameterAccess parameters;
    private final FeatureAccess features;
    private final OptionsAccess options;

    protected Configuration(final InstallWizard wizard) {
        this.wizard = wizard;
        this.parameters = new DefaultParameterAccess(wizard);
        this.features = new DefaultFeatureAccess(wizard);
        this.options = new OptionsAccess(wizard);
        // Starts every subclass with all non-internal parameters locked. The on-demand
        // configuration re-enables a chosen list, while the initial configuration re-enables all
        // values.
        this.parameters.disableModification(Parameter.stream()
                .filter(p -> !p.isInternal())
                .collect(Collectors.toList()));
    }

    public final ParameterAccess parameters() {
        return parameters;
    }

    /**
     * Runs the consumer against the one shared accessor before returning it, so callers can set
     * parameters inline and keep chaining on the same object.
     */
    public final ParameterAccess parameters(final Consumer<ParameterAccess> context) {
        context.accept(parameters);
        return parameters;
    }

    public final FeatureAccess features() {
        return features;
    }

    public final OptionsAccess options() {
        return options;
    }

    public abstract void registerSteps(final WizardNavigator navigator);

    public abstract String translationId();

    /**
     * Pairs the key with this configuration's id, so the same key resolves differently under
     * "initial" and "windows.od".
     */
    public final TString translate(final String key) {
        return new TString(key, translationId());
    }

    protected final void setSizeInTemp(final FeatureKey key, final long size) {
        features().find(key).get().setFeatureSizeTemp(size);
    }

    public final void addDependency(final FeatureKey key, final FeatureKey dependency) {
        // Both keys must already be in the tree. The dependency is recorded on the first key's
        // feature and points at the second.
        features().find(key).get().addDependency(features().find(dependency).get());
    }

    protected final void addFollowers(final FeatureKey key, final Collection<FeatureKey> followers) {
        // Runs the other way from addDependency: each follower receives the key's feature as a
        // precursor, and the key is looked up again once per follower.
        followers.stream()
                .map(features::find)
                .forEach(f -> f.get().addPrecursors(features().find(key).get()));
    }

    // add action to all sub features up to the most leaf.
    protected final <T extends AbstractInstallerAction> void addAction(
            final Feature feature,
            final InstallPhase phase,
            final T action) {
        // Children are handled before the feature itself. The same action instance is attached
        // across the whole subtree, so any state kept on the action is shared by every feature it
        // lands on.
        for (final Feature childFeature : feature.children()) {
            addAction(childFeature, phase, action);
        }
        feature.addAction(phase, action);
    }

    // add action to all sub features up to the most leaf.
    public final <T extends AbstractInstallerAction> void addAction(
            final String key,
            final InstallPhase phase,
            final T action) {
        // Resolves through the root's getByKey with a plain string, such as "root" in the
        // on-demand configuration, and then spreads the action to that feature's descendants.
        addAction(features().getRoot().getByKey(key), phase, action);
    }

    // add action to all sub features up to the most leaf.
    public final <T extends AbstractInstallerAction> void addAction(
            final FeatureKey key,
            final InstallPhase phase,
            final T action) {
        addAction(features().find(key).get(), phase, action);
    }

    // add action to all sub features up to the most leaf.
    protected final <T extends AbstractInstallerAction> void addAction(
            final FeatureKey key,
            final InstallPhase phase,
            final T action,
            final Requirement requirement) {
        addAction(features().find(key).get(), phase, action);
        // The requirement is added after attaching. Because one action instance is shared down the
        // subtree, the requirement applies at every place it was attached.
        action.addRequirement(requirement);
    }

    protected final <T extends AbstractInstallerAction> void addAction(
            final FeatureKey key,
            final InstallPhase phase,
            final Function<String, T> function,
            final String script) {
        // Builds the action by passing the script path to the given factory, for example a
        // constructor reference taking a script name.
        addAction(features().find(key).get(), phase, function.apply(script));
    }

    protected final void addDataFile(final FeatureKey key, final String... files) {
        features().find(key).get().addDataFile(files);
    }

    protected final void setDatabase(final FeatureKey key, final Database database, final Consumer<Database> dbConfig) {
        // Unlike the other helpers, this does nothing when the key is absent. dbConfig runs only
        // after the database has been set on the feature.
        features.find(key).ifPresent(feature -> {
            feature.setDatabase(database);
            dbConfig.accept(database);
        });
    }

}
