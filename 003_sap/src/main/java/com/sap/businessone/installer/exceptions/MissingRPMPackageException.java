/*
 * Checked exception for a missing RPM package, keyed by a FeatureKey; the key string becomes the
 * message and the key stays reachable through getFeature.
 */
package com.sap.businessone.installer.exceptions;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;

public class MissingRPMPackageException extends Exception
{
	private static final long serialVersionUID = -162880266411622783L;
	private final FeatureKey featureKey;

	public MissingRPMPackageException(final FeatureKey featkey)
	{
		super(featkey.getKey());
		this.featureKey = featkey;
	}

	public final FeatureKey getFeature()
	{
		return this.featureKey;
	}
}
