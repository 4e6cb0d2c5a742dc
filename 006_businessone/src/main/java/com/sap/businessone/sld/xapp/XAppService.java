/*
 * Callback contract with five extension lifecycle hooks, each taking untyped variable arguments.
 */
package com.sap.businessone.sld.xapp;

public interface XAppService {
	public void onExtensionAssigned(Object... args);
	public void onExtensionUnAssigned(Object... args);
	public void onExtensionDeployed(Object... args);
	public void onExtensionUnDeployed(Object... args);
	public void onExtensionUpgraded(Object... args);
}
