/*
 * Defines the lifecycle states an extension can be in, each tied to the text form used to store
 * it. parse turns stored text back into a constant through a lookup map built once when the enum
 * loads. combine folds the states of several items into one summary state by setting flags per
 * item and then testing them in a fixed priority order.
 */
package com.sap.businessone.ext.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum ExtensionStatus {
	TO_INSTALL("ToInstall"), INSTALLING("Installing"), INSTALLED(
			"Installed"), INSTALLATION_FAILED("InstallationFailed"), TO_UPGRADE(
			"ToUpgrade"), UPGRADING("Upgrading"), UPGRADE_FAILED(
			"UpgradeFailed"), TO_UNINSTALL("ToUninstall"), UNINSTALLING(
			"Uninstalling"), UNINSTALLED("Uninstalled"), UNINSTALLATION_FAILED(
			"UninstallationFailed"), FAILED("Failed"), UNKNOWN(
			"Unknown");

	/**
	 * Stored text form of the state; parse reverses it through the directory map.
	 */
	public final String VALUE;

	private static final String TO_INSTALL_VALUE = "ToInstall";
	private static final String INSTALLING_VALUE = "Installing";
	private static final String INSTALLED_VALUE = "Installed";
	private static final String INSTALLATION_FAILED_VALUE = "InstallationFailed";
	private static final String TO_UPGRADE_VALUE = "ToUpgrade";
	private static final String UPGRADING_VALUE = "Upgrading";
	private static final String UPGRADE_FAILED_VALUE = "UpgradeFailed";
	private static final String TO_UNINSTALL_VALUE = "ToUninstall";
	private static final String UNINSTALLING_VALUE = "Uninstalling";
	private static final String UNINSTALLED_VALUE = "Uninstalled";
	private static final String UNINSTALLATION_FAILED_VALUE = "UninstallationFailed";
	private static final String FAILED_VALUE = "Failed";
	private static final String UNKNOWN_VALUE = "Unknown";

	private ExtensionStatus(String value) {
		this.VALUE = value;
	}

	public String getName() {
		return VALUE;
	}

	/**
	 * Filled by the static block below from each constant's VALUE, so a lookup matches only the
	 * exact, case-sensitive text.
	 */
	private final static Map<String, ExtensionStatus> directory = new HashMap<String, ExtensionStatus>(
			9);

	static {
		for (ExtensionStatus status : ExtensionStatus.values())
			directory.put(status.VALUE, status);
	}

	/**
	 * Null or empty text counts as TO_INSTALL; text that matches no VALUE yields null from the
	 * map.
	 */
	public static ExtensionStatus parse(String extensionPhaseValue) {
		if (extensionPhaseValue == null || extensionPhaseValue.isEmpty())
			return TO_INSTALL;
		return directory.get(extensionPhaseValue);
	}

	/**
	 * An empty list gives INSTALLED. The "all" flags start true and each state clears the ones it
	 * rules out; the "any" flags start false. UNKNOWN hits the default branch and changes nothing,
	 * so a list holding only UNKNOWN returns TO_INSTALL.
	 */
	public static ExtensionStatus combine(List<ExtensionStatus> statuses) {
		if (statuses.isEmpty())
			return INSTALLED;
		// A state never clears the one "all" flag that matches it, so for example allInstalled
		// stays true only while every item is INSTALLED or UNKNOWN.
		boolean anyInstalling = false, anyUpgrading = false, anyUninstalling = false, anyInstallationFailed = false, anyUpgradeFailed = false, anyUninstallationFailed = false, anyToUpgrade = false, anyInstalled = false, allToBeInstalled = true, allInstalled = true, allToBeUpgraded = true, allToBeUnistalled = true, allUninstalled = true, anyFailed = false;
		for (ExtensionStatus status : statuses) {
			switch (status) {
			case TO_INSTALL:
				// TO_INSTALL also sets anyInstalling, so pending installs rank with running ones
				// in the tests below.
				anyInstalling = true;
				allInstalled = false;
				allToBeUpgraded = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			case INSTALLING:
				anyInstalling = true;
				allToBeInstalled = false;
				allInstalled = false;
				allToBeUpgraded = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			case INSTALLED:
				anyInstalled = true;
				allToBeInstalled = false;
				allToBeUpgraded = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			case INSTALLATION_FAILED:
				anyInstallationFailed = true;
				allToBeInstalled = false;
				allInstalled = false;
				allToBeUpgraded = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			case TO_UPGRADE:
				anyToUpgrade = true;
				allToBeInstalled = false;
				allInstalled = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			case UPGRADING:
				anyUpgrading = true;
				allToBeInstalled = false;
				allToBeUpgraded = false;
				allInstalled = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			case UPGRADE_FAILED:
				anyUpgradeFailed = true;
				allToBeInstalled = false;
				allInstalled = false;
				allToBeUpgraded = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			case TO_UNINSTALL:
				anyUninstalling = true;
				allToBeInstalled = false;
				allToBeUpgraded = false;
				allInstalled = false;
				allUninstalled = false;
				break;
			case UNINSTALLING:
				anyUninstalling = true;
				allToBeInstalled = false;
				allToBeUpgraded = false;
				allInstalled = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			// UNINSTALLED sets no "any" flag; it only keeps allUninstalled alive.
			case UNINSTALLED:
				allToBeInstalled = false;
				allInstalled = false;
				allToBeUpgraded = false;
				allToBeUnistalled = false;
				break;
			case UNINSTALLATION_FAILED:
				anyUninstallationFailed = true;
				allToBeInstalled = false;
				allInstalled = false;
				allToBeUpgraded = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			case FAILED:
				anyFailed = true;
				allToBeInstalled = false;
				allInstalled = false;
				allToBeUpgraded = false;
				allToBeUnistalled = false;
				allUninstalled = false;
				break;
			default:
				break;
			}
		}
		// Unanimous pending states win first, then work in progress, then settled states, then
		// failures, and the first match returns.
		if (allToBeInstalled)
			return TO_INSTALL;
		if (allToBeUpgraded)
			return TO_UPGRADE;
		if (allToBeUnistalled)
			return TO_UNINSTALL;

		if (anyUpgrading)
			return UPGRADING;
		// Example: [TO_INSTALL, INSTALLED] reaches this branch with no upgrade flags and returns
		// INSTALLING.
		if (anyInstalling) {
			if (anyUpgrading || anyUpgradeFailed)
				return UPGRADING;
			if (anyToUpgrade) {
				if (anyInstalled)
					return UPGRADING;
				return TO_UPGRADE;
			}
			return INSTALLING;
		}
		if (anyUninstalling)
			return UNINSTALLING;
		// Example: [INSTALLED, TO_UPGRADE] gets this far and returns UPGRADING because one item is
		// already installed.
		if(anyToUpgrade){
			if (anyInstalled || anyUpgradeFailed)
				return UPGRADING;
			return TO_UPGRADE;
		}
		if (allInstalled)
			return INSTALLED;
		if (allUninstalled)
			return UNINSTALLED;
		// Failures are checked only after the unanimous cases, so [INSTALLED, INSTALLATION_FAILED]
		// returns INSTALLATION_FAILED.
		if (anyInstallationFailed)
			return INSTALLATION_FAILED;
		if (anyUpgradeFailed)
			return UPGRADE_FAILED;
		if (anyUninstallationFailed)
			return UNINSTALLATION_FAILED;
		if (anyFailed)
			return FAILED;
		return UNKNOWN;
	}
}
