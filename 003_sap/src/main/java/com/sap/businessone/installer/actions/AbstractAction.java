package com.sap.businessone.installer.actions;

import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.Objects;

/**
 * Base class for all workflow actions. Extend this class with different
 * constructors to derive more specific actions.
 * <p/>
 * If an action relies on parameters you should add an instances of
 * {@link com.sap.businessone.installer.wizard.requirement.Requirement
 * Requirement} and use its
 * {@link com.sap.businessone.installer.actions.AbstractInstallerAction#addRequirement(com.sap.businessone.installer.wizard.requirement.Requirement)
 * addRequirement(Requirement)} method to ensure that all necessary data
 * ( {@link com.sap.businessone.installer.configuration.parameters.Parameters
 * Parameters} in
 * {@link com.sap.businessone.installer.wizard.context.WizardContext
 * WizardContext}) is available before the action is executed. If requirements
 * are not met, the action is simply skipped.
 */
public abstract class AbstractAction {

	/**
	 * Status for the outcome of an action.
	 */
	public static enum ActionProcessingStatus {
		/**
		 * UNKNOWN is the status until execute sets another. SKIPPED marks an action whose own work
		 * did not run.
		 */
		UNKNOWN, SKIPPED, SUCCESS, WARNING, FAIL
	}

	/**
	 * Status of the action execution.
	 */
	private ActionProcessingStatus status = ActionProcessingStatus.UNKNOWN;

	/**
	 * Sets status of the action.
	 * 
	 * @param status Status of the action.
	 */
	public final void setStatus(ActionProcessingStatus status) {
		// Null is accepted here. hasStatus then matches only a null argument.
		this.status = status;
	}

	/**
	 * Returns status of the action.
	 * 
	 * @return Status of the action.
	 */
	public final ActionProcessingStatus getStatus() {
		return status;
	}

	/**
	 * Checks if the action has a given status.
	 * 
	 * @param status Status to check.
	 * @return True if the action has the given status, false otherwise.
	 */
	public final boolean hasStatus(ActionProcessingStatus status) {
		// Objects.equals makes this null-tolerant: a null on either side gives false unless both
		// are null.
		return Objects.equals(this.status, status);
	}

	/**
	 * Executes the action.
	 * 
	 * @param context Wizard context.
	 */
	abstract void execute(WizardContext context);

}
