/*
 * Review step before execution. It offers a Swing panel and a web panel. In a reconfiguration,
 * initialization logs every configurable parameter that changed, showing its original and current
 * value, and the validator refuses to go on when nothing changed.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.SecuritySanitizer;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.ReviewPanel;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.information.ReviewWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.logging.Level;

public final class ReviewStep extends DefaultInstallWizardStep {

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(ReviewStep.class);

	// -------------------------------------------------------------------------------
	// Constructor
	
	public ReviewStep(final InstallWizard wizard) {
		super(wizard, "installer-step-review");

		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new ReviewPanel(wizard));
		setCollector(InstallWizard.WizardMode.WEB, () -> new ReviewWebPanel(wizard));
		addValidator(new ParameterChangeValidator());
	}

	@Override
	protected void onInitialize() {
		// Logging and validation apply only to reconfigurations. In other wizard purposes
		// onInitialize does nothing, and the validator's requirement excludes it.
		if (wizard.configuration().options().is(InstallWizard.WizardPurpose.RECONFIGURATION)) {
			LOGGER.log(wizard, Level.INFO, "Modified parameters:");
			final ParameterAccess parameters = wizard.configuration().parameters();

			Parameter.stream()
				.filter(parameters::isConfigurable)
				.filter(parameters::wasModified)
				.forEach(p -> {
					// Plain, non-sensitive parameters get the values sanitizer. Sensitive or
					// compound parameters get the all-values sanitizer before being written to the
					// log.
					final SecuritySanitizer sanitizer = !p.isSensitive() && !p.isCompound() ? SecuritySanitizer.forValues() : SecuritySanitizer.forAllValues();

					final String original = sanitizer.process(parameters.getOriginalValue(p));
					final String current = sanitizer.process(parameters.getValue(p));

					// Each line looks like "Parameter [X] :: old --> new", using the sanitized
					// strings.
					LOGGER.log(wizard, Level.INFO, String.format("Parameter [%s] :: %s --> %s", p, original, current));
				});
		}
	}

	// -------------------------------------------------------------------------------

	static final class ParameterChangeValidator extends DefaultValidator {

		ParameterChangeValidator() {
			addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.RECONFIGURATION));
		}

		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			// Only configurable parameters count. A change to a non-configurable parameter alone
			// still triggers the "unchanged" failure.
			final boolean anyModified = Parameter.stream()
					.filter(context.parameters()::isConfigurable)
					.anyMatch(context.parameters()::wasModified);

			if (!anyModified) {
				throw new ValidationException(Translation.of("Review.validation.parameters.unchanged"));
			}
		}
	}

}
