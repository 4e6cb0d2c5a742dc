package com.sap.businessone.installer.configuration.components.component;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.components.component.attribute.ProcessingStatus;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class Feature extends Node<Feature> {

	private Optional<FeatureVersion> versionInstalled;
	private Optional<FeatureVersion> versionNew;
	private String featureKey;
	protected String formerFeatureKey;
	private Optional<String> name;
	private FeatureType type;
	private Selection selection;
	private Purpose purpose;
	private Optional<Feature> processingStatusProvider;
	private ProcessingStatus processingStatus;
	private Set<Feature> lockedBy;
	private Set<Feature> featuresThisDependsOnForInstallation;
	private Set<Feature> featuresDependingOnThisForInstallation;
	private Set<Feature> featuresThisDependsOnForSelection;
	private Set<Feature> featuresThisFollows;
	private Set<Feature> featureSelectionGroup;
	private Optional<Database> database;
	private long featureSizeTemp;
	private Map<InstallPhase, List<AbstractInstallerAction>> featureActions;
	private List<String> dataFiles;

	public enum FeatureType {
		DEFAULT, SYSTEM, DISPLAY
	}

	private final EnumSet<Purpose> allowedPurposes;

	protected InstallWizard wizard;

	/**
	 * A null or empty key is rejected because equality, hashing and lookups all depend on it.
	 */
	public Feature(final InstallWizard wizard, final String key, final FeatureType type) {
		this.wizard = wizard;
		if (key == null) {
			throw new IllegalArgumentException("Feature key cannot be null!");
		} else if (key.isEmpty()) {
			throw new IllegalArgumentException("Feature key cannot be empty!");
		}
		this.featureKey = key;
		this.name = Optional.empty();
		this.selection = Selection.NONE;
		this.purpose = Purpose.NOTHING;
		this.type = type;
		// REINSTALL is disallowed by default. allowPurpose replaces the whole set.
		this.allowedPurposes = EnumSet.allOf(Purpose.class);
		this.allowedPurposes.remove(Purpose.REINSTALL);
		this.processingStatusProvider = Optional.empty();
		this.processingStatus = ProcessingStatus.UNKNOWN;
		this.lockedBy = new HashSet<>();
		this.versionInstalled = Optional.empty();
		this.versionNew = Optional.empty();
		this.database = Optional.empty();
		this.featuresThisDependsOnForInstallation = new HashSet<>();
		this.featuresDependingOnThisForInstallation = new HashSet<>();
		this.featuresThisDependsOnForSelection = new HashSet<>();
		this.featuresThisFollows = new HashSet<>();
		this.featureSelectionGroup = new HashSet<>();
		this.featureActions = new HashMap<>();
		// Every phase gets a list, so featureActions.get(phase) never yields null.
		for (InstallPhase phase : InstallPhase.values()) {
			this.featureActions.put(phase, new ArrayList<>());
		}
		this.featureSizeTemp = 0;
		this.formerFeatureKey = null;
		this.dataFiles = new ArrayList<>();
	}

	public Feature(final InstallWizard wizard, final FeatureKey key, final FeatureType type) {
		this(wizard, key.getKey(), type);
	}

	/**
	 * Receives feature key and sets the feature type as {@link FeatureType}.
	 * DEFAULT
	 * 
	 * @param key
	 *            who to identify the relevant feature.
	 */
	public Feature(final InstallWizard wizard, final String key) {
		this(wizard, key, FeatureType.DEFAULT);
	}

	public Feature(final InstallWizard wizard, final FeatureKey key) {
		this(wizard, key.getKey(), FeatureType.DEFAULT);
	}

	/**
	 * @param formerFeatureKey
	 *            the feature key from previous versions to set
	 */
	public final void setFormerFeatureKey(String formerFeatureKey) {
		this.formerFeatureKey = formerFeatureKey;
	}

	/**
	 * @return the feature key from previous versions
	 */
	public final String getFormerFeatureKey() {
		return this.formerFeatureKey;
	}

	public final Set<Feature> getFeaturesThisDependsOn() {
		return this.featuresThisDependsOnForInstallation;
	}

	public final Set<Feature> getFeaturesDependingOnThis() {
		return this.featuresDependingOnThisForInstallation;
	}

	/**
	 * A feature without a parent is left as it is. Dependents are removed first, recursively, so
	 * the removal cascades.
	 */
	public static void removeFeature(final Feature feature) {
		if (feature == null) {
			throw new IllegalArgumentException("Feature to be removed cannot be null.");
		} else if (feature.parent() == null) {
			return;
		}
		// Iterate over a copy: each recursive removal takes that dependent out of this set while
		// the loop runs.
		Set<Feature> copyOfSet = new HashSet<>(feature.featuresDependingOnThisForInstallation);
		for (Feature dependency : copyOfSet) {
			Feature.removeFeature(dependency);
		}
		for (Feature requirement : feature.featuresThisDependsOnForInstallation) {
			requirement.featuresDependingOnThisForInstallation.remove(feature);
		}
		feature.featuresThisDependsOnForInstallation.clear();
		// Dependents that returned early because they have no parent are still listed here, so
		// their back-links are cleared explicitly.
		for (Feature dependency : feature.featuresDependingOnThisForInstallation) {
			dependency.featuresThisDependsOnForInstallation.remove(feature);
		}
		feature.featuresDependingOnThisForInstallation.clear();
		// Selection dependencies and groups are stored only on the referring side, so every
		// feature reachable from the root is scanned.
		for (Feature someFeature : feature.root().toList()) {
			someFeature.featuresThisDependsOnForSelection.remove(feature);
			someFeature.featureSelectionGroup.remove(feature);
		}
		feature.remove();
	}

	/**
	 * Defines the dependency relation between this feature and the other
	 * relevant {@link FeatureKey}s.
	 * 
	 * @param features
	 *            other features
	 */
	public final void addDependency(final Feature... features) {
		// Only leaves may carry dependencies. Each dependency is also recorded as a precursor, so
		// ordering follows it.
		if (this.hasChildren()) {
			throw new UnsupportedOperationException("Cannont add dependency to non-leaf Feature!");
		}
		for (Feature feature : features) {
			if (feature == this) {
				throw new IllegalArgumentException(this + " cannot depend on itself!");
			}
			this.featuresThisDependsOnForInstallation.add(feature);
			feature.featuresDependingOnThisForInstallation.add(this);
		}
		this.addPrecursors(features);
	}

	public final void removeDependency(final Feature... features) {
		if (this.hasChildren()) {
			throw new UnsupportedOperationException("Cannont add dependency to non-leaf Feature!");
		}
		for (Feature feature : features) {
			this.featuresThisDependsOnForInstallation.remove(feature);
			feature.featuresDependingOnThisForInstallation.remove(this);
		}
	}

	/**
	 * Rejects the feature itself and any feature whose transitive precursors already contain this
	 * one. This keeps featuresThisFollows acyclic, which the recursion in precursors() needs to
	 * end. Example: if A follows B, B.addPrecursors(A) throws.
	 */
	public final void addPrecursors(final Feature... features) {
		if (this.hasChildren()) {
			throw new UnsupportedOperationException("Cannont add precursor to non-leaf Feature!");
		} else if (Stream.of(features).anyMatch(this::equals)) {
			throw new IllegalArgumentException(this + " cannot follow itself!");
		} else if (Stream.of(features)
				.anyMatch(p -> p.precursors().contains(this))) {
			throw new IllegalArgumentException(this + " cannot follow its follower!");
		}
		Stream.of(features).forEach(this.featuresThisFollows::add);
	}

	/**
	 * Transitive closure: direct precursors plus theirs, recomputed on every call.
	 */
	public final Set<Feature> precursors() {
		return Stream.concat(this.featuresThisFollows.stream(), this.featuresThisFollows.stream()
			.map(Feature::precursors)
			.flatMap(Collection::stream)
		).collect(Collectors.toSet());
	}

	/**
	 * Defines the selection relation between this feature and the other
	 * relevant {@link FeatureKey}s.
	 * 
	 * @param features
	 *            other features
	 */
	public final void addSelectionDependency(final Feature... features) {
		// Unlike addDependency, a self-reference is skipped silently. The link is one-directional.
		for (Feature feature : features) {
			if (!this.equals(feature)) {
				this.featuresThisDependsOnForSelection.add(feature);
			}
		}
	}

	public final Feature getByKey(final String key) {
		return this.find(feature -> feature.getKey().equals(key)).orElse(null);
	}

	public final boolean hasKey(final String key) {
		return (this.getByKey(key) != null);
	}

	/**
	 * @return the feature key
	 */
	public final String getKey() {
		return this.featureKey;
	}

	public abstract String getProductKey();

	/**
	 * @param value
	 *            the feature name to set
	 */
	public final void setName(String value) {
		this.name = Optional.of(value);
	}

	/**
	 * @return the feature name
	 */
	public final String getName() {
		try {
			String key = String.format("feature.%s.name", this.featureKey.toLowerCase());
			// An explicit name wins. Otherwise the key is lower-cased into a resource key, e.g.
			// key "ABC" gives "feature.abc.name". A missing resource falls back to the raw key.
			return this.name
				.orElseGet(() -> this.wizard.configuration()
					.translate(key)
					.toString());
		} catch (MissingResourceException ex) {
			return this.featureKey;
		}
	}

	/**
	 * @return the feature description
	 */
	public final String getDescription() {
		try {
			String key = String.format("feature.%s.description", this.featureKey.toLowerCase());
			return this.wizard.configuration()
				.translate(key)
				.toString();
		} catch (MissingResourceException ex) {
			return this.featureKey;
		}
	}

	/**
	 * @param database
	 *            the database to set
	 */
	public final void setDatabase(final Database database) {
		this.database = Optional.of(database);
	}

	/**
	 * @return the database
	 */
	public final Optional<Database> getDatabase() {
		return this.database;
	}

	/**
	 * @return true if the installation is using a database for this feature
	 *         false otherwise
	 */
	public final boolean hasDatabase() {
		return this.database.isPresent();
	}

	/**
	 * @return true if the feature is selected false otherwise
	 */
	public final boolean isSelected() {
		return (this.getSelection() == Selection.FULL);
	}

	/**
	 * This method always returns a valid value. If there is no selection
	 * determined the return value is Selection.NONE instead of null.
	 * 
	 * @return the feature selection
	 */
	public final Selection getSelection() {
		return this.selection;
	}

	/**
	 * @return true if the feature selection equals any of the provided
	 *         switches, false otherwise
	 */
	public final boolean hasSelection(Selection... options) {
		return Arrays.asList(options)
			.contains(this.selection);
	}

	/**
	 * Sets the selection of this feature to the given value and propagates it
	 * to the children, the dependencies, the selection group and the parent.
	 * Locked features are not changed.
	 * 
	 * @param value
	 *            selection value
	 * @return {@code true}, if the selection of this or any related feature
	 *         changed, {@code false} otherwise
	 */
	public final boolean setSelection(Selection value) {
		boolean selectionChange = false;
		if (this.isLocked()) {
			return false;
		} else if (this.selection == value) {
			return false;
		} else if (
			InstallWizard.WizardPurpose.INSTALLATION.isSelected(this.wizard) && this.type == FeatureType.DISPLAY && value == Selection.NONE && this.featuresThisDependsOnForSelection.stream()
				.anyMatch(Feature::isLocked)
		) {
			return false;
		}
		// A group's own selection is derived from its children, not taken from value, and its
		// purpose is never recomputed. Only leaves get a new purpose here.
		if (this.hasChildren()) {
			this.selection = determineSelection(this.children());
		} else {
			// For a leaf this is always true, because an unchanged value already returned above.
			// The repeated call at the end then stops at that equality guard.
			selectionChange = (this.selection != value);
			this.selection = value;
			this.purpose = Feature.determineFeaturePurpose(this.wizard, this);
		}
		selectionChange |= this.setSelectionOfChildren(value);
		selectionChange |= this.setSelectionOfDependencies(value);
		selectionChange |= this.setSelectionOfGroup(value);
		this.setSelectionOfParent(value);
		// Repeat the selection while the propagation still changes something.
		if (selectionChange) {
			this.setSelection(value);
		}
		return selectionChange;
	}

	/**
	 * Sets the selection of this feature to true or false.
	 * 
	 * @param value
	 *            selection value
	 */
	public final void setSelection(boolean value) {
		this.setSelection(value ? Selection.FULL : Selection.NONE);
	}

	/**
	 * Resets the value of the selection to NONE.
	 */
	public final void resetSelection() {
		// Bypasses locks and propagation. It clears this subtree only; dependencies and selection
		// groups are not touched.
		this.selection = Selection.NONE;
		this.purpose = Purpose.NOTHING;
		this.lockedBy.clear();
		this.children()
			.forEach(ch -> ch.resetSelection());
	}

	/**
	 * Sets the selection of the this features parent.
	 */
	private void setSelectionOfParent(Selection ftrSlctn) {
		if (!this.hasParent()) {
			return;
		}
		// A DISPLAY child pushes its value through the parent's full setSelection. Other children
		// only recompute the parent's selection, bypassing its locks and guards. Dependencies
		// follow only when the result is not PARTIAL.
		if (this.type == FeatureType.DISPLAY) {
			this.parent()
				.setSelection(ftrSlctn);
		} else {
			this.parent().selection = determineSelection(this.parent()
				.children());
			if (this.parent().selection != Selection.PARTIAL) {
				this.parent()
					.setSelectionOfDependencies(ftrSlctn);
			}
		}
		this.parent()
			.setSelectionOfParent(ftrSlctn);
	}

	/**
	 * Sets the selection of the this features children.
	 */
	private boolean setSelectionOfChildren(Selection ftrSlctn) {
		boolean selectionChange = false;
		// PARTIAL is only ever derived. Passing it to setSelection throws here even for a leaf
		// with no children.
		if (ftrSlctn == Selection.PARTIAL) {
			throw new IllegalArgumentException("Partial selection status cannot be applied to children Features!");
		}
		for (Feature child : this.children()) {
			selectionChange |= child.setSelection(ftrSlctn);
		}
		return selectionChange;
	}

	/**
	 * Sets the selection of the this features dependencies.
	 */
	private boolean setSelectionOfDependencies(Selection ftrSelection) {
		if (ftrSelection == Selection.PARTIAL) {
			throw new IllegalArgumentException("Partial selection status cannot be applied to dependencies!");
		}
		boolean selectionChange = false;
		Set<Feature> regularFeatures = new HashSet<>();
		Set<Feature> systemFeatures = new HashSet<>();
		// INSTALLATION pulls in selection dependencies and prerequisites. UNINSTALLATION pulls in
		// the features that need this one, unless this is SYSTEM. Other wizard purposes propagate
		// nothing.
		switch (this.wizard.configuration()
			.options()
			.wizardPurpose()) {
		case INSTALLATION:
			regularFeatures.addAll(this.featuresThisDependsOnForSelection);
			this.featuresThisDependsOnForInstallation.stream()
				.forEach(feature -> {
					/* decide where to put the feature depending on its type */
					final boolean isSystem = feature.getType() == FeatureType.SYSTEM;
					(isSystem ? systemFeatures : regularFeatures).add(feature);
				});
			break;
		case UNINSTALLATION:
			if (this.type != FeatureType.SYSTEM) {
				regularFeatures.addAll(this.featuresDependingOnThisForInstallation);
			}
			this.featuresThisDependsOnForInstallation.stream()
				.filter(feature -> feature.getType() == FeatureType.SYSTEM)
				.forEach(feature -> systemFeatures.add(feature));
			break;
		default:
			break;
		}
		// FULL selects each target and then locks it with this feature as locker. The lock comes
		// after setSelection, which returns at once on a locked feature. Any other value only
		// drops this feature's lock and never deselects the target.
		for (Feature dpnd : regularFeatures) {
			if (ftrSelection == Selection.FULL) {
				selectionChange |= dpnd.setSelection(ftrSelection);
				dpnd.lockedBy.add(this);
			} else {
				dpnd.lockedBy.remove(this);
			}
		}
		Predicate<Feature> isSelected = feature -> feature.getSelection() == Selection.FULL;
		// System features are never locked. They are recomputed from their dependents: during
		// installation any selected dependent keeps them selected, otherwise all must be selected.
		// allMatch on no dependents yields true.
		for (Feature dpnd : systemFeatures) {
			boolean selected;
			if (InstallWizard.WizardPurpose.INSTALLATION.isSelected(this.wizard)) {
				selected = dpnd.featuresDependingOnThisForInstallation.stream()
					.anyMatch(isSelected);
			} else {
				selected = dpnd.featuresDependingOnThisForInstallation.stream()
					.allMatch(isSelected);
			}
			dpnd.setSelection(selected);
		}
		return selectionChange;
	}

	/**
	 * Set the selection for all features in a feature group.
	 */
	private boolean setSelectionOfGroup(Selection ftrSelection) {
		boolean selectionChange = false;
		for (Feature member : this.featureSelectionGroup) {
			if (member.selection == ftrSelection) {
				continue;
			}
			selectionChange |= member.setSelection(ftrSelection);
		}
		return selectionChange;
	}

	/**
	 * Each member receives all members, itself included. Repeated calls merge sets but do not link
	 * members of separate calls.
	 */
	public static void createSelectionGroup(Collection<Feature> members) {
		for (Feature member : members) {
			member.featureSelectionGroup.addAll(members);
		}
	}

	public static void createSelectionGroup(Feature... members) {
		Feature.createSelectionGroup(Arrays.asList(members));
	}

	public final void allowPurpose(final Purpose... values) {
		// Replaces the whole set; a call without arguments allows nothing.
		this.allowedPurposes.clear();
		this.allowedPurposes.addAll(Arrays.asList(values));
	}

	public final boolean isAllowed(final Purpose value) {
		return this.allowedPurposes.contains(value);
	}

	/**
	 * @return the feature purpose
	 */
	public final Purpose getPurpose() {
		return this.purpose;
	}

	public final void setRollbackPurpose() {
		// Rollback purposes and purposes without a rollback return early. That also ends the
		// recursion through the group, which contains this feature, and through cyclic dependents.
		switch (this.purpose) {
		case INSTALL_ROLLBACK:
		case UPGRADE_ROLLBACK:
		case RECONFIGURE_ROLLBACK:
			/* avoid processing */
			return;
		case INSTALL:
			this.purpose = Purpose.INSTALL_ROLLBACK;
			break;
		case UPGRADE:
			this.purpose = Purpose.UPGRADE_ROLLBACK;
			break;
		case RECONFIGURE:
			this.purpose = Purpose.RECONFIGURE_ROLLBACK;
			break;
		default:
			/* avoid processing */
			return;
		}
		this.featureSelectionGroup.forEach(associate -> {
			associate.setRollbackPurpose();
		});
		this.featuresDependingOnThisForInstallation.forEach(dependency -> {
			dependency.setRollbackPurpose();
		});
	}

	/**
	 * @return true if the feature purpose equals any of the provided switches,
	 *         false otherwise
	 */
	public final boolean hasPurpose(Purpose... options) {
		return Arrays.asList(options)
			.contains(this.purpose);
	}

	/**
	 * @return true if the feature purpose is not 'NOTHING', false otherwise
	 */
	public final boolean hasAnyPurpose() {
		return !Purpose.NOTHING.equals(this.purpose);
	}

	/**
	 * @param fType
	 *            The type to set.
	 */
	public final void setType(FeatureType fType) {
		this.type = fType;
		for (Feature child : this.children()) {
			child.setType(fType);
		}
	}

	/**
	 * @return the feature type
	 */
	public final FeatureType getType() {
		return this.type;
	}

	/**
	 * @return true if the feature type equals any of the provided switches,
	 *         false otherwise
	 */
	public final boolean hasType(FeatureType... options) {
		return Arrays.asList(options)
			.contains(this.type);
	}

	public final void setVersionInstalled(final FeatureVersion value) {
		// Groups store EMPTY and leaves the value. Each child receives the original value.
		this.versionInstalled = Optional.of(
			this.hasChildren()
				? FeatureVersion.EMPTY
				: value
		);
		this.children().forEach(child -> {
			child.setVersionInstalled(value);
		});

	}

	public final FeatureVersion getVersionInstalled() {
		if (this.hasChildren()) {
			return FeatureVersion.EMPTY;
		}
		// Cached after the first determination; setVersionInstalled overrides the cache.
		if (!this.versionInstalled.isPresent()) {
			this.versionInstalled = Optional.of(this.determineVersionInstaled());
		}
		if (!this.versionInstalled.isPresent() && this.hasDatabase()) {
			this.versionInstalled = this.database
				.map(Database::getCurrentVersion)
				.map(FeatureVersion::new);
		}
		return this.versionInstalled.get();
	}

	protected abstract FeatureVersion determineVersionInstaled();

	public abstract boolean isCurrentlyInstalled();

	public final void setVersionNew(final FeatureVersion value) {
		this.versionNew = this.hasChildren()
			? Optional.empty()
			: Optional.of(value);
		this.children().forEach(child -> {
			child.setVersionNew(value);
		});
	}

	public final FeatureVersion getVersionNew() {
		if (this.hasChildren()) {
			return FeatureVersion.EMPTY;
		}
		if (!this.versionNew.isPresent()) {
			this.versionNew = Optional.of(this.determineVersionNew());
		}
		// An absent or empty version falls back to the database's available version.
		if (this.hasDatabase() && this.versionNew.map(FeatureVersion::isEmpty)
			.orElse(true)) {
			this.versionNew = this.database
				.map(Database::getAvailableVersion)
				.map(FeatureVersion::new);
		}
		return this.versionNew.get();
	}

	protected abstract FeatureVersion determineVersionNew();

	public final long getFeatureSizeTemp() {
		return this.featureSizeTemp;
	}

	public final void setFeatureSizeTemp(long size) {
		this.featureSizeTemp = size;
	}

	/**
	 * @return the lock enable status
	 */
	public final boolean isLocked() {
		final OptionsAccess options = this.wizard.configuration()
			.options();
		// Locked if it is FULL and already installed during installation without REINSTALL
		// allowed, or if it is a fully selected group whose children are all locked, or if any
		// feature registered a lock.
		if (this.selection == Selection.FULL) {
			/* check if feature reinstall is allowed */
			if (options.is(InstallWizard.WizardPurpose.INSTALLATION) && this.isInstalled() && !this.isAllowed(Purpose.REINSTALL)) {
				return true;
			}
			/* check if all the children are fully selected */
			if (this.hasChildren() && this.children()
				.stream()
				.allMatch(Feature::isSelected)) {
				/* check if all the children are locked */
				if (this.children()
					.stream()
					.allMatch(Feature::isLocked)) {
					return true;
				}
			}
		}
		return !this.lockedBy.isEmpty();
	}

	/**
	 * @return a list of actions assigned to this feature
	 */
	public final List<AbstractInstallerAction> getActions(final Purpose featurePurpose) {
		// Phases come in declaration order of InstallPhase, and actions in insertion order.
		return Stream.of(InstallPhase.values())
			.filter(phase -> phase.hasPurpose(featurePurpose))
			.map(phase -> this.featureActions.get(phase))
			.flatMap(Collection::stream)
			.collect(Collectors.toList());
	}

	/**
	 * @return a list of actions assigned to this feature
	 */
	public final List<AbstractInstallerAction> getActions(final InstallPhase phase) {
		// Returns a copy; changes do not affect the stored actions.
		return new ArrayList<>(this.featureActions.get(phase));
	}

	public final <T extends AbstractInstallerAction> void addAction(final InstallPhase phase, final T action) {
		// The action is bound to this feature and phase before it is stored.
		action.addFeature(this);
		action.setPhase(phase);
		this.featureActions.get(phase)
			.add(action);
	}

	/**
	 * @return {@code true} if feature is detected as installed, {@code false}
	 *         otherwise
	 */
	public final boolean isInstalled() {
		return !this.getVersionInstalled()
			.isEmpty();
	}

	/**
	 * @return true if feature is detected as installed and installed version is
	 *         < new version
	 */
	public final boolean isUpgradeable() {
		// Strictly newer only; an equal version is not upgradeable.
		return this.isInstalled() && this.getVersionNew()
			.compareTo(this.getVersionInstalled()) > 0;
	}

	/**
	 * One distinct value gives that value; mixed values give PARTIAL. Example: FULL and NONE give
	 * PARTIAL; FULL and FULL give FULL. An empty collection is rejected.
	 */
	private static Selection determineSelection(final Collection<Feature> features) {
		if (features == null) {
			throw new IllegalArgumentException("List of features cannot be null!");
		} else if (features.isEmpty()) {
			throw new IllegalArgumentException("List of features cannot be empty!");
		}
		Set<Selection> selections = new HashSet<>();
		for (Feature feat : features) {
			selections.add(feat.getSelection());
		}
		if (selections.size() > 1) {
			return Selection.PARTIAL;
		}
		return selections.iterator()
			.next();
	}

	private static Purpose determineFeaturePurpose(final InstallWizard wizard, final Feature feature) {
		if (feature.hasChildren()) {
			/* group purpose is never calculated */
			return Purpose.NOTHING;
		} else if (feature.getSelection() != Selection.FULL) {
			/* not-selected feature will not have any purpose */
			return Purpose.NOTHING;
		}
		Purpose purpose = Purpose.NOTHING;
		switch (wizard.configuration()
			.options()
			.wizardPurpose()) {
		case INSTALLATION:
			if (feature.isInstalled()) {
				if (feature.isUpgradeable()) {
					purpose = feature.getActions(Purpose.UPGRADE)
						.isEmpty()
						|| !feature.isAllowed(Purpose.UPGRADE)
							? Purpose.NOTHING
							: Purpose.UPGRADE;
				} else {
					// An installed feature that is not upgradeable gets REINSTALL only when
					// allowed. A feature that is not installed always gets INSTALL, whatever
					// allowedPurposes holds.
					purpose = (feature.isAllowed(Purpose.REINSTALL) ? Purpose.REINSTALL : Purpose.NOTHING);
				}
			} else {
				purpose = Purpose.INSTALL;
			}
			break;
		case UNINSTALLATION:
			if (feature.isInstalled()) {
				purpose = Purpose.UNINSTALL;
			}
			break;
		case RECONFIGURATION:
			purpose = Purpose.RECONFIGURE;
			break;
		case VERIFICATION:
			purpose = Purpose.VERIFY;
			break;
		default:
			throw new IllegalStateException("No wizard purpose was selected");
		}
		return purpose;
	}

	/*
	 * (non-Javadoc) Returns the feature key.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return String.format("Feature [%s]", this.featureKey);
	}

	/*
	 * (non-Javadoc) Overrides equality to let HashSet and other types work. Two
	 * features are equal when they have the same key.
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object obj) {
		// Only the key counts, not the subclass: a FeatureGroup and a leaf with the same key are
		// equal.
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Feature)) {
			return false;
		}
		final Feature inst = (Feature) obj;
		return this.featureKey.equals(inst.featureKey);
	}

	/*
	 * (non-Javadoc) Describes feature by its key to comply with equality.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		return this.featureKey.hashCode();
	}

	public final void setProcessingStatus(final ProcessingStatus status) {
		// Features without purpose ignore status. SKIPPED is final. An equal status returns early,
		// which ends the recursion through selection groups.
		if (this.hasPurpose(Purpose.NOTHING)) {
			return;
		} else if (this.processingStatus == ProcessingStatus.SKIPPED) {
			return;
		} else if (this.processingStatus == status) {
			return;
		}
		switch (status) {
		case SUCCESS:
		case WARNING:
			this.processingStatus = status;
			// Escalation relies on the declaration order of ProcessingStatus: a later constant
			// replaces an earlier one on the parent.
			if (this.hasParent() && this.parent().processingStatus.ordinal() < status.ordinal()) {
				this.parent()
					.setProcessingStatus(status);
			}
			break;
		case SKIPPED:
		// A failed or skipped feature marks every dependent SKIPPED and gives its group members
		// the same status. The parent is not updated on this path.
		case FAIL:
			this.processingStatus = status;
			this.featuresDependingOnThisForInstallation.forEach(dependency -> {
				dependency.setProcessingStatus(ProcessingStatus.SKIPPED);
			});
			this.featureSelectionGroup.forEach(associate -> {
				associate.setProcessingStatus(status);
			});
			break;
		case UNKNOWN:
			throw new IllegalArgumentException("Setting status UNKNOWN makes no sense.");
		default:
			break;
		}
	}

	/**
	 * @return the feature processing status
	 */
	public final ProcessingStatus getProcessingStatus() {
		// Delegates only while this feature's own status is still UNKNOWN. Providers may delegate
		// further.
		if (this.processingStatus == ProcessingStatus.UNKNOWN && this.processingStatusProvider.isPresent()) {
			return this.processingStatusProvider.get()
				.getProcessingStatus();
		}
		return this.processingStatus;
	}

	public final void setProcessingStatusProvider(final Feature feature) {
		this.processingStatusProvider = Optional.of(feature);
	}

	/**
	 * Adds the given file paths to the data file collection.
	 * 
	 * @param values
	 *            relative path to data file(s)
	 */
	public void addDataFile(final String... values) {
		this.dataFiles.addAll(Arrays.asList(values));
	}

	/**
	 * @return unmodifiable collection of data files
	 */
	public List<String> getDataFile() {
		// Read-only view; later additions through addDataFile show up in it.
		return Collections.unmodifiableList(this.dataFiles);
	}

}
