/*
 * Builds requirements that test the wizard's purpose or mode against an accepted set. The private
 * constructor limits subclasses to the two nested classes, and the overloaded allowing factories
 * pick one of them by the enum type of the arguments.
 */
package com.sap.businessone.installer.wizard.requirement;

import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.Arrays;
import java.util.EnumSet;

public abstract class WizardRequirement implements Requirement {

	private WizardRequirement() {
	}

	public static WizardRequirement allowing(InstallWizard.WizardPurpose... options) {
		return new WizardPurposeRequirement(options);
	}

	public static WizardRequirement allowing(InstallWizard.WizardMode... options) {
		return new WizardModeRequirement(options);
	}

	private static final class WizardPurposeRequirement extends WizardRequirement {

		private final EnumSet<InstallWizard.WizardPurpose> acceptedValues;

		/**
		 * The values go into an EnumSet, so duplicates collapse. Passing no values gives an empty
		 * set, which evaluates false for every context.
		 */
		WizardPurposeRequirement(InstallWizard.WizardPurpose... values) {
			this.acceptedValues = EnumSet.noneOf(InstallWizard.WizardPurpose.class);
			this.acceptedValues.addAll(Arrays.asList(values));
		}

		@Override
		public boolean evaluate(WizardContext context) {
			// For example, allowing(WizardPurpose.RECONFIGURATION) is true only when the context
			// options report that purpose.
			return this.acceptedValues.contains(context.options().wizardPurpose());
		}
	}

	private static final class WizardModeRequirement extends WizardRequirement {

		private final EnumSet<InstallWizard.WizardMode> acceptedValues;

		WizardModeRequirement(InstallWizard.WizardMode... values) {
			this.acceptedValues = EnumSet.noneOf(InstallWizard.WizardMode.class);
			this.acceptedValues.addAll(Arrays.asList(values));
		}

		@Override
		public boolean evaluate(WizardContext context) {
			return this.acceptedValues.contains(context.options().wizardMode());
		}
	}
}
