/*
 * Shows the database connection page and checks that the entered server can be reached. The step
 * applies when PurposeRequirement holds for the DI server, license or SLD keys, or when any
 * feature has a database. On initialization the selected server from the landscape data replaces
 * the HANA and MSSQL connection parameters. Three validators split the cases by which server
 * parameter is set. With neither set, AnyServerValidator reports that no server was selected. An
 * MSSQL server is tested with a SELECT 1 query. A HANA server must first pass port format checks
 * and is then queried against the dummy table.
 */
package com.sap.businessone.installer.wizard.step.database;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.database.DatabaseServerWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DatabaseServerWebStep extends DefaultInstallWizardStep {
	/**
	 * Splits a HANA server name at the colon, so hanahost:30015 gives address hanahost and port
	 * 30015; a name without a colon followed by digits does not match.
	 */
	private static final Pattern PATTERN_HANA_SERVER = Pattern.compile("(?<address>[^:]+):(?<port>\\d+)");

	public DatabaseServerWebStep(InstallWizard wizard) {
		super(wizard, "web-step-database-connection");
		setCollector(InstallWizard.WizardMode.WEB, () -> new DatabaseServerWebPanel(wizard) );
		setRequirement(Requirements.any(
			new PurposeRequirement(FeatureKey.DI_SERVER, FeatureKey.LICENSE, FeatureKey.SLD),
			new FeatureWithDatabaseRequirement()
		));
		addValidator(new AnyServerValidator());
		addValidator(new MssqlServerValidator());
		addValidator(new HanaServerValidator());
	}

	@Override
	protected void onInitialize() {
		// unmarshalOrNew lets the step open without stored landscape data; parameters change only
		// when the data reports a selected server.
		LandscapeData data = wizard.configuration().parameters().unmarshalOrNew(Parameter.Landscape, LandscapeData.class);
		data.getSelectedDatabaseServer().ifPresent(this::updateDatabaseServerConnection);
	}

	private void updateDatabaseServerConnection(LandscapeData.DatabaseServer server) {
		ParameterAccess parameters = wizard.configuration().parameters();
		// Both sets are cleared before filling, so switching from one server type to the other
		// leaves no values of the old type behind, and at most one server parameter is set
		// afterwards.
		parameters.clear(
			Parameter.HanaDatabaseServer,
			Parameter.HanaDatabaseServerPort,
			Parameter.HanaDatabaseUserID,
			Parameter.HanaDatabasePassword
		);
		parameters.clear(
			Parameter.MssqlDatabaseServer,
			Parameter.MssqlDatabaseUserID,
			Parameter.MssqlDatabasePassword,
			Parameter.MssqlDatabaseTrustedConnection
		);
		switch(server.type()) {
			case HANA:
				Matcher serverMatcher = PATTERN_HANA_SERVER.matcher(server.name());
				// find takes the first address:port pair in the name; without one, both server
				// parameters stay empty and AnyServerValidator reports that no server was selected
				// until the user enters one.
				if ( serverMatcher.find() )
				{
					parameters.setValue(Parameter.HanaDatabaseServer, serverMatcher.group("address"));
					parameters.setValue(Parameter.HanaDatabaseServerPort, serverMatcher.group("port"));
					parameters.setValue(Parameter.HanaDatabaseUserID, server.user());
					parameters.setValue(Parameter.HanaDatabasePassword, server.password());
				}
				break;
			// Every other server type is treated as MSSQL, and the whole name becomes the server
			// location; the trusted-connection flag stays cleared.
			default:
				parameters.setValue(Parameter.MssqlDatabaseServer, server.name());
				parameters.setValue(Parameter.MssqlDatabaseUserID, server.user());
				parameters.setValue(Parameter.MssqlDatabasePassword, server.password());
				break;
		}
	}


	static final class FeatureWithDatabaseRequirement implements Requirement {

		@Override
		public boolean evaluate(WizardContext context) {
			// True as soon as one feature in the context has a database.
			return context.features().stream().anyMatch(Feature::hasDatabase);
		}
	}


	// Applies only when no server is set, so it always fails
	static final class AnyServerValidator extends DefaultValidator {

		private static final TString MSG_NONE = TString.exact("No database server was selected.");

		AnyServerValidator() {
			addRequirement(ParameterRequirement.allowingAllEmpty(
				Parameter.HanaDatabaseServer,
				Parameter.MssqlDatabaseServer
			));
		}

		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			throw new ValidationException(MSG_NONE);
		}

	}

	static final class MssqlServerValidator extends DefaultValidator {

		private static final TString MSG_USER_EMPTY = TString.exact("Enter UserId");
		private static final TString MSG_PASSWORD_EMPTY = TString.exact("Enter password");

		MssqlServerValidator() {
			addRequirement(ParameterRequirement.allowingAnyValue(Parameter.MssqlDatabaseServer));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.MssqlDatabaseUserID, MSG_USER_EMPTY));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.MssqlDatabasePassword, MSG_PASSWORD_EMPTY));
		}

		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			ParameterAccess parameters = context.parameters();
			DatabaseConnection mssqlServer = DatabaseConnection
				.setLocation(parameters.getValue(Parameter.MssqlDatabaseServer))
				.setCredentials(parameters.getValue(Parameter.MssqlDatabaseUserID), parameters.getValue(Parameter.MssqlDatabasePassword))
				.create();
			// A result code of 0 means the query ran, and the connection is accepted.
			ReturnValue result = context.targetMachine().connect(mssqlServer).executeQuery("SELECT 1");
			if ( result.hasCode(0) )
				return ;
			// Upper-casing makes the marker search ignore case. SQL_STATE 08S01 maps to the
			// browser message and SQL_CODE 18456 to the credentials message, tested in that order.
			String output = result.getOutput().toUpperCase();
			if ( output.contains("SQL_STATE 08S01") )
				throw new ValidationException(Translation.getString("validation.mssql.connection.failure.browser"));
			if ( output.contains("SQL_CODE 18456") )
				throw new ValidationException(Translation.getString("validation.mssql.connection.failure.credentials"));
			// A failed query whose output has neither an SQL_CODE nor an SQL_STATE marker passes;
			// output with any other marker gets the default connection-failure message.
			if ( ! output.contains("SQL_CODE") && ! output.contains("SQL_STATE") )
				return ;
			throw new ValidationException(Translation.getString("validation.mssql.connection.failure.default"));
		}

	}

	static final class HanaServerValidator extends DefaultValidator {
		
		private static final TString MSG_PORT_EMPTY = TString.exact("Enter Hana Server Port");
		private static final TString MSG_PORT_NOT_NUMBER = TString.exact("Port must be number");
		private static final TString MSG_PORT_NOT_IN_RANGE = TString.exact("Port must be number in interval 30015 - 39815");
		private static final TString MSG_USER_EMPTY = TString.exact("Enter UserId");
		private static final TString MSG_PASSWORD_EMPTY = TString.exact("Enter password");

		HanaServerValidator() {
			// Applies only when a HANA server is set. The port must be present, all digits, and
			// shaped as 3, two digits, then 15, so 30015 and 30215 pass while 30016 or 3015 fail.
			addRequirement(ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseServer));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.HanaDatabaseServerPort, MSG_PORT_EMPTY));
			addValidator(ParameterValidator.expectingMatch(Parameter.HanaDatabaseServerPort, "\\d+", MSG_PORT_NOT_NUMBER));
			addValidator(ParameterValidator.expectingMatch(Parameter.HanaDatabaseServerPort, "3\\d{2}15", MSG_PORT_NOT_IN_RANGE));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.HanaDatabaseUserID, MSG_USER_EMPTY));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.HanaDatabasePassword, MSG_PASSWORD_EMPTY));
		}

		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			ParameterAccess parameters = context.parameters();
			DatabaseConnection hanaServer =
				DatabaseConnection
					.setLocation(parameters.toString("%s:%s", Parameter.HanaDatabaseServer, Parameter.HanaDatabaseServerPort))
					.setCredentials(parameters.getValue(Parameter.HanaDatabaseUserID), parameters.getValue(Parameter.HanaDatabasePassword))
					.create();
			// dummy is the one-row table HANA provides, so the query proves only that the
			// connection and login work.
			ReturnValue result = context.targetMachine().connect(hanaServer).executeQuery("SELECT 1 FROM dummy");
			// Each known code maps to its own translated message, such as 10 to invalid
			// credentials and 181 to an expired license; any unlisted code gets a fixed English
			// message.
			switch(result.getCode()) {
				case 0:
					return;
				case 10:
					throw new ValidationException(Translation.getString("validation.hana.connection.credentials.invalid"));
				case 43:
					throw new ValidationException(Translation.getString("validation.hana.connection.failed"));
				case 124:
					throw new ValidationException(Translation.getString("validation.hana.connection.timeout"));
				case 158:
					throw new ValidationException(Translation.getString("validation.hana.connection.credentials.outdated"));
				case 181:
					throw new ValidationException(Translation.getString("validation.hana.connection.license.expired"));
				default:
					throw new ValidationException("HANA responded with unknown code");
			}
		}
		
	}
}
