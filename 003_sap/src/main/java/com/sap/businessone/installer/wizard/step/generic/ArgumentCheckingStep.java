/*
 * Checks raw command-line arguments before anything acts on them. Each of the three validators
 * looks at one argument and passes silently when it is absent. When the argument is present, the
 * validator rejects an empty value, a parameter-file path that does not exist, or a memory value
 * that is not digits with an optional unit letter. Failures throw InstallerException with an
 * argument-specific return code rather than returning a ValidationException.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.parameters.ParameterFile;
import com.sap.businessone.installer.data.argument.Argument;
import com.sap.businessone.installer.exceptions.InstallerException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.ReturnCode;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Map;

public class ArgumentCheckingStep extends DefaultInstallWizardStep {

	public ArgumentCheckingStep(final InstallWizard wizard, final Map<Argument, String> arguments) {

		super(wizard, "initial-step-argument-processing");

		addValidator(new TemplateFileArgumentValidator(arguments));

		addValidator(new ParameterFileArgumentValidator(arguments));

		addValidator(new MemoryRequirementValueValidator(arguments));
	}

	/**
	 * Template base: the final onValidate does the presence check once, and subclasses only see a
	 * value that was actually supplied.
	 */
	static abstract class AbstractArgumentValidator extends DefaultValidator {

		private final Argument argument;

		private final Map<Argument, String> arguments;

		AbstractArgumentValidator(final Map<Argument, String> arguments, final Argument argument) {
			this.argument = argument;
			this.arguments = arguments;
		}

		@Override
		protected final void onValidate(final WizardContext context) throws ValidationException {

			// A missing key counts as valid; only supplied arguments are checked, so an optional
			// argument never fails here.
			if (arguments.containsKey(argument)) {
				onValidate(context, arguments.get(argument));
			}
		}

		/**
		 * Subclasses cannot throw checked exceptions from this signature, so they signal failure
		 * with the unchecked InstallerException.
		 */
		protected abstract void onValidate(final WizardContext context, final String value);
	}

	static class TemplateFileArgumentValidator extends AbstractArgumentValidator {

		TemplateFileArgumentValidator(final Map<Argument, String> arguments) {
			super(arguments, Argument.TEMPLATE_FILE);
		}

		@Override
		protected void onValidate(final WizardContext context, final String value) {

			if (value.isEmpty()) {
				throw new InstallerException(ReturnCode.ERROR_TEMPLATE_FILE,
						Translation.of("error.templatefile.path.missing"));
			}
		}
	}

	/**
	 * Not static because it needs the enclosing step's wizard to resolve the parameter file path.
	 */
	class ParameterFileArgumentValidator extends AbstractArgumentValidator {

		ParameterFileArgumentValidator(final Map<Argument, String> arguments) {
			super(arguments, Argument.PARAMETER_FILE);
		}

		@Override
		protected void onValidate(final WizardContext context, final String value) {

			if (value.isEmpty()) {
				throw new InstallerException(ReturnCode.ERROR_PROPERTY_FILE,
						Translation.of("error.propertyfile.path.missing"));
			}

			// Only existence is checked here; the file is neither loaded nor parsed at this point.
			if (!ParameterFile.create(ArgumentCheckingStep.this.wizard, value, false).exists()) {
				throw new InstallerException(ReturnCode.ERROR_PROPERTY_FILE,
						Translation.of("error.propertyfile.path.invalid"));
			}
		}
	}

	static class MemoryRequirementValueValidator extends AbstractArgumentValidator {

		MemoryRequirementValueValidator(final Map<Argument, String> arguments) {
			super(arguments, Argument.MEMORY_REQUIREMENT_TOMCAT);
		}

		@Override
		protected void onValidate(final WizardContext context, final String value) {

			if (value.isEmpty()) {
				throw new InstallerException(ReturnCode.ERROR_ARGUMENT_PROCESSING, "No memory requirement provided!");
			}
			// Digits followed by at most one of g, m or k in either case: "1024", "512m" and "2G"
			// pass; "1.5g", "2gb", "-1" and " 2g" fail.
			if (!value.matches("^\\d+[gGmMkK]{0,1}$")) {
				throw new InstallerException(ReturnCode.ERROR_ARGUMENT_PROCESSING, "Invalid value: " + value);
			}
		}
	}
}
