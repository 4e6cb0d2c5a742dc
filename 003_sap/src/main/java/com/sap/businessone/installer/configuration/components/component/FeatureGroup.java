/*
 * Concrete Feature with no detection of its own: it always reports not currently installed and
 * returns empty installed and new versions, and uses its feature key as its product key, so its
 * selection, purpose and processing status come only from the logic inherited from Feature.
 */
package com.sap.businessone.installer.configuration.components.component;

import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.wizard.InstallWizard;

public final class FeatureGroup extends Feature {

	public FeatureGroup(final InstallWizard wizard, final String key, final FeatureType type) {
		super(wizard, key, type);
	}

	public FeatureGroup(final InstallWizard wizard, final FeatureKey key, final FeatureType type) {
		// Unwraps the FeatureKey and delegates, keeping one path into the Feature constructor's
		// null and empty key checks.
		this(wizard, key.getKey(), type);
	}

	public FeatureGroup(final InstallWizard wizard, final String key) {
		this(wizard, key, FeatureType.DEFAULT);
	}

	public FeatureGroup(final InstallWizard wizard, final FeatureKey key) {
		this(wizard, key, FeatureType.DEFAULT);
	}

    @Override
    public String getProductKey() {
        return getKey();
    }

	@Override
	public boolean isCurrentlyInstalled() {
		return false;
	}

	@Override
	protected FeatureVersion determineVersionInstaled() {
		return FeatureVersion.EMPTY;
	}

	@Override
	protected FeatureVersion determineVersionNew() {
		return FeatureVersion.EMPTY;
	}

}
