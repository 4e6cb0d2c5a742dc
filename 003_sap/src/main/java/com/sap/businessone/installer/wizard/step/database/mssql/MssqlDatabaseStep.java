/*
 * Registers a wizard step that collects and checks SQL Server connection settings. The constructor
 * sets a Swing panel as the collector for graphic mode and gates the step on a purpose requirement
 * over the DI server, license and SLD features. It then registers validators in this order:
 * non-empty server and trusted-connection values, user and password only when trusted connection
 * is "false", and finally a .ps1 script function. The script function receives all four connection
 * values as shell variables. onInitialize proposes a trusted-connection default and an SLD
 * database name before the user edits anything.
 */
package com.sap.businessone.installer.wizard.step.database.mssql;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.database.mssql.MssqlDatabasePanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

public final class MssqlDatabaseStep extends DefaultInstallWizardStep {

	public MssqlDatabaseStep(final InstallWizard wizard) {

		super(wizard, "installer-step-mssql-database");

		// The panel is built through a supplier, so it is only created when the graphic collector
		// is needed; no collector is set for other modes here.
		setCollector(WizardMode.GRAPHIC, () -> new MssqlDatabasePanel(wizard));

		setRequirement(new PurposeRequirement(FeatureKey.DI_SERVER, FeatureKey.LICENSE, FeatureKey.SLD));

		// Both value checks run whatever the connection type, so even a trusted connection needs a
		// server address and an explicit true/false value.
		addValidator(ParameterValidator.expectingAnyValue(Parameter.MssqlDatabaseServer,
				Translation.of("validation.mssql.server.empty")));
		addValidator(ParameterValidator.expectingAnyValue(Parameter.MssqlDatabaseTrustedConnection,
				TString.exact("No value was provided!")));

		addValidator(new MssqlCredentialsValidator());

		addValidator(new MssqlResponseValidator());
	}

	@Override
	protected void onInitialize() {
		// Proposing false means the credentials validator applies by default, so user and password
		// must be filled unless the user switches to a trusted connection.
		wizard.configuration().parameters().propose(Parameter.MssqlDatabaseTrustedConnection, false);

		wizard.configuration().parameters().propose(Parameter.SldDatabaseName, "SLDModel.SLDData");
	}

	/**
	 * Inner validator whose requirement compares the parameter against the literal string "false";
	 * for any other value, including "true", its two value checks do not apply.
	 */
	final class MssqlCredentialsValidator extends DefaultValidator {
		MssqlCredentialsValidator() {
			addRequirement(ParameterRequirement.allowingValue(Parameter.MssqlDatabaseTrustedConnection, "false"));

			addValidator(ParameterValidator.expectingAnyValue(Parameter.MssqlDatabaseUserID,
					Translation.of("validation.mssql.user.empty")));

			addValidator(ParameterValidator.expectingAnyValue(Parameter.MssqlDatabasePassword,
					Translation.of("validation.mssql.password.empty")));
		}
	}

	/**
	 * beforeValidate is final here, so subclasses only choose the script and function names while
	 * the variable setup stays shared.
	 */
	static abstract class AbstractMssqlServerValidator extends ScriptFunctionValidator {
		AbstractMssqlServerValidator(final String script, final String functionName) {
			super(script, functionName);
		}

		@Override
		protected final void beforeValidate(final WizardContext context, final ShellFunction function) {
			// Each call copies one parameter value from the context into a named shell variable
			// and returns the function for chaining; user and password are passed even for a
			// trusted connection.
			function.setVariable("MSSQL_SERVER_ADDRESS", context.parameters(), Parameter.MssqlDatabaseServer)
					.setVariable("MSSQL_SERVER_TRUSTED_CONNECTION", context.parameters(),
							Parameter.MssqlDatabaseTrustedConnection)
					.setVariable("MSSQL_SERVER_USER", context.parameters(), Parameter.MssqlDatabaseUserID)
					.setVariable("MSSQL_SERVER_PASSWORD", context.parameters(), Parameter.MssqlDatabasePassword);
		}
	}

	static class MssqlResponseValidator extends AbstractMssqlServerValidator {
		MssqlResponseValidator() {
			// The script file and function name are handed to ScriptFunctionValidator, which runs
			// the function after beforeValidate has set the variables.
			super("\\WizardChecks_mssql.ps1", "Check-MssqlResponse");
		}
	}
}
