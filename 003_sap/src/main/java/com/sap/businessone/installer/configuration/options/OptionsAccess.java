/*
 * Holds the installer's run-wide switches: the wizard purpose and mode, the debug, rollback and
 * package-dependency options, a set of permitted purposes and a fail-trigger path. The constructor
 * gives each a fixed default. The set overloads overwrite values, while the propose overloads
 * write purpose or mode only while it is still at its NOTHING or NONE default. The is and accessor
 * methods read values back, and changes to rollback, purpose and mode are logged at INFO with the
 * shared logging context.
 */
package com.sap.businessone.installer.configuration.options;

import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.logging.Level;

public final class OptionsAccess {
	public enum DebugOption {
		OFF, DEFAULT, FULL
	}

	public enum RollbackOption {
		ENABLED, DISABLED
	}

	public enum PackageDependencyOption {
		APPLY, IGNORE
	}

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(OptionsAccess.class);

	private final LoggingContext loggingContext;
	/**
	 * Starts as every purpose and is replaced wholesale by allow.
	 */
	private final EnumSet<WizardPurpose> allowedPurposes;

	private WizardPurpose currentPurpose;
	private WizardMode currentMode;

	private DebugOption debugOption;
	private RollbackOption rollbackOption;
	private PackageDependencyOption packageDependencyOption;

	private String actionFailTrigger;

	public OptionsAccess(LoggingContext context) {
		this.loggingContext = context;

		this.allowedPurposes = EnumSet.allOf(WizardPurpose.class);

		this.currentPurpose = WizardPurpose.NOTHING;
		this.currentMode = WizardMode.NONE;

		this.debugOption = DebugOption.OFF;
		this.rollbackOption = RollbackOption.ENABLED;
		this.packageDependencyOption = PackageDependencyOption.APPLY;

		// An empty string marks that no fail trigger has been set yet.
		this.actionFailTrigger = "";
	}

	/**
	 * Replaces the whole permitted set rather than adding to it, and COMPONENT_DETECTION is always
	 * put back afterwards, so allow() with no arguments leaves only that purpose permitted.
	 */
	public void allow(WizardPurpose... purposes) {
		this.allowedPurposes.clear();
		this.allowedPurposes.addAll(Arrays.asList(purposes));

		this.allowedPurposes.add(WizardPurpose.COMPONENT_DETECTION);
	}

	public boolean isAllowed(WizardPurpose purpose) {
		return this.allowedPurposes.contains(purpose);
	}

	/**
	 * Unlike the rollback, purpose and mode setters, this one writes no log entry.
	 */
	public void set(DebugOption value) {
		this.debugOption = value;
	}

	public void set(RollbackOption value) {
		LOGGER.log(this.loggingContext, Level.INFO, "Rollback: " + value);

		this.rollbackOption = value;
	}

	public void set(PackageDependencyOption value) {
		this.packageDependencyOption = value;
	}

	public void set(WizardPurpose purpose) {
		LOGGER.log(this.loggingContext, Level.INFO, "Wizard Purpose: " + purpose);

		this.currentPurpose = purpose;
	}

	public void set(WizardMode mode) {
		LOGGER.log(this.loggingContext, Level.INFO, "Wizard Mode: " + mode);

		this.currentMode = mode;
	}

	public void setTriggerFail(String path) {
		this.actionFailTrigger = path;
	}

	public String getTriggerFail() {
		return this.actionFailTrigger;
	}

	/**
	 * The first proposal wins: once a purpose other than NOTHING is stored, by set or an earlier
	 * propose, later proposals are ignored, though set can still overwrite it.
	 */
	public void propose(WizardPurpose purpose) {
		if (this.currentPurpose == WizardPurpose.NOTHING)
			this.set(purpose);
	}

	public void propose(WizardMode mode) {
		if (this.currentMode == WizardMode.NONE)
			this.set(mode);
	}

	/**
	 * Passing null returns false, since the stored option is the receiver of equals.
	 */
	public boolean is(RollbackOption value) {
		return this.rollbackOption.equals(value);
	}

	public boolean is(PackageDependencyOption value) {
		return this.packageDependencyOption.equals(value);
	}

	public boolean is(WizardPurpose purpose) {
		return this.currentPurpose.equals(purpose);
	}

	/**
	 * True for both DEFAULT and FULL; use debugOption() to tell them apart.
	 */
	public boolean debug() {
		return this.debugOption != DebugOption.OFF;
	}

	public DebugOption debugOption() {
		return this.debugOption;
	}

	public RollbackOption rollbackOption() {
		return this.rollbackOption;
	}

	public PackageDependencyOption packageDependencyOption() {
		return this.packageDependencyOption;
	}

	public WizardPurpose wizardPurpose() {
		return this.currentPurpose;
	}

	public WizardMode wizardMode() {
		return this.currentMode;
	}

}
